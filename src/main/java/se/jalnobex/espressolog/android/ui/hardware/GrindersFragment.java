/*
 * Shows the grinders table as a swipeable list in which the selected grinder and the favorites
 * sort first. onCreateView reads the sort and query preferences, registers for EventBus events and
 * posts initRecyclerView to the main looper 150 ms later. initRecyclerView sets the layout manager
 * and calls updateRecyclerView, which builds a fresh list, adapter and swipe helper and fills the
 * list through loadGrinders. A left swipe makes a grinder the selected one and a right swipe
 * toggles its favorite flag. Database events for table 2 with actions 1 to 4, including the one a
 * left swipe posts, rebuild the list through onEvent.
 */
package se.jalnobex.espressolog.android.ui.hardware;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.grinder.GrinderData;
import se.jalnobex.espressolog.android.ui.grinder.GrinderRecyclerAdapter;
import se.jalnobex.espressolog.android.ui.grinder.GrinderRecyclerAdapterSwipeCallback;
import se.jalnobex.espressolog.android.ui.grinder.GrinderTypes;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;

public class GrindersFragment extends Fragment
{
    private static final String TAG = "GrindersFragment";
    private View mRootView;
    private PreferenceHelper mPreferenceHelper;
    private RecyclerView mRecyclerView;
    private GrinderRecyclerAdapter mGrinderAdapter;
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Row models backing the adapter, in displayed order; each updateRecyclerView replaces the
     * list with a new one, and swipe positions index into it.
     */
    private List<GrinderData> mGrinders;
    private GrindersDatabase mGrindersDatabase;
    /**
     * Set by loadGrinders to the row index of the selected grinder.
     */
    private int mLastScrollPosition;
    private int mQuerySelectionIdx;
    /**
     * Read from pref_selected_grinder_id with a default of 1 and used to highlight the matching
     * row.
     */
    private int mSelectedGrinderId;
    /**
     * Appended to the ORDER BY after grinder_favorite; onCreateView overwrites it from the stored
     * sort index.
     */
    private String mSortColumn = "grinder_manufacturer";
    private String mSortOrder = "ASC";

    public GrindersFragment()
    {
        mLastScrollPosition = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_bean_archive, container, false);

        mRootView = rootView;
        mPreferenceHelper = new PreferenceHelper(getContext());

        mGrindersDatabase = new GrindersDatabase(getContext());

        //Resolve the sort column from the column index for sort order
        int sortColumnIndex = mPreferenceHelper.getInt("pref_grinder_sort_column_index", 0);
        // The stored index must lie within GRINDER_SORT_COLUMNS; the default 0 picks the first
        // entry.
        mSortColumn = GrindersDatabase.GRINDER_SORT_COLUMNS[sortColumnIndex];

        //Resolve the selected query id
        mQuerySelectionIdx = mPreferenceHelper.getInt("pref_grinder_query_selection_index", 1);

        // Registered here and unregistered in onDestroyView, so events arrive only while the view
        // exists.
        EventBus.getDefault().register(this);

