/*
 * Shows the grinders stored in the grinders table as a list, with favorites first, then sorted by
 * manufacturer and model, and highlights the grinder whose id is saved in preferences. onCreate
 * sets up the toolbar, the database helper, the preferences and the EventBus registration, then
 * calls initRecyclerView. initRecyclerView attaches the layout manager and calls
 * updateRecyclerView, which builds a new adapter over a fresh list that loadGrinders fills row by
 * row. Database events for table 2 with event codes 1 to 3 call updateRecyclerView again. Because
 * of this, adds, edits, deletes and favorite toggles made through GrindersDatabase rebuild the
 * list.
 */
package se.jalnobex.espressolog.android.ui.grinder;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.HelpActivity;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.LayoutHelper;

public class GrindersActivity extends AppCompatActivity {

    private static final String TAG = "GrindersActivity";

    private Toolbar mToolbar;
    private Menu mToolbarMenu;
    private TextView mToolbarMessage;

    private View mRootView;

    private GrindersDatabase mGrindersDatabase;
    private PreferenceHelper mPreferenceHelper;

    private RecyclerView mRecyclerView;
    private GrinderRecyclerAdapter mGrinderAdapter;
    private List<GrinderData> mGrinders;
    /**
     * Index in mGrinders of the selected grinder, set by loadGrinders. It is not reset before a
     * reload, so if the selected id is no longer found, the previous index (or 0) is reused for
     * scrolling.
     */
    private int mLastScrollPosition = 0;

