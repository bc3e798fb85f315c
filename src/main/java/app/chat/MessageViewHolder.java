/*
 * Holds one chat message row: its text view and three buttons, wired to MessageActionListener
 * kinds 0 (copy), 1 (share) and 2 (speak). Each listener shares this holder, so a tap resolves the
 * message by the row's current adapter position.
 */
package app.chat;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pl.beltavia.chatai.R;

public final class MessageViewHolder extends RecyclerView.ViewHolder {

  /**
   * Not set by the constructor, so it starts as null.
   */
  public AlphaAnimation fadeAnimation;

  public final TextView messageView;

  public final ImageButton copyButton;

  public final ImageButton shareButton;
  
  public final ImageButton speakButton;
  
  public MessageViewHolder(View paramView, ChatActivityCallbacks paramChatActivityCallbacks) {
    super(paramView);
    // Each view is looked up by id in the inflated row, so the layout must contain all four ids,
    // or the setOnClickListener calls fail on null.
    this.messageView = (TextView)paramView.findViewById(R.id.messageTextView);
    this.copyButton = (ImageButton)paramView.findViewById(R.id.copyImageButton);
    this.copyButton.setOnClickListener(new MessageActionListener(this, paramChatActivityCallbacks, 0));
    this.shareButton = (ImageButton)paramView.findViewById(R.id.shareImageButton);
    this.shareButton.setOnClickListener(new MessageActionListener(this, paramChatActivityCallbacks, 1));
    this.speakButton = (ImageButton)paramView.findViewById(R.id.speakImageButton);
    this.speakButton.setOnClickListener(new MessageActionListener(this, paramChatActivityCallbacks, 2));
  }
}
