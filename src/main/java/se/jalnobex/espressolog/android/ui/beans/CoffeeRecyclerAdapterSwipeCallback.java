/*
 * Lets CoffeeRecyclerAdapter rows be swiped but never dragged, and passes each completed swipe to
 * the adapter's AdapterCallback. Rows whose holder status is 2 cannot be swiped. A swipe completes
 * at 60% of the row width or at twice the default fling speed. While a row moves, onChildDraw
 * paints a grey strip behind the uncovered area with a fading-in icon, and fades the row itself
 * out.
 */
package se.jalnobex.espressolog.android.ui.beans;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import se.jalnobex.espressolog.android.R;

public class CoffeeRecyclerAdapterSwipeCallback extends ItemTouchHelper.SimpleCallback {

    private static final String TAG = CoffeeRecyclerAdapterSwipeCallback.class.getSimpleName();

    private CoffeeRecyclerAdapter mRecyclerAdapter;
    private Drawable[] mIcons;
    private final ColorDrawable mBackground;
    private Context mContext;

    /**
     * Drag directions are 0, so onMove is never needed. icons must hold at least four ids, since
     * index 1 is drawn for right swipes and index 3 for left swipes.
     */
    public CoffeeRecyclerAdapterSwipeCallback(Context context, CoffeeRecyclerAdapter recyclerAdapter, int swipeDirs, int[] icons) {
        super(0, swipeDirs);
        mContext = context;
        mRecyclerAdapter = recyclerAdapter;
        mIcons = new Drawable[icons.length];
        for (int i = 0; i < icons.length; i++) {
            mIcons[i] = ContextCompat.getDrawable(context, icons[i]);
        }
        mBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.md_grey_100));
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        CoffeeRecyclerAdapter.ViewHolder holder = (CoffeeRecyclerAdapter.ViewHolder) viewHolder;
        // Returning no directions makes the status-2 row immovable by swipe.
        if (holder.getStatus() == 2) return 0;
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // Doubling the escape velocity means a quick fling must be twice as fast as usual to
        // dismiss a row that has not reached the threshold.
        return defaultValue * 2f;
    }

    @Override
    public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return 0.6f;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder t1) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        int position = viewHolder.getAdapterPosition();
        // Requires the adapter to have been built with the two-argument constructor, since the
        // callback is otherwise null.
        mRecyclerAdapter.getAdapterCallback().onItemSwiped(direction, position);
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        Drawable icon;
        // Fraction of the row width dragged; for example, dX of -100 on a 1000 px row gives 0.1.
        float progress = Math.abs(dX) / viewHolder.itemView.getWidth();
        // The icon reaches full opacity at a quarter of the width; progress 0.1 gives round(102.0)
        // = 102.
        int alpha = Math.min(255, Math.round(255f * progress * 4f));

        View itemView = viewHolder.itemView;
        if (dX > 0)
            icon = mIcons[1];
        else
            icon = mIcons[3];
        // The vertical centring gap is reused as the horizontal inset, so the icon sits as far
        // from the side edge as from the top and bottom.
        int iconMarginVertical = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0) { // Swiping to the right
            icon.setAlpha(alpha);
            int iconLeft = itemView.getLeft() + iconMarginVertical;
            int iconRight = iconLeft + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            // The strip runs 20 px past the dragged distance so it reaches under the row's moving
            // edge.
            mBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
        } else if (dX < 0) { // Swiping to the left
            icon.setAlpha(alpha);
            int iconLeft = itemView.getRight() - iconMarginVertical - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMarginVertical;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
            mBackground.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // Zero bounds paint nothing while the row is at rest.
            mBackground.setBounds(0, 0, 0, 0);
            icon.setAlpha(0);
        }

        mBackground.draw(canvas);
        // The icon appears only after 12.5% of the width, for example 125 px on a 1000 px row.
        if (progress > 0.125) {
            icon.draw(canvas);
        }

        // The row's opacity drops 1.75 per unit of progress; progress 0.4 leaves 0.3.
        final float alphaDelta = 1f - progress * 1.75f;
        viewHolder.itemView.setAlpha(alphaDelta);
    }
}
