/*
 * Binds a list of ExtractionData records to card views in a RecyclerView and turns taps into
 * navigation. onAttachedToRecyclerView captures the RecyclerView and its layout manager, and
 * setContext supplies the Context. Both must be in place before the first bind or click, because
 * onBindViewHolder and the listeners use them. In card type 1, each card shows the record's
 * thumbnail photo, found on disk by its timestamp, or a cup placeholder when none exists. Clicks
 * open CameraActivity and long clicks can open LogActivity for a result, each keyed by the
 * record's timestamp.
 */
package se.jalnobex.espressolog.android.ui.cardview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.radarchart.RadarView;
import se.jalnobex.espressolog.android.ui.extractions.ExtractionData;
import se.jalnobex.espressolog.android.ui.history.LogActivity;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

public class CardRecyclerAdapter extends RecyclerView.Adapter<CardRecyclerAdapter.ViewHolder> {

    private static final String TAG = "CardRecyclerAdapter";

    /**
     * Held by reference, not copied; add and remove change it in place and notify the view, so
     * edits should go through them to keep the displayed rows in step.
     */
    private List<ExtractionData> extractions;

    private Context mContext;
    private PreferenceHelper mPreferenceHelper;

    /**
     * Both are set in onAttachedToRecyclerView; the cast needs a LinearLayoutManager or a subclass
     * such as GridLayoutManager and throws ClassCastException otherwise.
     */
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * One listener instance serves every card; each finds its row from the clicked view at click
     * time, so a recycled view never uses a stale position.
     */
    private final View.OnClickListener mOnExtractionClickListener =
            new CardRecyclerAdapter.ExtractionClickListener();
    private final View.OnLongClickListener mOnExtractionLongClickListener =
            new CardRecyclerAdapter.ExtractionLongClickListener();

    /**
     * Only type 1 gets the photo handling in onBindViewHolder; other values skip it.
     */
    private int mCardType = 1;

    public CardRecyclerAdapter(List<ExtractionData> items) {
        extractions = items;
    }

    public ExtractionData get(int position) {
        return extractions.get(position);
    }

    /**
     * Inserts into the shared list and notifies the view at the same position; position must lie
     * in 0..size or the list throws IndexOutOfBoundsException.
     */
    public void add(int position, ExtractionData item) {
        extractions.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        extractions.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Must run before binding, since onBindViewHolder uses mContext for file paths and drawables
     * and the listeners use it to start activities.
     */
    public void setContext(Context context) {
        mContext = context;
        mPreferenceHelper = new PreferenceHelper(mContext);
    }

    public void setCardType(int cardType) {
        mCardType = cardType;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for correct layout params but not attached; RecyclerView
        // attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
        view.setOnClickListener(mOnExtractionClickListener);
        view.setOnLongClickListener(mOnExtractionLongClickListener);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int lastScrollPosition;
        // Captured at bind time, not at click time, and passed to LogActivity by the photo long
        // press so it can restore the list position; it is RecyclerView.NO_POSITION when no item
        // is fully visible.
        lastScrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();

        extractions.get(position).getRowColor();

        holder.card.setCardElevation(0.0f);
        holder.card.setRadius(0.0f);
        holder.card.setUseCompatPadding(true);
        holder.card.setContentPadding(16, 16, 16, 16);

        Spannable title = extractions.get(position).getTitle();
        holder.title.setText(title);

        ArrayList<RadarHolder> radarData = extractions.get(position).getRadarData();
        ArrayList<RadarHolder> refRadarData = extractions.get(position).getRefRadarData();
        holder.radar.setData(radarData);
        holder.radar.setReferenceData(refRadarData);
        holder.radar.setReferenceStyle(1);
        holder.radar.setInteractive(false);
        holder.radar.setDrawLabels(false, false);


        if (mCardType == 1) {
            holder.radar.setVisibility(View.GONE);
            final long timestamp = extractions.get(position).getTimestamp();

            // Thumbnails are read from the app's external files directory, so timestamp 1500 gives
            // <dir>/Images/TN_1500.jpg.
            File thumbnailDirectory = new File(mContext.getExternalFilesDir(null).getAbsolutePath() + "/Images/");
            File thumbnail = new File(thumbnailDirectory, "TN_" + timestamp + ".jpg");
            if (thumbnail.exists()) {
                // Sizes here are pixels, not dp, so the 496 x 496 photo covers a different share
                // of the screen on each density.
                ViewGroup.LayoutParams layoutParams = holder.photo.getLayoutParams();
                layoutParams.width = 496;
                layoutParams.height = 496;
                holder.photo.setLayoutParams(layoutParams);
                holder.photo.setVisibility(View.VISIBLE);
                holder.title.setVisibility(View.VISIBLE);

                Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
                // extractThumbnail scales and center-crops the decoded image to exactly 496 x 496.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, 496, 496);
                holder.photo.setImageBitmap(bitmap);

                // These listeners capture this row's timestamp and scroll position, so they are
                // replaced on every bind; the cast requires mContext to be an Activity.
                holder.photo.setOnLongClickListener(
                        new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View view) {
                                Intent intent = new Intent(mContext, LogActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
                                intent.putExtra("EXTRA_SCROLL_POSITION", lastScrollPosition);
                                ((Activity) mContext).startActivityForResult(intent, LogTypes.REQUEST_LOG_UPDATE);
                                // Returning true marks the long press handled, so no click follows
                                // it.
                                return true;
                            }
                        }
                );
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
                // No thumbnail: the title is hidden and a 144 px cup icon sits inside a 496 px
                // framed placeholder.
                holder.title.setVisibility(View.GONE);
                Drawable outline = ContextCompat.getDrawable(mContext, R.drawable.ic_cup_grey_24dp);

                ViewGroup.LayoutParams layoutParams = holder.photo.getLayoutParams();
                layoutParams.width = 144;
                layoutParams.height = 144;
                holder.photo.setLayoutParams(layoutParams);

                layoutParams = holder.relativeLayout.getLayoutParams();
                layoutParams.width = 496;
                layoutParams.height = 496;
                holder.relativeLayout.setLayoutParams(layoutParams);

                holder.relativeLayout.setBackground(ContextCompat.getDrawable(mContext, R.drawable.shape_photo_placeholder_frame));

                holder.photo.setImageDrawable(outline);
                holder.photo.setVisibility(View.VISIBLE);
                // Cleared because a recycled holder would otherwise keep the previous row's photo
                // listeners and their captured timestamp; with the photo not clickable, taps fall
                // through to the card's own listeners.
                holder.photo.setOnLongClickListener(null);
                holder.photo.setLongClickable(false);
                holder.photo.setOnClickListener(null);
                holder.photo.setClickable(false);
            }
        }
    }

