/*
 * Lists refractometer readings in a RecyclerView and lets the user pick one to hand back to the
 * rest of the app. Every row shares one click listener and one long-click listener. Both map the
 * tapped view back to its RefractometerData through the attached RecyclerView, and they act only
 * on rows whose title contains "% TDS" or "% Brix". A pick posts an ApplicationEvent.OnNfcEvent
 * carrying the record's data on the default EventBus and then finishes the hosting activity.
 * setContext must be given an Activity before rows are bound or tapped, and the adapter must be
 * attached to its RecyclerView first, since both listeners read mRecyclerView.
 */
package se.jalnobex.espressolog.android.ui.refractometer;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.text.Spannable;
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

public class RefractometerRecyclerAdapter extends RecyclerView.Adapter<RefractometerRecyclerAdapter.ViewHolder> {

    private final static String TAG = "RefractometerRecyclerAdapter";

    private Context mContext;
    private PreferenceHelper mPreferenceHelper;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    /**
     * This is the caller's own list, stored by reference. add and remove edit it and then notify
     * the view, so any edit made elsewhere also needs a matching notify call.
     */
    private List<RefractometerData> recordList;

    private final View.OnClickListener mOnRecordClickListener = new RecordClickListener();
    private final View.OnLongClickListener mOnRecordLongClickListener = new RecordLongClickListener();

