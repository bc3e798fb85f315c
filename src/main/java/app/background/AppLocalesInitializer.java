/*
 * On Android 13 and later (SDK 33), migrates app locales to the platform locale service once,
 * using the enabled state of the AppLocalesMetadataHolderService component as a done-marker. If
 * that component is not yet enabled, run looks up the locales already known and writes the stored
 * locale tags to the locale service only when none are set. It then enables the component so later
 * runs skip the work. On every SDK level, run ends by setting LocaleDelegate.localesSynced.
 */
package app.background;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.LocaleList;

import java.lang.ref.WeakReference;
import java.util.Iterator;

import compat.PlatformUtils;
import locale.LocaleListWrapper;
import app.compat.PlatformLocaleList;

public final class AppLocalesInitializer implements Runnable {
    public final Context context;

    public AppLocalesInitializer(Context context2) {
        this.context = context2;
    }

    @Override
    public final void run() {
        if (Build.VERSION.SDK_INT >= 33) {
            Context context2 = this.context;
            ComponentName componentName = new ComponentName(context2, "androidx.appcompat.app.AppLocalesMetadataHolderService");
            // The value 1 is PackageManager.COMPONENT_ENABLED_STATE_ENABLED, so this block runs
            // while the component is in any other state, including the default one.
            if (context2.getPackageManager().getComponentEnabledSetting(componentName) != 1) {
                LocaleListWrapper locales;
                findLocales: {
                    if (PlatformUtils.isAtLeastT()) {
                        // Use the locale service of the first live delegate that still has a context.
                        Iterator iterator = LocaleDelegate.activeDelegates.iterator();
                        while (true) {
                            Object localeManager;
                            if (iterator.hasNext()) {
                                LocaleDelegate delegate = (LocaleDelegate) ((WeakReference) iterator.next()).get();
                                if (delegate == null) {
                                    // Cleared weak references are skipped.
                                    continue;
                                }
                                Context delegateContext = ((LocaleDelegateImpl) delegate).context;
                                if (delegateContext == null) {
                                    continue;
                                }
                                localeManager = delegateContext.getSystemService("locale");
                            } else {
                                localeManager = null;
                            }
                            if (localeManager != null) {
                                LocaleList list = LocaleManagerHelper.getLocales(localeManager);
                                locales = new LocaleListWrapper(new PlatformLocaleList(list));
                                break findLocales;
                            }
                            // The first delegate with a context decides the result. A null service
                            // from it ends the search just as running out of delegates does, and
                            // both cases leave locales EMPTY.
                            break;
                        }
                        locales = LocaleListWrapper.EMPTY;
                    } else {
                        locales = LocaleDelegate.requestedLocales;
                        // A null request is treated as empty, so the stored tags get applied
                        // below.
                        if (locales == null) {
                            locales = LocaleListWrapper.EMPTY;
                        }
                    }
                }
                // Locales that are already set are left alone; the stored tags only fill an empty
                // list.
                if (locales.impl.isEmpty()) {
                    String storedLocales = PlatformUtils.readStoredLocales(context2);
                    Object systemService = context2.getSystemService("locale");
                    if (systemService != null) {
                        LocaleManagerHelper.setLocales(systemService, LocaleListHelper.forLanguageTags(storedLocales));
                    }
                }
                // Enables the component with the DONT_KILL_APP flag (1), so the state check above
                // skips this block on later runs.
                context2.getPackageManager().setComponentEnabledSetting(componentName, 1, 1);
            }
        }
        LocaleDelegate.localesSynced = true;
    }
}
