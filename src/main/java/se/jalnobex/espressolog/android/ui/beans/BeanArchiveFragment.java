/*
 * Shows the archived coffee beans (rows with coffee_active = 0) in a swipeable list, sorted by a
 * column and direction that are restored from preferences and changed by sort events. onCreateView
 * sets up the databases and preferences, registers with the EventBus and schedules
 * initRecyclerView, which calls updateRecyclerView. That method rebuilds the adapter and swipe
 * helper and has loadCoffees fill mCoffees from a SQL query. Swiping a row marks the coffee active
 * again and posts a database event, which this fragment's own handler answers by rebuilding the
 * list. The EventBus registration made in onCreateView is released in onDestroyView.
 */
package se.jalnobex.espressolog.android.ui.beans;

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
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

public class BeanArchiveFragment extends Fragment {

    private static final String TAG = "BeanArchiveFragment";

    private List<CoffeeData> mCoffees;

    private CoffeeRecyclerAdapter mCoffeeAdapter;
    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;

    private CoffeeDatabase mCoffeeDatabase;
    private LogsDatabase mLogsDatabase;

    private PreferenceHelper mPreferenceHelper;

    private View mRootView;

    /**
     * Re-read from preferences on every rebuild and handed to the adapter.
     */
    private int mRowAccessoryType = 0;

    /**
     * Both values are pasted straight into the ORDER BY clause, so they only ever come from
     * BEAN_SORT_COLUMNS, "ASC" or "DESC". The default sorts by name, ascending.
     */
    private String mSortColumn = "coffee_name";
    private String mSortDescOrAsc = "ASC";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View finalRootView = inflater.inflate(R.layout.fragment_bean_archive, container, false);

        mRootView = finalRootView;

        mPreferenceHelper = new PreferenceHelper(getContext());

        mCoffeeDatabase = new CoffeeDatabase(getContext());
        mLogsDatabase = new LogsDatabase(getContext());

        Integer[] saved = mPreferenceHelper.getPrimitiveIntArray("pref_bean_sort_column_index");
        if (saved != null)
        {
            // Only the second stored entry picks the column, and the direction.
            mSortColumn = CoffeeDatabase.BEAN_SORT_COLUMNS[saved[1]];
        }
        Integer[] savedOrder = mPreferenceHelper.getPrimitiveIntArray("pref_bean_sort_order_index");
        if (savedOrder != null)
        {
            // Any positive stored value means descending, so an array of {0, 1} gives "DESC" and
            // {0, 0} gives "ASC".
            mSortDescOrAsc = savedOrder[1] > 0 ? "DESC" : "ASC";
        }

        // This registration is paired with the unregister call in onDestroyView, so the database
        // and sort handlers only fire while the view exists.
        EventBus.getDefault().register(this);

