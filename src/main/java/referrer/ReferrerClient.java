package referrer;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import connection.ReferrerConnection;

/**
 * Client of the Play Store's install referrer service (the library's client, whose connect ChatApp
 * runs itself). state: 0 disconnected, 1 connecting, 2 connected, 3 closed.
 */
public final class ReferrerClient {
    public int state;
    public final Context context;
    public IGetInstallReferrerService service;
    public ReferrerConnection connection;

    public ReferrerClient(Context context) {
        // Keeps the application context, so the client never holds on to an activity.
        this.context = context.getApplicationContext();
    }

    /** The install referrer of this app; only once connected. */
    public ReferrerDetails getInstallReferrer() throws RemoteException {
        // All three must be present; state 2 alone is not enough.
        if (state != 2 || service == null || connection == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        Bundle request = new Bundle();
        // The service answers for the package named in the request.
        request.putString("package_name", context.getPackageName());
        try {
            // c(Bundle) is the service's getInstallReferrer
            return new ReferrerDetails(service.c(request));
        } catch (RemoteException e) {
            // A failed remote call marks the client disconnected, so later calls throw
            // IllegalStateException until it connects again.
            state = 0;
            throw e;
        }
    }
}
