/*
 * Receives the id of the item a user clicked.
 */
package app.chat;

public interface OnItemClickListener {
    void onItemClick(long itemId);
}
