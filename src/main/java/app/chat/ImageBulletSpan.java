package app.chat;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * Draws a small gray icon at the right edge on the first line of its span and takes no leading
 * margin.
 */
public final class ImageBulletSpan implements LeadingMarginSpan {
    public final Drawable icon;

    /**
     * @param icon a {@link Drawable} to be used as the bullet. If the {@link Drawable}'s
     *             bounds have been set, this width and height will be used to render the bullet.
     *             Otherwise, the {@link Drawable}'s reported intrinsic dimensions will used.
     */
    public ImageBulletSpan(Drawable icon) {

        this.icon = icon;
        // Intrinsic size is used only when no bounds were set beforehand.
        if (icon.getBounds().isEmpty()) {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        }
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return 0;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {

        Drawable drawable = this.icon;
        // Only the line where the span begins gets the icon; later wrapped lines get nothing.
        boolean isFirstSpan = (text instanceof Spanned) && ((Spanned) text).getSpanStart(this) == start;
        if (isFirstSpan) {
            int saveCount = canvas.save();
            try {
                float drawX = drawable.getBounds().width() * 0.5f;
                // Example: a 48 px wide icon gives drawX 24 and inset 6, so it is drawn at half
                // size from width-30 and top+6.
                int baseline2 = (int) drawX / 4;
                canvas.translate(layout.getWidth() - drawX - baseline2, top + baseline2);
                canvas.scale(0.5f, 0.5f);
                drawable.setTint(Color.GRAY);
                drawable.draw(canvas);
            } finally {
                // Restoring the saved canvas state undoes the translate and scale for whatever is
                // drawn next.
                canvas.restoreToCount(saveCount);
            }
        }
    }
}
