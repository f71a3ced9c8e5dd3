/*
 * Supplies rows for a RecyclerView of history entries, each either a single log or a summary row
 * with a year and week, and turns taps and long presses on those rows into actions. setContext
 * must run before any binding, because binding and the listeners use the context and the databases
 * and preference helper it creates. onAttachedToRecyclerView stores the list and its layout
 * manager for the click listeners. Binding fills the title, detail, description, radar chart and
 * an optional accessory chosen by setAccessoryType. A tap opens LogActivity, a long press shows a
 * popup of per-log actions, and swipes reach the list's owner through AdapterCallback.
 */
package se.jalnobex.espressolog.android.ui.history;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.Spannable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.HelpActivity;
import se.jalnobex.espressolog.android.IOHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ShareHelper;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.radarchart.RadarView;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.beans.CoffeeTypes;

public class LogsRecyclerAdapter extends RecyclerView.Adapter<LogsRecyclerAdapter.ViewHolder> {

	private static final String TAG = LogsRecyclerAdapter.class.getSimpleName();

	/**
	 * Backing list, kept by reference as passed in; add and remove change it in place and notify
	 * the view, so adapter positions stay in step with what is shown.
	 */
	private List<LogData> logs;
	/**
	 * Set in onAttachedToRecyclerView; the cast there requires the list to use a
	 * LinearLayoutManager, and tap handling reads the first fully visible row from it.
	 */
	private LinearLayoutManager mLayoutManager;
	private RecyclerView mRecyclerView;
	private Context mContext;
	private PreferenceHelper mPreferenceHelper;
	private LogsDatabase mLogsDatabase;
	private CoffeeDatabase mCoffeeDatabase;
	private AdapterCallback mCallback;

	private int mRowAccessoryType = 0; // 0=None, 1=Photo, 2=Drink type

	/**
	 * One shared tap listener serves every row; it finds the row from the tapped view at click
	 * time, so it holds no per-row state.
	 */
	private final View.OnClickListener mOnLogClickListener = new LogClickListener();

	public LogsRecyclerAdapter(List<LogData> logs) {
		this.logs = logs;
	}

	/**
	 * Only this constructor sets the callback; the swipe helper calls it through
	 * getAdapterCallback, so a list that allows swiping needs this form.
	 */
	public LogsRecyclerAdapter(List<LogData> logs, AdapterCallback callback) {
		this.logs = logs;
		this.mCallback = callback;
	}

	public LogData get(int position) {
		return logs.get(position);
	}

	/**
	 * Position must lie in 0..size, as for List.add; notifying a single insertion lets
	 * RecyclerView animate it instead of rebinding every row.
	 */
	public void add(int position, LogData item) {
		logs.add(position, item);
		notifyItemInserted(position);
	}

	public void remove(int position) {
		logs.remove(position);
		notifyItemRemoved(position);
	}

	/**
	 * Must be called before the first bind: onBindViewHolder and both listeners use mContext, and
	 * the long-press popup reads and writes through the helpers made here.
	 */
	public void setContext(Context context) {
		this.mContext = context;
		mLogsDatabase = new LogsDatabase(context);
		mCoffeeDatabase = new CoffeeDatabase(context);
		mPreferenceHelper = new PreferenceHelper(context);
	}

	/**
	 * Read only at bind time, so rows already on screen keep their old accessory until they are
	 * bound again.
	 */
	public void setAccessoryType(int type) {
		this.mRowAccessoryType = type;
	}

