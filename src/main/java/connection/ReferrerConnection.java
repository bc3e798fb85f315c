/*
 * Connects ReferrerClient to the install-referrer service. On connect it stores the service
 * interface in the client, sets the client's state to 2 and reports setup code 0 to the listener.
 * On disconnect it clears the service and sets the state back to 0, without calling the listener.
 */
package connection;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.chat.MultiListener;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import referrer.ReferrerClient;

/**
 * The service connection of ReferrerClient: once bound, the client is connected and the listener
 * hears 0 (OK).
 */
public final class ReferrerConnection implements ServiceConnection {
    public final ReferrerClient client;
    public final MultiListener listener;
    public final int kind;

    public ReferrerConnection(ReferrerClient client, MultiListener listener, int kind) {
        this.client = client;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        Log.v("InstallReferrerClient", "Install Referrer service connected.");
        // Stub.b(IBinder) is the service's asInterface
        client.service = IGetInstallReferrerService.Stub.b(binder);
        // The state is set to 2 before the listener runs, so the callback already sees a connected
        // client.
        client.state = 2;
        listener.onSetupFinished(0);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.w("InstallReferrerClient", "Install Referrer service disconnected.");
        client.service = null;
        client.state = 0;
    }
}
