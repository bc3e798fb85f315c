/*
 * Row holder for an editable message: its edit button gets a MessageActionListener of kind 3,
 * which takes the default branch and copies this row's message back into the question box.
 */
package app.chat;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.beltavia.chatai.R;

public final class EditMessageViewHolder extends RecyclerView.ViewHolder {
	public final TextView messageView;

	public EditMessageViewHolder(View view, ChatActivityCallbacks host) {
		super(view);
		this.messageView = (TextView)view.findViewById(R.id.messageTextView);
		((ImageButton)view.findViewById(R.id.editImageButton)).setOnClickListener(new MessageActionListener(this, host, 3));
	}
}
