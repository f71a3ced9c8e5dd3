/*
 * Binds a list of ExtractionData to RecyclerView rows built from one layout, each with a title,
 * detail, description, optional tinted icons and a radar chart. An accessory mode chosen with
 * setAccessoryType can hide the radar and show either a circular photo thumbnail or a drink icon
 * instead. setContext must run before binding. The adapter must also be attached to a RecyclerView
 * with a LinearLayoutManager before any row is clicked, because the bind and click code read the
 * fields these set. Tapping a row opens the log screen for that extraction's timestamp.
 */
package se.jalnobex.espressolog.android.ui.extractions;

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
import java.util.List;

import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.HelpActivity;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ShareHelper;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.radarchart.RadarView;
import se.jalnobex.espressolog.android.ui.beans.CoffeeTypes;
import se.jalnobex.espressolog.android.ui.history.LogActivity;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

public class ExtractionRecyclerAdapter extends RecyclerView.Adapter<ExtractionRecyclerAdapter.ViewHolder> {
    private static final String TAG = "ExtractionRecyclerAdapter";
    /**
     * The list passed to the constructor is used directly, so any outside change to it must also
     * be reported to the adapter.
     */
    private List<ExtractionData> extractions;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private PreferenceHelper mPreferenceHelper;

    /**
     * A single shared listener serves every row; it finds the row from the clicked view rather
     * than from a captured position.
     */
    private final View.OnClickListener mOnExtractionClickListener = new ExtractionClickListener();
    private final View.OnLongClickListener mOnExtractionLongClickListener = new ExtractionLongClickListener();

    /**
     * 1 selects the photo thumbnail and 2 the drink icon. Any other value leaves the row's radar
     * and photo views as they already are.
     */
    private int mRowAccessoryType = 0;

    public class ExtractionClickListener implements View.OnClickListener {

        @Override
        public void onClick(View clickedView) {
            // NO_POSITION comes back when the view has no valid layout position, and the tap is
            // then ignored.
            int itemPosition = mRecyclerView.getChildLayoutPosition(clickedView);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // The first fully visible row is sent as EXTRA_SCROLL_POSITION alongside the
            // timestamp.
            int topPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();

            long timestamp = extractions.get(itemPosition).getTimestamp();

            Log.v(TAG, "timestamp = " + timestamp);

            // Only positive timestamps open the log, so rows with 0 or a negative timestamp do
            // nothing when tapped. The context must be an Activity, because the screen is started
            // for result with REQUEST_LOG_UPDATE.
            if (timestamp > 0) {
                Intent itemDetail = new Intent(mContext, LogActivity.class);
                itemDetail.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                itemDetail.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
                itemDetail.putExtra("EXTRA_SCROLL_POSITION", topPosition);
                ((Activity)mContext).startActivityForResult(itemDetail, LogTypes.REQUEST_LOG_UPDATE);
            }
        }
    }

