/*
 * Shows a list of coffee brew logs for one day and lets the user search logs by coffee or by
 * hashtag commands. onCreateView creates the preference and database helpers, registers for
 * EventBus events, wires the week calendar and builds the list through updateRecyclerView.
 * updateRecyclerView makes a new adapter and swipe helper each time it runs, then
 * loadLogDataForDay fills the shared mLogs list from the logs and coffee tables. The search event
 * handler replaces that adapter with one built from search results, and a null query restores the
 * day view. The helpers and databases must exist before initRecyclerView runs, because it reads
 * all of them at once.
 */
package se.jalnobex.espressolog.android.ui.history;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.ApplicationTypes;
import se.jalnobex.espressolog.android.ArrayHelper;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.weekcalendar.WeekCalendar;
import se.jalnobex.weekcalendar.events.WeekCalendarEvent;
import se.jalnobex.weekcalendar.listener.OnDateClickListener;
import se.jalnobex.weekcalendar.listener.OnWeekChangeListener;

public class HistoryFragment extends Fragment
{
    private static final String TAG = "HistoryFragment";

    /**
     * Latest query from OnSearchEvent. A null value means the search has ended.
     */
    private String mSearchQuery;

    /**
     * Recreated by every updateRecyclerView call and handed to the adapter. loadLogDataForDay then
     * adds rows to this same object, and swipe callbacks index into it by adapter position.
     */
    private List<LogData> mLogs;

    private PreferenceHelper mPreferenceHelper;
    private LogsDatabase mLogsDatabase;
    /**
     * Replaced on every rebuild and on every search. The swipe callback reads this field when it
     * fires, so it notifies whichever adapter is current at that moment.
     */
    private LogsRecyclerAdapter mLogsAdapter;
    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;

    private RecyclerView mRecyclerView;
    /**
     * Kept so the previous helper can be detached before a new one is attached. Without that,
     * every rebuild would leave another helper reacting to swipes on the same RecyclerView.
     */
    private ItemTouchHelper mItemTouchHelper;
    private View mRootView;

    // Note fragment
    private String mNotesTitle;
    private String mNotesContent;

    // Calendar
    private WeekCalendar weekCalendar;
    /**
     * Starts as the current time. Calendar clicks and selected-date events overwrite it.
     */
    private Date mDate = new Date();
    /**
     * Set together with mYear from the clicked date through CalendarHelper.
     */
    private int mWeekNumber;
    private int mYear;

    private View.OnTouchListener mOnLogTouchListener = new LogTouchListener();

    /**
     * Position taken from the last OnScrollEvent.
     */
    private int mLastScrollPosition = 0;
    /**
     * True from a non-null search query until a null query arrives.
     */
    private boolean mIsSearching = false;
    /**
     * Caps how many coffees the #age and #score searches pick, and how many random draws #suggest
     * makes.
     */
    private final int SEARCH_COUNT = 8;
    /**
     * Read again from preferences on every rebuild, defaulting to 0, so a changed setting applies
     * at the next rebuild.
     */
    private int mRowAccessoryType = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        mRootView = rootView;
        // These four helpers must be created before initRecyclerView, whose first
        // updateRecyclerView call reads the preference and queries all three databases.
        mPreferenceHelper = new PreferenceHelper(getContext());
        mLogsDatabase = new LogsDatabase(getContext());
        mGrindersDatabase = new GrindersDatabase(getContext());
        mCoffeeDatabase = new CoffeeDatabase(getContext());

        // Pairs with the unregister in onDestroyView. Each new view registers again, so a
        // subscriber is never registered twice.
        EventBus.getDefault().register(this);

        // Start setup of WeekCalendar
        initWeekCalendar();

        // Init RecyclerView to hold our views
        initRecyclerView(rootView);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        // Unregistering before the view is torn down stops handlers from touching mRecyclerView or
        // weekCalendar after they are gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    private void initWeekCalendar()
    {
        // A click stores the picked date and the year and week derived from it, then rebuilds the
        // list.
        weekCalendar = mRootView.findViewById(R.id.weekCalendar);
        weekCalendar.setOnDateClickListener(new OnDateClickListener() {
            @Override
            public void onDateClick(DateTime dateTime) {
                Log.v(TAG, "selectedDate = " + dateTime.toString());
                mDate = dateTime.toDate();
                mYear = CalendarHelper.getYearOfDate(mDate);
                mWeekNumber = CalendarHelper.getWeekOfYear(mDate);
                updateRecyclerView();
            }
        });
        // Week changes are only logged. They do not reload anything.
        weekCalendar.setOnWeekChangeListener(new OnWeekChangeListener() {
            @Override
            public void onWeekChange(DateTime dateTime, boolean forward) {
                Log.v(TAG, "weekChanged = " + dateTime + ", forward: " + forward);
            }
        });
    }