    /**
     * A long press shows the record's title and description in a popup, and Select sends the same
     * event as a plain tap. Every path returns true, which consumes the long press so no click
     * fires after it.
     */
    public class RecordLongClickListener implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            // The layout position of the row view; NO_POSITION means the view no longer maps to a
            // row, so the press is swallowed.
            int itemPosition = mRecyclerView.getChildLayoutPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return true;
            }
            // Captured now because the Select handler runs later and posts this array, not
            // whatever sits at the position by then.
            Object[] value = recordList.get(itemPosition).getRecord();
            String title = recordList.get(itemPosition).getTitle().toString();

            // Rows without a TDS or Brix reading in the title cannot be selected, so the press is
            // consumed without a popup.
            if (!title.contains("% TDS") && !title.contains("% Brix")) {
                return true;
            }

            String descr = recordList.get(itemPosition).getDescription().toString();

            AlertPopup mAlertPopup = new AlertPopup(mContext, false);
            mAlertPopup.setImage(R.drawable.ic_help_refractometer_24dp);
            mAlertPopup.setTitle("Refractometer record");
            mAlertPopup.setMessage(title + "  •   " + descr);
            mAlertPopup.setButtonText(0, "Select");
            mAlertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Event code 217 with the record array as payload, the same code and payload a
                    // plain tap posts. The popup is hidden before the activity is finished, and
                    // the cast assumes setContext received an Activity.
                    ApplicationEvent.OnNfcEvent nfcEvent = new ApplicationEvent.OnNfcEvent(217);
                    nfcEvent.setData(value);
                    EventBus.getDefault().post(nfcEvent);
                    mAlertPopup.hide();
                    ((Activity)mContext).finish();
                }
            });
            mAlertPopup.show();
            return true;
        }
    }

    /**
     * A tap on a TDS or Brix row selects it at once by posting the record and finishing the
     * activity; taps on other rows do nothing.
     */
    public class RecordClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            int itemPosition = mRecyclerView.getChildLayoutPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            String title = recordList.get(itemPosition).getTitle().toString();

            if (title.contains("% TDS") || title.contains("% Brix")) {
                Object[] value = recordList.get(itemPosition).getRecord();
                ApplicationEvent.OnNfcEvent nfcEvent = new ApplicationEvent.OnNfcEvent(217);
                nfcEvent.setData(value);
                EventBus.getDefault().post(nfcEvent);
                ((Activity) mContext).finish();
                return;
            }
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so each bind only sets their contents.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private View mView;
        private ImageView image;
        private TextView title;
        private TextView detail;
        private TextView description;
        private TextView accessory;
        private ImageView accessoryImage;
        private ImageView accessoryImageBg;

        public ViewHolder(View view) {
            super(view);
            this.mView = view;
            image = (ImageView) this.mView.findViewById(R.id.row_image);
            title = (TextView) this.mView.findViewById(R.id.row_title);
            detail = (TextView) this.mView.findViewById(R.id.row_detail);
            description = (TextView) this.mView.findViewById(R.id.row_description);
            accessory = (TextView) this.mView.findViewById(R.id.row_accessory);
            accessoryImage = (ImageView) this.mView.findViewById(R.id.accessory_image);
            accessoryImageBg = (ImageView) this.mView.findViewById(R.id.accessory_image_background);
        }
    }

    public RefractometerRecyclerAdapter(List<RefractometerData> refractometerDataList) {
        this.recordList = refractometerDataList;
    }

    public RefractometerData get(int item_position) {
        return recordList.get(item_position);
    }

    /**
     * Inserts into the shared list and notifies only that position, so the RecyclerView animates a
     * single insertion; item_position must lie from 0 to the list size inclusive.
     */
    public void add(int item_position, RefractometerData refractometerData) {
        recordList.add(item_position, refractometerData);
        notifyItemInserted(item_position);
    }

    /**
     * Removes from the shared list and notifies that single position; item_position must be an
     * existing index.
     */
    public void remove(int item_position) {
        recordList.remove(item_position);
        notifyItemRemoved(item_position);
    }

    /**
     * Must run before binding, because onBindViewHolder resolves colors through mContext, and
     * before any tap, because the listeners cast it to Activity.
     */
    public void setContext(Context context) {
        this.mContext = context;
        mPreferenceHelper = new PreferenceHelper(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, since the RecyclerView adds the row itself. Listeners are
        // set once per row, not per bind, because they look up the row's data by position at tap
        // time.
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_image, parent, false);
        row.setOnClickListener(mOnRecordClickListener);
        row.setOnLongClickListener(mOnRecordLongClickListener);
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A drawable resource id, where 0 means the row has no accessory.
        int mAccessoryImage = recordList.get(position).getAccessoryImage();

        // With no accessory, both the icon and its background get the clear color, so a recycled
        // row shows nothing left over from its previous item.
        if(mAccessoryImage == 0) {
            holder.accessoryImage.setImageResource(R.color.md_clear_1000);
            int c = ContextCompat.getColor(mContext, R.color.md_clear_1000);
            holder.accessoryImageBg.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        } else {
            int mAccessoryImageColor = recordList.get(position).getAccessoryImageColor();
            // The width of 96 is in pixels. getAccessoryImageColor is a color resource id resolved
            // through the context, and it tints both the icon and its background.
            holder.accessoryImage.getLayoutParams().width = 96;
            holder.accessoryImage.setPadding(0, 0, 0, 0);
            holder.accessoryImage.setImageResource(recordList.get(position).getAccessoryImage());
            int ca = ContextCompat.getColor(mContext, mAccessoryImageColor);
            holder.accessoryImage.setColorFilter(ca, PorterDuff.Mode.SRC_IN);
            int c = ContextCompat.getColor(mContext, mAccessoryImageColor);
            holder.accessoryImageBg.setColorFilter(c, PorterDuff.Mode.SRC_IN);
        }

        // Unlike the accessory color, this value goes straight to setTextColor, so it must already
        // be a color value rather than a resource id.
        int rowColor = recordList.get(position).getRowColor();

        String mDetail = recordList.get(position).getDetail();
        holder.detail.setText(mDetail);

        Spannable mTitle = recordList.get(position).getTitle();
        holder.title.setText(mTitle);
        holder.title.setTextColor(rowColor);

        String mDescription = recordList.get(position).getDescription();
        holder.description.setText(mDescription);

    }

    /**
     * Keeps the RecyclerView so the listeners can turn a tapped view back into a list position.
     */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    @Override
    public int getItemCount() {
        return recordList.size();
    }

}
