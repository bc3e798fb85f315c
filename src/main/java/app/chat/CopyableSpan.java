/*
 * A clickable span whose tap copies the text it covers, trimmed, to the clipboard through
 * ChatActivityCallbacks; it adds no styling of its own.
 */
package app.chat;

import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public final class CopyableSpan extends ClickableSpan {
    public final MultiListener callback;

    public CopyableSpan(MultiListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View widget) {

        TextView view = (TextView) widget;
        Spanned spanned = (Spanned) view.getText();
        // The range is looked up at click time from the TextView's current text.
        int start = spanned.getSpanStart(this);
        int end = spanned.getSpanEnd(this);
        CharSequence text = spanned.subSequence(start, end);
        String code = text.toString().trim();
        if (callback != null) {
            MultiListener purchase = callback;
            // Both kinds do the same thing, copying through the target's copyToClipboard; a null
            // callback or target does nothing.
            switch (purchase.kind) {
                case 0:
                    ChatActivityCallbacks listener = (ChatActivityCallbacks) purchase.target;
                    if (listener != null) {
                        listener.copyToClipboard(code);
                        return;
                    }
                    return;

                default:
                    ChatActivityCallbacks listener2 = (ChatActivityCallbacks) purchase.target;
                    if (listener2 != null) {
                        listener2.copyToClipboard(code);
                        return;
                    }
                    return;
            }
        }
    }

    // leaves the span text unstyled
    @Override
    public void updateDrawState(TextPaint ds) {
    }
}
