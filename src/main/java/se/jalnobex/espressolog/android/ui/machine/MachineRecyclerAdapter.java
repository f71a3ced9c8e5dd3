/*
 * Binds a list of MachineData to rows that show a tinted icon beside the title and three text
 * lines. A tap or a long press opens MachineActivity for a result, passing the machine id and the
 * first fully visible position. setContext must run before an icon row is bound or a row is
 * clicked, and the adapter must be attached to a RecyclerView with a LinearLayoutManager before
 * any click. The private popup edits a machine, toggles its favorite state or makes it the
 * selected machine in the database and preferences.
 */
package se.jalnobex.espressolog.android.ui.machine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.AlertPopup;

public class MachineRecyclerAdapter extends RecyclerView.Adapter<MachineRecyclerAdapter.ViewHolder>  {
	private static final String TAG = MachineRecyclerAdapter.class.getSimpleName();
	/**
	 * Set only by setContext. The click handlers cast it to Activity to start MachineActivity for
	 * a result, so it must be an Activity.
	 */
	private Context mContext;
	/**
	 * This and the layout manager below are captured in onAttachedToRecyclerView, and both click
	 * listeners dereference them.
	 */
	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	/**
	 * This and the preference helper are created in setContext and used only by the popup.
	 */
	private MachinesDatabase mMachinesDatabase;
	private PreferenceHelper mPreferenceHelper;

	/**
	 * Receives the ItemTouchHelper direction and adapter position of a swiped row, forwarded by
	 * MachineRecyclerAdapterSwipeCallback.onSwiped.
	 */
	public interface AdapterCallback {
		void onItemSwiped(int direction, int position);
	}

	/**
	 * Caches the row's views and copies the favorite and selected flags at bind time, so the swipe
	 * callback can read them from the holder alone.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		private ImageView image;
		private TextView title;
		private TextView detail;
		private TextView description;
		private TextView accessory;
		private View mView;
		private boolean selected;
		private boolean favorite;
		public ViewHolder(final View itemView) {
			super(itemView);

			mView = itemView;

			image = itemView.findViewById(R.id.row_image);
			title = mView.findViewById(R.id.row_title);
			detail = mView.findViewById(R.id.row_detail);
			description = mView.findViewById(R.id.row_description);
			accessory = mView.findViewById(R.id.row_accessory);
		}

		public boolean isFavorite() { return favorite; }
		public boolean isSelected() {
			return selected;
		}
	}

	/**
	 * This is the caller's list itself, not a copy. add and remove change it and notify; changes
	 * made elsewhere need their own notify call.
	 */
	private List<MachineData> machines;

	/**
	 * One listener serves every row; it finds the row from the clicked view. A new long-click
	 * listener is created per row instead.
	 */
	final private View.OnClickListener mOnMachineClickListener = new MachineClickListener();

	private AdapterCallback mCallback;

	public MachineData get(int index) {
		return machines.get(index);
	}

	/**
	 * index must lie between 0 and the current size, or List.add throws IndexOutOfBoundsException
	 * before any notification is sent.
	 */
	public void add(int index, MachineData data) {
		machines.add(index, data);
		notifyItemInserted(index);
	}

	public void remove(int index) {
		machines.remove(index);
		notifyItemRemoved(index);
	}

	/**
	 * Must run before binding and clicks, because onBindViewHolder loads drawables and reads
	 * display metrics through mContext. Each call creates a new database and a new preference
	 * helper.
	 */
	public void setContext(Context context) {
		mContext = context;

		mMachinesDatabase = new MachinesDatabase(mContext);
		mPreferenceHelper = new PreferenceHelper(mContext);
	}

	/**
	 * Without a callback, getAdapterCallback returns null, and the swipe callback's onSwiped would
	 * then throw.
	 */
	public MachineRecyclerAdapter(List<MachineData> machineData) {
		machines = machineData;
	}

	public MachineRecyclerAdapter(List<MachineData> machineData, AdapterCallback callback) {
		machines = machineData;
		mCallback = callback;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// create a new view and set the item click listener
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);
		v.setOnClickListener(mOnMachineClickListener);
		v.setOnLongClickListener(new MachineLongClickListener());
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(final ViewHolder holder, int position) {
		// Get element from your dataset at this position and replace the
		// contents of the view with that element

		int imageRes = machines.get(position).getRowImage();
		int imageResColor = machines.get(position).getRowColor();

		// A zero resource shows a clear color in the ImageView. It also removes any compound
		// drawable left on a recycled row's title.
		if (imageRes == 0) {
			holder.image.setImageResource(R.color.md_clear_1000);
			holder.title.setCompoundDrawablesRelative(null,null,null,null);
		} else {
			// Load imageRes as drawable and set bounds
			final Drawable imageDrawable = ContextCompat.getDrawable(mContext, imageRes);
			// setBounds takes pixels, so the icon is 48 px square at every screen density.
			final int dimens = 48;
			imageDrawable.setBounds(0, 0, dimens, dimens);
			// SRC_IN keeps the drawable's shape and alpha but paints it with the row color.
			imageDrawable.setColorFilter(new BlendModeColorFilter(imageResColor, BlendMode.SRC_IN));
			holder.title.setCompoundDrawablesRelative(imageDrawable, null, null, null);

			// Set TextView compound drawable padding
			int paddingPixel = 4;
			// Converts 4 dp to pixels. At density 2.0 this gives 8.0, and the cast truncates
			// fractions, so 4.5 would become 4.
			float paddingDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, paddingPixel, mContext.getResources().getDisplayMetrics());
			int paddingPx = (int)paddingDp;
			holder.title.setCompoundDrawablePadding(paddingPx);
		}

