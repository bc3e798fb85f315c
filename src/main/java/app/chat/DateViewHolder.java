/*
 * Holder for a history date-header row; it looks up dateTextView once, so binding only has to set
 * its text.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import pl.beltavia.chatai.R;
import androidx.recyclerview.widget.RecyclerView;

public final class DateViewHolder extends RecyclerView.ViewHolder {
    public final TextView dateText;

    public DateViewHolder(View view) {
        super(view);
        dateText = view.findViewById(R.id.dateTextView);
    }
}
