/*
 * Derives a grid's span count from a target column width. setColumnWidth records a new positive
 * width and flags it, and the next onLayoutChildren divides the padded space by it before the
 * superclass lays out.
 */
package se.jalnobex.espressolog.android.ui.cardview;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutoFitGridLayoutManager extends GridLayoutManager {

    private int    columnWidth;
    private boolean columnWidthChanged = true;

    public AutoFitGridLayoutManager(Context context, int columnWidth) {
        // Starts with one span; the real count is set on the next layout pass.
        super(context, /* spanCount= */ 1);
        setColumnWidth(columnWidth);
    }

    public void setColumnWidth(int newColumnWidth) {
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth;
            columnWidthChanged = true;
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (columnWidthChanged && columnWidth > 0) {
            int totalSpace;
            if (getOrientation() == RecyclerView.VERTICAL) {
                totalSpace = getWidth() - getPaddingRight() - getPaddingLeft();
            } else {
                totalSpace = getHeight() - getPaddingTop() - getPaddingBottom();
            }

            // Integer division floors the count and max keeps at least one span: 1080 px of space
            // with 300 px columns gives 3 spans, while 200 px gives 1.
            int spanCount = Math.max(1, totalSpace / columnWidth);
            setSpanCount(spanCount);

            columnWidthChanged = false;
        }

        super.onLayoutChildren(recycler, state);
    }
}
