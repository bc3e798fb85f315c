/*
 * Orders Locale objects lexicographically by their display names in the default locale; any
 * argument that is not a Locale fails the cast.
 */
package pl.beltavia.chatai;

import java.util.Comparator;
import java.util.Locale;

public final class LocaleNameComparator implements Comparator {

    @Override
    public int compare(Object obj1, Object obj2) {
        Locale locale1 = (Locale) obj1;
        Locale locale2 = (Locale) obj2;
        return locale1.getDisplayName().compareTo(locale2.getDisplayName());
    }

}