    private void initRecyclerView(View view)
    {
        mRecyclerView = view.findViewById(R.id.rv_logs);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The shared touch listener hides the keyboard on any touch of the list.
        mRecyclerView.setOnTouchListener(mOnLogTouchListener);
        updateRecyclerView();
    }

    private void updateRecyclerView()
    {
        // The row accessory type is passed to the new adapter below.
        mRowAccessoryType = mPreferenceHelper.getInt("pref_history_row_accessory_type", 0);

        // A new empty list and a new adapter on every call, so rows from the previous load never
        // mix with the new ones.
        mLogs = new ArrayList<>();
        mLogsAdapter = new LogsRecyclerAdapter(mLogs, new LogsRecyclerAdapter.AdapterCallback()
        {
            @Override
            public void onItemSwiped(int swipDir, final int position)
            {
                switch(swipDir)
                {
                    case ItemTouchHelper.LEFT:
                    {
                        // Move to trash
                        final long timestamp = mLogs.get(position).getTimestamp();

                        // Only BUTTON_POSITIVE ("Delete") acts. Cancel or dismissal leaves the log
                        // untouched.
                        AlertHelper.createAlertDialog(getContext(), "Delete log?", "Delete", "Cancel", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // Delete item from database
                                        mLogsDatabase.setUUID(timestamp, "-");
                                        mLogsDatabase.deleteLog(timestamp);
                                        break;
                                    }
                                }
                            }
                        });

                        break;
                    }
                    case ItemTouchHelper.RIGHT:
                    {
                        // Toggle log entry as recipe or not recipe
                        long timestamp = mLogs.get(position).getTimestamp();
                        // The current flag is read from the database, not from the LogData row.
                        // For example, a stored recipe flag of true becomes false.
                        boolean logIsRecipe = mLogsDatabase.isRecipe(timestamp);
                        mLogsDatabase.setRecipe(timestamp, !logIsRecipe);
                        break;
                    }
                }

