/*
 * Shows a two-column grid of cards, one for each logged extraction of a single coffee and roast
 * date. The coffee id and roast date arrive through the intent. onCreate sets up the toolbar,
 * databases and EventBus, then initRecyclerView installs the grid and calls updateRecyclerView.
 * updateRecyclerView builds a fresh list and adapter and fills them through loadExtractions.
 * loadExtractions reads the matching log rows, turns each into an ExtractionData, and rewrites the
 * header with the bean name, roast date, card count and total dose; a non-empty roast-date list
 * makes the header open a picker that changes mCoffeeRoastDate and reloads. Database events with
 * identifier 3 and action 1, 2 or 3 also reload the cards.
 */
package se.jalnobex.espressolog.android.ui.cardview;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.radarchart.RadarHolder;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.extractions.ExtractionData;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

public class CardViewActivity extends AppCompatActivity {

    private static final String TAG  = "CardViewActivity";

    // Containers
    private View mRootView;
    private Toolbar mToolbar;
    private Menu mToolbarMenu;
    private TextView mToolbarMessage;

    // Helper classes
    private PreferenceHelper mPreferenceHelper;
    /**
     * Kept in a field so the item listener can dismiss it after a choice; reassigned each time the
     * picker opens.
     */
    private AlertDialog mListAdapterDialog;

    // Primary vars
    private int mLastScrollPosition = 0;

    // Recyclerview definition and variables
    private RecyclerView mRecyclerView;
    /**
     * Replaced on every update; the adapter is built from this same list and loadExtractions then
     * appends to it.
     */
    private List<ExtractionData> mExtractions;
    private CardRecyclerAdapter mCardAdapter;

    // Card view types
    private int mCardType = 1;

    // IDs, roast date, etc.
    private int mCoffeeId;
    /**
     * Null means loadExtractions falls back to the bean's stored roast date in beanData[10]; the
     * roast-date picker overwrites it.
     */
    private String mCoffeeRoastDate;
    /**
     * Read once in onCreate; it switches the query filter, the recipe format and the header noun
     * ("brews" or "shots").
     */
    private boolean mPourOverModeEnabled;

