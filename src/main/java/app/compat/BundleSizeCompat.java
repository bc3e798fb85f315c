/*
 * Puts Size or SizeF values into a Bundle under a key; both methods first hand the bundle and key,
 * each with its name, to p2_2.k, but not the value.
 */
package app.compat;

import android.os.Bundle;
import android.util.Size;
import android.util.SizeF;

import io.sentry.p2_2;

public abstract class BundleSizeCompat {
   public static final void putSize(Bundle bundle, String key, Size value) {
      p2_2.k(bundle, "bundle");
      p2_2.k(key, "key");
      bundle.putSize(key, value);
   }

   public static final void putSizeF(Bundle bundle, String key, SizeF value) {
      p2_2.k(bundle, "bundle");
      p2_2.k(key, "key");
      bundle.putSizeF(key, value);
   }
}
