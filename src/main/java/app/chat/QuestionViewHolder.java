/*
 * Holds one chat row in the history list, showing its question and answer. Line limits follow the
 * adapter's view mode at construction (2 lines each in mode 2, 1 otherwise). A click anywhere on
 * the row goes to a ChatItemClickListener of kind 1 built with this holder and the item listener.
 */
package app.chat;

import android.view.View;
import android.widget.TextView;

import pl.beltavia.chatai.R;
import androidx.recyclerview.widget.RecyclerView;

public final class QuestionViewHolder extends RecyclerView.ViewHolder {
    public final ChatHistoryAdapter adapter;
    public final TextView questionText;
    public final TextView answerText;

    public QuestionViewHolder(ChatHistoryAdapter adapter, View view, OnItemClickListener onItemClickListener) {
        super(view);
        this.adapter = adapter;

        questionText = view.findViewById(R.id.questionTextView);
        answerText = view.findViewById(R.id.answerTextView);

        // Set max lines for both texts
        int maxLines = adapter.viewMode == 2 ? 2 : 1;
        questionText.setMaxLines(maxLines);

        maxLines = adapter.viewMode == 2 ? 2 : 1;
        answerText.setMaxLines(maxLines);

        view.setOnClickListener(new ChatItemClickListener(this, onItemClickListener, 1));
    }
}
