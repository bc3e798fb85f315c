/*
 * Adapts an android.os.LocaleList to the LocaleListCompat interface by forwarding size, lookup,
 * tags, hashing and printing to the wrapped list, which unwrap exposes for comparisons.
 */
package app.compat;

import android.os.LocaleList;

import androidx.appcompat.widget.j0_2;

import java.util.Locale;

// Wraps a platform LocaleList.
public final class PlatformLocaleList implements LocaleListCompat {
   public final LocaleList list;

   public PlatformLocaleList(Object localeList) {
      // The argument is cast, so it must be a LocaleList or null.
      this.list = (LocaleList)localeList;
   }

   @Override
   public Object unwrap() {
      return this.list;
   }

   @Override
   public String toLanguageTags() {
      return this.list.toLanguageTags();
   }

   @Override
   public boolean equals(Object other) {
      // Expects other to be a LocaleListCompat and hands its unwrapped object plus this list to
      // j0_2.z.
      return j0_2.z(((LocaleListCompat)other).unwrap(), this.list);
   }

   @Override
   public Locale get(int index) {
      return this.list.get(index);
   }

   @Override
   public int hashCode() {
      return this.list.hashCode();
   }

   @Override
   public boolean isEmpty() {
      return this.list.isEmpty();
   }

   @Override
   public int size() {
      return this.list.size();
   }

   @Override
   public String toString() {
      return this.list.toString();
   }
}
