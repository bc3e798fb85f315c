package app.chat;

import android.view.LayoutInflater;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import pl.beltavia.chatai.R;

/**
 * Each item is a "Title..Prompt" string. The title is shown and the click handler sends the
 * prompt.
 */
public final class ExampleListAdapter extends w0.h0_2 {

	public List items;

	public final ExampleHost listener;

  /**
   * The list is kept as passed in, so changes to it by the caller show up in the adapter.
   */
  public ExampleListAdapter(ArrayList arrayList, ExampleHost exampleHost) {
    this.items = arrayList;
    this.listener = exampleHost;
  }
  
  @Override
  public final int a() {
    return this.items.size();
  }
  
  @Override
  public final void d(w0.g1_2 holder, int position) {
    ExampleViewHolder viewHolder = (ExampleViewHolder)holder;
    String text = (String)this.items.get(position);
    // Only the part before ".." is shown as the title
    int separator = text.indexOf("..");
    String title = separator != -1 ? text.substring(0, separator) : text;
    viewHolder.titleView.setText(title);
  }
  
  @Override
  public final w0.g1_2 e(RecyclerView recyclerView, int viewType) {
    // attachToRoot is false so the RecyclerView can attach the view itself.
    View view = LayoutInflater.from(recyclerView.getContext()).inflate(R.layout.item_example, recyclerView, false);
    return new ExampleViewHolder(this, view, this.listener);
  }
}