    /**
     * Runs when the adapter is set on a RecyclerView, before any bind, and stores the view and its
     * layout manager for position lookups.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    @Override
    public int getItemCount() {
        return extractions.size();
    }

    /**
     * Caches the card's child views once per inflated card so that binding avoids repeated
     * findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private ImageView image;
        private TextView title;
        private TextView description;
        private TextView detail;
        private TextView accessory;
        private RadarView radar;
        private ImageView photo;
        private CardView card;
        private RelativeLayout relativeLayout;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            image = mView.findViewById(R.id.row_image);
            title = mView.findViewById(R.id.row_title);
            detail = mView.findViewById(R.id.row_detail);
            description = mView.findViewById(R.id.row_description);
            accessory = mView.findViewById(R.id.row_accessory);
            radar = (RadarView) mView.findViewById(R.id.row_radar);
            photo = (ImageView) mView.findViewById(R.id.row_photo);
            relativeLayout = mView.findViewById(R.id.relativeLayout);
            card = mView.findViewById(R.id.cardView);
        }
    }

    public class ExtractionLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // NO_POSITION means the view has no current layout position; the long press is still
            // reported as handled.
            int itemPosition = mRecyclerView.getChildLayoutPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return true;
            }
            int lastScrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // Unique identifier
            final long timestamp = extractions.get(itemPosition).getTimestamp();
            Log.v(TAG, "timestamp = " + String.valueOf(timestamp));
            // Only positive timestamps open the log, so records with a timestamp of 0 or less are
            // ignored on long press, unlike on a plain click.
            if (timestamp > 0) {
                Intent intent = new Intent(mContext, LogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
                intent.putExtra("EXTRA_SCROLL_POSITION", lastScrollPosition);
                ((Activity) mContext).startActivityForResult(intent, LogTypes.REQUEST_LOG_UPDATE);
            }
            return true;
        }
    }

    public class ExtractionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Same position check as the long-press listener, then opens CameraActivity for the
            // row's timestamp without a result and without a scroll position.
            int itemPosition = mRecyclerView.getChildLayoutPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // Unique identifier
            final long timestamp = extractions.get(itemPosition).getTimestamp();
            Log.v(TAG, "timestamp = " + String.valueOf(timestamp));
            Intent intent = new Intent(mContext, CameraActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_LOG_TIMESTAMP", timestamp);
            mContext.startActivity(intent);
        }
    }
}
