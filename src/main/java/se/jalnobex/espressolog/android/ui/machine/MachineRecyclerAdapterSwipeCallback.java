/*
 * Turns horizontal swipes on machine rows into adapter callbacks and draws swipe feedback while a
 * row moves. The feedback is a grey background strip, an icon chosen by direction and favorite
 * state, and a fade of the row itself. Drag reordering is disabled; a swipe counts once it passes
 * 60 % of the row width or a fling is twice the default speed.
 */
package se.jalnobex.espressolog.android.ui.machine;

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

@SuppressWarnings("ALL")
public class MachineRecyclerAdapterSwipeCallback extends ItemTouchHelper.SimpleCallback {

	private static final String TAG = MachineRecyclerAdapterSwipeCallback.class.getSimpleName();
	private MachineRecyclerAdapter mRecyclerAdapter;
	private Context mContext;
	private Drawable[] mIconDrawables;
	private final ColorDrawable mBackground;

	/**
	 * The dragDirs argument becomes the swipe directions, and drag is set to 0. iconResIds needs
	 * at least three entries: 0 for right on a non-favorite, 1 for right on a favorite, and 2 for
	 * left.
	 */
	public MachineRecyclerAdapterSwipeCallback(Context context, MachineRecyclerAdapter recyclerAdapter, int dragDirs, int[] iconResIds) {
		super(0, dragDirs);
		mContext = context;
		mRecyclerAdapter = recyclerAdapter;

		mIconDrawables = new Drawable[iconResIds.length];
		for (int i = 0; i < iconResIds.length; i++) {
			mIconDrawables[i] = ContextCompat.getDrawable(context, iconResIds[i]);
		}

		mBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.md_grey_100));
	}

	@Override
	public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		return super.getSwipeDirs(recyclerView, viewHolder);
	}


	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
		// Refuses every move, so rows can't be reordered.
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		int position = viewHolder.getAdapterPosition();

		MachineRecyclerAdapter.AdapterCallback swipeCallback = mRecyclerAdapter.getAdapterCallback();
		// The adapter must have been built with a callback, or this line throws
		// NullPointerException.
		swipeCallback.onItemSwiped(direction, position);
	}

	@Override
	public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);

		// For dX = -270 on a 1080 px row, widthCoeff is 0.25. The alpha below is then min(255,
		// round(255 × 0.25 × 4)) = 255, so the icon is fully opaque from a quarter of the width
		// on.
		float widthCoeff = Math.abs(dX) / viewHolder.itemView.getWidth(); // 0 to 1
		int alphaInt = Math.min(255, Math.round(255 * widthCoeff * 4));

		MachineRecyclerAdapter.ViewHolder machineHolder = (MachineRecyclerAdapter.ViewHolder)viewHolder;
		Log.v(TAG, "favorite=" + machineHolder.isFavorite() + ", selected=" + machineHolder.isSelected());

		// Set values from drawables
		View itemView = viewHolder.itemView;
		Drawable icon;
		if (dX > 0) {
			if (machineHolder.isFavorite()) {
				icon = mIconDrawables[1];
			} else {
				icon = mIconDrawables[0];
			}
		} else {
			icon = mIconDrawables[2];
		}
		// The gap left after vertically centering the icon is also used as its horizontal inset,
		// so it sits as far from the edge as from the top.
		int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
		int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
		int iconMarginBottom = iconTop + icon.getIntrinsicHeight();

		// Draw icon
		if (dX > 0) {
			icon.setAlpha(alphaInt);
			int iconLeft = itemView.getLeft() + iconMargin;
			icon.setBounds(iconLeft, iconTop, iconLeft + icon.getIntrinsicWidth(), iconMarginBottom);
			// The background strip reaches 20 px past the swiped edge, so no gap shows between it
			// and the moving row.
			mBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + 20, itemView.getBottom());
		} else if (dX < 0) {
			icon.setAlpha(alphaInt);
			icon.setBounds(itemView.getRight() - iconMargin - icon.getIntrinsicWidth(), iconTop, itemView.getRight() - iconMargin, iconMarginBottom);
			mBackground.setBounds(itemView.getRight() + ((int) dX) - 20, itemView.getTop(), itemView.getRight(), itemView.getBottom());
		} else {
			// View is unSwiped
			mBackground.setBounds(0, 0, 0, 0);
			icon.setAlpha(0);
		}

		// Draw background
		mBackground.draw(c);

		// Draw icon only if enough of item is removed
		if (widthCoeff > 0.125f) {
			icon.draw(c);
		}

		// Fade out item being removed
		viewHolder.itemView.setAlpha(1.0f - widthCoeff * 1.75f);
	}

	@Override
	public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
		// A swipe counts only after the row moves 60 % of its width.
		return 0.6f;
	}

	@Override
	public float getSwipeEscapeVelocity(float defaultValue) {
		// A fling must be twice the default speed to count as a swipe.
		return defaultValue * 2f;
	}

}
