/*
 * Handles swipe gestures on grinder rows: it allows swiping without dragging, passes each
 * completed swipe to the adapter's AdapterCallback, and draws a grey background and an icon behind
 * the row while it moves. The icon depends on the swipe direction and, for right swipes, on the
 * favorite flag cached in the row's ViewHolder. Icon opacity and row fade both follow the swipe
 * distance as a fraction of the row width.
 */
package se.jalnobex.espressolog.android.ui.grinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import se.jalnobex.espressolog.android.R;

public class GrinderRecyclerAdapterSwipeCallback extends ItemTouchHelper.SimpleCallback {

    private static final String TAG = GrinderRecyclerAdapterSwipeCallback.class.getSimpleName();
    private Context mContext;
    private GrinderRecyclerAdapter mRecyclerAdapter;

    /**
     * Index 0 is the right-swipe icon for non-favorites, 1 for favorites, 2 for left swipes;
     * onChildDraw reads no further slots.
     */
    private Drawable[] mIcons;
    private final ColorDrawable mBackground;

    public GrinderRecyclerAdapterSwipeCallback(
            Context context, GrinderRecyclerAdapter adapter, int swipeDirs, int[] icons) {
        // Drag directions are 0, so rows can only be swiped, never dragged.
        super(0, swipeDirs);

        mContext = context;
        mRecyclerAdapter = adapter;

        if(icons == null) {
            mIcons = null;
        } else {
            mIcons = new Drawable[icons.length];
            for(int i = 0; i < icons.length; i++) {
                mIcons[i] = ContextCompat.getDrawable(context, icons[i]);
            }
        }

        mBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.md_grey_100));
    }

    /**
     * Needs an array of at least four slots from the constructor; with a null or shorter array
     * this throws.
     */
    public void setIcons(int left, int center, int deleteIcon, int editIcon) {
        mIcons[0] = ContextCompat.getDrawable(mContext, left);
        mIcons[1] = ContextCompat.getDrawable(mContext, center);
        mIcons[2] = ContextCompat.getDrawable(mContext, deleteIcon);
        mIcons[3] = ContextCompat.getDrawable(mContext, editIcon);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Drag is switched off in the constructor, so no move is ever accepted.
        return false;
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView,
                            @NonNull RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // Delegates removal or other action to the adapter's callback, which must be set or this
        // throws.
        int position = viewHolder.getAdapterPosition();
        mRecyclerAdapter.getAdapterCallback().onItemSwiped(swipeDir, position);
    }

    @Override
    public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

        // For a row 1080 px wide dragged 270 px, progress is 0.25.
        float swipeProgress = Math.abs(dX) / viewHolder.itemView.getWidth();
        // The icon reaches full opacity at a quarter of the width: at 0.1 progress alpha is 102,
        // at 0.25 it is 255.
        int iconAlpha = Math.min(255, Math.round(255f * swipeProgress * 4f));
        Drawable mIcon;

        // The cast requires this callback to be attached only to GrinderRecyclerAdapter rows.
        GrinderRecyclerAdapter.ViewHolder holder = (GrinderRecyclerAdapter.ViewHolder)viewHolder;
        Log.v(TAG, "favorite=" + holder.isFavorite() + ", selected=" + holder.isSelected());
        View itemView = viewHolder.itemView;

        if(dX > 0) {
            if (holder.isFavorite())
                mIcon = mIcons[1];
            else
                mIcon = mIcons[0];
        } else {
            mIcon = mIcons[2];
        }

        // Centres the icon vertically; the same gap is used as the horizontal inset from the row
        // edge.
        int iconMargin = (itemView.getHeight() - mIcon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - mIcon.getIntrinsicHeight()) / 2;
        int iconBottom  = iconTop + mIcon.getIntrinsicHeight();

        if(dX > 0) {
            mIcon.setAlpha(iconAlpha);
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + mIcon.getIntrinsicWidth();
            mIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The background extends 20 px past the row's moving edge so no gap shows between
            // them.
            mBackground.setBounds(itemView.getLeft(), itemView.getTop(),
                    itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
        } else if(dX < 0) {
            mIcon.setAlpha(iconAlpha);
            int iconLeft = itemView.getRight() - iconMargin - mIcon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            mIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            mBackground.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(),
                    itemView.getRight(), itemView.getBottom());
        } else {
            // With no horizontal offset, the background gets empty bounds and the icon is made
            // transparent.
            mBackground.setBounds(0, 0, 0, 0);
            mIcon.setAlpha(0);
        }

        mBackground.draw(canvas);

        // Below one eighth of the width no icon is drawn at all.
        if(swipeProgress > 0.125f) {
            mIcon.draw(canvas);
        }

        // The row fades as it moves; at 0.4 progress its alpha is 0.3.
        viewHolder.itemView.setAlpha(1.0f - (swipeProgress * 1.75f));
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        // A swipe counts as complete only after 60% of the row width.
        return 0.6f;
    }

    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        // Doubling the escape velocity makes a quick fling less likely to complete a swipe.
        return defaultValue * 2;
    }


}
