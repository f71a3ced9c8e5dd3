/*
 * Binds a list of CoffeeData rows to RecyclerView rows. Each row shows a tinted title icon, detail
 * and description text, and a radar chart that only displays data; in accessory mode 1 a circular
 * photo thumbnail replaces the chart. setContext must run before any binding or click, because it
 * supplies the Context and opens the coffee, log and grinder databases and the preference helper
 * that the handlers use. A tap opens CoffeeActivity for a result. A long press on a coffee that is
 * not the selected one shows a popup whose Select button moves the active flags in the databases
 * and preferences. Swipes are reported through AdapterCallback.
 */
package se.jalnobex.espressolog.android.ui.beans;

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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ShareHelper;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.radarchart.RadarView;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

public class CoffeeRecyclerAdapter extends RecyclerView.Adapter<CoffeeRecyclerAdapter.ViewHolder> {

    private final static String TAG = CoffeeRecyclerAdapter.class.getSimpleName();

    private CoffeeDatabase mCoffeeDatabase;
    private LogsDatabase mLogsDatabase;
    private GrindersDatabase mGrindersDatabase;

    private Context mContext;
    /**
     * Set in onAttachedToRecyclerView and used by the click listeners to turn a tapped view into a
     * list position.
     */
    private RecyclerView mRecyclerView;
    /**
     * The cast in onAttachedToRecyclerView requires the RecyclerView to use a LinearLayoutManager
     * (or a subclass).
     */
    private LinearLayoutManager mLayoutManager;
    /**
     * One instance serves every row, since it finds the row from the clicked view rather than
     * holding any row state.
     */
    private final View.OnClickListener mOnCoffeeClickListener = new CoffeeClickListener();

    private PreferenceHelper mPreferenceHelper;

    /**
     * 0 keeps the radar chart; 1 hides the chart and shows the photo thumbnail with a camera
     * shortcut.
     */
    private int mRowAccessoryType = 0;
    /**
     * Null when the single-argument constructor is used, yet CoffeeRecyclerAdapterSwipeCallback
     * calls it on every swipe.
     */
    private AdapterCallback mCallback;

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private TextView title, detail, description;
        private RadarView radar;
        private ImageView photo;
        /**
         * Copied from CoffeeData on each bind; the swipe callback reads it and blocks swiping when
         * it is 2.
         */
        private int status;

        public ViewHolder(@NonNull View v) {
            super(v);
            image = v.findViewById(R.id.row_image);
            title = v.findViewById(R.id.row_title);
            detail = v.findViewById(R.id.row_detail);
            description = v.findViewById(R.id.row_description);
            radar = v.findViewById(R.id.row_radar);
            photo = v.findViewById(R.id.row_photo);
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

    }

    /**
     * Held by reference, not copied, so add and remove also change the caller's list.
     */
    private List<CoffeeData> coffee;

    public CoffeeRecyclerAdapter(List<CoffeeData> coffee) {
        this.coffee = coffee;
    }

    public CoffeeRecyclerAdapter(List<CoffeeData> coffee, AdapterCallback callback) {
        this.coffee = coffee;
        mCallback = callback;
    }

    public CoffeeData get(int position) {
        return coffee.get(position);
    }

