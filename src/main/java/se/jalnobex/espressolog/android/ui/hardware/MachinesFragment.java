/*
 * Shows the machines table as a swipeable list, where a left swipe makes a machine the selected
 * one and a right swipe toggles its favorite flag. onCreateView registers with EventBus and, 150
 * ms later on the main looper, builds the RecyclerView. updateRecyclerView then makes a fresh
 * list, adapter and swipe helper, and loadMachines fills the list from the database. A left swipe
 * writes the database, stores the id in the pref_selected_machine_id preference and posts a
 * database event that onEvent catches, so the fragment rebuilds itself. The selected machine is
 * kept both in that preference and as the value 2 in machine_favorite.
 */
package se.jalnobex.espressolog.android.ui.hardware;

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
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;
import se.jalnobex.espressolog.android.ui.machine.MachineData;
import se.jalnobex.espressolog.android.ui.machine.MachineRecyclerAdapter;
import se.jalnobex.espressolog.android.ui.machine.MachineRecyclerAdapterSwipeCallback;
import se.jalnobex.espressolog.android.ui.machine.MachineTypes;
import se.jalnobex.espressolog.android.ui.machine.MachinesDatabase;

public class MachinesFragment extends Fragment {

    private static final String TAG = "MachinesFragment";

    private MachinesDatabase mMachinesDatabase;

    /**
     * Read from the preference on every refresh; the row whose id matches it is highlighted and
     * marked selected.
     */
    private int mSelectedMachineId;

    private View mRootView;
    private RecyclerView mRecyclerView;
    /**
     * Row data given to the adapter; replaced by a new empty list on every refresh and then filled
     * by loadMachines.
     */
    private List<MachineData> mMachines;
    private MachineRecyclerAdapter mMachineAdapter;
    /**
     * Kept so the previous helper can be detached before a new one is attached on the next
     * refresh.
     */
    private ItemTouchHelper mItemTouchHelper;

    private PreferenceHelper mPreferenceHelper;
    private LogsDatabase mLogsDatabase;
    /**
     * Column name pasted into the ORDER BY clause; overwritten in onCreateView from
     * MachinesDatabase.MACHINE_SORT_COLUMNS.
     */
    private String mSortColumn = "machine_manufacturer";
    private String mSortOrder = "ASC";
    private int mLastScrollPosition = 0;
    private int mQuerySelectionIdx;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View finalRootView = inflater.inflate(R.layout.fragment_bean_archive, container, false);
        mRootView = finalRootView;

        mPreferenceHelper = new PreferenceHelper(getContext());
        mMachinesDatabase = new MachinesDatabase(getContext());

        // Read sort column and query selection from preferences.
        int sortColumnIndex = mPreferenceHelper.getInt("pref_machine_sort_column_index", 0);
        // The stored index must lie inside MACHINE_SORT_COLUMNS; an out-of-range value throws
        // ArrayIndexOutOfBoundsException here.
        mSortColumn = MachinesDatabase.MACHINE_SORT_COLUMNS[sortColumnIndex];
        mQuerySelectionIdx = mPreferenceHelper.getInt("pref_machine_query_selection_index", 1);

        // Paired with the unregister in onDestroyView, so each created view registers once.
        EventBus.getDefault().register(this);

