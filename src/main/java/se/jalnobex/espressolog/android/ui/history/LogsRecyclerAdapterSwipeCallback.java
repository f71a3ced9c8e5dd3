/*
 * Adds swipe handling to the log list: rows can be swiped in the directions given to the
 * constructor but cannot be dragged. While a row moves, onChildDraw paints a grey strip and an
 * icon behind it and fades the row. A completed swipe is passed to the adapter's AdapterCallback
 * with its direction and adapter position. A swipe completes only past 60 % of the row width or at
 * twice the default fling speed.
 */
package se.jalnobex.espressolog.android.ui.history;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import se.jalnobex.espressolog.android.R;

public class LogsRecyclerAdapterSwipeCallback extends ItemTouchHelper.SimpleCallback {

	private static final String TAG = LogsRecyclerAdapterSwipeCallback.class.getSimpleName();

	private Context mContext;
	private LogsRecyclerAdapter mRecyclerAdapter;

	private final ColorDrawable mBackground;

	/**
	 * Icons by index: 0 for a right swipe on a non-recipe row, 1 for a right swipe on a recipe
	 * row, and 3 for any left swipe, so iconResIds needs at least four entries.
	 */
	private Drawable[] mIcons;

	public LogsRecyclerAdapterSwipeCallback(Context context, LogsRecyclerAdapter adapter, int swipeDirs, int[] iconResIds) {
		// Drag flags of 0 disable dragging, so onMove has no effect and just returns false.
		super(0, swipeDirs);

		this.mContext = context;
		this.mRecyclerAdapter = adapter;

		// Create icon drawables from resource ids
		this.mIcons = new Drawable[iconResIds.length];
		for (int i = 0; i < iconResIds.length; i++) {
			this.mIcons[i] = ContextCompat.getDrawable(context, iconResIds[i]);
		}

		this.mBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.md_grey_100));
	}

	@Override
	public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		LogsRecyclerAdapter.ViewHolder rowHolder = (LogsRecyclerAdapter.ViewHolder) viewHolder;
		return super.getSwipeDirs(recyclerView, viewHolder);
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		int position = viewHolder.getAdapterPosition();
		// Requires an adapter built with a callback, or getAdapterCallback returns null; the list
		// is not changed here, so the callback's owner handles the swiped row.
		mRecyclerAdapter.getAdapterCallback().onItemSwiped(direction, position);
	}

	@Override
	public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

		// Fraction of the width swiped, e.g. 100 px on an 800 px row gives 0.125, an icon alpha of
		// round(255 x 0.5) = 128 and a row alpha of 1 - 0.125 x 1.75, about 0.78. From about 0.57
		// of the width the row is fully transparent.
		final float alpha = Math.abs(dX) / (float) viewHolder.itemView.getWidth();
		int alpha_alt = Math.min(255, Math.round(255f * alpha * 4f));

		LogsRecyclerAdapter.ViewHolder rowHolder = (LogsRecyclerAdapter.ViewHolder) viewHolder;
		Log.v(TAG, "recipe=" + rowHolder.isRecipe());

		// Load appropriate icon for current swipe state
		Drawable icon;
		View itemView = viewHolder.itemView;

		if (dX > 0f) { // Swiping right

			if (rowHolder.isRecipe()) {
				icon = mIcons[1]; // Clear recipe
			} else {
				icon = mIcons[0]; // Create recipe
			}
		} else {
			icon = mIcons[3]; // Swiping left
		}


		// Find out where to place the icon
		int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
		int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
		int iconBottom = iconTop + icon.getIntrinsicHeight();
		if (dX > 0) {

			icon.setAlpha(alpha_alt);
			int iconLeft = itemView.getLeft() + iconMargin;
			icon.setBounds(iconLeft, iconTop, iconLeft + icon.getIntrinsicWidth(), iconBottom);
			// The strip extends 20 px past the swiped distance so no gap shows between it and the
			// moving row.
			mBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());

		} else if (dX < 0) {

			icon.setAlpha(alpha_alt);
			icon.setBounds(itemView.getRight() - iconMargin - icon.getIntrinsicWidth(), iconTop, itemView.getRight() - iconMargin, iconBottom);
			mBackground.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());

		} else {
			mBackground.setBounds(0, 0, 0, 0);
			icon.setAlpha(0);
		}

		mBackground.draw(canvas);
		// The icon is drawn only once more than an eighth of the width has been swiped.
		if (alpha > 0.125f) {
			icon.draw(canvas);
		}
		itemView.setAlpha(1.0f - (alpha * 1.75f));

		super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
	}

	@Override
	public float getSwipeEscapeVelocity(float defaultValue) {
		// A fling counts as a swipe only at twice the default escape velocity.
		return defaultValue * 2.0f;
	}

	@Override
	public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {

		// Without a fling, a swipe completes only when the row has moved past 60 % of its width.
		return 0.6f;
	}
}
