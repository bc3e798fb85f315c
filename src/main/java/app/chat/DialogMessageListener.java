/*
 * When the dialog is shown, writes message into the TextView that dialogHost.j(R.id.message)
 * returns, and does nothing while the static p2_2.a is null.
 */
package app.chat;

import android.content.DialogInterface;
import android.widget.TextView;

import io.sentry.p2_2;

import pl.beltavia.chatai.R;

public final class DialogMessageListener implements DialogInterface.OnShowListener {
	public final String message;

    public DialogMessageListener() {
		this.message = "";
    }

	@Override
	public final void onShow(DialogInterface dialog) {
		d.l_2 dialogHost = p2_2.a;
		if (dialogHost == null) {
			return;
		}
		((TextView)dialogHost.j(R.id.message)).setText(this.message);
  }
}
