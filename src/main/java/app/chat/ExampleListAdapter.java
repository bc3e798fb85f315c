/*
 * Shows example prompts stored as "title..text" strings: rows show the title part, and each holder
 * gets the adapter and the ItemSelectListener so that a tap can send the text part on through
 * ChatItemClickListener.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import chat.ItemSelectListener;

import pl.beltavia.chatai.R;

public final class ExampleListAdapter extends RecyclerView.Adapter {

	/**
	 * Each element is cast to String both on bind and on click.
	 */
	public List items;

	public final ItemSelectListener listener;

  public ExampleListAdapter(ArrayList arrayList, ItemSelectListener exampleHost) {
    this.items = arrayList;
    this.listener = exampleHost;
  }
  
  @Override
  public final int getItemCount() {
    return this.items.size();
  }
  
  @Override
  public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    ExampleViewHolder viewHolder = (ExampleViewHolder)holder;
    String text = (String)this.items.get(position);
    // Only the part before ".." is shown as the title
    int separator = text.indexOf("..");
    // For "a..b..c" the first ".." is used, so the title is "a", which matches how the click
    // listener splits the same string.
    String title = separator != -1 ? text.substring(0, separator) : text;
    viewHolder.titleView.setText(title);
  }
  
  @Override
  public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup recyclerView, int viewType) {
    // attachToRoot is false because RecyclerView adds the row itself.
    View view = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_example, recyclerView, false);
    return new ExampleViewHolder(this, view, this.listener);
  }
}