        // Initialise the list shortly after the view has been created
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs 150 ms later on the main thread, when the fragment may already be
                // detached. That is why initRecyclerView checks the activity and isAdded first.
                initRecyclerView(finalRootView);
            }
        }, 150);

        return finalRootView;
    }

    private void initRecyclerView(View root) {

        // If the delayed runnable fires after the fragment has left its activity, no view or
        // context is touched.
        if (getActivity() == null) return;
        if (!isAdded()) return;

        mRecyclerView = root.findViewById(R.id.rv_coffee);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        updateRecyclerView();
    }

    private void updateRecyclerView() {

        mRowAccessoryType = mPreferenceHelper.getInt("pref_beans_row_accessory_type", 0);

        // Each rebuild starts from a new empty list. The adapter is created around it before
        // loadCoffees appends the rows.
        mCoffees = new ArrayList<>();

        mCoffeeAdapter = new CoffeeRecyclerAdapter(mCoffees, new CoffeeRecyclerAdapter.AdapterCallback() {
            @Override
            public void onItemSwiped(int direction, final int pos) {
                Log.v(TAG, "pos=" + pos);

                // The id is read before the adapter removes the row, because the removal shifts
                // later positions and pos would then point at another coffee.
                int coffeeId = BeanArchiveFragment.this.mCoffees.get(pos).getId();

                // Remove coffee from RecyclerView
                BeanArchiveFragment.this.mCoffeeAdapter.remove(pos);

                // Mark the coffee as active again
                String sql = "UPDATE coffee SET coffee_active = '1' WHERE coffee_id = " + coffeeId + ";";
                BeanArchiveFragment.this.mCoffeeDatabase.executeSQL(sql);

                // Table type 1 with mode 4 matches this fragment's own database handler, so the
                // list is rebuilt without the reactivated coffee.
                EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(new Object[] { 1, 4, coffeeId }));
            }
        });

        mCoffeeAdapter.setContext(getActivity());
        mCoffeeAdapter.setAccessoryType(mRowAccessoryType);

        mRecyclerView.setAdapter(mCoffeeAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        CoffeeRecyclerAdapterSwipeCallback swipe = new CoffeeRecyclerAdapterSwipeCallback(getContext(), mCoffeeAdapter, 4,
                new int[] { R.drawable.ic_row_slide_archive, R.drawable.ic_row_slide_archive, R.drawable.ic_row_slide_select, R.drawable.ic_row_slide_select });

        // Detaches the helper from the previous rebuild so that only one swipe handler is attached
        // to the RecyclerView.
        if (mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(null);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipe);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        mItemTouchHelper = itemTouchHelper;

        // Passing false selects archived rows only.
        loadCoffees(false, mSortColumn, mSortDescOrAsc);
    }

    private void loadCoffees(boolean activeCoffees, String sortedColumn, String sortDescOrAsc) {

        // Position of the current sort column, used below to choose the secondary line. It is -1
        // if the column is not in the array.
        int index = Arrays.asList(CoffeeDatabase.BEAN_SORT_COLUMNS).indexOf(mSortColumn);

        // For example, sorting by coffee_name ascending gives "SELECT * FROM coffee WHERE
        // coffee_active = 0 ORDER BY coffee_name ASC;".
        String sql = "SELECT * FROM coffee WHERE " + ((activeCoffees) ? "coffee_active > 0" : "coffee_active = 0") + " ORDER BY " + sortedColumn + " " + sortDescOrAsc + ";";

        Log.v(TAG, "SQL = " + sql);

        List<Object[]> rows = mCoffeeDatabase.getCoffees(sql);

        long nowTime = System.currentTimeMillis();

        for (int i = 0; i < rows.size(); i++)
        {
            String shot = "?";

            Object[] cols = rows.get(i);
            // Columns are read by fixed position: 0 id, 1 name, 2 origins, 3 varieties, 4 roast
            // type, 6 producer, 7 process, 8 cupping, 9 score, 10 roast date, 15 size and 22
            // rating.
            int coffeeId = Integer.parseInt(cols[0].toString());
            int imageId = 0;
            int primaryColor = -1;

            String title = cols[1].toString();
            String subTitle = cols[6].toString();

            float size = Float.parseFloat(cols[15].toString());

            // A size of 200 gets the icon, while 150 or less leaves imageId at 0 (no image).
            if (size > 150.0f) imageId = R.drawable.ic_v60_left_align_24dp;

            int rating = Integer.parseInt(cols[22].toString());

            String dateRoasted = cols[10].toString();

            dateRoasted = BaristaHelper.getTimeSinceRoastDate(dateRoasted, nowTime);

            if (subTitle.equals("-")) subTitle = "Unknown producer";

            if (title.equals("-")) title = "Unknown beans";

            SpannableString spnTitle = new SpannableString(title);

            // Kept for index 2, for -1 and for any index that no case handles.
            String secondary = "Roasted " + dateRoasted; /* default sort */

            switch (index)
            {
                case 0:
                // Indexes 0 and 1 show how long ago the last log for this coffee was made. Without
                // a log, shot stays "?" and the line reads "Last shot ?".
                case 1: Object[] lastLog = mLogsDatabase.getLastLogForCoffee(coffeeId);
                    if (lastLog != null)
                    {
                        long createdAt = Long.parseLong(lastLog[0].toString());
                        // The gap between now and the log's first field is passed to secondsToHRF
                        // for display.
                        shot = CalendarHelper.secondsToHRF(System.currentTimeMillis() - createdAt);
                    }
                    secondary = "Last shot " + shot;
                    break;
                case 3:
                    // The stored number indexes ROAST_TYPES directly, so it must lie within that
                    // array.
                    int roastType = Integer.parseInt(cols[4].toString());
                    secondary = "Roast Type \u2022 " + CoffeeTypes.ROAST_TYPES[roastType]; break;
                case 4:
                    int processType = Integer.parseInt(cols[7].toString());
                    secondary = "Process \u2022 " + CoffeeTypes.PROCESS_TYPES[processType]; break;
                case 5: secondary = "Score \u2022 " + Integer.parseInt(cols[9].toString()); break;
                case 6:
                    String varieties = cols[3].toString();

                    StringBuilder builder = new StringBuilder();

                    // Varieties are stored as comma-separated ids. Entries that are not numeric
                    // fall back to id 0.
                    if (varieties.contains(","))
                    {
                        String[] varietyIds = varieties.split(",");

                        for (int j = 0; j < varietyIds.length; j++)
                        {
                            int varietyId = StringHelper.getNumericIntegerValue(varietyIds[j], 0);

                            builder.append(CoffeeTypes.VARIETIES[varietyId] + ", ");
                        }

                        String fullName = builder.toString();
                        // This drops the trailing ", ", so the ids "2,5" become "VARIETIES[2],
                        // VARIETIES[5]".
                        fullName = fullName.substring(0, fullName.length() - 2);
                        secondary = fullName;
                    } else
                    {
                        int id = StringHelper.getNumericIntegerValue(varieties, 0);
                        secondary = CoffeeTypes.VARIETIES[id];
                    }

                    break;
                case 7:
                    String origins = cols[2].toString();

                    StringBuilder builderTwo = new StringBuilder();

                    // Origins follow the same comma-separated id scheme as varieties, looked up in
                    // ORIGINS.
                    if (origins.contains(","))
                    {
                        String[] originIds = origins.split(",");

                        for (int j = 0; j < originIds.length; j++)
                        {
                            int originId = StringHelper.getNumericIntegerValue(originIds[j], 0);

                            builderTwo.append(CoffeeTypes.ORIGINS[originId] + ", ");
                        }

                        String fullName = builderTwo.toString();
                        fullName = fullName.substring(0, fullName.length() - 2);
                        secondary = fullName;
                    } else
                    {
                        int id = StringHelper.getNumericIntegerValue(origins, 0);
                        secondary = CoffeeTypes.ORIGINS[id];
                    }

                    break;
            }

            String cuppingData = cols[8].toString(); /* P1,P2,... */

            final ArrayList<RadarHolder> scores;
            // Only comma-separated cupping data builds a radar chart. Fields 1 to 6 become the six
            // scores, field 0 is not used, and at least seven fields are needed. Data without a
            // comma gives no chart.
            if (cuppingData.contains(","))
            {
                final String[] cuppingProtocol = cuppingData.split(",");

                // The double-brace initialiser is an anonymous subclass, which is why
                // cuppingProtocol has to be final to be read inside it.
                scores = new ArrayList<RadarHolder>() {{
                    add(new RadarHolder("Aroma", Integer.parseInt(cuppingProtocol[1])));
                    add(new RadarHolder("Flavour", Integer.parseInt(cuppingProtocol[2])));
                    add(new RadarHolder("Aftertaste", Integer.parseInt(cuppingProtocol[3])));
                    add(new RadarHolder("Acidity", Integer.parseInt(cuppingProtocol[4])));
                    add(new RadarHolder("Body", Integer.parseInt(cuppingProtocol[5])));
                    add(new RadarHolder("Balance", Integer.parseInt(cuppingProtocol[6])));
                }};
            }
            else scores = null;

            // Highlight the currently selected coffee
            int selectedCoffee = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
            // The preference is read again for each row, defaulting to id 1. The matching row gets
            // the light app colour and every other row gets the primary text colour.
            int secondaryColor = ContextCompat.getColor(getContext(), selectedCoffee == coffeeId ? R.color.colorAppDefaultLight : R.color.textColorPrimary);

            CoffeeData coffee = new CoffeeData(coffeeId, imageId, primaryColor, secondaryColor, spnTitle, subTitle, secondary, scores, rating);
            // The raw size travels with the row as extra data, next to the icon already chosen
            // from it.
            coffee.setExtra(new Object[] { size });

            mCoffees.add(coffee);
        }
    }

    @Override
    public void onDestroyView() {
        // Unregistering before the view is torn down stops events from rebuilding a list whose
        // view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event)
    {
        Object[] rv = event.info;

        int tableType = Integer.parseInt(rv[0].toString());
        int mode = Integer.parseInt(rv[1].toString());

        if (tableType == 1)
        {
            // Only coffee-table events in modes 1 to 4 reload the list. The swipe callback posts
            // mode 4.
            if (mode == 1 || mode == 2 || mode == 3 || mode == 4)
            {
                updateRecyclerView();
            }
        }
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnSortEvent event)
    {
        Object[] rv = event.getData();

        int category = Integer.parseInt(rv[0].toString());
        if (category == 1)
        {
            int selectedColumnNdx = Integer.parseInt(rv[1].toString());
            // rv[1] indexes BEAN_SORT_COLUMNS, and any positive rv[2] selects descending order.
            // Category 1 is the only category this fragment handles.
            boolean ascOrDesc = Integer.parseInt(rv[2].toString()) > 0;

            mSortColumn = CoffeeDatabase.BEAN_SORT_COLUMNS[selectedColumnNdx];
            mSortDescOrAsc = ascOrDesc ? "DESC" : "ASC";

            updateRecyclerView();
        }
    }
}