		String detail = machines.get(position).getDetail();
		holder.detail.setText(detail);

		final Spannable title = machines.get(position).getTitle();
		holder.title.setText(title);
		// The title uses the same row color as the icon tint.
		holder.title.setTextColor(imageResColor);

		String description = machines.get(position).getDescription();
		holder.description.setText(description);

		String accessory = machines.get(position).getAccessory();
		holder.accessory.setText(accessory);

		holder.favorite = machines.get(position).getFavorite();
		holder.selected = machines.get(position).getSelected();
	}

	@Override
	public int getItemCount() {
		return machines.size();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);

		// Kept so the click listeners can map a clicked view to its layout position.
		mRecyclerView = recyclerView;
		mLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
	}

	public class MachineClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// NO_POSITION comes back for a view with no current layout position, so the click is
			// ignored.
			int position = mRecyclerView.getChildLayoutPosition(v);
			if (position == RecyclerView.NO_POSITION) {
				return;
			}
			// Returns NO_POSITION (-1) when no row is fully visible, and that value is passed on
			// as it is.
			int scrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();

			int machineId = machines.get(position).getId();
			Log.v(TAG, "machineId = " + machineId);
			// Launch Machine Activity
			Intent intent = new Intent(mContext, MachineActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a MachineActivity already on top of the stack
			// instead of stacking a second one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("EXTRA_MACHINE_ID", machineId);
			intent.putExtra("EXTRA_SCROLL_POSITION", scrollPosition);
			((Activity)mContext).startActivityForResult(intent, MachineTypes.REQUEST_MACHINE_UPDATE );
		}
	}
	/**
	 * Does the same as a tap. Returning true consumes the press, so no click follows it.
	 */
	public class MachineLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {
			int position = mRecyclerView.getChildLayoutPosition(v);
			if (position == RecyclerView.NO_POSITION) {
				return true;
			}
			int scrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();

			int machineId = machines.get(position).getId();
			Log.v(TAG, "machineId = " + machineId);
			// Launch Machine Activity
			Intent intent = new Intent(mContext, MachineActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("EXTRA_MACHINE_ID", machineId);
			intent.putExtra("EXTRA_SCROLL_POSITION", scrollPosition);
			((Activity)mContext).startActivityForResult(intent, MachineTypes.REQUEST_MACHINE_UPDATE );
			return true;
		}
	}

	/**
	 * Builds a popup for the row at position with up to three buttons: Edit, a favorite toggle,
	 * and Select. Select appears only when the row is not already the stored selection.
	 */
	private void showPopupActions(int position) {
		final int machineId = machines.get(position).getId();
		Log.v(TAG, "machineId = " + machineId);

		// Falls back to id 1 when no selection has been stored yet.
		final int selectedMachineId = mPreferenceHelper.getInt("pref_selected_machine_id", 1);
		Log.v(TAG, "selectedMachineId = " + selectedMachineId);

		// Reads the favorite state from the database, not from MachineData. The toggle button
		// captures this value.
		final boolean favorite = mMachinesDatabase.isFavorite(machineId);

		final String title = machines.get(position).getTitle().toString();
		final String detail = machines.get(position).getDetail().toString();

		final int lastScrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();

		final AlertPopup popup = new AlertPopup(mContext, false);
		popup.setImage(R.drawable.ic_help_machine_24dp);
		popup.setTitle(title);
		popup.setMessage(detail);

		// First button is Edit
		popup.setButtonText(0, "Edit");
		popup.setButtonOnClickListener(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Launch Machine Activity
				Intent intent = new Intent(mContext, MachineActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("EXTRA_MACHINE_ID", machineId);
				intent.putExtra("EXTRA_SCROLL_POSITION", lastScrollPosition);
				((Activity)mContext).startActivityForResult(intent, MachineTypes.REQUEST_MACHINE_UPDATE );
				popup.hide();
			}
		});

		// Second button is Favorites
		popup.setButtonText(1, favorite ? "Unfavorite" : "Add favorite");
		popup.setButtonOnClickListener(1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the opposite of the state read when the popup was built, even if the
				// database changed after that.
				mMachinesDatabase.setFavorite(machineId, !favorite);
				popup.hide();
			}
		});

		// Third button is Selection
		if (machineId != selectedMachineId) {
			popup.setButtonText(2, "Select");
			popup.setButtonOnClickListener(2, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// De-prioritize formerly selected machine
					String deFavoriteSql = "UPDATE machines SET machine_favorite = CASE WHEN machine_favorite > 0 THEN '1' ELSE '0' END WHERE machine_id = " + selectedMachineId + ";";
					mMachinesDatabase.executeSQL(deFavoriteSql);

					// Promote selected machine to the current topmost favorite
					String favoriteSql = "UPDATE machines SET machine_favorite = '2' WHERE machine_id = " + machineId + ";";
					mMachinesDatabase.executeSQL(favoriteSql);

					// Store selected machine's id in preferences
					mPreferenceHelper.putInt("pref_selected_machine_id", machineId);

					// The two leading values are passed as they stand; the third carries the newly
					// selected machine id.
					EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[]{
							4,
							4,
							machineId
					}));
					popup.hide();
					((Activity)mContext).finish();
				}
			});
		}

		popup.show();
	}

    /**
     * Returns null when the adapter was built with the one-argument constructor.
     */
    public AdapterCallback getAdapterCallback() { return mCallback; }
}
