/*
 * Decides whether a local locale can serve a requested one and also wraps Locale.forLanguageTag;
 * localesMatch reads the shared pseudoLocales array and asks LocaleScripts for each locale's
 * script, so a pseudo-locale matches only an identical locale.
 */
package app.compat;

import java.util.Locale;

import i18n.LocaleScripts;

public abstract class LocaleCompat {
   public static final Locale[] pseudoLocales;

   static {
      Locale[] locales = new Locale[]{new Locale("en", "XA"), new Locale("ar", "XB")};
      pseudoLocales = locales;
   }

   // Unequal locales match only if neither is a pseudo-locale, the languages agree and the
   // scripts agree; without a script, the local country must be empty or the requested one.
   public static boolean localesMatch(Locale local, Locale requested) {
      // Equality is checked before the pseudo-locale scans, so a pseudo-locale still matches an
      // identical request.
      boolean same = local.equals(requested);
      boolean matches = true;
      if(same) {
         return true;
      } else if(!local.getLanguage().equals(requested.getLanguage())) {
         return false;
      } else {
         Locale[] locales = pseudoLocales;
         int count = locales.length;
         boolean requestedIsPseudo = false;
         boolean localIsPseudo = false;

         int index;
         for(index = 0; index < count; ++index) {
            if(locales[index].equals(local)) {
               localIsPseudo = true;
               break;
            }
         }

         // A pseudo local locale fails at once; otherwise the same scan runs over the requested
         // locale.
         if(!localIsPseudo) {
            locales = pseudoLocales;
            count = locales.length;

            for(index = 0; index < count; ++index) {
               if(locales[index].equals(requested)) {
                  requestedIsPseudo = true;
                  break;
               }
            }

            if(requestedIsPseudo) {
               return false;
            }
         } else {
            return false;
         }

         String script = LocaleScripts.scriptOf(local);
         // With an empty script for local, the language match is enough unless local has a country
         // of its own: local en matches en-GB, but en-US does not.
         if(script.isEmpty()) {
            String country = local.getCountry();
            if(!country.isEmpty() && !country.equals(requested.getCountry())) {
               matches = false;
            }

            return matches;
         } else {
            return script.equals(LocaleScripts.scriptOf(requested));
         }
      }
   }

   public static Locale forLanguageTag(String languageTag) {
      return Locale.forLanguageTag(languageTag);
   }
}
