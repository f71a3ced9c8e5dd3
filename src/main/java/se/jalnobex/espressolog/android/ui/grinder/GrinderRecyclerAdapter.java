/*
 * Binds a list of GrinderData rows to the row_item layout and opens GrinderActivity when a row is
 * tapped or long-pressed. The host must call setContext before any row with an image is bound or
 * any row is clicked, since that call supplies the Context, the grinder database and the
 * preference helper. onAttachedToRecyclerView stores the RecyclerView and its layout manager,
 * which the listeners use to turn a tapped view into a list index and to record the first fully
 * visible row. Each bound ViewHolder carries copies of the row's favorite and selected flags for
 * the swipe callback to read.
 */
package se.jalnobex.espressolog.android.ui.grinder;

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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.AlertPopup;

public class GrinderRecyclerAdapter extends RecyclerView.Adapter<GrinderRecyclerAdapter.ViewHolder> {

    private static final String TAG = GrinderRecyclerAdapter.class.getSimpleName();
    /**
     * Both click listeners and the popup cast this to Activity, so setContext must receive an
     * Activity.
     */
    private Context mContext;

    /**
     * The constructors store the caller's list as is, so add and remove change that same list.
     */
    private List<GrinderData> grinders;

    /**
     * Filled by onAttachedToRecyclerView; the cast there requires the RecyclerView to use a
     * LinearLayoutManager.
     */
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;

    /**
     * A single instance serves every row because onClick finds the row's index from the clicked
     * view, not from stored state.
     */
    private final View.OnClickListener mOnGrinderClickListener = new GrinderClickListener();

    private PreferenceHelper mPreferenceHelper;
    private GrindersDatabase mGrindersDatabase;
    /**
     * Stays null with the one-argument constructor, yet the swipe callback calls onItemSwiped on
     * it, so swiping needs the two-argument constructor.
     */
    private AdapterCallback mCallback;

    public static interface AdapterCallback {
        void onItemSwiped(int direction, int position);
    }

    public GrinderRecyclerAdapter(List<GrinderData> grinders) {
        this.grinders = grinders;
    }

    public GrinderRecyclerAdapter(List<GrinderData> grinders, AdapterCallback callback) {
        this.grinders = grinders;
        mCallback = callback;
    }

    public GrinderData get(int position) {
        return grinders.get(position);
    }

    /**
     * The notify call animates only the new row; position must lie between 0 and the current size
     * inclusive.
     */
    public void add(int position, GrinderData item) {
        grinders.add(position, item);
        notifyItemInserted(position);
    }

    public void remove(int position) {
        grinders.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Creates the database and preference helpers from the same Context, so all three refer to one
     * screen.
     */
    public void setContext(Context context) {
        mContext = context;
        mGrindersDatabase = new GrindersDatabase(context);
        mPreferenceHelper = new PreferenceHelper(context);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        // attachToRoot is false because RecyclerView adds the row view to itself.
        View view =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.row_item, parent, false);

        // Set the OnClickListener to the new view
        view.setOnClickListener(mOnGrinderClickListener);
        view.setOnLongClickListener(new GrinderLongClickListener());

        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // A rowImage of 0 marks a row with no icon.
        int rowImage = grinders.get(i).getRowImage();
        int rowColor = grinders.get(i).getRowColor();

        if (rowImage == 0) {
            // Clears the compound drawable so a recycled view does not keep the icon of the row it
            // showed before.
            viewHolder.image.setImageResource(R.color.md_clear_1000);
            viewHolder.title.setCompoundDrawablesRelative(null, null, null, null);
        } else {
            Drawable compoundIcon = ContextCompat.getDrawable(mContext, rowImage);
            // setCompoundDrawablesRelative draws with the drawable's own bounds, so bounds are set
            // here, in pixels rather than dp.
            compoundIcon.setBounds(0, 0, 48, 48);
            // SRC_IN keeps the icon's shape and paints it in the row colour, matching the title
            // text colour set below.
            compoundIcon.setColorFilter(new BlendModeColorFilter(rowColor, BlendMode.SRC_IN));
            viewHolder.title.setCompoundDrawablesRelative(compoundIcon, null, null, null);
            // Converts 4 dp to pixels; at a display density of 2.0 the padding becomes 8 px.
            viewHolder.title.setCompoundDrawablePadding(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                            mContext.getResources().getDisplayMetrics()));
        }