    /**
     * Read once in onCreate with a default of 1, which is the same id
     * GrindersDatabase.getDefaultGrinder falls back to. Reloads reuse this value and do not read
     * the preference again.
     */
    private int mSelectedGrinderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grinders);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("");

        // Toolbar
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Use window content root view
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);

        // Clear editText focus and hide keyboard on background click
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().getDecorView().clearFocus();
                // Collapse keyboard
                LayoutHelper.hideKeyboardFromView(GrindersActivity.this, mRootView);
            }
        });

        // Open database
        mGrindersDatabase = new GrindersDatabase(this);

        // Get default values from preferences
        mPreferenceHelper = new PreferenceHelper(GrindersActivity.this);

        // Register EventBus
        EventBus.getDefault().register(this);

        // Get selected grinder id from settings
        mSelectedGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
        Log.v(TAG, "selectedGrinderId = " + mSelectedGrinderId);

        // Init RecyclerView
        initRecyclerView(mRootView);

    }

    /**
     * Must run before any updateRecyclerView call, because that method casts the layout manager
     * installed here to LinearLayoutManager.
     */
    private void initRecyclerView(View v) {

        // Find the RecyclerView resource
        mRecyclerView = v.findViewById(R.id.rv_grinders);

        // Use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(GrindersActivity.this);
        mRecyclerView.setLayoutManager(layoutManager);

        updateRecyclerView();

    }

    /**
     * Each call replaces both the list and the adapter instead of notifying the old adapter, so
     * the view always mirrors the current table contents. Scrolling happens after loadGrinders so
     * that it uses the freshly found position of the selected grinder.
     */
    private void updateRecyclerView() {

        mGrinders = new ArrayList<>();

        // Specify an adapter
        mGrinderAdapter = new GrinderRecyclerAdapter(mGrinders);
        mGrinderAdapter.setContext(this);
        mRecyclerView.setAdapter(mGrinderAdapter);

        // Use default item animation
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // Get grinders from database
        loadGrinders();

        LinearLayoutManager layoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
        layoutManager.scrollToPosition(mLastScrollPosition);

    }

    private void loadGrinders() {

        // Under DESC, any nonzero favorite value sorts above 0, so favorites come first. Within
        // each group, rows are ordered alphabetically by manufacturer and then by model.
        String SQL = "SELECT * FROM " + GrindersDatabase.TABLE
                + " ORDER BY " + GrindersDatabase.COLUMNS[GrindersDatabase.GRINDER_FAVORITE] + " " + GrindersDatabase.SORT_ORDER_KEYWORD_DESC
                + ", " + GrindersDatabase.COLUMNS[GrindersDatabase.GRINDER_MANUFACTURER] + " " + GrindersDatabase.SORT_ORDER_KEYWORD_ASC
                + ", " + GrindersDatabase.COLUMNS[GrindersDatabase.GRINDER_MODEL] + " " +  GrindersDatabase.SORT_ORDER_KEYWORD_ASC + ";";

        Log.v(TAG, "SQL = " + SQL);
        // getGrinders returns each row as an Object[] of column strings in table order, so the
        // column constants index it directly and numeric fields are parsed below. An empty table
        // gives an empty list and an empty view.
        List<Object[]> allRows = mGrindersDatabase.getGrinders(SQL);

        // Read current system time in milliseconds
        System.currentTimeMillis();

        // Populate recycler view with data
        for (int i = 0; i < allRows.size(); i++) {

            Object[] grinder = allRows.get(i);
            // Each column read here must be non-null: a null value fails at toString and aborts
            // the whole load.
            int id = Integer.parseInt(grinder[GrindersDatabase.GRINDER_ID].toString());
            String model = grinder[GrindersDatabase.GRINDER_MODEL].toString();
            String manufacturer = grinder[GrindersDatabase.GRINDER_MANUFACTURER].toString();
            String macroMax = grinder[GrindersDatabase.GRINDER_MACRO_MAX].toString();
            int macroType = Integer.parseInt(grinder[GrindersDatabase.GRINDER_MACRO_TYPE].toString());
            String microMax = grinder[GrindersDatabase.GRINDER_MICRO_MAX].toString();
            int microType = Integer.parseInt(grinder[GrindersDatabase.GRINDER_MICRO_TYPE].toString());
            String burrSize = grinder[GrindersDatabase.GRINDER_BURR_SIZE].toString();
            int burrType = Integer.parseInt(grinder[GrindersDatabase.GRINDER_BURR_TYPE].toString());

            String burrSetting;
            // If types are the same, show value or range
            if (macroType == microType) {
                if (macroMax.equals("0") && microMax.equals("0")) {
                    burrSetting = GrinderTypes.BURR_SETTING_TYPES[macroType];
                } else {
                    burrSetting = GrinderTypes.BURR_SETTING_TYPES[macroType] + " " + macroMax + "  \u00b7  " + microMax ;
                }
            } else {
                burrSetting = GrinderTypes.BURR_SETTING_TYPES[macroType] + " " + macroMax + "  \u00b7  " +
                        GrinderTypes.BURR_SETTING_TYPES[microType] + " " + microMax;
            }
            String specs = grinder[GrindersDatabase.GRINDER_SPECS].toString();
            // Index 1 of the comma-separated specs holds the wattage. The template value "0,0,0,0"
            // gives no watt text, while "0,350,0,0" gives "  ·  350 W". The specs string needs at
            // least two fields.
            String[] specsArr = specs.split(",");
            String watts;
            if (specsArr[1].equals("0")) {
                watts = "";
            } else {
                watts = "  \u00b7  " + specsArr[1] + " W";
            }
            // Example: burr size 40 and specs "0,0,0,0" give the burr type label followed by " ⌀
            // 40 mm".
            String burr = GrinderTypes.BURR_TYPES[burrType] + " \u2300 " + burrSize + " mm" + watts;

            // A "-" manufacturer is left out, and a "-" model becomes the generic name. For
            // example, "-" and "-" give "Generic Grinder", while "Brand" and "X" give "Brand X".
            String grinderName = "";
            // If manufacturer is known add it
            if (!manufacturer.equals("-")) {
                grinderName = grinderName + manufacturer + " ";
            }
            // If grinder name is not known use generic name
            if (model.equals("-")) {
                model = GrindersDatabase.GENERIC_GRINDER_NAME;
            }
            grinderName += model;
            // Wrap grinder name in a spannable string
            SpannableString spannableString = new SpannableString(grinderName);

            // Set item as favorite or not
            int fav = Integer.parseInt(grinder[GrindersDatabase.GRINDER_FAVORITE].toString());
            boolean favorite = fav != 0;
            Log.v(TAG, "/FAVORITE " + favorite);
            // 0 means no drawable, so non-favorites get no star.
            int isFavorite = favorite ? R.drawable.ic_star_left_align_24dp : 0;

            // If selected grinder
            int highlight;
            // i is the row's index in sort order, and it equals the item's index in mGrinders
            // because items are appended in the same loop. That is why it can serve as the scroll
            // position.
            if (mSelectedGrinderId == id) {
                highlight = R.color.colorAppDefaultLight;
                // Scroll position
                mLastScrollPosition = i;
            } else {
                highlight = R.color.textColorPrimary;
            }
            // Turns the color resource id into an ARGB color int for the item.
            int colorPrimary = ContextCompat.getColor(this, highlight);

            mGrinders.add(new GrinderData(id, isFavorite ,-1 ,colorPrimary, spannableString, burr, burrSetting));

        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_grinders, menu);
        mToolbarMenu = menu;

        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. The activity keeps receiving events, and
        // rebuilding its list, until it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here.
        int id = item.getItemId();

        if (id == R.id.action_add) {
            Intent intent = new Intent(GrindersActivity.this, GrinderActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing GrinderActivity instance in the task,
            // clearing anything above it, instead of stacking a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // -1 is passed rather than the id of any listed grinder.
            intent.putExtra("EXTRA_GRINDER_ID", -1);
            startActivity(intent);
            return true;
        } else if (id == R.id.show_help) {
            Intent intent = new Intent(GrindersActivity.this, HelpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("EXTRA_HIDE_MENU", true);
            intent.putExtra("EXTRA_SECTION", 6);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * Listen for database events.
     */
    @SuppressWarnings("unused")
    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {

        // info is laid out as table, event code and id, as posted by GrindersDatabase: saveGrinder
        // posts code 1, updateGrinder and setFavorite post 2, and deleteGrinder posts 3. Values
        // are parsed via toString, so both Integer and String entries work.
        Object[] info = event.info;
        int databaseTable = Integer.parseInt(info[0].toString());
        int databaseEvent = Integer.parseInt(info[1].toString());

        // If grinders event
        if (databaseTable == 2) {

            // If grinder added, edited, or deleted
            if (databaseEvent == 1 ||
                    databaseEvent == 2 ||
                    databaseEvent == 3) {
                // This runs on the posting thread, because the subscription uses EventBus's
                // default thread mode, and that thread is the one that called the GrindersDatabase
                // method.
                updateRecyclerView();
            }

        }

    }

}
