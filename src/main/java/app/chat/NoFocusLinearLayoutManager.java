package app.chat;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

// skips scrolling to a child whose focused view is a TextView
public final class NoFocusLinearLayoutManager extends LinearLayoutManager {

    public NoFocusLinearLayoutManager() {
        super(null, VERTICAL, false);
    }

    @Override
    public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect, boolean immediate, boolean focusedChildVisible) {
        // Assumes each child is a ViewGroup; any other view type would fail the cast.
        View focused = ((ViewGroup) child).getFocusedChild();
        if (focused instanceof TextView) {
            // do nothing prevent scroll to child view
            return false;
        }

        return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
    }
}