        String detailText = grinders.get(i).getDetail();
        viewHolder.detail.setText(detailText);
        Spannable titleText = grinders.get(i).getTitle();
        viewHolder.title.setText(titleText);
        viewHolder.title.setTextColor(rowColor);
        String descriptionText = grinders.get(i).getDescription();
        viewHolder.description.setText(descriptionText);
        String accessoryText = grinders.get(i).getAccessory();
        viewHolder.accessory.setText(accessoryText);
        // Copied into the holder so the swipe callback can pick its icon without reaching the
        // list.
        viewHolder.favorite = grinders.get(i).getFavorite();
        viewHolder.selected = grinders.get(i).getSelected();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        mRecyclerView = recyclerView;
        mLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
    }

    public class GrinderClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // NO_POSITION comes back when the view is no longer laid out, for example while its
            // removal animates, so the click is dropped.
            int itemPosition = mRecyclerView.getChildLayoutPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return;
            }
            // Can be NO_POSITION (-1) when no row is fully visible; it is passed on unchanged.
            int scrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            int grinderId = grinders.get(itemPosition).getId();
            Log.v(TAG, "grinderId = " + grinderId);

            // The grinder id and scroll position travel as extras, and REQUEST_GRINDER_UPDATE lets
            // the calling Activity recognise the result.
            Intent intent = new Intent(mContext, GrinderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_GRINDER_ID", grinderId);
            intent.putExtra("EXTRA_SCROLL_POSITION", scrollPosition);
            ((Activity)mContext).startActivityForResult(intent, GrinderTypes.REQUEST_GRINDER_UPDATE);
        }
    }

    /**
     * Handles a long click on a RecyclerView row.
     */
    public class GrinderLongClickListener implements View.OnLongClickListener {

        /**
         * Opens GrinderActivity exactly as a tap does; returning true consumes the long press so
         * no ordinary click follows.
         */
        @Override
        public boolean onLongClick(View view) {
            int itemPosition = mRecyclerView.getChildLayoutPosition(view);
            if (itemPosition == RecyclerView.NO_POSITION) {
                return true;
            }
            int scrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            int grinderId = grinders.get(itemPosition).getId();
            Log.v(TAG, "grinderId = " + grinderId);

            Intent intent = new Intent(mContext, GrinderActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_GRINDER_ID", grinderId);
            intent.putExtra("EXTRA_SCROLL_POSITION", scrollPosition);
            ((Activity)mContext).startActivityForResult(intent, GrinderTypes.REQUEST_GRINDER_UPDATE);
            return true;
        }
    }

    /**
     * Builds a popup with Edit, a favorite toggle and, unless this grinder is already the selected
     * one, a Select button; every value the buttons use is captured when the popup is built.
     */
    private void showPopupActions(int position) {
        final int grinderId = grinders.get(position).getId();
        Log.v(TAG, "grinderId = " + grinderId);
        // Falls back to id 1 when the preference has never been written.
        final int selectedGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
        Log.v(TAG, "selectedGrinderId = " + selectedGrinderId);
        // Read from the database, not from GrinderData, so the toggle reflects the stored state at
        // the moment the popup opens.
        final boolean favorite = mGrindersDatabase.isFavorite(grinderId);
        final String title = grinders.get(position).getTitle().toString();
        String message = grinders.get(position).getDetail().toString();

        final int scrollPosition = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        final AlertPopup popup = new AlertPopup(mContext, false);
        popup.setImage(R.drawable.ic_help_grinder_24dp);
        popup.setTitle(title);
        popup.setMessage(message);
        popup.setButtonText(0, "Edit");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, GrinderActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("EXTRA_GRINDER_ID", grinderId);
                intent.putExtra("EXTRA_SCROLL_POSITION", scrollPosition);
                ((Activity)mContext).startActivityForResult(intent, GrinderTypes.REQUEST_GRINDER_UPDATE);
                popup.hide();
            }
        });
        // The label and the click share the captured flag, so the click stores its negation.
        popup.setButtonText(1, favorite ? "Unfavorite" : "Add favorite");
        popup.setButtonOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mGrindersDatabase.setFavorite(grinderId, !favorite);
                popup.hide();
            }
        });

        if (grinderId != selectedGrinderId) {
            popup.setButtonText(2, "Select");
            popup.setButtonOnClickListener(2, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the previously selected grinder: any value above 0 becomes '1' and 0
                    // stays 0, so a stored 2 turns into 1.
                    String clearSelectedCommand =
                            "UPDATE grinders " +
                                    "SET grinder_favorite = " +
                                    "CASE WHEN grinder_favorite > 0 THEN '1' ELSE '0' END " +
                                    "WHERE grinder_id = " + selectedGrinderId + ";";
                    mGrindersDatabase.executeSQL(clearSelectedCommand);

                    // Writes 2 into grinder_favorite for the newly chosen grinder.
                    String selectCommand =
                            "UPDATE grinders " +
                                    "SET grinder_favorite = '" + 2 + "' " +
                                    "WHERE grinder_id = " + grinderId + ";";

                    mGrindersDatabase.executeSQL(selectCommand);
                    // The preference is updated after both statements, so the stored selected id
                    // names the row that now holds 2.
                    mPreferenceHelper.putInt("pref_selected_grinder_id", grinderId);
                    // Subscribers on the default EventBus receive an array whose last element is
                    // the new grinder id.
                    EventBus.getDefault().post(new ApplicationEvent.
                            OnDatabaseEvent(
                                    new Object[] {2, 4, grinderId}
                            )
                    );
                    // Hides the popup before finishing the host Activity.
                    popup.hide();
                    ((Activity) mContext).finish();
                }
            });
        }

        popup.show();
    }

    @Override
    public int getItemCount() {
        return grinders.size();
    }

    public AdapterCallback getAdapterCallback() {
        return mCallback;
    }

    /**
     * Looks up the row's child views once, so binding a recycled row does not search the layout
     * again.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private View mView;
        private ImageView image;
        private TextView title;
        private TextView detail;
        private TextView description;
        private TextView accessory;
        /**
         * Set by onBindViewHolder and read through isFavorite and isSelected by the swipe
         * callback.
         */
        private boolean favorite;
        private boolean selected;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            mView = itemView;
            image = mView.findViewById(R.id.row_image);
            title = mView.findViewById(R.id.row_title);
            detail = mView.findViewById(R.id.row_detail);
            description = mView.findViewById(R.id.row_description);
            accessory = mView.findViewById(R.id.row_accessory);
        }

        public boolean isFavorite() {
            return favorite;
        }

        public boolean isSelected() {
            return selected;
        }
    }
}
