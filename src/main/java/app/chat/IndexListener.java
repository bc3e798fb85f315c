/*
 * Callback that receives a selected position as an int.
 */
package app.chat;

public interface IndexListener {
  void onIndexSelected(int index);
}