    /**
     * Notifying the exact index lets RecyclerView animate only the inserted row; position must lie
     * between 0 and the list size.
     */
    public void add(int position, CoffeeData item) {
        coffee.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        coffee.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Must be called before the adapter binds or handles clicks, since mContext, the databases and
     * mPreferenceHelper start out null.
     */
    public void setContext(Context context) {
        mContext = context;
        mCoffeeDatabase = new CoffeeDatabase(context);
        mLogsDatabase = new LogsDatabase(context);
        mGrindersDatabase = new GrindersDatabase(context);
        mPreferenceHelper = new PreferenceHelper(context);
    }

    public void setAccessoryType(int rowAccessoryType) {
        mRowAccessoryType = rowAccessoryType;
    }

    @NonNull
    @Override
    public CoffeeRecyclerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        final View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_item_radar, viewGroup, false);
        v.setOnClickListener(mOnCoffeeClickListener);
        // A new long-click listener per row; it keeps no state of its own, so this is only an
        // allocation per created row.
        v.setOnLongClickListener(new CoffeeLongClickListener());
        return new CoffeeRecyclerAdapter.ViewHolder(v);
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    @Override
    public void onBindViewHolder(@NonNull final CoffeeRecyclerAdapter.ViewHolder viewHolder, final int i) {

        int image = coffee.get(i).getRowImage();
        int color = coffee.get(i).getRowColor();
        // A resource id of 0 means no icon. The drawables are cleared explicitly because a
        // recycled holder would otherwise keep the previous row's icon.
        if (image == 0) {
            viewHolder.title.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            Drawable drawable = ContextCompat.getDrawable(mContext, image);
            // setCompoundDrawablesRelative uses the bounds already on the drawable, so they must
            // be set first; 48 here is in pixels, not dp.
            drawable.setBounds(0, 0, 48, 48);
            // SRC_IN keeps the drawable's shape but paints it entirely in the primary text colour.
            drawable.setColorFilter(new BlendModeColorFilter(
                    ContextCompat.getColor(mContext, R.color.textColorPrimary),
                    BlendMode.SRC_IN));
            viewHolder.title.setCompoundDrawablesRelative(drawable, null, null, null);
            // Converts 4 dp to pixels for the current screen; for example, a density of 2.0 gives
            // 8 px.
            viewHolder.title.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, mContext.getResources().getDisplayMetrics()));
        }

        Spannable titleText = coffee.get(i).getTitle();
        viewHolder.title.setText(titleText);
        viewHolder.title.setTextColor(color);

        String detailText = coffee.get(i).getDetail();
        viewHolder.detail.setText(detailText);

        String descriptionText = coffee.get(i).getDescription();
        viewHolder.description.setText(descriptionText);

        ArrayList<RadarHolder> data = coffee.get(i).getRadarData();
        viewHolder.radar.setData(data);
        // The chart is display-only in the list, so labels and touch are turned off.
        viewHolder.radar.setInteractive(false);
        viewHolder.radar.setDrawLabels(false, false);

        if (mRowAccessoryType == 1) {

            viewHolder.radar.setVisibility(View.GONE);

            final int coffeeId = coffee.get(i).getId();

            // The thumbnail is looked up as Images/TN_<id>.jpg in the app's external files
            // directory; for example, coffee 7 reads TN_7.jpg.
            File mediaDir = new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/Images/");
            String fileName = "TN_" + coffeeId + ".jpg";
            File imageFile = new File(mediaDir, fileName);
            RoundedBitmapDrawable roundedBitmapDrawable = null;
            if (imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                // extractThumbnail scales and centre-crops the decoded image to 162 by 162 before
                // it is made circular.
                Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap,162,162);
                roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), thumbnail);
                roundedBitmapDrawable.setCircular(true);
            } else {
                // Without a saved thumbnail, the grey logo is rendered at the same 162 by 162 size
                // so every row has a round placeholder.
                Bitmap bitmap = ShareHelper.getBitmapFromDrawable(mContext, R.drawable.ic_espresso_log_logo_grey_24dp, 162, 162);
                roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                roundedBitmapDrawable.setCircular(true);
            }
            if (roundedBitmapDrawable != null) {
                viewHolder.photo.setVisibility(View.VISIBLE);
                viewHolder.photo.setImageDrawable(roundedBitmapDrawable);
                viewHolder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the photo opens CameraActivity for this coffee; coffeeId is
                        // final so the listener captures this row's id, not the recycled holder's.
                        Intent intent = new Intent(mContext, CameraActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("EXTRA_COFFEE_ID", coffeeId);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                viewHolder.photo.setVisibility(View.GONE);
                viewHolder.photo.setImageDrawable(null);
                viewHolder.photo.setOnClickListener(null);
            }
        }

        viewHolder.setStatus(coffee.get(i).getStatus());

    }

    public class CoffeeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // NO_POSITION is returned for a view that is not laid out, for example one that is
            // being removed, and the tap is then ignored.
            int position = mRecyclerView.getChildLayoutPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // Sent to CoffeeActivity so the list can be scrolled back to the same place when it
            // returns.
            int firstCompletelyVisibleItemPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            int coffeeId = coffee.get(position).getId();
            Log.v(TAG, "coffeeId = " + coffeeId);
            int selectedCoffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
            Log.v(TAG, "selectedCoffeeId = " + selectedCoffeeId);
            int selectedGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
            Log.v(TAG, "selectedGrinderId = " + selectedGrinderId);

            // A positive id opens that coffee for editing, with the result coming back under
            // REQUEST_COFFEE_UPDATE.
            if (coffeeId > 0) {
                Intent intent = new Intent(mContext, CoffeeActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_COFFEE_ID", coffeeId);
                // mContext must be an Activity for this cast and for startActivityForResult.
                intent.putExtra("EXTRA_SCROLL_POSITION", firstCompletelyVisibleItemPosition);
                ((Activity)mContext).startActivityForResult(intent, CoffeeTypes.REQUEST_COFFEE_UPDATE);
            } else {
                int count = 0;
                // For a row without a positive id, the digits in its description are read as a
                // count; "12 notes" gives 12, while text without digits gives "" and leaves count
                // at 0, so the tap does nothing.
                String message = coffee.get(position).getDescription().replaceAll("[^0-9]", "");
                if (!message.equals("")) {
                    count = Integer.parseInt(message);
                }
                Log.v(TAG, "count = " + count);
                if (count > 0) {
                    Intent intent = new Intent(mContext, CoffeeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("EXTRA_COFFEE_ID", coffeeId);
                    intent.putExtra("EXTRA_SCROLL_POSITION", firstCompletelyVisibleItemPosition);
                    // Same screen as above, opened in notes-export mode.
                    intent.putExtra("EXTRA_EXPORT_NOTES", true);
                    ((Activity) mContext).startActivityForResult(intent, CoffeeTypes.REQUEST_COFFEE_UPDATE);
                }
            }
        }

    }

    public class CoffeeLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {

            int selectedPosition = mRecyclerView.getChildLayoutPosition(v);
            if (selectedPosition == RecyclerView.NO_POSITION) {
                // The long press is consumed even when the row has no position, so no click
                // follows it.
                return true;
            }

            final int selectedCoffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
            Log.v(TAG, "selectedCoffeeId = " + selectedCoffeeId);
            final int selectedGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
            Log.v(TAG, "selectedGrinderId = " + selectedGrinderId);

            final int coffeeId = coffee.get(selectedPosition).getId();
            Log.v(TAG, "coffeeId = " + coffeeId);
            final int imageRes = coffee.get(selectedPosition).getRowImage();
            // The title is a Spannable; toString drops its styling for the popup text.
            String title = coffee.get(selectedPosition).getTitle().toString();
            String message = coffee.get(selectedPosition).getDetail().toString();

            // Long-pressing the coffee that is already selected does nothing, but still consumes
            // the event.
            if (coffeeId != selectedCoffeeId) {

                final AlertPopup popup = new AlertPopup(mContext, false);

                File mediaDir = new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/Images/");
                String fileName = "TN_" + coffeeId + ".jpg";
                File imageFile = new File(mediaDir, fileName);
                // The popup reuses the row's thumbnail file, or falls back to a help icon when
                // none exists.
                if (imageFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, 162, 162);
                    RoundedBitmapDrawable roundedBitmapDrawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), thumbnail);
                    roundedBitmapDrawable.setCircular(true);
                    popup.setDrawable(roundedBitmapDrawable);
                } else {
                    popup.setImage(R.drawable.ic_help_beans_24dp);
                }
                popup.setTitle(title);
                popup.setMessage(message);
                popup.setButtonText(0, "Select");
                popup.setButtonOnClickListener(0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Demotes the previous selection first: any positive coffee_active becomes
                        // '1' and anything else '0', so a selected value of 2 drops to 1.
                        String sql = "UPDATE coffee SET coffee_active = CASE WHEN coffee_active > 0 THEN " +
                                 "'1' ELSE '0' END WHERE coffee_id = " + selectedCoffeeId + ";";
                        mCoffeeDatabase.executeSQL(sql);

                        // The chosen coffee is marked '2'. This runs after the demotion, so
                        // exactly these two rows change.
                        sql = "UPDATE coffee SET coffee_active = '2' WHERE coffee_id = " + coffeeId + ";";
                        mCoffeeDatabase.executeSQL(sql);
                        mPreferenceHelper.putInt("pref_selected_coffee_id", coffeeId);
                        // Pour-over mode is on only when the row's icon is the V60 drawable.
                        mPreferenceHelper.putBoolean("pref_pour_over_mode_enabled", imageRes == R.drawable.ic_v60_left_align_24dp);
                        EventBus.getDefault().post(new ApplicationEvent
                                .OnDatabaseEvent(new Object[]{1, 4, coffeeId}));

                        // The first element of the returned array is the grinder last logged with
                        // this coffee. Only ids above 1 move the grinder selection, so 0 or 1
                        // leave the grinder unchanged.
                        Object[] grinderIds = mLogsDatabase.getLastGrinderSettingForCoffee(Integer.valueOf(coffeeId));
                        int grinderId = Integer.parseInt(grinderIds[0].toString());
                        if (grinderId > 1) {

                            // Same demote-then-promote order as for coffee, applied to
                            // grinder_favorite.
                            sql = "UPDATE grinders SET grinder_favorite = CASE WHEN grinder_favorite > 0 THEN " +
                                     "'1' ELSE '0' END WHERE grinder_id = " + selectedGrinderId + ";";
                            mGrindersDatabase.executeSQL(sql);

                            sql = "UPDATE grinders SET grinder_favorite = '2' WHERE grinder_id = " + grinderId + ";";
                            mGrindersDatabase.executeSQL(sql);
                            mPreferenceHelper.putInt("pref_selected_grinder_id", grinderId);
                            EventBus.getDefault().post(new ApplicationEvent
                                    .OnDatabaseEvent(new Object[]{2, 4, grinderId}));

                        }
                        popup.hide();
                    }
                });
                popup.show();
            }

            // Always true, so a long press never also fires the click listener.
            return true;
        }

    }

    @Override
    public int getItemCount() {
        return coffee.size();
    }

    public AdapterCallback getAdapterCallback() {
        return mCallback;
    }

    /**
     * Implemented by the owner of the list; it receives the swipe direction and the adapter
     * position of the swiped row.
     */
    public interface AdapterCallback {
        void onItemSwiped(int direction, int position);
    }

}
