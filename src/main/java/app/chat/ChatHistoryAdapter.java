/*
 * Lists past chats (ChatSnapshot) in a RecyclerView, and in view mode 2 inserts a date header row
 * wherever the calendar day changes. setItems records those headers as adapter positions, and
 * binding converts adapter positions to list indexes by counting the headers before them. Other
 * view modes have no headers, so positions equal indexes.
 */
package app.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.chat.storage.ChatSnapshot;
import util.DateUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.beltavia.chatai.R;

public final class ChatHistoryAdapter
extends RecyclerView.Adapter {
    public final int viewMode;
    public final OnItemClickListener itemClickListener;
    public List items;
    /**
     * Ascending adapter positions of header rows; both counting loops stop at the first larger
     * entry, which relies on this order.
     */
    public ArrayList dateSeparatorPositions;

    public ChatHistoryAdapter(ArrayList arrayList, OnItemClickListener onItemClickListener, int viewMode) {
        itemClickListener = onItemClickListener;
        this.viewMode = viewMode;
        setItems(arrayList);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        String dateString;
        if (viewHolder instanceof DateViewHolder) {
            DateViewHolder dateHolder = (DateViewHolder) viewHolder;
            // Counts headers strictly before this position: for rows header, chat0, chat1, header,
            // chat2, the header at 3 has one header before it and shows chat 2's date.
            int dataIndex = 0;
            for (Integer separatorPos : (List<Integer>) dateSeparatorPositions) {
                if (separatorPos < position) {
                    dataIndex++;
                } else {
                    break;
                }
            }

            dataIndex = position - dataIndex;
            ChatSnapshot chat = (ChatSnapshot) items.get(dataIndex);

            // Format and display date
            dateString = DateFormat.getDateInstance(DateFormat.LONG)
                    .format(new Date(chat.chat.date));
            dateHolder.dateText.setText(dateString);
        } else if (viewHolder instanceof QuestionViewHolder) {
            QuestionViewHolder auxHolder = (QuestionViewHolder) viewHolder;
            // Headers at or before the position are subtracted: in that layout, row 4 has two and
            // maps to chat 2.
            position = toDataIndex(position);

            ChatSnapshot chatAux = (ChatSnapshot) items.get(position);
            dateString = chatAux.question;
            auxHolder.questionText.setText(dateString);
            dateString = chatAux.answer;
            auxHolder.answerText.setText(dateString);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        if (i == 1) {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_history_date, parent, false);
            return new DateViewHolder(inflate);
        } else {
            View inflate = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_chat_history, parent, false);
            return new QuestionViewHolder(this, inflate, itemClickListener);
        }
    }

    public final void setItems(List newItems) {
        items = newItems;

        // Each chat's day is compared only with the previous chat's, so there is one header per
        // day only while each day's chats are adjacent in the list.
        if (viewMode == 2) {
            dateSeparatorPositions = new ArrayList();

            // Generate list of date separator positions
            long lastLimit = 0;
            for (int i = 0; i < items.size(); i++) {
                ChatSnapshot chat = (ChatSnapshot) items.get(i);
                long currentLimit = DateUtils.startOfDay(new Date(chat.chat.date)).getTime();
                if (currentLimit != lastLimit) {
                    // i plus the headers already placed gives the header's adapter position: chats
                    // on days A, A, B give headers at 0 and 3.
                    dateSeparatorPositions.add(i + dateSeparatorPositions.size());
                    lastLimit = currentLimit;
                }
            }
        } else {
            dateSeparatorPositions = new ArrayList();
        }
    }

    /**
     * Shows a new list of chats (setItems, then a full redraw); the LiveData observers hand it
     * over untyped.
     */
    public final void updateChatsForAdapter(Object newItems) {
        setItems((List) newItems);
        notifyDataSetChanged();
    }

    @Override
    public final int getItemCount() {
        // Chat rows plus header rows: 3 chats over 2 days in mode 2 give 5.
        return items.size() + dateSeparatorPositions.size();
    }

    @Override
    public final int getItemViewType(int i) {
        // Check if this position should be a date separator
        if (dateSeparatorPositions.contains(i)) {
            return 1;
        }

        return 2;
    }

    public final int toDataIndex(int i) {
        int separators = 0;
        for (Integer separatorPos : (List<Integer>) dateSeparatorPositions) {
            if (separatorPos <= i) {
                separators++;
            } else {
                break;
            }
        }

        i = i - separators;
        return i;
    }
}