                mLogsAdapter.notifyDataSetChanged();
            }
        });

        mLogsAdapter.setContext(getContext());
        mLogsAdapter.setAccessoryType(mRowAccessoryType);
        mRecyclerView.setAdapter(mLogsAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Swipes are enabled in both directions. The four drawables are passed in the order
        // recipe, unrecipe, trash, trash.
        ItemTouchHelper.Callback itemCallback = new LogsRecyclerAdapterSwipeCallback(getContext(), mLogsAdapter,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                new int[] { R.drawable.ic_row_slide_recipe, R.drawable.ic_row_slide_unrecipe, R.drawable.ic_row_slide_trash, R.drawable.ic_row_slide_trash });

        // Detaching with null removes the old helper's listeners from the RecyclerView before the
        // replacement is attached.
        if(mItemTouchHelper != null) mItemTouchHelper.attachToRecyclerView(null);
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(itemCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);
        mItemTouchHelper = itemTouchHelper;

        // Setup default data
        /* Date */
        mDate = CalendarHelper.getApplicationDate(getContext());
        loadLogDataForDay(mDate);
    }

    /**
     * Queries the logs whose log_date falls in the day range, newest log_id first. It joins each
     * log with its coffee row and appends a LogData with title, time, subtitle and radar values to
     * mLogs. The caffeine total is only logged.
     */
    private void loadLogDataForDay(Date date)
    {
        /** Setup Date */
        Pair datePair = CalendarHelper.getDayRangeString(date);
        Log.v(TAG, "Range = " + datePair.first + ", " + datePair.second);

        String LATEST_LOG_DATE_AND_ACTIVE_SIGNUP = "SELECT * FROM logs " +
                "WHERE log_date >= '" + datePair.first + "' AND log_date <= '" + datePair.second + "' " +
                "ORDER BY log_id DESC;";

        Log.v(TAG, "SQL = " + LATEST_LOG_DATE_AND_ACTIVE_SIGNUP);

        // Each row is an Object[] in logs table column order. As used here: 0 timestamp, 2 recipe
        // flag, 3 brew method, 4 dose, 6 yield, 9 brew duration, 11 coffee id, 12 passed to the
        // coffee age helper, 13 learning, 19 to 24 radar scores and 32 brew parameters.
        List<Object[]> logs = mLogsDatabase.getLogs(LATEST_LOG_DATE_AND_ACTIVE_SIGNUP);
        float caffeine = 0.f;
        for(int i=0; i<logs.size(); i++) {
            Object[] data = logs.get(i);

            // Every field goes through toString and a parse. A null column throws
            // NullPointerException and a non-numeric value throws NumberFormatException, which
            // stops the whole load part way through mLogs.
            long timestamp = Long.parseLong(data[0].toString());
            int brewDurationSec = Integer.parseInt(data[9].toString());
            int coffeeId = Integer.parseInt(data[11].toString());

            // Coffee row columns as used here: 1 name, 5 roast factor, 6 roast level, 8 reference
            // scores.
            Object[] coffeeData = mCoffeeDatabase.getCoffee(coffeeId);
            String coffeeName = coffeeData[1].toString();
            String roastLevel = coffeeData[6].toString();
            float roastFactor = Float.parseFloat(coffeeData[5].toString());

            float coffeeDose = Float.parseFloat(data[4].toString());
            float coffeeYield = Float.parseFloat(data[6].toString());
            String brewParameters = data[32].toString(); // Brew parameters for different methods

            // "-|-|-|-" marks a log with no method parameters. Any other string counts as having
            // them.
            boolean hasBrewParameters = !brewParameters.equals("-|-|-|-");

            // Only a stored 1 counts as a recipe. Any other integer gives false.
            boolean isRecipe = Integer.parseInt(data[2].toString()) == 1;
            int learning = Integer.parseInt(data[13].toString());

            /* Caffeine calculator */
            int brewMethod = Integer.parseInt(data[3].toString());
            // Summed across all logs of the day, but only written to the log output at the end.
            caffeine += BaristaHelper.getCaffeineLevel(coffeeYield, roastFactor, brewMethod);

            Date d = CalendarHelper.dateFromJavaTimestamp(timestamp);

            // Uses the default locale, so for example "Tuesday, Mar 5 - 08:30" in English.
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE, MMM d - HH:mm");
            // The age may come back empty. The subtitles then leave out the " + age" suffix.
            String coffeeAge = BaristaHelper.getShortCoffeeAge(data[12].toString(), timestamp, " ");
            String strRecipeTime = sdf.format(d);
            // A stored name of "-" is shown as "Unknown beans".
            SpannableString strTitle = new SpannableString(coffeeName.equals("-") ? "Unknown beans" : coffeeName);
            String strSubtitle = "";
            // 0 means no icon. Espresso keeps 0, and brew methods other than 3, 7 and 9 keep both
            // the empty subtitle and no icon.
            int iconResult = 0;

            switch(brewMethod)
            {
                case 3: // espresso
                {
                    // 16g • 30g, 28s
                    String strRecipeText = BaristaHelper.getBrewRecipe(coffeeDose, coffeeYield, brewParameters, 0, false);
                    String strRatio = strRecipeText + " %";
                    // The stored duration is divided by 1000 and rounded to whole seconds, so
                    // 28400 gives "28 s". The subtitle then reads "28 s • <recipe> % + <age>".
                    strSubtitle = String.format("%.0f s", brewDurationSec / 1000.f) + " • " + strRatio + (coffeeAge.equals("") ? "" : " + " + coffeeAge);
                    break;
                }
                case 9: // v60
                {
                    iconResult = R.drawable.ic_v60_left_align_24dp;

                    // Pour-over passes mode 1 and true to the recipe helper. It formats the raw
                    // stored duration through secondsToBrewDuration rather than dividing by 1000.
                    String strRecipeText = BaristaHelper.getBrewRecipe(coffeeDose, coffeeYield, brewParameters, 1, true);
                    strSubtitle = CalendarHelper.secondsToBrewDuration(brewDurationSec) + " • " + strRecipeText + (coffeeAge.equals("") ? "" : " + " + coffeeAge);
                    break;
                }

                case 7: // nespresso
                {
                    // Same subtitle format as espresso, but with an icon set.
                    iconResult = R.drawable.ic_nespresso_left_align_24dp;


                    String strRecipeText = BaristaHelper.getBrewRecipe(coffeeDose, coffeeYield, brewParameters, 0, false);

                    String strRatio = strRecipeText + " %";
                    strSubtitle = String.format("%.0f s", brewDurationSec / 1000.f) + " • " + strRatio + (coffeeAge.equals("") ? "" : " + " + coffeeAge);

                    break;
                }
            }

            // Radar values of the log
            final int r0 = Integer.parseInt(data[19].toString());
            final int r1 = Integer.parseInt(data[20].toString());
            final int r2 = Integer.parseInt(data[21].toString());
            final int r3 = Integer.parseInt(data[22].toString());
            final int r4 = Integer.parseInt(data[23].toString());
            final int r5 = Integer.parseInt(data[24].toString());

            ArrayList<RadarHolder> radar = new ArrayList<RadarHolder>() {{
                add(new RadarHolder("Aroma", r0));
                add(new RadarHolder("Flavour", r1));
                add(new RadarHolder("Aftertaste", r2));
                add(new RadarHolder("Acidity", r3));
                add(new RadarHolder("Body", r4));
                add(new RadarHolder("Balance", r5));
            }};

            // Reference radar values of the coffee
            String coffeeRefScore = coffeeData[8].toString();
            // Index 0 of the split is skipped and indices 1 to 6 are used, so the stored value
            // needs at least seven comma-separated numbers. For example "x,3,4,5,2,4,3" gives the
            // reference values 3, 4, 5, 2, 4, 3. A value without a comma gives no reference, and
            // two to six parts throw ArrayIndexOutOfBoundsException.
            String[] coffeeRefScoreList = coffeeRefScore.split(",");

            // Stays null when the coffee has no reference scores, and LogData receives that null.
            ArrayList<RadarHolder> refRadar = null;
            if(coffeeRefScoreList.length > 1) {
                final int i0 = Integer.parseInt(coffeeRefScoreList[1]);
                final int i1 = Integer.parseInt(coffeeRefScoreList[2]);
                final int i2 = Integer.parseInt(coffeeRefScoreList[3]);
                final int i3 = Integer.parseInt(coffeeRefScoreList[4]);
                final int i4 = Integer.parseInt(coffeeRefScoreList[5]);
                final int i5 = Integer.parseInt(coffeeRefScoreList[6]);

                refRadar = new ArrayList<RadarHolder>() {{
                    add(new RadarHolder("Aroma", i0));
                    add(new RadarHolder("Flavour", i1));
                    add(new RadarHolder("Aftertaste", i2));
                    add(new RadarHolder("Acidity", i3));
                    add(new RadarHolder("Body", i4));
                    add(new RadarHolder("Balance", i5));
                }};
            }

            if(coffeeName != null)
                mLogs.add(new LogData(timestamp, -1, -1, iconResult, -1, strTitle, strRecipeTime, strSubtitle, radar, refRadar, hasBrewParameters, coffeeId, isRecipe, learning));
            else
                mLogs.add(new LogData(timestamp, -1, -1, iconResult, -1, strTitle, strRecipeTime, strSubtitle, radar, refRadar, hasBrewParameters, coffeeId, isRecipe, learning));
        }

        Log.v(TAG, "Caffeine = " + caffeine + " mg");
    }

    /**
     * Builds a log range for a whole month, or for a week when week is given. It keeps a running
     * caffeine total per log in caffeineList and adds nothing to mLogs.
     */
    private void loadLogData(Integer year, Integer month, Integer week)
    {
        ArrayList<String> weeks = CalendarHelper.getWeeksOfMonth(year, month);
        Log.v(TAG, "weeksOfMonth = " + weeks.toString());

        // When a month's week numbers include both "52" and "1", week 1 lies in the following
        // year, so the year is bumped before building the week range.
        if(weeks.contains("52") && weeks.contains("1"))
        {
            if(week.equals(1))
            {
                year++;
            }
        }

        Pair datePair = null;
        if(month != null) datePair = CalendarHelper.getMonthRange(year, month);
        // When week is non-null it overrides the month range. The third argument is passed through
        // to CalendarHelper unchanged.
        if(week != null) datePair = CalendarHelper.getWeekRange(year, week, 2);

        Log.v(TAG, "Range = " + datePair.first + ", " + datePair.second);

        String LATEST_LOG_DATE_AND_ACTIVE_SIGNUP = "SELECT * FROM logs " +
                "WHERE log_date >= '" + datePair.first + "' AND log_date <= '" + datePair.second + "' " +
                "ORDER BY log_id DESC;";

        Log.v(TAG, "SQL = " + LATEST_LOG_DATE_AND_ACTIVE_SIGNUP);

        List<Object[]> logs = mLogsDatabase.getLogs(LATEST_LOG_DATE_AND_ACTIVE_SIGNUP);
        Log.v(TAG, "Logs = " + logs.toString());

        // caffeine is an int, so each += truncates. Levels of 63.7 and 63.7 give running totals of
        // 63 and then 127 (63 + 63.7 = 126.7 truncates to 126, then 126 + 63.7 = 189.7 would be
        // next; here the list holds 63.0 and 126.0 after two logs whose levels are 63.7 each).
        int caffeine = 0;
        ArrayList<Float> caffeineList = new ArrayList<>();
        for(int i=0; i<logs.size(); i++)
        {
            Object[] data = logs.get(i);

            long timestamp = Long.parseLong(data[0].toString());
            int brewDurationSec = Integer.parseInt(data[9].toString());
            int coffeeId = Integer.parseInt(data[11].toString());

            Object[] coffeeData = mCoffeeDatabase.getCoffee(coffeeId);
            String coffeeName = coffeeData[1].toString();
            float roastFactor = Float.parseFloat(coffeeData[5].toString());

            float coffeeDose = Float.parseFloat(data[4].toString());
            float coffeeYield = Float.parseFloat(data[6].toString());
            String brewParameters = data[32].toString(); // Brew parameters for different methods

            /* Caffeine calculator */
            int brewMethod = Integer.parseInt(data[3].toString());
            caffeine += BaristaHelper.getCaffeineLevel(coffeeYield, roastFactor, brewMethod);
            caffeineList.add((float)caffeine);
        }

        ArrayHelper.getFloatSum(caffeineList);
    }

    /**
     * Styles everything from the first "•" to the end with the regular font and the secondary text
     * color. For "Ethiopia • 16g", both spans cover indices 9 to 14. Without a "•", indexOf
     * returns -1 and setSpan throws.
     */
    private Spannable formattedTitleWithText(String title)
    {
        String searchLabel = "•";

        int gapPosition = title.indexOf(searchLabel);
        int titleLength = title.length();

        Typeface googleSansFont = ResourcesCompat.getFont(getContext(), R.font.google_sans_regular);
        SpannableString string = new SpannableString(title);
        string.setSpan(new TypefaceSpan(googleSansFont), gapPosition, titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.textColorSecondary)), gapPosition, titleLength, 0);

        return string;
    }

    /**
     * Sent by the week calendar library. It stores the selected date and rebuilds the list.
     */
    @Subscribe
    public void setSelectedDate(WeekCalendarEvent.SetSelectedDateEvent e)
    {
        Date date = e.getSelectedDate().toDate();
        mDate = date;
        updateRecyclerView();
    }

    /**
     * info[0] must parse as an int. scrollToPosition jumps to the row without animating.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnScrollEvent e)
    {
        mLastScrollPosition = Integer.parseInt(e.info[0].toString());
        mRecyclerView.getLayoutManager().scrollToPosition(mLastScrollPosition);
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent e)
    {
        int id = Integer.parseInt(e.info[0].toString());
        int event = Integer.parseInt(e.info[0].toString());

        if((id == 3 || id == 1) && (event == 1 || event == 2 || event == 3))
        {
            updateRecyclerView();
        }
    }

    /**
     * Sticky, so a new registration also receives the most recent search event. A null query
     * restores the calendar and the day list. Any other query first builds a SELECT over coffee,
     * then shows the logs of the matched coffees, or falls back to sqlExtra when no coffee
     * matches.
     */
    @Subscribe(sticky = true)
    public void onEvent(ApplicationEvent.OnSearchEvent e)
    {
        Log.i(TAG, "query = " + e.query);
        mSearchQuery = e.query;

        // The calendar is hidden for every event, and shown again just below when the query is
        // null.
        if(weekCalendar.getVisibility() == View.VISIBLE) weekCalendar.setVisibility(View.GONE);

        if(mSearchQuery == null)
        {
            weekCalendar.setVisibility(View.VISIBLE);

            mIsSearching = false;
            mSearchQuery = null;
            LayoutHelper.hideKeyboardFromView(getContext(), mRootView);
            updateRecyclerView();
            return;
        }

        mIsSearching = true;

        StringBuilder coffeeSearchQuery = new StringBuilder();
        coffeeSearchQuery.append("SELECT * FROM coffee WHERE ");

        // Determine search query: several words, a hashtag or a single word
        boolean isSingleQuery = e.query.indexOf(" ") == -1;
        String sqlExtra = null;
        String groupExtra = null;
        String orderExtra = "log_id DESC";
        boolean removeDuplicateLogEntries = false;

        boolean isEmailExport = false;
        boolean appendLogs = false;
        int accessoryType = 0;

        if(isSingleQuery == false) // Several words: each must match coffee name or producer
        {
            StringBuilder sql = new StringBuilder();
            // Single quotes are doubled to keep each word inside its SQL literal. Two spaces in a
            // row give an empty word, whose LIKE '%%' matches any non-null value.
            String[] queries =  e.query.replace("'", "''").split(" ");

            for(String q : queries)
            {
                sql.append("(");
                // %% in the format yields a literal %, so "kenya" becomes "(coffee_name LIKE
                // '%kenya%' OR coffee_producer LIKE '%kenya%') AND ".
                sql.append(String.format("coffee_name LIKE '%%%s%%' OR ", q));
                sql.append(String.format("coffee_producer LIKE '%%%s%%') AND ", q));
            }

            // Drops the trailing " AND " (5 chars). Because groups are joined by AND, every word
            // must match either the name or the producer.
            sql.setLength(Math.max(sql.length() - 5, 0));
            coffeeSearchQuery.append(sql.toString()); // Finished SQL query string for coffee beans
        }
        else
        {
            // Check for hashtags
            int hastagKey = Arrays.asList(ApplicationTypes.SEARCH_HASTAGS).indexOf(e.query); // get key from hastag

            if(hastagKey != -1)
            {
                String hashtag = ApplicationTypes.SEARCH_HASTAG_SQL[hastagKey];

                if(hashtag.equals("age"))
                {
                    // Get the latest active beans, shown oldest roast first
                    String GET_LATEST_BEANS = "SELECT coffee_id FROM coffee WHERE coffee_active > 0 ORDER BY coffee_roast_date DESC LIMIT " + SEARCH_COUNT + ";";
                    List<Object[]> coffees = mCoffeeDatabase.getCoffees(GET_LATEST_BEANS);

                    for(Object[] data : coffees)
                    {
                        int coffeeId = Integer.parseInt(data[0].toString());
                        coffeeSearchQuery.append("coffee_id = " + coffeeId + " OR ");
                    }

                    // Removes the last " OR " (4 chars) left by the loop.
                    coffeeSearchQuery.setLength(Math.max(coffeeSearchQuery.length() - 4, 0));
                    groupExtra = "coffee_id";
                    orderExtra = "coffee_roast_date ASC";
                }
                else if(hashtag.equals("score"))
                {
                    // Same pattern as #age, but takes the highest-scored coffees with a score
                    // above 0 and keeps the default log order.
                    String GET_LATEST_BEANS = "SELECT coffee_id FROM coffee WHERE coffee_score > 0 ORDER BY coffee_score DESC LIMIT " + SEARCH_COUNT + ";";
                    List<Object[]> coffees = mCoffeeDatabase.getCoffees(GET_LATEST_BEANS);

                    for(Object[] data : coffees)
                    {
                        int coffeeId = Integer.parseInt(data[0].toString());
                        coffeeSearchQuery.append("coffee_id = " + coffeeId + " OR ");
                    }

                    coffeeSearchQuery.setLength(Math.max(coffeeSearchQuery.length() - 4, 0));
                    groupExtra = "coffee_id";
                }
                else if(hashtag.equals("suggest"))
                {
                    // Each draw is nextInt(lCoffeeId - 8000 + 1) + 8000, inclusive of both ends.
                    // With lCoffeeId 8005, ids fall between 8000 and 8005. Repeated ids are
                    // skipped, so fewer than SEARCH_COUNT conditions can result.
                    int uuid = 8000; // Lower bound of the random coffee id range
                    int lCoffeeId = mCoffeeDatabase.lastInsertedValueFromColumnInTable("coffee_id", "coffee");

                    ArrayList<Integer> list = new ArrayList<>();

                    // Get random entry in range (lCoffeeId - uuid)
                    if(lCoffeeId > 1)
                    {
                        for(int i=0; i<SEARCH_COUNT; i++)
                        {
                            int uniqueId = new Random().nextInt(lCoffeeId - uuid + 1) + uuid;
                            Log.v(TAG, "RANDOM = " + uniqueId);
                            if(list.indexOf(uniqueId) < 0) // check if exist
                            {
                                list.add(uniqueId);
                                coffeeSearchQuery.append("coffee_id = '" + uniqueId + "' OR ");
                            }
                        }
                        coffeeSearchQuery.setLength(Math.max(coffeeSearchQuery.length() - 4, 0));
                    }
                    else
                    {
                        // With a last id of 1 or less, only coffee 1 is selected.
                        coffeeSearchQuery.append("coffee_id = '1'");
                    }

                    groupExtra = "coffee_id";
                    orderExtra = "coffee_roast_date DESC";

                }
                else if(hashtag.equals("pour-over"))
                {
                    // sqlExtra only takes effect if the coffee query returns no rows. Each
                    // #pour-over search also flips the stored pour-over preference.
                    coffeeSearchQuery.append("coffee_id = '0'");
                    sqlExtra = "log_type = '1'";

                    // Toggle pour-over mode
                    boolean pourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);
                    mPreferenceHelper.putBoolean("pref_pour_over_mode_enabled", !pourOverModeEnabled);

                }
                else if(hashtag.equals("history"))
                {
                    // Takes eight coffees ordered by coffee_edited, where the CASE derives the
                    // sort key from the position of the first comma when one exists. Later,
                    // DISTINCT and GROUP BY coffee_id apply to the logs query.
                    List<Object[]> coffees = mCoffeeDatabase.getCoffees("SELECT coffee_edited, coffee_id FROM coffee ORDER BY CASE " +
                            "WHEN INSTR(coffee_edited, ',') " +
                            "THEN SUBSTR(coffee_edited, INSTR(coffee_edited, ','), -1) " +
                            "ELSE coffee_edited " +
                            "END DESC LIMIT 8;");

                    for(Object[] data : coffees)
                    {
                        int coffeeId = Integer.parseInt(data[1].toString());
                        coffeeSearchQuery.append("coffee_id = " + coffeeId + " OR ");
                    }

                    coffeeSearchQuery.setLength(Math.max(coffeeSearchQuery.length() - 4, 0));
                    groupExtra = "coffee_id";
                    removeDuplicateLogEntries = true;
                }
                else if(hashtag.equals("recipe"))
                {
                    // #recipe and #recipe-html both list log_type 1 entries with the larger export
                    // limit. They differ only in appendLogs, which is passed to exportRecipes.
                    coffeeSearchQuery.append("coffee_id = '0'");

                    sqlExtra = "log_type = '1'";
                    isEmailExport = true;
                    appendLogs = false;
                }
                else if(hashtag.equals("recipe-html"))
                {
                    coffeeSearchQuery.append("coffee_id = '0'");

                    sqlExtra = "log_type = '1'";
                    isEmailExport = true;
                    appendLogs = true;
                }
                else if(hashtag.equals("photo"))
                {
                    coffeeSearchQuery.append("coffee_id = '0'");

                    // Photos
                    StringBuilder sql = new StringBuilder();

                    /* Get images with a timestamp later than the application date */
                    long timestamp = CalendarHelper.getTimestampStringFromDate(CalendarHelper.getApplicationDate(getContext()), 1, 0, 0, 0);
                    String storageLocation = getActivity().getExternalFilesDir(null).getAbsolutePath() + "/Images/";

                    File directory  = new File(storageLocation);
                    // listFiles returns null when the directory is missing, and the loop guard
                    // then skips the scan.
                    File[] files = directory.listFiles();

                    for(int i=0; files != null && i<files.length; i++)
                    {
                        String filename = files[i].getName();

                        // Names containing "IG_" or "TN_" are skipped. For the rest, ".jpg" is
                        // stripped and the number parsed, so "12345.jpg" gives 12345. A
                        // non-numeric name gives -1 and fails the comparison for any threshold of
                        // -1 or more.
                        if(!filename.contains("IG_") &&
                                !filename.contains("TN_"))
                        {
                            filename = filename.replace(".jpg", "");
                            long value = StringHelper.getNumericLongValue(filename, -1L);

                            if(value > timestamp)
                            {
                                sql.append("log_id = '" + value + "' OR ");
                            }
                        }
                    }

                    sql.setLength(Math.max(sql.length() - 4, 0));

                    // sqlExtra is set only when at least one file matched. The ORDER BY is
                    // attached here because the fallback query appends sqlExtra as its final
                    // clause.
                    if(sql.length() > 0) sqlExtra = sql.append(" ORDER BY log_id DESC").toString();

                    appendLogs = false;
                    // Rows from the photo search use accessory type 1. All other searches use 0.
                    accessoryType = 1;
                }
                else
                {
                    // Any other hashtag's SQL fragment becomes the whole WHERE condition of the
                    // coffee query.
                    coffeeSearchQuery.append(ApplicationTypes.SEARCH_HASTAG_SQL[hastagKey]);
                }
            }
            else
            {
                String searchText = e.query.replace("'", "''");
                // A single plain word matches a substring of either the name or the producer, for
                // example '%kenya%'.
                String searchS = String.format("(coffee_name LIKE '%%%s%%' OR coffee_producer LIKE '%%%s%%')", searchText, searchText);
                coffeeSearchQuery.append(searchS);
            }
        }

        String coffeeQuery = coffeeSearchQuery.toString();

        Log.v(TAG, "SQL = " + coffeeQuery);

        // Queries shorter than three characters stop here, after the calendar was hidden and
        // mIsSearching was set. The list keeps showing its previous content.
        if(e.query.length() < 3) return;

        List<Object[]> coffees = mCoffeeDatabase.getCoffees(coffeeQuery);

        if(coffees.size() > 0)
        {
            // Show the logs of the matched coffees

            StringBuilder queryS = new StringBuilder();
            // Matched coffees 4 and 7 give "SELECT * FROM logs WHERE coffee_id = 4 OR coffee_id =
            // 7 ORDER BY log_id DESC". The first column of each coffee row is used as the id.
            queryS.append("SELECT").append(removeDuplicateLogEntries ? " DISTINCT " : " ").append("* FROM logs WHERE ");

            for(int i=0; i<coffees.size(); i++)
            {
                Object[] data = coffees.get(i);
                String qs = data[0].toString();
                queryS.append(String.format("coffee_id = %s OR ", qs));
            }

            queryS.setLength(Math.max(queryS.length() - 4, 0));

            // GROUP BY is added only by the hashtag branches that set groupExtra.
            if(groupExtra != null)
                queryS.append(" GROUP BY " + groupExtra);

            queryS.append(" ORDER BY " + orderExtra);

            String query = queryS.toString();
            Log.v(TAG, "SQL = " + query);

            ArrayList<LogData> logs;
            // At most 30 log rows are shown for coffee matches.
            logs = mLogsDatabase.getLogs(query, 30);

            Log.v(TAG, "logs = " + logs);
            // The search adapter is created without a swipe callback, replacing the day list
            // adapter until the next rebuild.
            mLogsAdapter = new LogsRecyclerAdapter(logs);

            mLogsAdapter.setContext(getContext());
            mLogsAdapter.setAccessoryType(accessoryType);
            mRecyclerView.setAdapter(mLogsAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            return;
        }
        else
        {
            StringBuilder s = new StringBuilder();
            s.append("SELECT * FROM logs WHERE ");
            // Without sqlExtra, the fallback condition log_id = '0' is used.
            s.append(sqlExtra != null ? sqlExtra : "log_id = '0'");

            String query = s.toString();
            Log.v(TAG, "SQL = " + query);

            // Export searches read up to 999 rows. All others read up to 30.
            int limit = isEmailExport ? 999 : 30;
            ArrayList<LogData> logs;
            logs = mLogsDatabase.getLogs(query, limit);

            Log.v(TAG, "logs = " + logs);
            mLogsAdapter = new LogsRecyclerAdapter(logs);

            mLogsAdapter.setContext(getContext());
            mLogsAdapter.setAccessoryType(accessoryType);
            mRecyclerView.setAdapter(mLogsAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());

            if(isEmailExport)
            {
                // Runs after the list is shown. appendLogs is true only for #recipe-html.
                mLogsDatabase.exportRecipes(appendLogs);
            }

            return;
        }
    }

    /**
     * Hides the keyboard when the log list is touched
     */
    public class LogTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Returns false so the touch is not consumed, and scrolling and row touches still
            // reach the RecyclerView.
            LayoutHelper.hideKeyboardFromView(getContext(), mRootView);
            return false;
        }
    }
}