        Handler handlerTimer = new Handler(Looper.getMainLooper());
        // The list is built after a 150 ms delay on the main thread rather than inside
        // onCreateView, so the returned view starts with a RecyclerView that has no adapter.
        handlerTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                initRecyclerView(finalRootView);
            }
        }, 150);
        return finalRootView;
    }

    private void initRecyclerView(View rootView) {
        // The delayed call can run after the fragment has left its activity; the check skips the
        // build then, when getContext would no longer give a usable context.
        if (getActivity() != null && isAdded()) {
            // Initialize main recycler view
            mRecyclerView = rootView.findViewById(R.id.rv_coffee);
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

            updateRecyclerView();
        }
    }

    private void updateRecyclerView() {
        // Also reached from onEvent, so every call rebuilds everything: a new list, a new adapter
        // and a new swipe helper.
        if (getActivity() != null && isAdded()) {
            // Init array list
            mSelectedMachineId = mPreferenceHelper.getInt("pref_selected_machine_id", 1);
            Log.v(TAG, "selectedMachineId = " + mSelectedMachineId);
            mMachines = new ArrayList<>();

            // Init adapter
            mMachineAdapter = new MachineRecyclerAdapter(mMachines, new MachineRecyclerAdapter.AdapterCallback() {
                @Override
                public void onItemSwiped(int direction, int pos) {
                    Log.v(TAG, "direction=" + direction + ", pos=" + pos);
                    // pos must index mMachines; the id is read before any database change.
                    int machineId = mMachines.get(pos).getId();
                    Log.v(TAG, "machineId = " + machineId);
                    switch (direction) {
                        // Order matters here: the old selection is demoted before the new one is
                        // set. If the swiped machine is already selected, it first drops from 2 to
                        // 1 and then goes back to 2; in the reverse order it would end at 1.
                        case ItemTouchHelper.LEFT: {
                            // Demote the previously selected machine to favorite or plain
                            String updateFavoriteOld = "UPDATE machines SET machine_favorite = CASE WHEN machine_favorite > 0 THEN '1' ELSE '0' END WHERE machine_id = ";
                            int selectedMachineId = mPreferenceHelper.getInt("pref_selected_machine_id", 1);
                            Log.v(TAG, "selectedMachineId = " + selectedMachineId);
                            String sql = updateFavoriteOld + selectedMachineId + ";";
                            // Example: an old selection with machine_favorite 2 becomes 1, so it
                            // stays a favorite; one with 0 stays 0.
                            mMachinesDatabase.executeSQL(sql);

                            // Mark the swiped machine as the selected one
                            String updateFavoriteNew = "UPDATE machines SET machine_favorite = '2' WHERE machine_id = ";
                            sql = updateFavoriteNew + machineId + ";";
                            mMachinesDatabase.executeSQL(sql);

                            // Keeps the preference in step with the 2 just written, since
                            // updateRecyclerView and the next left swipe both read it.
                            mPreferenceHelper.putInt("pref_selected_machine_id", machineId);

                            // onEvent below accepts source 4 with actions 1 to 4, so this post
                            // makes this fragment reload the list in its new order.
                            EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] { 4, 4, machineId }));
                            break;
                        }
                        // Flips whatever isFavorite reports for the machine; no event is posted,
                        // so the list is not reloaded from the database on this path.
                        case ItemTouchHelper.RIGHT: {
                            boolean favorite = mMachinesDatabase.isFavorite(machineId);
                            mMachinesDatabase.setFavorite(machineId, !favorite);
                            break;
                        }
                    }
                    // Runs after either direction and re-binds every row, including the row the
                    // swipe moved.
                    mMachineAdapter.notifyDataSetChanged();
                }
            });
            mMachineAdapter.setContext(getActivity());

            // Set adapter to recycler view
            mRecyclerView.setAdapter(mMachineAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            // Passed to the swipe callback in this order; the last entry repeats the select icon.
            int[] reviewLogActionIcons = new int[] {
                    R.drawable.ic_row_slide_favorite,
                    R.drawable.ic_row_slide_unfavorite,
                    R.drawable.ic_row_slide_select,
                    R.drawable.ic_row_slide_select /* Dummy */ };

            // Init ItemTouchHelper for swipe callbacks
            if (mItemTouchHelper != null) {
                // Without this, each refresh would leave an older helper attached to the same
                // RecyclerView, still bound to the previous adapter.
                mItemTouchHelper.attachToRecyclerView(null);
            }
            ItemTouchHelper ith = new ItemTouchHelper(new MachineRecyclerAdapterSwipeCallback(getContext(),
                    mMachineAdapter,
                    ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT /* Allow swipe left and right */,
                    reviewLogActionIcons));
            ith.attachToRecyclerView(mRecyclerView);
            mItemTouchHelper = ith;

            // Load data
            loadMachines(false, mSortColumn, mSortOrder);
        }
    }

    /**
     * Appends one MachineData per database row to mMachines in query order; since machine_favorite
     * sorts descending, the selected value 2 comes before favorites (1) and plain machines (0).
     */
    private void loadMachines(boolean reverseSorting, String sortColumn, String sortOrder) {
        // Read all machines from database, favorites first.
        String sql = "SELECT * FROM machines ORDER BY machine_favorite DESC, " + sortColumn + " " + sortOrder + ";";
        Log.v(TAG, "SQL = " + sql);
        // Rows come from SELECT *, so the indexes read below follow the table's column order.
        List<Object[]> results = mMachinesDatabase.getMachines(sql);
        long timeStart = System.currentTimeMillis();

        // Read all rows and their columns.
        for (int i = 0; i < results.size(); i++) {
            // Get row.
            Object[] row = results.get(i);

            // Numeric columns are parsed from their string form; a value that is not an integer
            // throws NumberFormatException.
            int machineId = Integer.parseInt(row[0].toString());
            String machineModel = row[3].toString();
            String machineManufacturer = row[2].toString();
            int machineBoilerConfigurationType = Integer.parseInt(row[8].toString());
            int machineBrewGroupType = Integer.parseInt(row[6].toString());
            int machineBrewGroupDiameter = Integer.parseInt(row[7].toString());

            // The max power in watts is the second value of this column.
            String[] machinePowerArray = row[4].toString().split(",");
            // The column must hold at least two comma-separated values. Example: "900,1350" gives
            // a max of "1350" and the label "  ·  1350 W"; a max of "0" leaves the label empty.
            String machineMaxPowerW = machinePowerArray[1];
            String machinePowerLabel = "";
            if (!machineMaxPowerW.equals("0")) {
                machinePowerLabel = "  \u00B7  " + machineMaxPowerW + " W";
            }
            row[16].toString().split(",");

            // The boiler column value is used as an index and must lie inside
            // BOILER_CONFIGURATIONS.
            String machineBoilerConfigurationTypeDescription = MachineTypes.BOILER_CONFIGURATIONS[machineBoilerConfigurationType];

            // Description
            String machineManufacturerText = machineManufacturer.equals("-") ? "" : machineManufacturer + " ";
            // "-" marks an unset value. Example: manufacturer "-" and model "-" give the title
            // "Generic Machine"; manufacturer "X" and model "Y" give "X Y".
            machineModel = machineModel.equals("-") ? "Generic Machine" : machineModel;
            SpannableString title = new SpannableString(machineManufacturerText + machineModel);
            String description = "";
            // Example: brew group type t and a 58 mm diameter give "<label of t> ⌀ 58 mm",
            // followed by the power label if there is one.
            description += MachineTypes.BREW_GROUP_TYPES[machineBrewGroupType];
            description += " \u2300 " + machineBrewGroupDiameter + " mm";
            description += machinePowerLabel;

            boolean isFavoriteMachine = false;
            // Any nonzero machine_favorite counts, so the selected machine (2) shows the star just
            // as plain favorites (1) do.
            if (Integer.parseInt(row[19].toString()) != 0) {
                isFavoriteMachine = true;
            }
            Log.v(TAG, "/FAVORITE " + isFavoriteMachine);
            int rowIcon = isFavoriteMachine ? R.drawable.ic_star_left_align_24dp : 0;
            int rowIconColor = -1;
            if (mSelectedMachineId == machineId) {
                // Records the list position of the selected row.
                mLastScrollPosition = i;
            }
            // The selected row's text uses colorAppDefaultLight; every other row uses
            // textColorPrimary.
            int finalColor = ContextCompat.getColor(getContext(), mSelectedMachineId == machineId ? R.color.colorAppDefaultLight : R.color.textColorPrimary);
            MachineData machineData = new MachineData(machineId, rowIcon, rowIconColor, finalColor, title, machineBoilerConfigurationTypeDescription, description);
            machineData.setFavorite(isFavoriteMachine);
            machineData.setSelected(mSelectedMachineId == machineId ? true : false);
            // Add machine row data to cards array.
            mMachines.add(machineData);

        }
    }

    @Override
    public void onDestroyView() {
        // Undoes the register from onCreateView; events posted after this no longer reach the
        // fragment.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        Object[] info = event.info;
        // Fields are parsed through toString, so both Integer and String payloads work; posts with
        // source 3, such as those from LogsDatabaseContentProvider, are ignored here.
        int source = Integer.parseInt(info[0].toString());
        int action = Integer.parseInt(info[1].toString());
        if (source == 4 &&
                (action == 1 || action == 2 || action == 3 || action == 4)) {
            // Update UI
            updateRecyclerView();
        }
    }

}