    public class ExtractionLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            mRecyclerView.getChildLayoutPosition(v);
            return true;
        }
    }

    public ExtractionRecyclerAdapter(List<ExtractionData> extractions) {
        this.extractions = extractions;
    }

    public ExtractionData get(int pos) {
        return extractions.get(pos);
    }

    /**
     * pos must lie between 0 and the list size. The notification refreshes only the inserted row.
     */
    public void add(int pos, ExtractionData data) {
        extractions.add(pos, data);
        notifyItemInserted(pos);
    }

    /**
     * pos must be an existing index; the list entry and the removal notification stay in step.
     */
    public void remove(int pos) {
        extractions.remove(pos);
        notifyItemRemoved(pos);
    }

    /**
     * Also creates the PreferenceHelper. This must run before onBindViewHolder, which loads
     * drawables and files through mContext.
     */
    public void setContext(Context context) {
        mContext = context;
        mPreferenceHelper = new PreferenceHelper(context);
    }

    public void setAccessoryType(int type) {
        mRowAccessoryType = type;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to parent, because the RecyclerView adds it
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_radar, parent, false);
        view.setOnClickListener(mOnExtractionClickListener);
        view.setOnLongClickListener(mOnExtractionLongClickListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int imageRes       = extractions.get(position).getRowTitleImage();
        int imageDescRes   = extractions.get(position).getRowDescImage();

        int drinkType = extractions.get(position).getDrinkType();

        // A resource id of 0 means no icon. The compound drawables are cleared because holders are
        // reused, and a recycled row would otherwise keep the previous row's icon.
        if (imageRes == 0) {
            holder.image.setImageResource(R.color.md_clear_1000);
            holder.title.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            // Bounds are raw pixels, 48 by 48, not dp. SRC_IN keeps the icon's shape and paints it
            // in the primary text color.
            Drawable drawable = ContextCompat.getDrawable(mContext, imageRes);
            drawable.setBounds(0, 0, 48, 48);
            drawable.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(mContext, R.color.textColorPrimary), BlendMode.SRC_IN));
            holder.title.setCompoundDrawablesRelative(drawable, null, null, null);
            holder.title.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4f, mContext.getResources().getDisplayMetrics()));
        }

        if (imageDescRes == 0) {
            holder.image.setImageResource(R.color.md_clear_1000);
            holder.description.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            // Follows the same steps as the title icon, but at 38 pixels, tinted with the app
            // default color, and padded by 8 dp instead of 4.
            Drawable drawable = ContextCompat.getDrawable(mContext, imageDescRes);
            drawable.setBounds(0, 0, 38, 38);
            drawable.setColorFilter(new BlendModeColorFilter(ContextCompat.getColor(mContext, R.color.colorAppDefaultLight), BlendMode.SRC_IN));
            holder.description.setCompoundDrawablesRelative(drawable, null, null, null);
            holder.description.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, mContext.getResources().getDisplayMetrics()));

        }

        // getRowColor is used directly as the title text color, so it must be a resolved color
        // value rather than a resource id.
        int rowImageColor = extractions.get(position).getRowColor();
        String detail = extractions.get(position).getDetail();
        holder.detail.setText(detail);
        Spannable title = extractions.get(position).getTitle();
        holder.title.setText(title);
        holder.title.setTextColor(rowImageColor);
        String description = extractions.get(position).getDescription();
        holder.description.setText(description);

        ArrayList<RadarHolder> data = extractions.get(position).getRadarData();
        ArrayList<RadarHolder> refData = extractions.get(position).getRefRadarData();

        // The radar shows the row's values with the reference data in style 1, as a display-only
        // chart without labels.
        holder.radar.setData(data);
        holder.radar.setReferenceData(refData);
        holder.radar.setReferenceStyle(1);
        holder.radar.setInteractive(false);
        holder.radar.setDrawLabels(false, false);

        switch (mRowAccessoryType) {
            // Photo thumbnail, or the app logo when there is none
            case 1:
                holder.radar.setVisibility(View.GONE);

                long timestamp = extractions.get(position).getTimestamp();

                // Thumbnails are looked up as Images/TN_<timestamp>.jpg under the app's external
                // files directory.
                File dir = new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/Images/");
                String filename = "TN_" + timestamp + ".jpg";
                File file = new File(dir, filename);

                RoundedBitmapDrawable drawable = null;

                if (file.exists()) {
                    // extractThumbnail scales and center-crops the decoded file to 162 by 162
                    // pixels before the image is made circular.
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(
                            BitmapFactory.decodeFile(file.getAbsolutePath()),
                            162,
                            162);
                    drawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                    drawable.setCircular(true);
                } else {
                    // Without a thumbnail file, the grey app logo is drawn at the same size, so
                    // the photo slot is still filled and still tappable.
                    Bitmap bitmap = ShareHelper.getBitmapFromDrawable(mContext,
                            R.drawable.ic_espresso_log_logo_grey_24dp,
                            162,
                            162);
                    drawable = RoundedBitmapDrawableFactory.create(mContext.getResources(), bitmap);
                    drawable.setCircular(true);
                }

                if (drawable != null) {
                    holder.photo.setVisibility(View.VISIBLE);
                    holder.photo.setImageDrawable(drawable);

                    // A new listener is set on every bind so that it captures this row's
                    // timestamp, replacing any listener left from an earlier row. It opens the
                    // camera screen for that log entry.
                    holder.photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent takePicture = new Intent(mContext, CameraActivity.class);
                            takePicture.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            takePicture.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
                            mContext.startActivity(takePicture);
                        }
                    });
                } else {
                    holder.photo.setVisibility(View.GONE);
                    holder.photo.setImageDrawable(null);
                    holder.photo.setOnClickListener(null);
                }

                break;

            // Drink type icon
            case 2:
                holder.radar.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);

                Drawable drawable2 = ContextCompat.getDrawable(mContext, R.drawable.shape_row_bg);
                holder.photo.setBackground(drawable2);

                // drinkType indexes DRINK_TYPE_ICONS directly, so it must be a valid index into
                // that array.
                Drawable drinkIcon = ContextCompat.getDrawable(mContext, CoffeeTypes.DRINK_TYPE_ICONS[drinkType]);

                holder.photo.setImageDrawable(drinkIcon);
                // Opens help section 11 with the menu hidden and the drink type as the paragraph
                // number.
                holder.photo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent help = new Intent(mContext, HelpActivity.class);
                        help.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        help.putExtra("EXTRA_HIDE_MENU", true);
                        help.putExtra("EXTRA_SECTION", 11);
                        help.putExtra("EXTRA_PARAGRAPH", drinkType);
                        mContext.startActivity(help);
                    }
                });
            break;
        }
    }

    @Override
    public void onAttachedToRecyclerView( RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The layout manager is cast, so any manager that is not a LinearLayoutManager fails here
        // with a ClassCastException.
        mRecyclerView = recyclerView;
        mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
    }

    @Override
    public int getItemCount() {
        return extractions.size();
    }

    /**
     * Each row view is looked up once, when the holder is created, so binding only has to set
     * content.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;

        private ImageView image;
        private TextView title;
        private TextView detail;
        private TextView description;
        private TextView accessory;
        private RadarView radar;
        private ImageView photo;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            image = mView.findViewById(R.id.row_image);
            title = mView.findViewById(R.id.row_title);
            detail = mView.findViewById(R.id.row_detail);
            description = mView.findViewById(R.id.row_description);
            accessory = mView.findViewById(R.id.row_accessory);
            radar = mView.findViewById(R.id.row_radar);
            photo = mView.findViewById(R.id.row_photo);
        }
    }
}