	@Override
	public LogsRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Every row uses the same layout, so viewType is ignored; listeners are attached once here
		// and look up the row at click time, which keeps them correct after the holder is
		// recycled.
		final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_radar, parent, false);
		view.setOnClickListener(mOnLogClickListener);
		view.setOnLongClickListener(new LogLongClickListener());
		return new ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final LogsRecyclerAdapter.ViewHolder holder, int position) {

		// A row image id of 0 means the row has no image, and the row_image view is then set to a
		// transparent color.
		int rowImageId = logs.get(position).getRowImage();
		final int drinkType = logs.get(position).getDrinkType();

		// Check if this is the current week
		int week = logs.get(position).getWeek();
		// Today's week of year, compared below with the row's week to highlight entries from this
		// week.
		Date today = new Date();
		int currentWeek = CalendarHelper.getWeekOfYear(today);

		if (rowImageId == 0) {
			holder.image.setImageResource(R.color.md_clear_1000);
		}

		Spannable title = logs.get(position).getTitle();
		holder.title.setText(title);
		// Change color if the entry is from the current week
		if (currentWeek == week)
			holder.title.setTextColor(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight));

		// A recipe icon takes precedence over the row image; the flag is stored in the holder so
		// the swipe callback can choose the create or clear recipe icon without reading the list.
		if (logs.get(position).isRecipe()) {

			Drawable drawableEnd = ContextCompat.getDrawable(mContext, R.drawable.ic_r_box_left_align_outline_24dp);
			// Bounds are in pixels, so the icon is 48 px on any screen, while the 4 dp padding
			// below scales with density, e.g. 8 px at density 2.
			drawableEnd.setBounds(0, 0, 48, 48);
			drawableEnd.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(mContext, R.color.textColorPrimary), BlendMode.SRC_IN));
			holder.title.setCompoundDrawablesRelative(drawableEnd, null, null, null);
			holder.title.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics()));
			holder.recipe = true;

		} else {

			holder.recipe = false;

			if (rowImageId == 0) {
				// Clearing is needed because the holder may be recycled from a row that showed an
				// icon.
				holder.title.setCompoundDrawablesRelative(null, null, null, null);
			} else {
				Drawable drawableEnd = ContextCompat.getDrawable(mContext, rowImageId);
				drawableEnd.setBounds(0, 0, 48, 48);
				drawableEnd.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(mContext, R.color.textColorPrimary), BlendMode.SRC_IN));
				holder.title.setCompoundDrawablesRelative(drawableEnd, null, null, null);
				holder.title.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics()));
			}
		}

		String detail = logs.get(position).getDetail();
		holder.detail.setText(detail);

		String description = logs.get(position).getDescription();
		holder.description.setText(description);

		// A chart icon, 38 px with 8 dp padding, marks logs that have sensor data; otherwise the
		// drawable is removed for the same recycling reason.
		if (logs.get(position).hasSensorData()) {
			Drawable drawableEnd = ContextCompat.getDrawable(mContext, R.drawable.ic_line_chart_24dp);
			drawableEnd.setBounds(0, 0, 38, 38);
			drawableEnd.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight), BlendMode.SRC_IN));
			holder.description.setCompoundDrawablesRelative(drawableEnd, null, null, null);
			holder.description.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, mContext.getResources().getDisplayMetrics()));
		} else {
			holder.description.setCompoundDrawablesRelative(null, null, null, null);
		}

		ArrayList<RadarHolder> radarHolders = logs.get(position).getRadarData();
		ArrayList<RadarHolder> refRadarHolders = logs.get(position).getRefRadarData();
		holder.radar.setData(radarHolders);
		holder.radar.setReferenceData(refRadarHolders);
		// Reference data is drawn in style 1 next to the row's own data; in the list the chart is
		// not interactive and shows no labels.
		holder.radar.setReferenceStyle(1);
		holder.radar.setInteractive(false);
		holder.radar.setDrawLabels(false, false);

		// Mode 0 leaves the radar and photo views as they are; modes 1 and 2 hide the radar and
		// show the photo view in its place.
		switch (mRowAccessoryType) {

			case 1: // Photo
				holder.radar.setVisibility(View.GONE);
				final long timestamp = logs.get(position).getTimestamp();
				// Thumbnails are found by log timestamp, e.g. a log with timestamp 1700 maps to
				// Images/TN_1700.jpg under the app's external files directory.
				File imagesDirectory = new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/Images/");
				File thumbImageFile = new File(imagesDirectory, "TN_" + timestamp + ".jpg");

				int thumbWidth = 162;
				int thumbHeight = 162;

				RoundedBitmapDrawable image = null;

				if (thumbImageFile.exists()) {
					Bitmap imageBitmap = BitmapFactory.decodeFile(thumbImageFile.getAbsolutePath());
					// extractThumbnail scales and center-crops to 162 x 162 px, so non-square
					// photos keep their aspect ratio; the result is then drawn as a circle.
					Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(imageBitmap, thumbWidth, thumbHeight);
					image = RoundedBitmapDrawableFactory.create(mContext.getResources(), ThumbImage);
					image.setCircular(true);
				} else {
					// Without a thumbnail, the grey logo rendered at the same size is used
					// instead, so every row in photo mode shows a circle.
					Bitmap placeholderBitmap = ShareHelper.getBitmapFromDrawable(mContext, R.drawable.ic_espresso_log_logo_grey_24dp, thumbWidth, thumbHeight);
					image = RoundedBitmapDrawableFactory.create(mContext.getResources(), placeholderBitmap);
					image.setCircular(true);
				}

				if (image != null) {

					holder.photo.setVisibility(View.VISIBLE);
					holder.photo.setImageDrawable(image);
					// Tapping the photo opens CameraActivity for this log; timestamp is a final
					// local, so each listener keeps its own row's value.
					holder.photo.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(mContext, CameraActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							intent.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
							mContext.startActivity(intent);
						}
					});
				} else {
					holder.photo.setVisibility(View.GONE);
					holder.photo.setImageDrawable(null);
					holder.photo.setOnClickListener(null);
				}

				break;

			case 2: // Drink type

				holder.radar.setVisibility(View.GONE);
				holder.photo.setVisibility(View.VISIBLE);

				Drawable background = ContextCompat.getDrawable(mContext, R.drawable.shape_row_bg);
				holder.photo.setBackground(background);

				// drinkType indexes DRINK_TYPE_ICONS directly, so it must be a valid index into
				// that array or binding throws ArrayIndexOutOfBoundsException.
				Drawable typeIcon = ContextCompat.getDrawable(mContext, CoffeeTypes.DRINK_TYPE_ICONS[drinkType]);
				holder.photo.setImageDrawable(typeIcon);
				holder.photo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(mContext, HelpActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						intent.putExtra("EXTRA_HIDE_MENU", true); // Don't show the menu
						// The help page opens at section 11 with the paragraph given by the drink
						// type, matching the icon shown on the row.
						intent.putExtra("EXTRA_SECTION", 11);
						intent.putExtra("EXTRA_PARAGRAPH", drinkType);
						mContext.startActivity(intent);
					}
				});

				break;

			default:
				break;

		}

	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		mRecyclerView = recyclerView;
		// Stored for LogClickListener and LogLongClickListener, which map a tapped view to its
		// position; before attachment these fields are null.
		mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
	}

	@Override
	public int getItemCount() {
		return logs.size();
	}

	public AdapterCallback getAdapterCallback() {
		return mCallback;
	}

	/**
	 * Caches the row's views once per inflated row; recipe mirrors the last bound log and is read
	 * by the swipe callback.
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {

		private View mView;
		private TextView title;
		private TextView detail;
		private TextView description;
		private RadarView radar;
		private ImageView photo;
		private ImageView image;
		private boolean recipe;

		public ViewHolder(View view) {
			super(view);
			mView = view;
			image = view.findViewById(R.id.row_image);
			title = mView.findViewById(R.id.row_title);
			detail = mView.findViewById(R.id.row_detail);
			description = mView.findViewById(R.id.row_description);
			radar = mView.findViewById(R.id.row_radar);
			photo = mView.findViewById(R.id.row_photo);
		}

		public boolean isRecipe() {
			return recipe;
		}

	}

	public class LogClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			// Layout position of the tapped view; NO_POSITION occurs while the row is being
			// removed or laid out, and the tap is then ignored.
			int itemPosition = mRecyclerView.getChildLayoutPosition(v);
			if (itemPosition == RecyclerView.NO_POSITION) {
				return;
			}
			// Index of the first fully visible row, or NO_POSITION if there is none, sent along as
			// EXTRA_SCROLL_POSITION.
			int scrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			long timestamp = logs.get(itemPosition).getTimestamp(); // Has value if this row is a log
			Log.v(TAG, "timestamp = " + timestamp);
			int year = logs.get(itemPosition).getYear(); // Has value if this row is a week
			Log.v(TAG, "year = " + year);
			int week = logs.get(itemPosition).getWeek(); // Has value if this row is a week
			Log.v(TAG, "week = " + week);

			if (timestamp > 0) { // A timestamp indicates that a log was returned

				// mContext must be an Activity here; the result comes back tagged with
				// REQUEST_LOG_UPDATE.
				Intent intent = new Intent(mContext, LogActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
				intent.putExtra("EXTRA_SCROLL_POSITION", scrollPosition);
				((Activity) mContext).startActivityForResult(intent, LogTypes.REQUEST_LOG_UPDATE);

			} else {

				// Check for week row
				int itemCount = 0;

				String sCount = logs.get(itemPosition).getDescription();

				// Week rows have no timestamp, so their item count comes from the description with
				// every non-digit removed, e.g. "3 logs" becomes "3" and then 3. With no digits
				// the count stays 0 and the tap does nothing.
				sCount = sCount.replaceAll("[^0-9]", "");
				if (!sCount.equals(""))
					itemCount = Integer.parseInt(sCount);

				Log.v(TAG, "count = " + itemCount);
				if (itemCount > 0) {

					// A week with entries opens LogActivity with its year and week, notes export
					// enabled, and the non-positive timestamp as it was read.
					Intent intent = new Intent(mContext, LogActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
					intent.putExtra("EXTRA_LOG_YEAR", year);
					intent.putExtra("EXTRA_LOG_WEEK_NUMBER", week);
					intent.putExtra("EXTRA_SCROLL_POSITION", scrollPosition);
					intent.putExtra("EXTRA_EXPORT_NOTES", true);
					((Activity) mContext).startActivityForResult(intent, LogTypes.REQUEST_LOG_UPDATE);
				}
			}
		}
	}

	public class LogLongClickListener implements View.OnLongClickListener {

		@Override
		public boolean onLongClick(View v) {

			// Returning true even for NO_POSITION consumes the long press, so no tap follows it.
			int itemPosition = mRecyclerView.getChildLayoutPosition(v);
			if (itemPosition == RecyclerView.NO_POSITION) {
				return true;
			}
			final long timestamp = logs.get(itemPosition).getTimestamp();
			final int imageRes = logs.get(itemPosition).getRowImage();

			int year = logs.get(itemPosition).getYear();
			Log.v(TAG, "year = " + year);

			int week = logs.get(itemPosition).getWeek();
			Log.v(TAG, "week = " + week);

			final int coffeeId = logs.get(itemPosition).getCoffeeId();
			Log.v(TAG, "coffeeId = " + coffeeId);

			// Currently selected coffee, defaulting to id 1; compared below to decide whether to
			// offer the Select button.
			final int selectedCoffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
			Log.v(TAG, "selectedCoffeeId = " + selectedCoffeeId);

			// Recipe state comes from the database by timestamp, not from the holder, and sets
			// both the label of button 0 and the value that button writes.
			final boolean recipe = mLogsDatabase.isRecipe(timestamp);
			Log.v(TAG, "isRecipe = " + (recipe ? "YES" : "NO"));

			String title = logs.get(itemPosition).getTitle().toString();
			String detail = logs.get(itemPosition).getDetail().toString();

			final AlertPopup popup = new AlertPopup(mContext, false);
			popup.setImage(R.drawable.ic_help_history_24dp);
			popup.setTitle(title);
			popup.setMessage(detail);

			popup.setButtonText(0, recipe ? "Clear recipe" : "Create recipe");
			popup.setButtonOnClickListener(0, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Writes the opposite of the state read when the popup opened, e.g. a recipe
					// log becomes a normal log.
					mLogsDatabase.setRecipe(timestamp, !recipe);
					popup.hide();
				}
			});

			// Offer to select coffee of log (only if it's not the current coffee)
			if (coffeeId != selectedCoffeeId) {

				popup.setButtonText(1, "Select");
				popup.setButtonOnClickListener(1, new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Update current coffee
						String sql = "UPDATE coffee SET coffee_active = " +
								"CASE WHEN coffee_active > 0 THEN '1' " +
								"ELSE '0' " +
								"END WHERE coffee_id = " + mPreferenceHelper.getInt("pref_selected_coffee_id", 1) + ";";
						// This must run before the preference is overwritten below, because its
						// WHERE clause reads the old selected id; any positive coffee_active on
						// that row, including '2', becomes '1', and anything else becomes '0'.
						mCoffeeDatabase.executeSQL(sql);

						// Update selected coffee
						sql = "UPDATE coffee SET coffee_active = '2'" +
								" WHERE coffee_id = " + coffeeId + ";";
						// Only after that demotion is the log's coffee marked '2', so the old
						// coffee ends with '1' or '0' and the new one with '2'.
						mCoffeeDatabase.executeSQL(sql);

						// Keeps the preference in line with the database; the pour-over flag below
						// is written on every selection, true only for the V60 row image and false
						// for any other.
						mPreferenceHelper.putInt("pref_selected_coffee_id", coffeeId);

						// Enable pour-over mode if the log symbol denotes the V60
						mPreferenceHelper.putBoolean("pref_pour_over_mode_enabled", (imageRes == R.drawable.ic_v60_left_align_24dp));

						// Broadcast that we've changed selected coffee
						EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[]{
								1,
								4,
								coffeeId
						}));

						// Dismiss the popup
						popup.hide();
					}
				});
			}

			// Button 2 is set up only when IOHelper finds a video for this timestamp.
			if (IOHelper.logHasVideo(mContext, timestamp)) {

				popup.setButtonText(2, "View video");
				popup.setButtonOnClickListener(2, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						IOHelper.viewVideoForLog(mContext, timestamp);
						// Dismiss the popup
						popup.hide();
					}
				});
			}

			popup.show();

			return true;
		}
	}

	/**
	 * Implemented by the list's owner; direction is the ItemTouchHelper direction constant and
	 * position is the adapter position, which may be NO_POSITION.
	 */
	public interface AdapterCallback {
		void onItemSwiped(int direction, int position);
	}

}