    // Database classes
    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;
    private LogsDatabase mLogsDatabase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_view);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar title is cleared; the coffee details are written into the
        // title_extractions view instead.
        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Get layout root view
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        // Tapping empty content clears focus and hides the soft keyboard.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getWindow().getDecorView().clearFocus();
                LayoutHelper.hideKeyboardFromView(CardViewActivity.this, mRootView);
            }
        });

        // Init databases and helper classes
        mLogsDatabase           = new LogsDatabase(CardViewActivity.this);
        mGrindersDatabase       = new GrindersDatabase(CardViewActivity.this);
        mCoffeeDatabase         = new CoffeeDatabase(CardViewActivity.this);
        mPreferenceHelper       = new PreferenceHelper(CardViewActivity.this);

        // Register EventBus to this activity
        EventBus.getDefault().register(CardViewActivity.this);

        // A missing id gives -1, which is passed straight on to getCoffee.
        Intent extras           = getIntent();
        mCoffeeId               = extras.getIntExtra("EXTRA_COFFEE_ID", -1);
        mCoffeeRoastDate        = extras.getStringExtra("EXTRA_COFFEE_ROAST_DATE");
        mPourOverModeEnabled    = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);

        // Must run after the databases, preferences and extras above are set, because it loads
        // data immediately.
        initRecyclerView(mRootView);
    }


    @Override
    protected void onDestroy() {
        // Pairs with the register call in onCreate, so events stop reaching this activity once it
        // is destroyed.
        EventBus.getDefault().unregister(CardViewActivity.this);
        super.onDestroy();
    }


    /**
     * Initialise the recyclerview
     *
     * @param view corresponding parent view
     */
    private void initRecyclerView(View view) {
        // Get recyclerview from layout
        mRecyclerView = view.findViewById(R.id.cv_extractions);

        // Create layout manager
        GridLayoutManager layoutManager = new GridLayoutManager(CardViewActivity.this, 2, LinearLayoutManager.VERTICAL, false);
        // Two spans, vertical, not reversed, so cards fill the grid two per row from the top.
        mRecyclerView.setLayoutManager(layoutManager);

        updateRecyclerView();
    }


    /**
     * Update recyclerview cardview data
     */
    private void updateRecyclerView() {
        // A new list and adapter are created instead of clearing the old ones, so a reload always
        // starts from an empty card set.
        mExtractions = new ArrayList<ExtractionData>();
        mCardAdapter = new CardRecyclerAdapter(mExtractions);
        mCardAdapter.setContext(CardViewActivity.this);
        mCardAdapter.setCardType(mCardType);
        mRecyclerView.setAdapter(mCardAdapter);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The limit of 50 keeps only the newest 50 rows by log_id.
        loadExtractions(mCoffeeId, mCoffeeRoastDate, 50);

        // Restore scrolling position
        mRecyclerView.getLayoutManager().scrollToPosition(mLastScrollPosition);
    }


    /**
     * Looks up the bean row, queries its logs for one roast date, builds one card per row while
     * summing the dose in, then rewrites the header and attaches the roast-date picker to it.
     */
    private void loadExtractions(int coffeeId, String coffeeRoastDate, int limit) {
        // Get coffee bean data
        Object[] beanData           = mCoffeeDatabase.getCoffee(coffeeId);
        // Bean row columns used here: 1 is the name, 5 the dose in, 8 the reference profile, 10
        // the stored roast date.
        String coffeeName           = beanData[1].toString();
        String coffeeImagePath      = beanData[6].toString();
        float coffeeDoseIn          = Float.parseFloat(beanData[5].toString());

        // Escape quotes in the roast date before putting it into the SQL
        String roastDateSQL         = ((coffeeRoastDate == null) ? beanData[10].toString() : coffeeRoastDate).replace("'", "''");

        // Build SQL
        String recipesSQL = "SELECT * FROM logs WHERE coffee_id = '" + coffeeId + "' AND coffee_roast_date = '" + roastDateSQL + "' ORDER BY log_id DESC LIMIT " + limit + ";";
        // Pour-over mode adds brew_method = 9 to the same filter; single quotes in the roast date
        // were doubled first, so a date O'X is sent as 'O''X'.
        if(mPourOverModeEnabled) recipesSQL = "SELECT * FROM logs WHERE brew_method = 9 AND coffee_id = '" + coffeeId + "' AND coffee_roast_date = '" + roastDateSQL + "' ORDER BY log_id DESC LIMIT " + limit + ";";
        Log.v(TAG, "SQL = " + recipesSQL);

        // Make SQL request
        List<Object[]> logs     = mLogsDatabase.getLogs(recipesSQL);
        long recipeTimestamp    = System.currentTimeMillis();

        String brewMethodAbbr;
        int brewMethodIcon;
        int textColor;

        long timestamp;
        int overallScore;

        // Summed over every returned row for the header; three logs of 18.0, 18.5 and 17.5 g give
        // "54.0 g".
        float totalDoseIn = 0;

        // Build card data for each log
        for(int i = 0; i< logs.size(); i++){
            Object[] log            = logs.get(i);

            // Column 0 is the log timestamp; it is used both for the card date and as the first
            // ExtractionData argument.
            timestamp               = Long.parseLong(log[0].toString());
            brewMethodAbbr          = String.valueOf(Integer.parseInt(log[9].toString()));
            int coffeeGrinderId     = Integer.parseInt(log[14].toString());
            // One grinder lookup is made for each log row; grinder column 2 is the brand and
            // column 3 the grinder name.
            Object[] grinderData    = mGrindersDatabase.getGrinder(coffeeGrinderId);
            String coffeeGrinder    = grinderData[3].toString();
            String coffeeBrandName  = grinderData[2].toString();
            String grinderRotations = log[15].toString();
            String grinderSettings  = log[16].toString();
            float doseIn            = Float.parseFloat(log[4].toString());
            float doseOut           = Float.parseFloat(log[6].toString());
            overallScore            = Integer.parseInt(log[13].toString());
            String recipeAnalysis   = log[32].toString();
            // The placeholder "-|-|-|-" means no analysis was saved; any other value turns the
            // analysis display on.
            boolean showAnalysis    = !recipeAnalysis.equals("-|-|-|-");

            int brewMethod          = Integer.parseInt(log[3].toString());
            // Only brew method 7 gets an icon; every other method passes 0.
            brewMethodIcon          = (brewMethod == 7) ? R.drawable.ic_nespresso_left_align_24dp : 0;

            // The same primary text color is used for every card.
            textColor               = ContextCompat.getColor(CardViewActivity.this, R.color.textColorPrimary);

            totalDoseIn             = totalDoseIn + doseIn;
            float coffeeCaffeineLevel = BaristaHelper.getCaffeineLevel(doseOut, coffeeDoseIn, brewMethod);

            Date date                   = CalendarHelper.dateFromJavaTimestamp(timestamp);
            // Pattern gives the full weekday, short month, day of month and 24-hour time,
            // formatted in the default locale.
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMM d - HH:mm");

            String note             = log[12].toString();
            String brewRecipe       = "";

            // Log columns 19 to 24 become the six radar axes in a fixed order; the double-brace
            // form makes an anonymous ArrayList subclass, so the later ArrayList cast holds.
            List<RadarHolder> logInputValues    = new ArrayList<RadarHolder>() {{
                add(new RadarHolder("Aroma", Integer.parseInt(log[19].toString())));
                add(new RadarHolder("Flavour", Integer.parseInt(log[20].toString())));
                add(new RadarHolder("Aftertaste", Integer.parseInt(log[21].toString())));
                add(new RadarHolder("Acidity", Integer.parseInt(log[22].toString())));
                add(new RadarHolder("Body", Integer.parseInt(log[23].toString())));
                add(new RadarHolder("Balance", Integer.parseInt(log[24].toString())));
            }};

            // The bean's reference profile is comma separated; index 0 is skipped and 1 to 6 fill
            // the axes, and fewer than two fields give a null reference list.
            String[] values                     = beanData[8].toString().split(",");
            List<RadarHolder> refInputValues    = values.length < 2 ? null : new ArrayList<RadarHolder>() {{
                add(new RadarHolder("Aroma", Integer.parseInt(values[1])));
                add(new RadarHolder("Flavour", Integer.parseInt(values[2])));
                add(new RadarHolder("Aftertaste", Integer.parseInt(values[3])));
                add(new RadarHolder("Acidity", Integer.parseInt(values[4])));
                add(new RadarHolder("Body", Integer.parseInt(values[5])));
                add(new RadarHolder("Balance", Integer.parseInt(values[6])));
            }};

            String subTitle     = "";

            // Item 7 of the analysis string in column 31 is read as total dissolved solids; any
            // value above 0 adds the refractometer icon.
            float totalDissolvedSolids  = BaristaHelper.getAnalysisItem(log[31].toString(), 7);
            int recipeAnalysisIcon      = (totalDissolvedSolids > 0) ? R.drawable.ic_refractometer_24dp : 0;

            // Set correct Brew recipe string
            if(mPourOverModeEnabled){
                // Mode 1 makes the helper return a ratio, printed as "N:1" with no decimals; a
                // returned 16.7 shows as "17:1".
                float coffeeBrewRatio   = Float.parseFloat(BaristaHelper.getBrewRecipe(doseIn, doseOut, null, 1, false));
                brewRecipe              = String.format("%.1f → %.1f g  •  %.0f:1", doseIn, doseOut, coffeeBrewRatio);
            } else {
                float coffeeBrewRatio   = Float.parseFloat(BaristaHelper.getBrewRecipe(doseIn, doseOut, null, 0, false));
                // Mode 0 makes the helper return a value printed as a whole percent, with "%%"
                // giving the literal sign; a returned 50.0 shows as "50 %".
                brewRecipe              = String.format("%.1f → %.1f g  •  %.0f %%", doseIn, doseOut, coffeeBrewRatio);
            }

            // Get formatted date
            String recipeDate = dateFormat.format(date);

            SpannableString brewRecipeSpannable = new SpannableString(brewRecipe);

            // Rotations and settings both "0" mean no grind setting, so only the grinder is shown;
            // brand "-" is dropped, so rotations "2", settings "5", brand "-" and grinder "G" give
            // "2 • 5  G".
            if(grinderRotations.equals("0") && grinderSettings.equals("0")){
                subTitle        = (coffeeBrandName.equals("-")) ? coffeeGrinder : coffeeBrandName + " " + coffeeGrinder;
            } else {
                subTitle        = grinderRotations + " • " + grinderSettings + "  " + ((coffeeBrandName.equals("-")) ? coffeeGrinder : coffeeBrandName + " " + coffeeGrinder);
            }

            // Add data to arraylist
            mExtractions.add(new ExtractionData(
                    timestamp, brewMethodIcon, recipeAnalysisIcon, -1, textColor,
                    brewRecipeSpannable,
                    recipeDate,
                    subTitle,
                    (ArrayList<RadarHolder>) logInputValues, (ArrayList<RadarHolder>) refInputValues, showAnalysis, overallScore));
        }

        // Update header with total dose in
        List<String> roastDates;
        // Fetched on every load and captured by the header listener below, so the picker always
        // shows the list from the latest load.
        roastDates          = mLogsDatabase.getRoastDatesForCoffee(coffeeId, 30);
        String brewMode     = (mPourOverModeEnabled) ? "brews" : "shots";

        TextView titleTextView  =  mRootView.findViewById(R.id.title_extractions);
        // Uses the unescaped roast date with the same fallback as the query.
        String headerRoastDate  = (mCoffeeRoastDate == null) ? beanData[10].toString() : mCoffeeRoastDate;

        String headerString     = "";
        headerString            = (coffeeName.equals("-")) ? "Unknown beans" : coffeeName;
        headerString            = headerString + "\n";
        headerString            = headerString + "Roasted " + BaristaHelper.getCoffeeRoastDate(headerRoastDate, "?", false) + "\n";
        // Three espresso logs totalling 54.0 g give "3 shots  •  54.0 g".
        headerString            = headerString + String.format("%d %s  •  %.1f g", logs.size(), brewMode, totalDoseIn);
        titleTextView.setText(LayoutHelper.getSpannableTitle(CardViewActivity.this, headerString, 0.75f));
        titleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRoastDatesForCoffee(roastDates);
            }
        });
        // The chevron is drawn only when a roast-date list was returned.
        LayoutHelper.setTextViewDrawable(CardViewActivity.this, titleTextView,
                (roastDates != null) ? R.drawable.ic_chevron_right_24dp : null,
                R.color.textColorPrimary, 5, 12);
    }


    /**
     * Does nothing for a null or empty list; otherwise shows a single-choice dialog whose pick
     * reloads the cards for that roast date.
     */
    private void showRoastDatesForCoffee(List<String> roastDates){
        Log.v(TAG, "/DATES " + roastDates);
        if(roastDates == null) return;

        if(roastDates.size() > 0){
            String[] IDS        = new String[roastDates.size()];
            Integer[] icons     = new Integer[roastDates.size()];
            String[] roastDateItems    = new String[roastDates.size()];
            // Stays -1 when no entry equals mCoffeeRoastDate, for example while it is still null,
            // so no row starts checked.
            int selectedItem    = -1;

            for(int i = 0; i < roastDates.size(); i++){
                String roastDate        = roastDates.get(i);
                String userFriendlyName = roastDate;
                if(roastDate.equals(mCoffeeRoastDate)) selectedItem = i;

                IDS[i]              = roastDate;
                icons[i]            = (roastDate.equals(mCoffeeRoastDate)) ? R.drawable.ic_checkbox_marked_outline_24dp : R.drawable.ic_checkbox_outline_24dp;
                // "-" is only relabelled for display; IDS keeps the raw value, so choosing
                // "Unknown" filters on "-".
                userFriendlyName    = (roastDate.equals("-")) ? "Unknown" : userFriendlyName;
                roastDateItems[i]   = userFriendlyName;
            }

            mListAdapterDialog = AlertHelper.createAlertDialogWithSingleChoiceListAdapter(CardViewActivity.this, "Select roast date", icons,
                    roastDateItems, selectedItem, null, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            // The raw date becomes the new filter before the reload, so both the
                            // query and the header use it.
                            String roastDate    = IDS[i];
                            mCoffeeRoastDate    = roastDate;
                            Log.v(TAG, "roastDate = " + roastDate);
                            updateRecyclerView();
                            mListAdapterDialog.dismiss();
                        }
                    });
            mListAdapterDialog.show();
        }
    }


    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        Object[] arguments  = event.info;
        // info[0] is the identifier and info[1] the action; parseInt throws if either is not
        // numeric.
        int identifier      = Integer.parseInt(arguments[0].toString());
        int action          = Integer.parseInt(arguments[1].toString());

        // Reload the cards on database events of type 3 with action 1, 2 or 3
        if(identifier == 3){
            // Any other action, or any other identifier, leaves the cards as they are.
            if(action == 1 || action == 2 || action == 3) {
                updateRecyclerView();
            }
        }
    }
}
