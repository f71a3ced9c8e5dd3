/*
 * Shows the active coffee beans (status above 0) as a swipeable list. Each row gets an age, dose
 * and shot summary, or a detail that depends on the sort, plus an optional cupping radar.
 * onCreateView reads the saved sort column and order, registers with the EventBus and calls
 * initRecyclerView, which calls updateRecyclerView. That method rebuilds the adapter, backing list
 * and swipe helper, then fills the list through loadCoffees. A right swipe archives a bean; a left
 * swipe selects it, stores its id, sets pour-over mode from its capacity and may also select the
 * grinder last logged for it. Database and sort events posted on the bus trigger a full rebuild.
 */
package se.jalnobex.espressolog.android.ui.beans;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

public class BeanCellarFragment extends Fragment {

    private static final String TAG = BeanCellarFragment.class.getSimpleName();

    private View mRootView;

    private RecyclerView mRecyclerView;
    private CoffeeRecyclerAdapter mCoffeeAdapter;
    /**
     * Backing list passed to the adapter's constructor; each rebuild makes a new one. The swipe
     * callback reads rows from it by adapter position, so its order must match the displayed rows.
     */
    private List<CoffeeData> mCoffees;
    private PreferenceHelper mPreferenceHelper;
    private CoffeeDatabase mCoffeeDatabase;
    private LogsDatabase mLogsDatabase;
    private GrindersDatabase mGrindersDatabase;
    private int mLastScrollPosition = 0;
    /**
     * Read from preferences on every rebuild and handed to the adapter.
     */
    private int mRowAccessoryType = 0;
    /**
     * Default sort is roast date ascending; onCreateView may replace it from preferences and sort
     * events may change it later. Both strings go straight into the ORDER BY clause.
     */
    private String mSortColumn = "coffee_roast_date";
    private String mSortOrder = "ASC";
    /**
     * Kept so a rebuild can detach the previous helper before attaching the new one.
     */
    private ItemTouchHelper mItemTouchHelper;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_bean_cellar, container, false);
        mRootView = root;

        // All helpers are created anew each time the view is created, with the fragment's current
        // context.
        mPreferenceHelper = new PreferenceHelper(getContext());
        mCoffeeDatabase = new CoffeeDatabase(getContext());
        mGrindersDatabase = new GrindersDatabase(getContext());
        mLogsDatabase = new LogsDatabase(getContext());

        // Only the first element is used, as an index into BEAN_SORT_COLUMNS, and of the sort
        // order, 0 (ASC) or 1 (DESC).
        Integer[] ints = mPreferenceHelper.getPrimitiveIntArray("pref_bean_sort_column_index");
        // Without a stored array the roast-date default stays; a stored index is used as is into
        // BEAN_SORT_COLUMNS.
        if (ints != null) {
            int index = ints[0];
            mSortColumn = CoffeeDatabase.BEAN_SORT_COLUMNS[index];
        }
        Integer[] orders = mPreferenceHelper.getPrimitiveIntArray("pref_bean_sort_order_index");
        if (orders != null) {
            mSortOrder = orders[0] > 0 ? "DESC" : "ASC";
        }

        // Paired with the unregister in onDestroyView, so events are only handled while this view
        // exists.
        EventBus.getDefault().register(this);
        initRecyclerView(root);

        return root;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void initRecyclerView(View root) {
        // The list is only set up while the fragment is attached to an activity; otherwise
        // mRecyclerView stays unset and nothing is loaded.
        if (getActivity() != null) {
            if (isAdded()) {
                mRecyclerView = root.findViewById(R.id.rv_coffee);
                mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

                updateRecyclerView();
            }
        }
    }

    /**
     * Rebuilds the whole list from scratch. It reads the accessory type, makes a new list and
     * adapter with the swipe callback, replaces the swipe helper and reloads rows with the current
     * sort. It runs at setup and on every handled event, so each change redraws the entire list.
     */
    private void updateRecyclerView() {
        mRowAccessoryType = mPreferenceHelper.getInt("pref_beans_row_accessory_type", 0);

        mCoffees = new ArrayList<>();
        mCoffeeAdapter = new CoffeeRecyclerAdapter(mCoffees, new CoffeeRecyclerAdapter.AdapterCallback() {
            @Override
            public void onItemSwiped(int direction, int position) {
                Log.v(TAG, "pos=" + position);
                // position indexes mCoffees, which holds the rows in display order.
                CoffeeData coffeeData = mCoffees.get(position);
                int id = coffeeData.getId();

                switch(direction) {

                    // Swipe left to right (archive bean)
                    case ItemTouchHelper.RIGHT:
                        mCoffeeAdapter.remove(position);
                        String activeStatus = "UPDATE coffee SET coffee_active = '0' WHERE coffee_id = " + id + ";";
                        // Status 0 marks the bean archived, so the next load of active beans skips
                        // it. The event posted next (table 1, action 4) reaches this fragment's
                        // onEvent, which rebuilds the list, and BeansFragment, which refreshes the
                        // archive count in its tab title.
                        mCoffeeDatabase.executeSQL(activeStatus);
                        // Notify any views that new coffee has been archived
                        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[]{1, 4, id}));
                        break;

                    // Swipe right to left (select bean)
                    case ItemTouchHelper.LEFT:
                        // 1 is used when no coffee or grinder has been selected yet.
                        int oldCoffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
                        Log.v(TAG, "selectedCoffeeId = " + oldCoffeeId);

                        int oldGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
                        Log.v(TAG, "selectedGrinderId = " + oldGrinderId);

                        Object[] extras = coffeeData.getExtra();

                        // extras[0] is the float capacity set in loadCoffees. It is compared
                        // as a float, the same way the list chooses the pour-over icon.
                        float roastCapacity = ((Number) extras[0]).floatValue();

                        // Update old selected BEAN, set status inactive (1) if not already archived (0=archived, 2=selected bean)
                        String resetCoffeeSQL = "UPDATE coffee SET coffee_active = CASE WHEN coffee_active > 0 THEN '1' ELSE '0' END WHERE coffee_id = " + oldCoffeeId + ";";
                        // The old bean is reset before the new one is set. If the swiped bean was
                        // already selected (old id equals id), it is first reset to 1 and then the
                        // next update puts it back to 2.
                        mCoffeeDatabase.executeSQL(resetCoffeeSQL);
                        // Set new selected BEAN, must be active (2)
                        String setCoffeeSQL = "UPDATE coffee SET coffee_active = '2' WHERE coffee_id = " + id + ";";
                        mCoffeeDatabase.executeSQL(setCoffeeSQL);

                        // Capacity 200 stores pour-over mode as true; exactly 150 or less stores
                        // false.
                        mPreferenceHelper.putInt("pref_selected_coffee_id", id);
                        mPreferenceHelper.putBoolean("pref_pour_over_mode_enabled", (roastCapacity > 150.0F));

                        // Notify any views that new coffee has been selected
                        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[]{1, 4, id}));

                        // Look for last used grinder setting for selected coffee
                        Object[] log = mLogsDatabase.getLastGrinderSettingForCoffee(id);
                        // log[0] holds the grinder id from the last log for this coffee, parsed
                        // from its string form; a non-numeric value throws NumberFormatException.
                        int grinderId = Integer.parseInt(log[0].toString());

                        // If grinder with previous used setting exists ...
                        if (grinderId > 1) {
                            String resetGrinderSQL = "UPDATE grinders SET grinder_favorite = CASE WHEN grinder_favorite > 0 THEN '1' ELSE '0' END WHERE grinder_id = " + oldGrinderId + ";";
                            mGrindersDatabase.executeSQL(resetGrinderSQL);

                            String setGrinderSQL = "UPDATE grinders SET grinder_favorite = '2' WHERE grinder_id = " + grinderId + ";";
                            mGrindersDatabase.executeSQL(setGrinderSQL);

                            // The event posted next uses table 2, which neither onEvent handler in
                            // these files acts on.
                            mPreferenceHelper.putInt("pref_selected_grinder_id", grinderId);

                            // Notify any views that new grinder has been selected
                            EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[]{2, 4, grinderId}));
                        }
                        break;
                }
            }
        });
        mCoffeeAdapter.setContext(getActivity());
        mCoffeeAdapter.setAccessoryType(mRowAccessoryType);
        mRecyclerView.setAdapter(mCoffeeAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Swipe table row left (select) and right (archive) to trigger corresponding action for coffee roast
        ItemTouchHelper.Callback callback = new CoffeeRecyclerAdapterSwipeCallback(getContext(), mCoffeeAdapter,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                new int[] {
                        R.drawable.ic_row_slide_archive,
                        R.drawable.ic_row_slide_archive,
                        R.drawable.ic_row_slide_select,
                        R.drawable.ic_row_slide_select
                });
        // Detaching first keeps a rebuild from stacking a second helper on the same RecyclerView.
        if (mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(null);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);

        // Always loads with active true, so both plain active beans (1) and the selected bean (2)
        // are listed.
        loadCoffees(true, mSortColumn, mSortOrder);
    }

    /**
     * Queries coffee rows by status and sort, then appends one CoffeeData per row to mCoffees. Row
     * arrays are read by fixed position: 0 id, 1 title, 2 origins, 3 varieties, 4 roast type, 6
     * producer, 7 process, 8 cupping, 9 score, 10 roast date, 15 capacity, 22 status.
     */
    private void loadCoffees(boolean active, String sortColumn, String sortOrder) {

        int resourceImage = 0;
        String rowDetail = null;
        // The detail switch uses the index of the field mSortColumn, not the sortColumn parameter;
        // the one caller passes mSortColumn, so they match. A column not in the list gives -1 and
        // keeps the default summary.
        int sortIndex = Arrays.asList(CoffeeDatabase.BEAN_SORT_COLUMNS).indexOf(mSortColumn);

        // active true selects active (1) and selected (2) rows; false selects archived (0) rows.
        String SQL = "SELECT * FROM coffee " +
                "WHERE " + (active ? "coffee_active > 0" : "coffee_active = 0") + " " +
                "ORDER BY " + sortColumn + " " + sortOrder + ";";
        Log.v(TAG, "SQL = " + SQL);
        List coffees = mCoffeeDatabase.getCoffees(SQL);

        // One timestamp for all rows, so every age is measured from the same moment.
        long today = System.currentTimeMillis();

        for (int j = 0; j < coffees.size(); j++) {

            // Loop each coffee row
            Object[] coffee = (Object[]) coffees.get(j);

            Integer id = Integer.parseInt(coffee[0].toString());
            String title = coffee[1].toString();
            String producer = coffee[6].toString();
            float capacity = Float.parseFloat(coffee[15].toString());

            // Above 150 the row gets the pour-over icon and otherwise none (0); the same threshold
            // sets pour-over mode on a left swipe.
            if (capacity > 150) {
                resourceImage = R.drawable.ic_v60_left_align_24dp;
            }
            else resourceImage = 0;

            String roastDate = coffee[10].toString();
            String when = BaristaHelper.getShortCoffeeAge(roastDate, today, " ");
            if (when != "")
                when = " + " + when;
            Integer status = Integer.parseInt(coffee[22].toString());

            // logDose[0] is the summed dose and logDose[1] the shot count for this coffee and
            // roast date.
            float[] logDose = mLogsDatabase.getCoffeeDoseSumForRoastDate(id, roastDate);
            float dose = logDose[0];
            float count = logDose[1];

            // "-" is the placeholder stored for a missing producer or title.
            if (producer.equals("-")) {
                producer = "Unknown producer";
            }
            if (title.equals("-")) {
                title = "Unknown beans";
            }

            Spannable titleSpannable = new SpannableString(title);
            // %.0f rounds both floats, so count 12.0 and dose 216.4 print as "12 shots • 216 g",
            // followed by the age text in when.
            rowDetail = String.format("%.0f shots \u2022 %.0f g%s", count, dose, when);

            // Sort indices 3 to 7 replace the summary with the sorted field; any other index keeps
            // the shots and dose line.
            switch (sortIndex) {
                // Roast type
                case 3:
                    int roastIndex = Integer.parseInt(coffee[4].toString());
                    // The stored roast value is used directly as an index into ROAST_TYPES.
                    rowDetail = "Roast Type \u2022 " + CoffeeTypes.ROAST_TYPES[roastIndex];
                    break;
                // Process type
                case 4:
                    int processIndex = Integer.parseInt(coffee[7].toString());
                    rowDetail = "Process \u2022 " + CoffeeTypes.PROCESS_TYPES[processIndex];
                    break;
                // Score
                case 5:
                    int score = Integer.parseInt(coffee[9].toString());
                    rowDetail = "Score \u2022 " + score;
                    break;
                // Variety type
                case 6:
                    String varietyTypeString = coffee[3].toString();
                    // Check if multiple variety type integers defined in string and split values into integer array
                    StringBuilder builderVarietyType = new StringBuilder();
                    // For "2,5" this builds the names at VARIETIES[2] and VARIETIES[5], each
                    // followed by ", ", then cuts the last two characters to drop the trailing
                    // separator.
                    if (varietyTypeString.contains(",")) {
                        String[] propValues = varietyTypeString.split(",");
                        // Loop variety types
                        for (int loopProp = 0; loopProp < propValues.length; loopProp++) {
                            int indexProp = StringHelper.getNumericIntegerValue(propValues[loopProp], 0);
                            builderVarietyType.append(CoffeeTypes.VARIETIES[indexProp] + ", ");
                        }
                        String varietyTypes = builderVarietyType.toString();
                        varietyTypes = varietyTypes.substring(0, varietyTypes.length() - 2);
                        rowDetail = varietyTypes;
                    } else {
                        int indexProp = StringHelper.getNumericIntegerValue(varietyTypeString, 0);
                        rowDetail = CoffeeTypes.VARIETIES[indexProp];
                    }
                    break;
                // Origin type
                case 7:
                    String originTypeString = coffee[2].toString();
                    // Check if multiple origin type integers defined in string and split values into integer array
                    StringBuilder builderOriginsType = new StringBuilder();
                    // Same parsing as the variety case, using field 2 and ORIGINS.
                    if (originTypeString.contains(",")) {
                        String[] propValues = originTypeString.split(",");
                        // Loop origin types
                        for (int loopProp = 0; loopProp < propValues.length; loopProp++) {
                            int indexProp = StringHelper.getNumericIntegerValue(propValues[loopProp], 0);
                            builderOriginsType.append(CoffeeTypes.ORIGINS[indexProp] + ", ");
                        }
                        String originTypes = builderOriginsType.toString();
                        originTypes = originTypes.substring(0, originTypes.length() - 2);
                        rowDetail = originTypes;
                    } else {
                        int indexProp = StringHelper.getNumericIntegerValue(originTypeString, 0);
                        rowDetail = CoffeeTypes.ORIGINS[indexProp];
                    }
                    break;
            }

            String cuppingValues = coffee[8].toString();

            // Holds the radar data object, one per table row
            final ArrayList<RadarHolder> rows;

            // A cupping string without a comma gives no radar data (null).
            if (cuppingValues.contains(",")) {

                // Array contains encoded cupping values in comma-separated string
                final String[] arrayValues = cuppingValues.split(",");

                // Values 1-6 are the cupping values shown in the radar plot
                rows = new ArrayList<RadarHolder>() {{
                    // Element 0 of the split is skipped. Elements 1 to 6 must exist and parse as
                    // integers, or this throws while the row is built.
                    add(new RadarHolder("Aroma", Integer.parseInt(arrayValues[1])));
                    add(new RadarHolder("Flavour", Integer.parseInt(arrayValues[2])));
                    add(new RadarHolder("Aftertaste", Integer.parseInt(arrayValues[3])));
                    add(new RadarHolder("Acidity", Integer.parseInt(arrayValues[4])));
                    add(new RadarHolder("Body", Integer.parseInt(arrayValues[5])));
                    add(new RadarHolder("Balance", Integer.parseInt(arrayValues[6])));
                }};
            } else {
                rows = null;
            }

            // The selected bean's icon is tinted colorAppDefaultLight and every other one
            // textColorPrimary; the preference is read again for each row.
            int imageTint = mPreferenceHelper.getInt("pref_selected_coffee_id", 1) == id ? ContextCompat.getColor(getContext(), R.color.colorAppDefaultLight) : ContextCompat.getColor(getContext(), R.color.textColorPrimary);

            // Arguments follow the constructor's order. -1 becomes imageResColor and imageTint
            // becomes rowColor, while producer becomes detail and rowDetail becomes description.
            CoffeeData coffeeData = new CoffeeData(
                    id,
                    resourceImage,
                    -1,
                    imageTint,
                    titleSpannable,
                    producer,
                    rowDetail,
                    rows,
                    status);
            // Capacity is stored boxed as a Float in extra[0], which the left-swipe handler reads
            // back as a Number.
            coffeeData.setExtra(new Object[] { capacity });
            mCoffees.add(coffeeData);
        }
    }

    /**
     * Restyles the text from the first bullet to the end with the regular font and the secondary
     * colour, so in "Score • 4" only "• 4" changes.
     */
    private Spannable formattedTitleWithText(String text)
    {
        // Regular font
        Typeface themeTypefaceRegular = ResourcesCompat.getFont(getContext(), R.font.google_sans_regular);
        int indexBullet = text.indexOf("\u2022");
        int indexEnd = text.length();

        SpannableString spanString = new SpannableString(text);
        spanString.setSpan(new TypefaceSpan(themeTypefaceRegular),
                indexBullet,
                indexEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorSecondary)), indexBullet, indexEnd, 0);

        return spanString;
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {

        Object[] info = event.info;

        // info[0] is the table and info[1] the action, both parsed from their string form.
        int table = Integer.parseInt(info[0].toString());
        int action = Integer.parseInt(info[1].toString());

        // Tables 3 and 1 with actions 1 to 4 each trigger a full rebuild; other tables and actions
        // are ignored. This fragment's own swipes post table 1, action 4, so they land here too.
        if (table == 3) {
            if (action == 1 || action == 2 || action == 3 || action == 4) {
                updateRecyclerView();
            }
        }
        if (table == 1) {
            if (action == 1 || action == 2 || action == 3 || action == 4) {
                updateRecyclerView();
            }
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnSortEvent event) {

        Object[] info = event.getData();

        // Only view id 0 is for this list; other ids are ignored.
        int viewId = Integer.parseInt(info[0].toString());
        if (viewId == 0) {

            int sortColumn = Integer.parseInt(info[1].toString());
            int sortOrder = Integer.parseInt(info[2].toString());

            // Store new sort column
            mSortColumn = CoffeeDatabase.BEAN_SORT_COLUMNS[sortColumn];

            // Sort order is 0 (ASC) or 1 (DESC)
            mSortOrder = sortOrder > 0 ? "DESC" : "ASC";

            // For info {0, 5, 1} the list is sorted by BEAN_SORT_COLUMNS[5] descending, and
            // loadCoffees then shows each bean's score as its detail.
            updateRecyclerView();
        }
    }
}
