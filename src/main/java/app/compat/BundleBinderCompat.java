/*
 * Puts an IBinder into a Bundle under a key after passing the bundle and key, each with its name,
 * to p2_2.k.
 */
package app.compat;

import android.os.Bundle;
import android.os.IBinder;

import io.sentry.p2_2;

public abstract class BundleBinderCompat {
   public static final void putBinder(Bundle bundle, String key, IBinder value) {
      p2_2.k(bundle, "bundle");
      p2_2.k(key, "key");
      bundle.putBinder(key, value);
   }
}
