/*
 * Click handler shared by two list kinds: kind 0 opens ChatActivity with an example prompt, and
 * every other kind passes the tapped chat's id to an OnItemClickListener. The holder and target
 * are untyped and are cast on each click, so their types must match the kind.
 */
package app.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import chat.ItemSelectListener;

import app.chat.storage.ChatSnapshot;

import pl.beltavia.chatai.ChatActivity;
import pl.beltavia.chatai.ChatApp;

public final class ChatItemClickListener implements View.OnClickListener {
    public final int kind;
    
    public final RecyclerView.ViewHolder holder;

    /**
     * Null makes the click do nothing in either branch.
     */
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch(kind) {
            default:
                OnItemClickListener listener = (OnItemClickListener)this.target;
                if (listener != null) {
                    QuestionViewHolder holder = (QuestionViewHolder)this.holder;
                    ChatHistoryAdapter adapter = ((QuestionViewHolder)this.holder).adapter;
                    // The adapter position is mapped through the adapter's toDataIndex before
                    // items is indexed, so list positions and item indexes may differ.
                    listener.onItemClick(((ChatSnapshot)adapter.items.get(adapter.toDataIndex(holder.getAdapterPosition()))).chat.chatId);
                    return;
                } 
                return;
            case 0:
                break;
        } 
        ItemSelectListener listener = (ItemSelectListener)this.target;
        if (listener != null) {
            ExampleViewHolder holder = (ExampleViewHolder)this.holder;
            String str = (String)holder.adapter.items.get(holder.getAdapterPosition());
            // The text after ".." is what goes into the chat
            int i = str.indexOf("..");
            String text = str;
            if (i != -1) {
                // For "Story..Write a story" i is 5 and text becomes "Write a story"; a string
                // without ".." is sent whole.
                text = str.substring(i + 2);
            }
            Context context = listener.context;
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("SET_TEXT", text);
            // SEND_REQUEST is added only when the user is logged in and remainingRequests() is
            // exactly 0.
            if (ChatApp.instance.state.loggedIn && ChatApp.instance.state.remainingRequests() == 0)
                intent.putExtra("SEND_REQUEST", true); 
            context.startActivity(intent);
        } 
    }

    public ChatItemClickListener(RecyclerView.ViewHolder holder, Object target, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.target = target;
    }
}