        //Init recycler view
        Handler handler = new Handler(Looper.getMainLooper());
        // The recycler view is set up 150 ms after the view is returned, not inside onCreateView.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                initRecyclerView(rootView);
            }
        }, 150);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Stop receiving database events once the view is gone
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs from the delayed handler; if the fragment was detached in the meantime, no list is
     * built.
     */
    private void initRecyclerView(View view)
    {
        //The fragment may no longer be attached when the delayed call runs

        if (getActivity() == null || !isAdded())
        {
            return;
        }

        mRecyclerView = (RecyclerView) view.findViewById(R.id.rv_coffee);
        RecyclerView.LayoutManager layoutManger = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManger);

        updateRecyclerView();
    }

    /**
     * Needs mRecyclerView from initRecyclerView. It rereads the selected id and replaces the list,
     * adapter and touch helper as a whole rather than updating rows, so every call is a full
     * reload with the current sort.
     */
    private void updateRecyclerView()
    {
        mSelectedGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
        Log.v(TAG, "selectedMachineId = " + mSelectedGrinderId);

        mGrinders = new ArrayList<>();
        mGrinderAdapter = new GrinderRecyclerAdapter(mGrinders, new GrinderRecyclerAdapter.AdapterCallback()
        {
            @Override
            public void onItemSwiped(int direction, int pos)
            {
                Log.v(TAG, "direction=" + direction + ", pos=" + pos);
                int selectedGrinderId;
                int grinderId;
                String SQL;

                // pos comes from the adapter and indexes mGrinders, which holds the rows in
                // displayed order.
                grinderId = mGrinders.get(pos).getId();

                Log.v(TAG, "grinderId = " + grinderId);

                switch (direction)
                {
                    case ItemTouchHelper.LEFT:

                        // The preference still holds the previously selected grinder, whose
                        // favorite value must be lowered before the new one is raised.
                        selectedGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
                        Log.v(TAG, "selectedGrinderId = " + selectedGrinderId);

                        // Reset current favorite
                        // Will set 1 or 0
                        SQL = "UPDATE grinders SET grinder_favorite = CASE WHEN grinder_favorite > 0 THEN '1' ELSE '0' END WHERE grinder_id = " + selectedGrinderId + ";";
                        // grinder_favorite holds 2 for the selected grinder, 1 for a favorite and
                        // 0 otherwise. Any value above 0 on the old selection becomes 1, so a
                        // previously selected grinder stays a favorite.
                        mGrindersDatabase.executeSQL(SQL);

                        // Set new favorite
                        SQL = "UPDATE grinders SET grinder_favorite = '2' WHERE grinder_id = " + grinderId + ";";
                        // Gives the swiped grinder the highest favorite value, which the DESC sort
                        // in loadGrinders places at the top.
                        mGrindersDatabase.executeSQL(SQL);

                        // Update preference for selected grinder when to use it
                        // as default grinder in espresso brew.
                        mPreferenceHelper.putInt("pref_selected_grinder_id", grinderId);

                        // This fragment receives the event too: table 2 with action 4 calls
                        // updateRecyclerView, which reloads the list with the new selection.
                        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[]{2, 4, grinderId}));

                        break;

                    case ItemTouchHelper.RIGHT:

                        // Flips the stored favorite state; this branch posts no event.
                        boolean isFavorite = mGrindersDatabase.isFavorite(grinderId);

                        mGrindersDatabase.setFavorite(grinderId, !isFavorite);

                        break;
                }

                // After a left swipe, EventBus's default posting mode has already run onEvent
                // synchronously, so mGrinderAdapter here refers to the rebuilt adapter.
                mGrinderAdapter.notifyDataSetChanged();
            }
        });
        mGrinderAdapter.setContext(getActivity());

        mRecyclerView.setAdapter(mGrinderAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // implement swipe functionality
        ItemTouchHelper.Callback itemTouchHelperCallback = new GrinderRecyclerAdapterSwipeCallback(getContext(),
                mGrinderAdapter,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                new int[]{R.drawable.ic_row_slide_favorite, R.drawable.ic_row_slide_unfavorite, R.drawable.ic_row_slide_select, R.drawable.ic_row_slide_select});

        // Detaches the helper from a previous build so that repeated rebuilds do not stack swipe
        // handlers on the same view.
        if (mItemTouchHelper != null)
            mItemTouchHelper.attachToRecyclerView(null);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemTouchHelperCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        mItemTouchHelper = itemTouchHelper;

        loadGrinders(false, mSortColumn, mSortOrder);
    }

    private void loadGrinders(boolean resetLastScrollPosition, String sortColumn, String sortOrder)
    {
        List<Object[]> machines;
        String SQL;
        String query;

        query  = "SELECT * FROM grinders";
        // Sorting on grinder_favorite first puts the selected grinder (2) before favorites (1) and
        // then the rest (0), and each group is ordered by the chosen column.
        query += " ORDER BY grinder_favorite DESC, ";
        query += sortColumn;
        query += " " + sortOrder;

        SQL = query + ";";

        Log.v(TAG, "SQL = " + SQL);

        machines = mGrindersDatabase.getGrinders(SQL);

        for (int i = 0; i < machines.size(); i++)
        {
            int grinderId;
            String manufacturer, brand;
            String burrSetting1, burrSetting2;
            int burrTypeMain, burrTypeSecond;
            String burrSizeIndex;
            int burrShapeIndex;
            String burrSizeTitle, burrSettingTitle;
            int selectedAccentColor;
            String power, watt;
            boolean isFavoriteMachine;
            GrinderData grinderData;
            Object[] object;

            object = machines.get(i);

            // Columns are read by position from SELECT *, so this mapping depends on the table's
            // column order.
            grinderId = Integer.parseInt(object[0].toString());
            brand = object[2].toString();
            manufacturer = object[3].toString();
            burrSetting1 = object[4].toString();
            burrTypeMain = Integer.parseInt(object[5].toString());
            burrSetting2 = object[6].toString();
            burrTypeSecond = Integer.parseInt(object[7].toString());
            burrSizeIndex = object[9].toString();
            burrShapeIndex = Integer.parseInt(object[8].toString());
            power = object[10].toString();
            // The power column holds comma-separated values, and the wattage is the part after the
            // first comma; for example, "1,1200" gives "1200".
            power = power.split(",")[1];

            watt = "";
            // A wattage of "0" leaves the power suffix off the size line.
            if (!power.equals("0"))
                watt = "  \u00B7  " + power + " W";

            //----------------------------------------------
            // Grinder Manufacturer / Brand from database
            //----------------------------------------------
            brand = brand.equals("-") ? "" : brand + " ";
            // "-" marks an empty field: an empty brand is dropped and an empty manufacturer shows
            // as Generic Grinder.
            manufacturer = manufacturer.equals("-") ? "Generic Grinder" : manufacturer;

            //----------------------------------------------
            // Burr Settings
            //----------------------------------------------
            if (burrTypeMain == burrTypeSecond)
            {
                // When both burrs share a type, the type is printed once. If both settings are "0"
                // only the type name shows; otherwise settings 5 and 12 give the type name
                // followed by "5  ·  12".
                burrSettingTitle = burrSetting1.equals("0") && burrSetting2.equals("0") ?
                        GrinderTypes.BURR_SETTING_TYPES[burrTypeMain] :
                        GrinderTypes.BURR_SETTING_TYPES[burrTypeMain] + " " + burrSetting1 + "  \u00B7  " + burrSetting2;
            } else
            {
                // Different burr types print each type with its own setting.
                burrSettingTitle = GrinderTypes.BURR_SETTING_TYPES[burrTypeMain] + " " + burrSetting1 + "  \u00B7  " +
                        GrinderTypes.BURR_SETTING_TYPES[burrTypeSecond] + " " + burrSetting2;
            }

            //----------------------------------------------
            // Grinder Burr Size (diameter)
            //----------------------------------------------
            burrSizeTitle = GrinderTypes.BURR_TYPES[burrShapeIndex] + " \u2300 " + burrSizeIndex + " mm" + watt;

            SpannableString name = new SpannableString(brand + manufacturer);

            // Any nonzero value counts, so both the selected grinder (2) and plain favorites (1)
            // get the star; the icon stays 0 otherwise.
            isFavoriteMachine = Integer.parseInt(object[13].toString()) != 0;
            Log.v(TAG, "/FAVORITE " + isFavoriteMachine);

            int favoriteIcon = 0;
            if (isFavoriteMachine)
                favoriteIcon = R.drawable.ic_star_left_align_24dp;

            // Check if grinderId exist in pref
            if (mSelectedGrinderId == grinderId)
            {
                mLastScrollPosition = i;
            }

            int accentColor;

            // The selected grinder's row gets the light app accent colour and every other row gets
            // the primary text colour.
            if (mSelectedGrinderId == grinderId)
            {
                accentColor = R.color.colorAppDefaultLight;
                selectedAccentColor = ContextCompat.getColor(getContext(), accentColor);
            }
            else
            {
                accentColor = R.color.textColorPrimary;
                selectedAccentColor = ContextCompat.getColor(getContext(), accentColor);
            }

            grinderData = new GrinderData(grinderId, favoriteIcon, -1, selectedAccentColor,
                    name, burrSizeTitle, burrSettingTitle);

            grinderData.setFavorite(isFavoriteMachine);
            grinderData.setSelected(mSelectedGrinderId == grinderId);

            mGrinders.add(grinderData);
        }
    }

    /**
     * Runs on the posting thread under EventBus's default mode. Events for other tables or other
     * action types are ignored.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event)
    {
        Object[] info;
        int tableId;
        int actionType;

        info = event.info;

        tableId = Integer.parseInt(info[0].toString());
        actionType = Integer.parseInt(info[1].toString());

        // Table 2 is the grinders table
        if (tableId == 2)
        {
            switch (actionType)
            {
                case 1:
                case 2:
                case 3:
                case 4:
                    updateRecyclerView();
                    break;
            }
        }
    }
}
