/*
 * Holds one example row and keeps its adapter, so the kind-0 ChatItemClickListener on the whole
 * row can read the item string at this holder's current adapter position.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import chat.ItemSelectListener;

import pl.beltavia.chatai.R;

public final class ExampleViewHolder extends RecyclerView.ViewHolder {
	public final ExampleListAdapter adapter;

	public final TextView titleView;

	public ExampleViewHolder(ExampleListAdapter adapter, View view, ItemSelectListener host) {
		super(view);
		this.adapter = adapter;
		this.titleView = (TextView)view.findViewById(R.id.titleTextView);
    view.setOnClickListener(new ChatItemClickListener(this, host, 0));
	}
}
