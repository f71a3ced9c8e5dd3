/*
 * Hosts the main screen: a toolbar, a left navigation drawer and a bottom navigation bar that
 * switch between three main fragments (history, timer, beans), which are created once and then
 * shown or hidden, plus settings fragments pushed onto a back stack above them. Most coordination
 * runs through the default EventBus: the activity posts lifecycle, search, sort and sensor
 * requests, and it subscribes to sensor, database, NFC, tab and week-calendar events to refresh
 * toolbar icons, titles and drawer rows. Several methods share state: the selected coffee row, the
 * drawer item list (whose positions are hard-wired into several methods) and a per-source list of
 * sensor connection states. onCreate must run its steps in order, because later steps read the
 * preferences, databases, drawer list and device objects that earlier steps create.
 */
package se.jalnobex.espressolog.android;

import android.app.DatePickerDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.fragment.app.FragmentTransaction;

import com.datatheorem.android.trustkit.TrustKit;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import se.jalnobex.espressolog.android.drawer.DrawerItem;
import se.jalnobex.espressolog.android.drawer.DrawerItemAdapter;
import se.jalnobex.espressolog.android.refractometer.Refractometer;
import se.jalnobex.espressolog.android.scale.Scale;
import se.jalnobex.espressolog.android.senstat.Senstat;
import se.jalnobex.espressolog.android.thermometer.Thermometer;
import se.jalnobex.espressolog.android.timebox.Timebox;
import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.ArrayAdapterSearchView;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.StringPickerDialogFragment;
import se.jalnobex.espressolog.android.ui.beans.BeansFragment;
import se.jalnobex.espressolog.android.ui.beans.CoffeeActivity;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.extractions.BrewControlActivity;
import se.jalnobex.espressolog.android.ui.grinder.GrindersActivity;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.hardware.HardwareActivity;
import se.jalnobex.espressolog.android.ui.hardware.HardwareFragment;
import se.jalnobex.espressolog.android.ui.history.HistoryFragment;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;
import se.jalnobex.espressolog.android.ui.history.StatisticsActivity;
import se.jalnobex.espressolog.android.ui.refractometer.RefractometerActivity;
import se.jalnobex.espressolog.android.ui.timer.TimerFragment;
import se.jalnobex.weekcalendar.events.WeekCalendarEvent;

/**
 * MainActivity is the starting point of the application.
 * <p>
 * The activity hosts a series of fragments that contains the main user interface to interact with the application.
 * <ul>
 * <li>HistoryFragment - List all shots performed on the selected date</li>
 * <li>TimerFragment - Control timers and record data from sensors</li>
 * <li>BeansFragment - Edit coffee and grinder profiles</li>
 * </ul>
 *
 * @see HistoryFragment
 * @see TimerFragment
 * @see BeansFragment
 */
public class MainActivity extends AppCompatActivity implements
        SearchView.OnQueryTextListener,
        SettingsFragment.OnSettingsFragmentInteractionListener,
        ScaleFragment.OnScaleSettingsFragmentInteractionListener,
        ThermometerFragment.OnThermometerSettingsFragmentInteractionListener,
        RefractometerFragment.OnRefractometerSettingsFragmentInteractionListener,
        TransducerFragment.OnTransducerSettingsFragmentInteractionListener,
        HardwareFragment.OnHardwareFragmentInteractionListener,
        StringPickerDialogFragment.OnDialogInteractionListener {
    private static final String TAG = "MainActivity";

    /**
     * Rows of the left drawer in display order. Methods here replace entries by fixed position: 3
     * is the date, 4 the coffee, 5 the package usage, 9 the scale, 10 the transducer and 11 the
     * refractometer. Inserting or removing a row in initLeftDrawer therefore shifts every one of
     * those indices, and also the position switch in onDrawerClosed.
     */
    private ArrayList<DrawerItem> mDrawerItems;
    private DrawerItemAdapter mDrawerItemAdapter;
    private Toolbar mToolbar;
    /**
     * Toolbar menu, assigned in onCreateOptionsMenu. It is null before then, which is why the icon
     * updates check it before use.
     */
    private Menu mToolbarMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    private BottomNavigationView mBottomNavigation;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;

    private ArrayAdapterSearchView mSearchView;

    private PreferenceHelper mPreferenceHelper;
    private FragmentManager mFragmentManager;
    /**
     * Used only by the four-argument showFragment, which begins, configures and commits it within
     * one call. No other method reads it.
     */
    private FragmentTransaction mFragmentTransaction;
    /**
     * Which main view is showing: 0 is history, 1 is timer and 2 is beans, as set by the bottom
     * navigation listener. Toolbar items, volume key handling, the add action and the help section
     * all branch on this value.
     */
    private int mSelectedView = 0;

    /**
     * Titles remembered per main view so that switching tabs restores them. The history title
     * follows the week calendar events; the timer and beans titles follow the selected coffee
     * name.
     */
    private String mHistoryFragmentTitle = "History";
    private String mTimerFragmentTitle = "Timer";
    private String mBeansFragmentTitle = "Beans";

    /**
     * Created once in onCreate and afterwards only shown or hidden, so each fragment keeps its
     * state while other tabs are in front.
     */
    private Fragment mHistoryFragment;
    private Fragment mTimerFragment;
    private Fragment mBeansFragment;

    private GoogleApiHelper mGoogleApiHelper;
    private LocationHelper mLocationHelper;

    /**
     * Bluetooth device popup. It is kept between calls so that showSensorActionPopup updates the
     * same dialog, and so that sensor events can refresh it while it is open. It is hidden and
     * cleared in onDestroy.
     */
    private AlertPopup mAlertPopup;

    /**
     * Database helpers opened in onCreate and used for the lifetime of the activity.
     */
    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;
    private LogsDatabase mLogsDatabase;

    //Sort
    private int mSelectedTab = 0;
    /**
     * Sort column and sort order for the beans list, one entry per beans tab, indexed by
     * mSelectedTab. The sort dialog title calls tab 0 the cellar and any other tab archived.
     */
    private Integer[] mSortColumnIndex;
    private Integer[] mSortOrderIndex;

    //Child classes
    private Scale mScaleDevice = null;
    /**
     * Device helpers built in onCreate after mSensorConnectionState exists, and destroyed and
     * nulled in onDestroy. The null checks in onCreate keep a helper from being built twice.
     */
    private Thermometer mTempDevice = null;
    private Timebox mTimeboxDevice = null;
    private Senstat mSenstatDevice = null;
    private SensorData mSensorData = null;
    private Refractometer mRefractometerDevice = null;
    private NfcReader mNfcReader;

    /**
     * Selected coffee id and its row values. Fields are read by position: 1 is the name (a '-' is
     * shown as 'Unknown beans'), 10 is the roast date passed to the usage query, 12 is the link
     * for the external-link popup, 20 is a comma-separated string whose second part is the package
     * weight, and 22 is compared with 2 when a coffee changes.
     */
    private int mCoffeeId;
    private Object[] mCoffee;
    /**
     * Selected grinder id and row, loaded from preferences in onCreate with 1 as the default id.
     */
    private int mGrinderId;
    private Object[] mGrinder;


    private List<Object[]> mGrinders;
    /**
     * One connection-state code per sensor source, indexed by the event source number and sized to
     * ApplicationEvent.SOURCE_TYPE_DESC. Every slot starts at 4. Sensor events overwrite the slot
     * with their action code, and updateToolbarItems scans the list for 2 or 8 to pick the
     * Bluetooth icon.
     */
    private List<Integer> mSensorConnectionState;

    /**
     * Builds the whole screen in a fixed order. Preferences come before anything that reads them,
     * and the databases before the selected coffee is loaded. The toolbar, and with it the drawer,
     * comes before the fragments and titles; mSensorConnectionState comes before the device
     * helpers. The drawer list must exist before updatePackageSize, which writes drawer rows 4 and
     * 5. The drawer is created only when the toolbar view is found, and later steps use both
     * without checks, so the layout is expected to provide them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Sets up TrustKit pinning from the app's network security configuration. Any
            // exception is caught and ignored, so startup continues either way.
            TrustKit.initializeWithNetworkSecurityConfiguration(this, R.xml.network_security_config);
        } catch (Exception e) {

        }

        //Force screen orientation to portrait
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.v(TAG, "/FORCE_ORIENTATION");
            // Locks the screen to portrait if the activity starts in landscape. After startup,
            // onConfigurationChanged treats a rotation to landscape as a request to open pressure
            // profiling.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Populate application preferences and settings
        mPreferenceHelper = new PreferenceHelper(this);
        // Pour-over mode switches to NOSENSOR right after this line. The same preference is
        // checked again wherever orientation is later unlocked.
        boolean pourOverMode = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);

        //Ignore the orientation sensor in pour over mode
        if (pourOverMode) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

        //Check and ask for application permissions
        String[] REQUIRED_PERMISSIONS =
                {"se.jalnobex.videolog.android.permission.WRITE",
                        "se.jalnobex.videolog.android.permission.READ",
                        android.Manifest.permission.BLUETOOTH_SCAN,
                        android.Manifest.permission.BLUETOOTH_CONNECT,
                        android.Manifest.permission.FOREGROUND_SERVICE,
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.INTERNET,
                        android.Manifest.permission.VIBRATE
                };
        // Requests every listed permission in one dialog, with request code 0, when any of them is
        // missing. onRequestPermissionsResult only acts on code 815, so the outcome of this
        // request is only logged.
        if (!IOHelper.hasPermissions(this, REQUIRED_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS, 0);
        }

        // Creates the app folders under the documents directory before any component writes files
        // there.
        IOHelper.createApplicationDirectories(this, Environment.DIRECTORY_DOCUMENTS);

        setContentView(R.layout.activity_main);

        //Open database connections
        mCoffeeDatabase = new CoffeeDatabase(MainActivity.this);
        mGrindersDatabase = new GrindersDatabase(MainActivity.this);
        mLogsDatabase = new LogsDatabase(MainActivity.this);

        // Runs the logs database cleanup once per activity creation, before the fragments are
        // added.
        mLogsDatabase.cleanDatabase();

        //Get Google API helper instance
        mGoogleApiHelper = GoogleApiHelper.getInstance();
        // The Google API helper is a shared instance, so its context is pointed at this activity
        // each time the activity is created.
        mGoogleApiHelper.setContext(this);

        // Registration is guarded because EventBus throws when the same subscriber registers
        // twice. onDestroy undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        //Get last selected coffee and grinder from application preferences
        mCoffeeId = mPreferenceHelper.getInt("pref_selected_coffee_id", 1);
        // Loads the last selected coffee and grinder rows, using id 1 when no choice was ever
        // saved. Later code reads mCoffee by index without null checks, so the row is expected to
        // exist.
        mCoffee = mCoffeeDatabase.getCoffee(mCoffeeId);
        mGrinderId = mPreferenceHelper.getInt("pref_selected_grinder_id", 1);
        mGrinder = mGrindersDatabase.getGrinder(mGrinderId);

        //Get last selected bean sort column and order from application preferences
        mSortColumnIndex = mPreferenceHelper.getPrimitiveIntArray("pref_bean_sort_column_index");
        // Falls back to defaults when nothing is stored: sort column 2 for tab 0 and column 0 for
        // tab 1, with order index 0 (Ascending in the sort picker) for both.
        if (mSortColumnIndex == null) {
            mSortColumnIndex = new Integer[] {2, 0};
        }
        mSortOrderIndex = mPreferenceHelper.getPrimitiveIntArray("pref_bean_sort_order_index");
        if (mSortOrderIndex == null) {
            mSortOrderIndex = new Integer[] {0, 0};
        }

        //Setup toolbar and inject it to the activity
        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            // Hides the built-in title and replaces the up indicator with a custom icon. Titles
            // are set through setToolbarTitle instead.
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_text_24dp);
            // The drawer toggle is bound to the toolbar, so the drawer can only be set up once the
            // toolbar is in place.
            initLeftDrawer();
        }

        //Setup bottom navigation and inject it to the activity
        mBottomNavigation = findViewById(R.id.nav_view);
        // mOnItemSelectedListener is a field initialised when the instance is constructed, so it
        // already exists here, before onCreate runs.
        mBottomNavigation.setOnItemSelectedListener(mOnItemSelectedListener);

        //Remove all existing fragments
        removeAllFragments();

        //Create the main fragments and show History fragment as the default view
        mFragmentManager = getSupportFragmentManager();

        // After the activity is recreated, the fragment manager restores fragments from the old
        // instance; removeAllFragments has just removed them, so these three are the only main
        // fragments. Beans and timer are added hidden. History is added last, stays visible and is
        // the default view. The tags '3', '2' and '1' identify each fragment in the container.
        mBeansFragment = new BeansFragment();
        mFragmentManager.beginTransaction().add(R.id.main_container, mBeansFragment, "3").hide(mBeansFragment).commit();
        mTimerFragment = new TimerFragment();
        mFragmentManager.beginTransaction().add(R.id.main_container, mTimerFragment, "2").hide(mTimerFragment).commit();
        mHistoryFragment = new HistoryFragment();
        mFragmentManager.beginTransaction().add(R.id.main_container, mHistoryFragment, "1").commit();

        //Hide title for Toolbar
        mToolbar.setTitle("");
        mToolbar.setTitleTextColor(Color.parseColor("#FF000000"));
        mToolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_more_vert_24dp));

        //Update and open the navigation drawer on navigation click
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the sensor rows before the drawer opens, because connected labels are
                // changed only by sensor events and could be stale.
                updateDrawerLayout();
                mDrawerLayout.openDrawer(GravityCompat.START);
            }
        });

        mToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.v(TAG, "/TOOLBAR_CLICK");
            }
        });
        mToolbar.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        //Set default title for Beans and Timer views based on last selected coffee beans
        String coffeeNameString = mCoffee[1].toString();
        // A coffee named '-' is shown as 'Unknown beans'. The same rule is repeated when a coffee
        // changes in the database event handler.
        if (coffeeNameString.equals("-")) {
            coffeeNameString = "Unknown beans";
        }
        mBeansFragmentTitle = coffeeNameString;
        mTimerFragmentTitle = coffeeNameString;

        //Set Toolbar title when initial view has inflated
        final View parent = findViewById(R.id.main_container);
        // One-shot layout listener. It removes itself on the first layout pass, so the history
        // title is set once, after the container has been laid out.
        parent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                parent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                setToolbarTitle(mHistoryFragmentTitle, 0);
            }
        });

        //Initiate connection state for all sensor types
        mSensorConnectionState = new ArrayList<>();
        // Every source starts at state 4, the same code a disconnect event writes, so the toolbar
        // starts with the plain Bluetooth icon. The list must exist before the devices are built,
        // because sensor events index into it.
        for (int i = 0; i < ApplicationEvent.SOURCE_TYPE_DESC.length; i++) {
            mSensorConnectionState.add(4);
        }

        //Initialize device classes (call this after mSensorConnectionState setup)
        if (mScaleDevice == null) {
            // The scale helper is created whether or not BLUETOOTH_CONNECT is granted. A missing
            // grant only triggers a request with code 1, which onRequestPermissionsResult logs
            // without further action.
            if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MainActivity.this, new String[] {android.Manifest.permission.BLUETOOTH_CONNECT},
                        1);
            }

            mScaleDevice = new Scale(MainActivity.this);
        }
        if (mTempDevice == null) {
            mTempDevice = new Thermometer(MainActivity.this);
        }
        if (mTimeboxDevice == null) {
            mTimeboxDevice = new Timebox(MainActivity.this);
        }
        if (mSenstatDevice == null) {
            mSenstatDevice = new Senstat(MainActivity.this);
        }
        if (mRefractometerDevice == null) {
            mRefractometerDevice = new Refractometer(MainActivity.this);
        }
        if (mSensorData == null) {
            mSensorData = new SensorData(MainActivity.this, 13, 12, 12);
        }

        //Fetch the user altitude
        mLocationHelper = new LocationHelper(this);
        // Starts an altitude lookup now. The lookup is repeated every time the activity becomes
        // the top resumed activity.
        mLocationHelper.getAltitude();

        //Initialize NFC reader
        if (mNfcReader == null) {
            // NFC intents delivered to onNewIntent are forwarded to this reader.
            mNfcReader = new NfcReader(this);
        }

        //Check initial intent from TileService
        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // The flag sent by the quick-settings tile is only logged; no action follows from it
            // here.
            final boolean TILE_SERVICE_REQUEST_START = extras.getBoolean("EXTRA_TILE_SERVICE_REQUEST_START");
            Log.v(TAG, "TILE_SERVICE_REQUEST_START = " + (TILE_SERVICE_REQUEST_START ? "YES" : "NO"));
        }

        //Calculate and show shots made / package size in drawer menu
        updatePackageSize(false);
    }

    /**
     * Runs the resume work only when the activity becomes the top resumed activity. Before API 29,
     * onResume calls this method directly with true, so the super call is limited to API 29 and
     * later, where the framework callback exists. Each pass makes sure a user id exists, refreshes
     * the altitude, keeps the screen on, posts OnEvent(1) (paired with OnEvent(0) from onPause),
     * moves the week calendar to the saved application date and cleans the Notes folder.
     */
    @Override
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            super.onTopResumedActivityChanged(isTopResumedActivity);
        }
        if (!isTopResumedActivity) {
            return;
        }
        Log.w(TAG, "ON_RESUME");

        getUserProfile();

        //Update altitude
        mLocationHelper.getAltitude();

        //Keep application screen on only while active
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Notify components that the application is resumed
        EventBus.getDefault().post(new ApplicationEvent.OnEvent(1));

        //Set the week calendar start date to the application date
        EventBus.getDefault().post(new WeekCalendarEvent.SetStartDateEvent(CalendarHelper.getApplicationDateTime(this)));

        //Clean temporary files in Notes directory
        final String NOTES_DIRECTORY = getExternalFilesDir(null).getAbsolutePath() + "/Notes/";
        IOHelper.cleanDirectory(NOTES_DIRECTORY, 3000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Devices below API 29 have no top-resumed callback
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Forwarding with true keeps a single path for the resume work on every API level.
            onTopResumedActivityChanged(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.w(TAG, "ON_PAUSE");

        //Hint application screen off now that the application is backgrounded
        Window window = getWindow();
        // Clearing the keep-on flag lets the screen time out normally while the app is in the
        // background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Notify components that the application is paused
        EventBus.getDefault().post(new ApplicationEvent.OnEvent(0));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.w(TAG, "ON_DESTROY");

        // Unregistering first stops new events from reaching this activity while the devices below
        // are destroyed. The sensor event handler also returns early once the device fields are
        // null.
        EventBus.getDefault().unregister(this);

        // Each device is destroyed and its field nulled, in the same order in which onCreate
        // created them.
        mScaleDevice.destroy();
        mScaleDevice = null;

        mTempDevice.destroy();
        mTempDevice = null;

        mTimeboxDevice.destroy();
        mTimeboxDevice = null;

        mSenstatDevice.destroy();
        mSenstatDevice = null;

        mRefractometerDevice.destroy();
        mRefractometerDevice = null;

        mSensorData.destroy();
        mSensorData = null;

        mNfcReader.destroy();
        mNfcReader = null;

        if (mAlertPopup != null) {
            // The popup is hidden before the reference is dropped, so the dialog does not remain
            // on screen after the activity is gone.
            mAlertPopup.hide();
            mAlertPopup = null;
        }

        //Delete cache
        IOHelper.deleteCache(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Forwards NFC intents delivered to the already running activity to the reader.
        mNfcReader.handleIntent(intent);
    }

    /**
     * Starts the Play in-app review flow at most once per app version name. The version name saved
     * in pref_review_version_name is compared with the installed one, and the request is skipped
     * when they match. The preference is written only after a launched flow completes, so a failed
     * request leaves it unchanged and the flow is tried again on the next switch to the history
     * tab.
     */
    private void getReview() {
        String PACKAGE_VERSION = null;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            PACKAGE_VERSION = pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
        }

        final String reviewVersionName = PACKAGE_VERSION;
        final String reviewPreference = mPreferenceHelper.getString("pref_review_version_name", null);

        Log.v(TAG, "/REVIEW_VERSION_NAME /PKG " + reviewVersionName + " /REV " + reviewPreference);

        if (reviewPreference != null && reviewPreference.equals(reviewVersionName)) {
            return;
        }

        final ReviewManager manager = ReviewManagerFactory.create(getApplicationContext());
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    // launchReviewFlow needs an activity, so MainActivity.this is passed rather
                    // than the application context used to create the manager.
                    Task<Void> flow = manager.launchReviewFlow(MainActivity.this, reviewInfo);

                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // Completion of the flow does not say whether a review was left, so
                            // the version name is stored either way.
                            mPreferenceHelper.putString("pref_review_version_name", reviewVersionName);
                        }
                    });
                } else {
                    Log.v(TAG, "/TASK_ERROR " + task.getException());
                }
            }
        });
    }

    /**
     * Creates a user id on first run. When none is stored, an 8-character random string is saved
     * and scale support is switched on in preferences. On later runs the id is found and nothing
     * changes.
     */
    private void getUserProfile() {
        final String userId = mPreferenceHelper.getUserId();
        int count = 8;

        if (userId == null) {
            String newUserId = new RandomString(count, ThreadLocalRandom.current()).nextString();
            mPreferenceHelper.setUserId(newUserId);
            mPreferenceHelper.putBoolean("pref_scale_support", true);
        }
    }

    /*
     * Implement OnSettingsFragmentInteractionListener
     */
    @Override
    public void onSettingsFragmentTitleClick() {
        //Close fragment only
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            // A title click on a settings fragment acts as back. The top back-stack entry, added
            // by the four-argument showFragment, is popped; with no entry, the default back
            // handling runs, which can finish the activity. The five handlers below follow the
            // same rule.
            mFragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Implement OnThermometerSettingsFragmentInteractionListener
     */
    @Override
    public void onThermometerSettingsFragmentTitleClick() {
        //Close fragment only
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Implement OnScaleSettingsFragmentInteractionListener
     */
    @Override
    public void onScaleSettingsFragmentTitleClick() {
        //Close fragment only
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Implement OnTransducerSettingsFragmentInteractionListener
     */
    @Override
    public void onTransducerSettingsFragmentTitleClick() {
        //Close fragment only
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Implement OnRefractometerSettingsFragmentInteractionListener
     */
    @Override
    public void onRefractometerSettingsFragmentTitleClick() {
        //Close fragment only
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Implement OnHardwareFragmentInteractionListener
     */
    @Override
    public void onHardwareFragmentTitleClick() {
        //Close fragment only
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    /*
     * Show one of the main fragments and hide the others
     */
    private void showFragment(Fragment fragment) {
        // Switches main views by hiding all three and showing the chosen one in a single
        // transaction. The fragments are never recreated by a tab switch.
        mFragmentManager.beginTransaction().hide(mHistoryFragment).hide(mTimerFragment).hide(mBeansFragment).show(fragment).commit();
    }

    /**
     * Removes every fragment the manager holds, each in its own transaction. onCreate calls this
     * before adding the main fragments, so fragments restored from a previous instance do not pile
     * up in the container.
     */
    private void removeAllFragments() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (Fragment fragment : fragmentManager.getFragments()) {
            Log.v(TAG, "REMOVING_FRAGMENT_WITH_TAG_" + fragment.getTag());
            fragmentManager.beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Unlocks rotation unless pour-over mode is on; in that mode the orientation sensor stays
     * ignored.
     */
    private void setRequestedScreenOrientation() {
        if (!mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }
    }

    /*
     * Handle tab used for sort selection in BeansFragment
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnTabEvent event) {
        // Remembers the current beans tab, so the sort dialog and its result use the array slot
        // for that tab.
        mSelectedTab = event.getTab();
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnNfcEvent event) {
        // Only action 215 opens the refractometer screen, with data source 0. Other NFC actions
        // are ignored here.
        if (event.getAction() == 215) {
            Intent intent = new Intent(this, RefractometerActivity.class);
            intent.putExtra("EXTRA_DATA_SOURCE", 0);
            startActivity(intent);
        }
    }

    /*
     * Handle event() to receive messages from other application components
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnSensorEvent event) {
        // Mirrors sensor connection changes into mSensorConnectionState, the Bluetooth toolbar
        // icon and drawer rows 9 to 11. EventBus delivers on the posting thread, which need not be
        // the UI thread, so every view change goes through runOnUiThread while the state list is
        // written directly. Sources 1, 4 and 5 map to the scale, transducer and refractometer
        // rows; other sources only update their state slot and the icon.
        int eventAction = event.getAction();
        int eventSource = event.getSource();

        // Returns once the device helpers are gone, as after onDestroy, because the code below
        // calls into them.
        if (mScaleDevice == null && mSenstatDevice == null && mRefractometerDevice == null) {
            return;
        }

        //Update Bluetooth alert if active
        if (mAlertPopup != null && (mFragmentManager.getBackStackEntryCount() == 0)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAlertPopup.isShowing()) {
                        showSensorActionPopup(true);
                    }
                }
            });
        }

        // Action 2 stores 2 for the source, unlocks rotation unless pour-over mode is on, tints
        // the icon and writes the device's model name into its drawer row. Action 4 restores the
        // plain label, and restores the plain icon once no device is connected. Action 8 shows the
        // scanning icon only while nothing is connected. Action 11 only resets the icon when no
        // device is connected. Other actions are ignored.
        switch (eventAction) {
            case 2:
                mSensorConnectionState.set(eventSource, 2);
                if (!mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false)) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mToolbarMenu != null) {
                            mToolbarMenu.findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
                            mToolbarMenu.findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.colorAppDefaultLight)));
                        }

                        //Set drawer item hint when connected
                        if (eventSource == 1) {
                            // Row 9 is the scale row from initLeftDrawer. It is rebuilt with the
                            // four-argument constructor, with the scale's model name as its label.
                            mDrawerItems.set(9, new DrawerItem(2, R.drawable.ic_drawer_scale_24dp, true, mScaleDevice.getModelName()));
                        }
                        if (eventSource == 4) {
                            mDrawerItems.set(10, new DrawerItem(2, R.drawable.ic_drawer_transducer_24dp, true, mSenstatDevice.getModelName()));
                        }
                        if (eventSource == 5) {
                            mDrawerItems.set(11, new DrawerItem(2, R.drawable.ic_drawer_refractometer_24dp, true, mRefractometerDevice.getModelName()));
                        }
                        mDrawerItemAdapter.notifyDataSetChanged();
                    }
                });
                break;
            case 4:
                mSensorConnectionState.set(eventSource, 4);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getConnectedSensorCount() == 0 && mToolbarMenu != null) {
                            mToolbarMenu.findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                            mToolbarMenu.findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.md_black_1000)));
                        }

                        //Set drawer item hint when disconnected
                        if (eventSource == 1) {
                            mDrawerItems.set(9, new DrawerItem(2, R.drawable.ic_drawer_scale_24dp, "Scale"));
                        }
                        if (eventSource == 4) {
                            mDrawerItems.set(10, new DrawerItem(2, R.drawable.ic_drawer_transducer_24dp, "Transducer"));
                        }
                        if (eventSource == 5) {
                            mDrawerItems.set(11, new DrawerItem(2, R.drawable.ic_drawer_refractometer_24dp, "Refractometer"));
                        }
                        mDrawerItemAdapter.notifyDataSetChanged();
                    }
                });

                break;
            case 8:
                mSensorConnectionState.set(eventSource, 8);
                // Returning here skips the UI update, so a connected icon is not replaced by the
                // scanning icon while another sensor is still connected. Example: the scale is
                // connected and the transducer sends 8, so the count is 1 and the icon stays on
                // connected.
                if (getConnectedSensorCount() > 0) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mToolbarMenu != null) {
                            mToolbarMenu.findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
                            mToolbarMenu.findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.md_black_1000)));
                        }
                    }
                });
                break;
            case 11:
                mSensorConnectionState.set(eventSource, 11);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //Reset the toolbar icon when no sensor is connected
                        if (getConnectedSensorCount() == 0 && mToolbarMenu != null) {
                            mToolbarMenu.findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_24dp);
                            mToolbarMenu.findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.md_black_1000)));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /*
     * Handle event() to update the layout when the database has been changed
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnDatabaseEvent event) {
        // Reads the event as an array: info[0] is a table code, info[1] an action code and, where
        // needed, info[2] a row id. All are parsed from their string form, so a non-numeric entry
        // throws NumberFormatException. Changes to table 3 refresh the usage row, and action 3
        // also cancels the notification whose id is the row id. For table 1, action 2 refreshes
        // with a forced reset, and action 4 reloads the changed coffee.
        Object[] info = event.info; //Serialize event info
        int eventTable = Integer.parseInt(info[0].toString());
        int eventAction = Integer.parseInt(info[1].toString());

        if (eventTable == 3) {
            switch (eventAction) {
                case 1:
                case 2:
                    //Calculate and show shots made / package size in drawer menu
                    updatePackageSize(false);
                    break;
                case 3:
                    //Delete associated notifications
                    long rowId = Long.parseLong(info[2].toString());
                    NotificationHelper notificationHelper = new NotificationHelper(this);
                    notificationHelper.cancelNotification((int) rowId);

                    //Calculate and show shots made / package size in drawer menu
                    updatePackageSize(false);
                    break;
                case 4:
                    //Calculate and show shots made / package size in drawer menu
                    updatePackageSize(false);
                    break;
                default:
                    break;
            }
        }

        if (eventTable == 1) {
            switch (eventAction) {
                case 2:
                    //Calculate and show shots made / package size in drawer menu
                    updatePackageSize(true);
                    break;
                case 4:
                    int rowId = (int) Long.parseLong(info[2].toString());
                    Object[] coffee = mCoffeeDatabase.getCoffee(rowId);

                    // Only a row whose field 22 equals 2 becomes the selected coffee; any other
                    // edited coffee leaves mCoffeeId, the titles and the usage row unchanged. The
                    // toolbar is retitled only when the timer or beans view is showing, because
                    // the history view shows a date instead.
                    if (Integer.parseInt(coffee[22].toString()) == 2) {
                        //Update coffee and title
                        mCoffeeId = rowId;
                        mCoffee = coffee;

                        //Update title with selected coffee from beans list
                        String coffeeNameString = coffee[1].toString();
                        if (coffeeNameString.equals("-")) {
                            coffeeNameString = "Unknown beans";
                        }
                        mBeansFragmentTitle = coffeeNameString;
                        mTimerFragmentTitle = coffeeNameString;
                        if (mSelectedView == 1 || mSelectedView == 2) {
                            setToolbarTitle(coffeeNameString, 0);
                        }

                        //Calculate and show shots made / package size in drawer menu
                        updatePackageSize(true);
                    }

                    //Unlock orientation when changing beans
                    if (!mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false)) {
                        // Runs for every action-4 coffee event, whether or not that coffee became
                        // the selected one.
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }

                    break;
                default:
                    break;
            }
        }

    }

    /*
     * Enables showing different fragments between any of the main window fragments
     * Fragments grows on the backstack, thus the back button can hide the current fragment
     */
    public void showFragment(Fragment fragment, int id, String tag, int type) {
        // Pushes a settings-type fragment into fragment_container, above the main views, and onto
        // the back stack, passing the drawer position as the 'id' argument. A fragment already on
        // the stack is popped first; the pop is queued ahead of the new transaction, so normally
        // only one fragment is stacked. Type 0 slides in from the right, type 1 uses the popup
        // animation and any other type adds without animation. The pop-exit animation runs when
        // back removes the fragment.
        Bundle args = new Bundle();
        args.putInt("id", id);
        fragment.setArguments(args);

        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        mFragmentTransaction = fragmentManager.beginTransaction();

        switch (type) {
            case 0:
                mFragmentTransaction.setCustomAnimations(R.anim.slide_in_right, 0, 0, R.anim.slide_out_left);
                break;
            case 1:
                mFragmentTransaction.setCustomAnimations(R.anim.popup_show, 0, 0, R.anim.popup_hide);
                break;
        }

        mFragmentTransaction.add(R.id.fragment_container, fragment, tag);
        mFragmentTransaction.addToBackStack(tag);
        mFragmentTransaction.commit();
    }

    /**
     * A rotation to landscape opens the pressure profiling screen. SINGLE_TOP together with
     * CLEAR_TOP reuses an existing instance instead of stacking another one.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        //Open pressure profiling when rotated to landscape
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Intent intent = new Intent(this, PressureProfilingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /*
     * All application events that require a result required from another activity is handled here
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        // Handles three request codes independently. Bluetooth enable with RESULT_OK sends sensor
        // request 1 to target 0 (all sensors), the same request the Scan button sends. Google
        // sign-in passes the result intent to handleGoogleSignIn. Drive authorization posts
        // OnGoogleApiEvent(2) only when the result has extras and either no errorCode or an
        // errorCode of 0.
        super.onActivityResult(requestCode, resultCode, resultIntent);

        if (requestCode == ApplicationTypes.BLUETOOTH_REQUEST_ENABLE && resultCode == RESULT_OK) {
            Log.v(TAG, "BLUETOOTH_REQUEST_ENABLE");
            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1);
            event.setTarget(0); //Broadcast to all sensors
            EventBus.getDefault().post(event);
        }

        if (requestCode == GoogleApiHelper.REQUEST_SIGN_IN) {
            Log.v(TAG, "/REQUEST_SIGN_IN");
            com.google.android.gms.tasks.Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(resultIntent);
            handleGoogleSignIn(task);
        }

        if (requestCode == GoogleApiHelper.REQUEST_AUTHORIZATION) {
            Log.v(TAG, "/REQUEST_AUTHORIZATION");
            Bundle bundle = (resultIntent != null) ? resultIntent.getExtras() : null;
            if (bundle != null) {
                int errorCode = 0;
                if (bundle.containsKey("errorCode")) {
                    errorCode = bundle.getInt("errorCode");
                }
                Log.e(TAG, "errorCode=" + errorCode);

                if (errorCode == 0) {
                    EventBus.getDefault().post(new ApplicationEvent.OnGoogleApiEvent(2));
                }
            }
        }
    }

    /*
     * Check whether a fragment is shown on the back stack
     */
    public boolean fragmentVisible() {
        // True while a fragment pushed by showFragment is on the back stack. The bottom navigation
        // refuses tab switches in that case.
        return (getSupportFragmentManager().getBackStackEntryCount() != 0);
    }

    /*
     * Handle the scale button press by subscribing to keyboard events and sending a hardware button press event to the timer fragment
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // In the timer view (mSelectedView 1), a volume-up press posts OnEvent(3), and volume-down
        // presses are consumed so the volume does not change. Outside that case, volume-up and
        // Enter are consumed for every action, and all other keys, including volume-down outside
        // the timer view, go to the default dispatch. Example: releasing volume-up in the timer
        // view skips the first block but is still consumed by the second check.
        final int KEY_CODE = event.getKeyCode();
        Log.v(TAG, "/KEY_CODE " + KEY_CODE);

        //Subscribe to key events if in correct window
        if (mSelectedView == 1) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_VOLUME_UP:
                        EventBus.getDefault().post(new ApplicationEvent.OnEvent(3));
                        return true;
                    case KeyEvent.KEYCODE_VOLUME_DOWN:
                        return true;
                }
            }
        }

        if (KEY_CODE == KeyEvent.KEYCODE_VOLUME_UP || KEY_CODE == KeyEvent.KEYCODE_ENTER) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }

    }

    /**
     * Logs each permission result and counts the request as accepted only if every entry was
     * granted; an empty result array counts as accepted. Only request code 815, used by the Scan
     * button's permission check, leads to a Bluetooth scan request. Codes 0 and 1 from onCreate
     * are only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        boolean accepted = true;
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = (grantResults[i] == PackageManager.PERMISSION_GRANTED);
            Log.v(TAG, permissions[i] + " = " + (granted ? "GRANTED" : "DENIED"));

            if (!granted) {
                accepted = false;
            }
        }

        if (requestCode == 815 && accepted) {
            //Post bluetooth scanning service request
            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1);
            event.setTarget(0); //Broadcast to all sensors
            EventBus.getDefault().post(event);
        }
    }

    /*
     * Manage Google API and return a GoogleSignInAccount that can be used for API calls
     */
    private void handleGoogleSignIn(com.google.android.gms.tasks.Task<GoogleSignInAccount> task) {
        // Unpacks the sign-in task. On success, Drive saving is turned on in preferences, the
        // account is handed to the Google API helper, Drive scope permissions are requested and
        // OnGoogleApiEvent(1) is posted. On ApiException, the Drive preference is turned off and
        // the status code is logged.
        try {
            GoogleSignInAccount account = task.getResult(ApiException.class);

            Log.i(TAG, "SIGN_IN: SUCCESS (" + account.getEmail() + ")");
            mPreferenceHelper.putBoolean("pref_save_to_google_drive", true);

            //Request Google Drive scopes
            mGoogleApiHelper.setAccount(account);
            mGoogleApiHelper.requestPermissions(account);

            //Notify components that the Google account is signed in
            EventBus.getDefault().post(new ApplicationEvent.OnGoogleApiEvent(1));
        } catch (ApiException e) {
            Log.w(TAG, "SIGN_IN: FAILED (" + e.getStatusCode() + ")");
            mPreferenceHelper.putBoolean("pref_save_to_google_drive", false);
        }
    }

    /*
     * Main drawer menu with date, coffee, statistics, hardware, sensor and settings items
     */
    private void initLeftDrawer() {
        //Fetch screen properties
        final Point size = LayoutHelper.getWindowSize(this, false);

        //Note: These items will only be updated when the drawer menu is opened..
        String humanDate = CalendarHelper.getDateWithFormat(CalendarHelper.getApplicationDate(MainActivity.this), "MMMM d, yyyy");

        //Allocate drawer list items and separators
        ArrayList<DrawerItem> drawerItems = new ArrayList<>();
        // Rows are addressed by position throughout the class. Positions 0 and 16 are type-3 rows
        // and 2 and 13 are type-4 rows. Position 1 is the logo row, which opens a web link; 3 is
        // the date, 4 coffee, 5 package usage, 6 statistics, 7 hardware, 8 the Bluetooth header, 9
        // to 12 the four sensors, 14 settings and 15 help.
        drawerItems.add(new DrawerItem(3));
        drawerItems.add(new DrawerItem(0, R.drawable.ic_espresso_log_logo_24dp, "Espresso Log"));
        drawerItems.add(new DrawerItem(4));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_calendar_today_24dp, humanDate));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_beans_24dp, "Coffee"));
        //Note: Package usage is updated in updatePackageSize()
        drawerItems.add(new DrawerItem(5, 250, 0, "0 shots, 0 g of 0 g used"));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_chart_box_outline_24dp, "Statistics"));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_grinder_24dp, "Hardware"));
        drawerItems.add(new DrawerItem(1, R.drawable.ic_btle_24dp, "Bluetooth devices"));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_drawer_scale_24dp, "Scale"));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_drawer_transducer_24dp, "Transducer"));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_drawer_refractometer_24dp, "Refractometer"));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_drawer_thermometer_24dp, "Thermometer"));
        drawerItems.add(new DrawerItem(4));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_settings_24dp, "Settings"));
        drawerItems.add(new DrawerItem(2, R.drawable.ic_help_outline, "Help"));
        drawerItems.add(new DrawerItem(3));

        //Implement drawer array as a field for the main activity class
        mDrawerItems = drawerItems;

        //Setup drawer view that hosts the drawerItem adapter
        mDrawerItemAdapter = new DrawerItemAdapter(MainActivity.this, R.layout.drawer_row_item, drawerItems);

        //Inflate drawer components, set adapter and list item on click listener
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);

        //Apply size from screen properties
        ViewGroup.LayoutParams params = mDrawerList.getLayoutParams();
        // The drawer takes three quarters of the window width, rounded: a window 1080 pixels wide
        // gives an 810-pixel drawer.
        params.width = Math.round(size.x * 0.75f);
        mDrawerList.setLayoutParams(params);

        mDrawerList.setAdapter(mDrawerItemAdapter);
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Log.v(TAG, "position=" + position);
                // A click only checks the row and closes the drawer. The matching action runs in
                // onDrawerClosed, after the drawer has finished closing.
                mDrawerList.setItemChecked(position, true);
                mDrawerList.setSelection(position);

                //Note: The selected item is handled at onDrawerClosed()
                mDrawerLayout.closeDrawer(mDrawerList, true);
            }
        });

        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {

            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                // Dispatches on the row checked by the click handler, then unchecks it so that a
                // later close without a click matches no case. Rows without a case, such as
                // separators and the Bluetooth header, fall to the default branch.
                final int SELECTED_ITEM = mDrawerList.getCheckedItemPosition();
                switch (SELECTED_ITEM) {
                    case 4: //Coffee activity
                        Intent intentBeans = new Intent(MainActivity.this, CoffeeActivity.class);
                        intentBeans.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentBeans.putExtra("EXTRA_COFFEE_ID", mCoffeeId);
                        startActivity(intentBeans);
                        break;
                    case 5: //Coffee package weight and usage
                        showPackageSizeDialog();
                        break;
                    case 6: //Statistics activity
                        Intent intentStatistics = new Intent(MainActivity.this, StatisticsActivity.class);
                        intentStatistics.putExtra("EXTRA_SECTION", 1);
                        startActivity(intentStatistics);
                        break;
                    case 7: //Hardware activity to create and manage grinders
                        Intent intentHardware = new Intent(MainActivity.this, HardwareActivity.class);
                        intentHardware.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intentHardware);
                        break;
                    case 9: //Scale settings fragment
                        ScaleFragment scaleFragment = new ScaleFragment();
                        String scaleTag = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_SCALE";
                        // Each settings fragment gets its drawer position as the 'id' argument and
                        // a fixed tag, which also serves as the back-stack name.
                        showFragment(scaleFragment, SELECTED_ITEM, scaleTag, 0);
                        break;
                    case 10: //Transducer settings fragment
                        TransducerFragment senstatFragment = new TransducerFragment();
                        String senstatTag = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_TRANSDUCER";
                        showFragment(senstatFragment, SELECTED_ITEM, senstatTag, 0);
                        break;
                    case 11: //Refractometer settings fragment
                        RefractometerFragment refractometerFragment = new RefractometerFragment();
                        String refractometerTag = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_REFRACTOMETER";
                        showFragment(refractometerFragment, SELECTED_ITEM, refractometerTag, 0);
                        break;
                    case 12: //Thermometer settings fragment
                        ThermometerFragment thermometerFragment = new ThermometerFragment();
                        String thermometerTag = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_THERMOMETER";
                        showFragment(thermometerFragment, SELECTED_ITEM, thermometerTag, 0);
                        break;
                    case 3: //Date picker
                        showDatePickerPopup();
                        break;
                    case 1: //Open URL
                        Uri uri = Uri.parse("https://www.brewing-notes.example");
                        if (uri != null) {
                            Intent intentUrl = new Intent(Intent.ACTION_VIEW);
                            intentUrl.setData(uri);
                            startActivity(intentUrl);
                        }
                        break;
                    case 14: //SettingsFragment - general settings
                        SettingsFragment settingsFragment = new SettingsFragment();
                        String settingsTag = "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_MAIN";
                        showFragment(settingsFragment, SELECTED_ITEM, settingsTag, 0);
                        break;
                    case 15: //Open Help activity
                        Intent intentHelp = new Intent(MainActivity.this, HelpActivity.class);
                        // The help screen opens on the section of the current main view (0, 1 or
                        // 2).
                        intentHelp.putExtra("EXTRA_SECTION", mSelectedView);
                        startActivity(intentHelp);
                        break;
                    default:
                        break;
                }
                mDrawerList.setItemChecked(SELECTED_ITEM, false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The toggle listens to the drawer to keep the toolbar navigation icon in step with it;
        // syncState applies the drawer's current open or closed state immediately.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar, R.string.app_name, R.string.app_name);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerToggle.syncState();
    }

    /*
     * Date picker to jump to a selected application date
     */
    private void showDatePickerPopup() {
        // Opens a date picker preset to the application date. On confirm, the date string is
        // rebuilt with a one-based month, because DatePicker months start at 0: month 2 and day 5
        // become '-03-05'. The parsed date is posted as SetSelectedDateEvent, which
        // setSelectedDate in this class also receives to retitle the toolbar and save the date.
        // Drawer row 3 is then rewritten in 'MMMM d, yyyy' form.
        AlertHelper.createAlertDialogWithDatePicker(MainActivity.this, "Application date\nJump to the selected date",
                CalendarHelper.getShortDate(CalendarHelper.getApplicationDate(this)), "yyyy-MM-dd", true, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, final int year, final int month, final int day) {
                        //Create a date string from date picker result
                        final String date = String.format("%d-%02d-%02d", year, month + 1, day);
                        final DateTime dt = CalendarHelper.dateTimeFromString(date, "yy-MM-dd");

                        //Scroll week calendar to the selected date and update _history fragment view
                        EventBus.getDefault().post(new WeekCalendarEvent.SetSelectedDateEvent(dt));
                        Log.v(TAG, "showDatePickerPopup() " + "date=" + date + "dt=" + dt);

                        //Update drawer item for date
                        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMMM d, yyyy");
                        mDrawerItems.set(3, new DrawerItem(2, R.drawable.ic_calendar_24dp, fmt.print(dt)));
                        mDrawerItemAdapter.notifyDataSetChanged();
                    }
                });
    }

    /*
     * Dialog used to open an external URL stored for the selected coffee
     */
    private void showExternalLinkPopup() {
        // Reloads the selected coffee and builds a popup for the link in field 12. The host name
        // is shown as the message; only when a host is found is a Visit button added, which opens
        // the full link and clears mAlertPopup.
        mCoffee = mCoffeeDatabase.getCoffee(mCoffeeId);
        final Uri uri = Uri.parse(mCoffee[12].toString());
        final String HOST = uri.getHost();

        final AlertPopup popup = new AlertPopup(MainActivity.this, false);
        popup.setImage(R.drawable.ic_external_link_24dp);
        popup.setTitle("External link");
        String message = (HOST != null) ? HOST : "Not available";
        popup.setMessage(message);
        if (HOST != null) {
            popup.setButtonText(0, "Visit");
            popup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    startActivity(intent);
                    popup.hide();
                    mAlertPopup = null;
                }
            });
        }
        mAlertPopup = popup;

        popup.show();
    }


    /*
     *  Dialog for viewing and managing Bluetooth devices
     */
    private void showSensorActionPopup(boolean isUpdate) {
        // Builds or refreshes the Bluetooth popup from live device state. Button 0 acts on all
        // devices. Buttons 1 to 3 are cleared, then filled in order for each supported device
        // among scale, transducer and refractometer, so an unsupported device moves the ones after
        // it up a slot. With isUpdate true, the content is updated but the popup is not shown;
        // sensor events use this to refresh a popup that is already open.
        if (isFinishing()) {
            return;
        }

        if (mAlertPopup == null) {
            mAlertPopup = new AlertPopup(MainActivity.this, DialogFragment.STYLE_NO_TITLE, false);
        }

        mAlertPopup.setImage(R.drawable.ic_btle_24dp);
        mAlertPopup.setImageColor("#1976D2");
        mAlertPopup.setTitle("Bluetooth devices");

        // Counts only the three Bluetooth devices; the thermometer is not included. Example: a
        // scanning scale and a connected refractometer give '1 scanning, 1 connected'. With
        // nothing scanning, the message is 'N connected', including '0 connected'.
        int total = 0;
        int scanning = 0;
        int connected = 0;
        if (mScaleDevice.getSupport()) {
            ++total;
        }

        if (mScaleDevice.isScanning()) {
            ++scanning;
        }

        if (mScaleDevice.isConnected()) {
            ++connected;
        }

        if (mSenstatDevice.getSupport()) {
            ++total;
        }

        if (mSenstatDevice.isScanning()) {
            ++scanning;
        }

        if (mSenstatDevice.isConnected()) {
            ++connected;
        }

        if (mRefractometerDevice.getSupport()) {
            ++total;
        }

        if (mRefractometerDevice.isScanning()) {
            ++scanning;
        }

        if (mRefractometerDevice.isConnected()) {
            ++connected;
        }

        Log.v(TAG, "scanning=" + scanning + ", connected=" + connected);

        if (scanning > 0) {
            if (connected > 0) {
                mAlertPopup.setMessage(String.format("%d scanning, %d connected", scanning, connected));
            } else {
                mAlertPopup.setMessage(String.format("%d scanning", scanning));
            }
        } else {
            mAlertPopup.setMessage(String.format("%d connected", connected));
        }

        // With nothing scanning or connected, button 0 starts a scan on all devices after a
        // permission check with code 815 and an adapter check. Otherwise it stops scanning
        // (request 9) and then disconnects (request 3) on every device.
        if (scanning == 0 && connected == 0) {
            mAlertPopup.setButtonText(0, R.drawable.ic_btle_large_24dp, "All enabled\n" + String.format("%d devices", total), "Scan", null, R.color.strokeColorPopupButton, R.color.md_white_1000);
            mAlertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Check Bluetooth permissions and adapter state
                    if (IOHelper.checkPermissions(MainActivity.this, 815, BluetoothHelper.BLUETOOTH_PERMISSIONS)) {
                        if (BluetoothHelper.isAdapterEnabled(MainActivity.this, true)) {
                            //Post bluetooth scanning service request
                            ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(1);
                            event.setTarget(0); //Broadcast to all sensors
                            EventBus.getDefault().post(event);
                        }
                    }
                }
            });
        } else {
            mAlertPopup.setButtonText(0, R.drawable.ic_btle_large_24dp, "All devices\n" + String.format("%d enabled", total), "Stop", null, R.color.md_white_1000, R.color.colorAlertPopupButton);
            mAlertPopup.setButtonOnClickListener(0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Post bluetooth stop scanning request
                    ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(9);
                    event.setTarget(0); //Broadcast to all sensors
                    EventBus.getDefault().post(event);

                    //Post bluetooth disconnect
                    ApplicationEvent.OnSensorEvent event2 = new ApplicationEvent.OnSensorEvent(3);
                    event2.setTarget(0); //Broadcast to all sensors
                    EventBus.getDefault().post(event2);
                }
            });
        }


        int index = 1;

        //Empty remaining sensor buttons
        for (int i = index; i < 4; i++) {
            // Slots 1 to 3 are blanked first, so a device that is no longer supported leaves no
            // stale button.
            mAlertPopup.setButtonText(i, null, null, null, null, null, null);
        }

        if (mScaleDevice.getSupport()) {
            String description = "";
            String action = "";
            int intent = 0;

            // Connection states 0 to 3 choose the label, the button text and the request posted on
            // click. State 0 offers Scan (request 1), state 1 offers Stop (request 9), and states
            // 2 and 3 offer Stop (request 3). Any other state leaves an empty label and action
            // with request 0.
            switch (mScaleDevice.getConnectionState()) {
                case 0:
                    description = mScaleDevice.getModelName() + "\nDisconnected";
                    action = "Scan";
                    intent = 1;
                    break;
                case 1:
                    description = mScaleDevice.getModelName() + "\nScanning";
                    action = "Stop";
                    intent = 9;
                    break;
                case 2:
                    description = mScaleDevice.getModelName() + "\nConnecting";
                    action = "Stop";
                    intent = 3;
                    break;
                case 3:
                    description = mScaleDevice.getModelName() + "\nConnected";
                    action = "Stop";
                    intent = 3;
                    break;
                default:
                    break;
            }

            // Scan buttons use the outline stroke color on white; every other button, including
            // one with an empty action, uses the alert button fill color.
            mAlertPopup.setButtonText(index, R.drawable.ic_drawer_scale_24dp, description, action, null, (action.equals("Scan")) ? R.color.strokeColorPopupButton : R.color.md_white_1000, (!action.equals("Scan")) ? R.color.colorAlertPopupButton : R.color.md_white_1000);
            final int finalIntent = intent;
            mAlertPopup.setButtonOnClickListener(index, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Post bluetooth service request
                    ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(finalIntent);
                    // Target 1 addresses only the scale, the same number the scale uses as its
                    // source in onEvent(OnSensorEvent).
                    event.setTarget(1);
                    EventBus.getDefault().post(event);
                }
            });

            index++;
        }

        if (mSenstatDevice.getSupport()) {
            String description = "";
            String action = "";
            int intent = 0;

            switch (mSenstatDevice.getConnectionState()) {
                case 0:
                    description = mSenstatDevice.getModelName() + "\nDisconnected";
                    action = "Scan";
                    intent = 1;
                    break;
                case 1:
                    description = mSenstatDevice.getModelName() + "\nScanning";
                    action = "Stop";
                    intent = 9;
                    break;
                case 2:
                    description = mSenstatDevice.getModelName() + "\nConnecting";
                    action = "Stop";
                    intent = 3;
                    break;
                case 3:
                    description = mSenstatDevice.getModelName() + "\nConnected";
                    action = "Stop";
                    intent = 3;
                    break;
                default:
                    break;
            }

            mAlertPopup.setButtonText(index, R.drawable.ic_drawer_transducer_24dp, description, action, null, (action.equals("Scan")) ? R.color.strokeColorPopupButton : R.color.md_white_1000, (!action.equals("Scan")) ? R.color.colorAlertPopupButton : R.color.md_white_1000);

            final int finalIntent = intent;
            mAlertPopup.setButtonOnClickListener(index, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Post bluetooth service request
                    ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(finalIntent);
                    event.setTarget(4);
                    EventBus.getDefault().post(event);
                }
            });

            index++;
        }

        if (mRefractometerDevice.getSupport()) {
            String description = "";
            // These defaults differ from the scale and transducer blocks, but the default branch
            // resets them to an empty action and request 0, so each state ends up the same as for
            // the other devices.
            String action = "Stop";
            int intent = 3;

            switch (mRefractometerDevice.getConnectionState()) {
                case 0:
                    description = mRefractometerDevice.getModelName() + "\nDisconnected";
                    action = "Scan";
                    intent = 1;
                    break;
                case 1:
                    description = mRefractometerDevice.getModelName() + "\nScanning";
                    action = "Stop";
                    intent = 9;
                    break;
                case 2:
                    description = mRefractometerDevice.getModelName() + "\nConnecting";
                    action = "Stop";
                    intent = 3;
                    break;
                case 3:
                    description = mRefractometerDevice.getModelName() + "\nConnected";
                    action = "Stop";
                    intent = 3;
                    break;
                default:
                    action = "";
                    intent = 0;
                    break;
            }

            mAlertPopup.setButtonText(index, R.drawable.ic_drawer_refractometer_24dp, description, action, null, (action.equals("Scan")) ? R.color.strokeColorPopupButton : R.color.md_white_1000, (!action.equals("Scan")) ? R.color.colorAlertPopupButton : R.color.md_white_1000);
            final int finalIntent = intent;
            mAlertPopup.setButtonOnClickListener(index, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Post bluetooth service request
                    ApplicationEvent.OnSensorEvent event = new ApplicationEvent.OnSensorEvent(finalIntent);
                    event.setTarget(5);
                    EventBus.getDefault().post(event);
                }
            });

            index++;
        }

        Log.v(TAG, "update=" + isUpdate + ", showing=" + mAlertPopup.isShowing());

        // A non-update call shows the popup only if it is not already on screen.
        if (!isUpdate && !mAlertPopup.isShowing()) {
            mAlertPopup.show();
        }
    }

    //Implement the Search hints database
    private void initSearchView() {
        // Sets up the toolbar search field. It is called from onCreateOptionsMenu because it needs
        // mToolbarMenu. The field is sized from the window and bound to this activity's searchable
        // configuration, and it is offered hashtag suggestions. This activity is its query
        // listener, so every keystroke and every submit is posted as an OnSearchEvent.
        Point size = LayoutHelper.getWindowSize(this, true);

        //Associate searchable configuration with the SearchView..
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final int SEARCH_ID = R.id.action_search;

        mSearchView = (ArrayAdapterSearchView) mToolbarMenu.findItem(SEARCH_ID).getActionView();
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, MainActivity.class)));
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setPointSize(size);
        mSearchView.setQueryHint("Search...");
        mSearchView.setOnQueryTextListener(this);

        //Set search hashtag suggestions
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.dialog_auto_complete_search, ApplicationTypes.SEARCH_HASTAGS);
        mSearchView.setAutoCompleteSuggestionsAdapter(adapter);

        //Clear button (default has magnification icon)
        ImageView closeButton = mSearchView.findViewById(R.id.search_close_btn);
        // The close button is replaced so that it clears the text, collapses the field and posts a
        // null search.
        closeButton.setImageResource(R.drawable.ic_close_24dp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Clear query
                mSearchView.setText("");
                mSearchView.setQuery("", false);
                //Collapse the action view
                mSearchView.onActionViewCollapsed();
                EventBus.getDefault().post(new ApplicationEvent.OnSearchEvent(null));
            }
        });

        mSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                String suggestion = adapterView.getAdapter().getItem(position).toString();
                mSearchView.setText(suggestion);

            }
        });

    }

    /*
     * Use the SearchViewQueryTextListener to perform the search and navigate to selected item
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        EventBus.getDefault().post(new ApplicationEvent.OnSearchEvent(query));
        // Returning false leaves the default submit handling to the SearchView.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        EventBus.getDefault().post(new ApplicationEvent.OnSearchEvent(newText));
        return false;
    }

    /*
     * Save the selected bean sort column and order and notify the beans list
     */
    @Override
    public void onStringPickerDialogPositiveButtonClick(int requestCode, int[] values) {
        // Stores the picked column and order in the slot of the current beans tab, saves both
        // arrays and posts [tab, column, order] so the beans list can re-sort. Other dialog
        // request codes are ignored here; the package size dialog reports back through a fragment
        // result listener instead.
        if (requestCode == StringPickerDialogFragment.DIALOG_BEANS_SORT) {
            mSortColumnIndex[mSelectedTab] = values[0];
            mSortOrderIndex[mSelectedTab] = values[1];
            mPreferenceHelper.putIntArray("pref_bean_sort_column_index", mSortColumnIndex);
            mPreferenceHelper.putIntArray("pref_bean_sort_order_index", mSortOrderIndex);
            EventBus.getDefault().post(new ApplicationEvent.OnSortEvent(new Object[] {mSelectedTab, values[0], values[1]}));
        }
    }

    /*
     * Implement the Toolbar items and perform actions associated with each click item
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu reference is kept for icon updates from sensor events. Until this line runs,
        // mToolbarMenu is null, which the icon code checks for.
        mToolbarMenu = menu;

        boolean groupDividerEnabled = true;
        MenuCompat.setGroupDividerEnabled(menu, groupDividerEnabled);

        initSearchView();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.v(TAG, "onPrepareOptionsMenu() - view=" + mSelectedView);

        // Runs each time the menu is prepared, so item visibility and the Bluetooth icon follow
        // the current view.
        updateToolbarItems(mSelectedView);

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows search in the history view, Bluetooth and brew control in the timer view, and add and
     * sort in the beans view; grinders stays hidden in all three. The navigation divider is hidden
     * only in the timer view. The icon then follows mSensorConnectionState: any slot at 2 gives
     * the connected icon, otherwise any slot at 8 gives the scanning icon, otherwise the icon is
     * left as it is. Example: states [4, 8, 2] give the connected icon.
     */
    private void updateToolbarItems(int index) {
        if (mToolbarMenu == null) {
            return;
        }

        switch (index) {
            case 0:
                mToolbarMenu.findItem(R.id.action_search).setVisible(true);
                mToolbarMenu.findItem(R.id.action_add).setVisible(false);
                mToolbarMenu.findItem(R.id.show_grinders).setVisible(false);
                mToolbarMenu.findItem(R.id.action_bluetooth).setVisible(false);
                mToolbarMenu.findItem(R.id.action_brew_control).setVisible(false);
                mToolbarMenu.findItem(R.id.action_sort).setVisible(false);
                findViewById(R.id.divider_navigation).setVisibility(View.VISIBLE);
                break;
            case 1:
                mToolbarMenu.findItem(R.id.action_search).setVisible(false);
                mToolbarMenu.findItem(R.id.action_add).setVisible(false);
                mToolbarMenu.findItem(R.id.show_grinders).setVisible(false);
                mToolbarMenu.findItem(R.id.action_bluetooth).setVisible(true);
                mToolbarMenu.findItem(R.id.action_brew_control).setVisible(true);
                mToolbarMenu.findItem(R.id.action_sort).setVisible(false);
                findViewById(R.id.divider_navigation).setVisibility(View.INVISIBLE);
                break;
            case 2:
                mToolbarMenu.findItem(R.id.action_search).setVisible(false);
                mToolbarMenu.findItem(R.id.action_add).setVisible(true);
                mToolbarMenu.findItem(R.id.show_grinders).setVisible(false);
                mToolbarMenu.findItem(R.id.action_bluetooth).setVisible(false);
                mToolbarMenu.findItem(R.id.action_brew_control).setVisible(false);
                mToolbarMenu.findItem(R.id.action_sort).setVisible(true);
                findViewById(R.id.divider_navigation).setVisibility(View.VISIBLE);
                break;
        }

        Log.v(TAG, "connectionState=" + mSensorConnectionState);

        if (mSensorConnectionState.contains(2)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToolbarMenu.findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_connected_24dp);
                    mToolbarMenu.findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.colorAppDefaultLight)));
                }
            });
        } else if (mSensorConnectionState.contains(8)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mToolbarMenu.findItem(R.id.action_bluetooth).setIcon(R.drawable.ic_btle_scanning_24dp);
                    mToolbarMenu.findItem(R.id.action_bluetooth).setIconTintList(ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.md_black_1000)));
                }
            });
        }
    }

    /**
     * Add acts only in the beans view, opening the coffee editor with id -1 for a new coffee.
     * Grinders opens the grinder screen with id -1, and Bluetooth opens the device popup. Brew
     * control opens with method 9 in pour-over mode and 3 otherwise. Sort opens a two-column
     * picker set to the current tab's saved column and order.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_add) {
            switch (mSelectedView) {
                case 2:
                    Intent intent = new Intent(this, CoffeeActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    //Open the coffee activity for a new coffee
                    intent.putExtra("EXTRA_COFFEE_ID", -1);
                    startActivity(intent);
                    break;
                default:
                    break;
            }

            return true;
        }

        if (id == R.id.show_grinders) {
            Intent intent = new Intent(this, GrindersActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXTRA_GRINDER_ID", -1); //Add new grinder
            startActivity(intent);

            return true;
        }

        if (id == R.id.action_bluetooth) {
            showSensorActionPopup(false);

            return true;
        }

        if (id == R.id.action_brew_control) {
            //Open brew control for the current brew mode
            boolean pourOverMode = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);

            Intent intent = new Intent(this, BrewControlActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("EXTRA_BREW_METHOD", (pourOverMode) ? 9 : 3);
            startActivity(intent);
        }

        if (id == R.id.action_sort) {
            String title = String.format("Sort %s beans\nSelect sort column and order", (mSelectedTab == 0 ? "cellar" : "archived"));
            String[] sortOrder = new String[] { "Ascending", "Descending" };
            StringPickerDialogFragment stringPickerDialog = new StringPickerDialogFragment(
                    StringPickerDialogFragment.DIALOG_BEANS_SORT,
                    StringPickerDialogFragment.PARENT_ACTIVITY,
                    title,
                    CoffeeDatabase.BEAN_SORT_COLUMN_LABELS,
                    mSortColumnIndex[mSelectedTab],
                    sortOrder,
                    mSortOrderIndex[mSelectedTab]
            );
            Bundle args = new Bundle();
            // The request key names the dialog in its arguments. The result comes back through
            // onStringPickerDialogPositiveButtonClick with DIALOG_BEANS_SORT.
            args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_BEANS_SORT");
            stringPickerDialog.setArguments(args);
            stringPickerDialog.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /*
     * Bottom navigation listener switching between the History, Timer and Beans views
     */
    private NavigationBarView.OnItemSelectedListener mOnItemSelectedListener = new NavigationBarView.OnItemSelectedListener() {
        // Tab switches are refused while a settings fragment is stacked. The tab is matched by its
        // title text, so a title other than 'History', 'Timer' or 'Beans' gives index -1 and
        // returns false, leaving the selection unchanged. History and beans lock the orientation,
        // while timer unlocks it unless pour-over mode is on. Switching to history also runs the
        // review check.
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if (fragmentVisible()) return false;

            String[] sections = new String[] {
                    "History", "Timer", "Beans"
            };
            int menuTitleIndex = Arrays.asList(sections).indexOf(item.getTitle());

            switch (menuTitleIndex) {
                case 0:
                    showFragment(mHistoryFragment);
                    mSelectedView = 0;
                    updateToolbarItems(0);
                    setToolbarTitle(mHistoryFragmentTitle, 0);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    getReview();
                    return true;
                case 1:
                    showFragment(mTimerFragment);
                    mSelectedView = 1;
                    updateToolbarItems(1);
                    setToolbarTitle(mTimerFragmentTitle, 0);
                    setRequestedScreenOrientation();
                    if (!mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                    return true;
                case 2:
                    showFragment(mBeansFragment);
                    mSelectedView = 2;
                    updateToolbarItems(2);
                    setToolbarTitle(mBeansFragmentTitle, 0);
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                    return true;
            }

            return false;
        }
    };

    //Changes at the calendar fragment - update title and separator
    @Subscribe
    public void onDateClick(WeekCalendarEvent.OnDateClickEvent event) {
        // A tapped calendar day retitles the history view and is saved as the application date,
        // which onTopResumedActivityChanged and the date picker read back.
        Date date = event.getDateTime().toDate();
        String dateSeparator = CalendarHelper.getDateStringForToolbar(date);

        setToolbarTitle(dateSeparator, 0);
        mHistoryFragmentTitle = dateSeparator;

        //Save the selected date as application date
        CalendarHelper.setApplicationDate(this, date);

        Log.v(TAG, "Date = " + date);
    }

    //On jump forward/backward stamp toolbar with the first date of the selected week
    @Subscribe
    public void onWeekChange(WeekCalendarEvent.OnWeekChange event) {
        // Paging between weeks only retitles the toolbar with the week's first day; unlike a day
        // click, it does not change the saved application date.
        event.isForward();
        Date firstDateOfTheWeek = event.getFirstDayOfTheWeek().toDate();

        String dateSeparator = CalendarHelper.getDateStringForToolbar(firstDateOfTheWeek);
        setToolbarTitle(dateSeparator, 0);
        mHistoryFragmentTitle = dateSeparator;
    }

    /**
     * Receives both selections posted elsewhere and the one the date picker in this class posts.
     * It retitles the toolbar and saves the date in the same way as a day click.
     */
    @Subscribe
    public void setSelectedDate(WeekCalendarEvent.SetSelectedDateEvent event) {
        DateTime dateTime = event.getSelectedDate();
        Date date = dateTime.toDate();
        String dateSeparator = CalendarHelper.getDateStringForToolbar(date);

        setToolbarTitle(dateSeparator, 0);
        mHistoryFragmentTitle = dateSeparator;

        //Save the selected date to application preference
        CalendarHelper.setApplicationDate(this, date);
    }

    /**
     * When the calendar pager is first set up, the toolbar takes its date without saving it.
     */
    @Subscribe
    public void onPagerInitEvent(WeekCalendarEvent.OnPagerInitEvent event) {
        Date date = event.getDateTime().toDate();
        String dateSeparator = CalendarHelper.getDateStringForToolbar(date);

        setToolbarTitle(dateSeparator, 0);
        mHistoryFragmentTitle = dateSeparator;
    }

    /*
     * Load the left align icon for a styled title outside the history view in pour over mode
     */
    public void setToolbarTitle(String workout, int style) {
        // Sets the toolbar title and logo. A logo appears only for style 1, outside the history
        // view, in pour-over mode; every call in this class passes 0, so these calls clear any
        // logo.
        Drawable logo = null;
        if (style == 1 && mSelectedView != 0 && mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false)) {
            logo = ContextCompat.getDrawable(this, R.drawable.ic_v60_left_align_24dp);
        }
        mToolbar.setLogo(logo);
        mToolbar.setTitle(workout);
    }

    /**
     * Offers package weights from 0 to 1950 g in 50 g steps (40 entries), with a fast-change
     * amount of 100. The saved weight picks the starting index: 250 g gives index 5. The chosen
     * index is multiplied back by 50 and saved, then written into field 20 of the selected coffee
     * so the usage row can be recomputed without reloading the list.
     */
    private void showPackageSizeDialog() {
        final int STEP_SIZE = 50;
        final int INCREMENT = 100;
        final int PACKAGE_SIZE_MAX = 2000;

        String[] names = new String[PACKAGE_SIZE_MAX / STEP_SIZE];
        int array_pos = 0;
        // Only multiples of 50 below 2000 produce entries, filling names[0] to names[39] with '0'
        // to '1950'.
        for (int i = 0; i < PACKAGE_SIZE_MAX; ++i) {
            if (i % STEP_SIZE == 0) {
                names[array_pos] = String.format("%d", i);
                ++array_pos;
            }
        }
        int currentWeight = mPreferenceHelper.getInt("pref_coffee_package_size", 250);
        final int selectedIndex = currentWeight / STEP_SIZE;

        StringPickerDialogFragment stringPickerDialog = new StringPickerDialogFragment(
                StringPickerDialogFragment.DIALOG_PACKAGE_SIZE,
                StringPickerDialogFragment.PARENT_FRAGMENT,
                "Package size\nSelect package weight in grams",
                names,
                selectedIndex,
                null,
                0
        );
        Bundle args = new Bundle();
        args.putString("se.jalnobex.espressolog.dialog.fragment.DIALOG_REQUEST_KEY", "DIALOG_PACKAGE_SIZE");
        args.putInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_FAST_CHANGE_AMOUNT", INCREMENT);
        stringPickerDialog.setArguments(args);

        getSupportFragmentManager().setFragmentResultListener("DIALOG_PACKAGE_SIZE", MainActivity.this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle bundle) {
                int selectedIndex = bundle.getInt("se.jalnobex.espressolog.dialog.fragment.DIALOG_SELECTED_LEFT_VALUE");
                int packageSize = selectedIndex * STEP_SIZE;
                mPreferenceHelper.putInt("pref_coffee_package_size", packageSize);

                //Update the object to avoid list view query reload
                final int SAVED_PACKAGE_WEIGHT = packageSize;
                // Field 20 is kept as 'prefix,weight'. An existing weight after the first comma is
                // replaced; otherwise a weight is appended. Only the part before the first comma
                // is kept. Example: 'abc,250' with 500 chosen becomes 'abc,500', and 'abc' becomes
                // 'abc,500'.
                String packageWeight = mCoffee[20].toString();
                String packageWeightEdited;
                if (packageWeight.contains(",")) {
                    String backup = packageWeight.split(",")[0];
                    packageWeightEdited = backup + "," + SAVED_PACKAGE_WEIGHT;
                } else {
                    packageWeightEdited = packageWeight + "," + SAVED_PACKAGE_WEIGHT;
                }
                //Update SQLite field with the new raw string for custom fields
                mCoffee[20] = packageWeightEdited;
                // Single quotes are doubled so that the value fits inside the SQL string literal.
                String SQL_QUERY = "UPDATE coffee SET coffee_edited = '" + packageWeightEdited.replace("'", "''") + "' WHERE coffee_id = " + mCoffeeId + ";";
                mCoffeeDatabase.executeSQL(SQL_QUERY);

                //Update drawer item for coffee usage
                updatePackageSize(false);
            }
        });
        stringPickerDialog.show(getSupportFragmentManager(), "se.jalnobex.espressolog.dialog.STRING_PICKER");
    }

    /**
     * Recomputes the usage row from the dose total of the logs for the selected coffee and its
     * roast date, which returns the grams used and the shot count. The package weight comes from
     * the part after the comma in field 20 and is saved as the current preference. Without a
     * comma, a forced reset stores 0 and leaves the weight at 0; otherwise the last saved
     * preference is reused. Example: weight 250, usage 36 and 2 shots give '2 shots / 214 g
     * available'; with a weight of 0, or usage at or above the weight, the row reports the grams
     * used instead.
     */
    private void updatePackageSize(boolean forceReset) {
        String saveTo = mCoffee[20].toString();
        String roastDate = mCoffee[10].toString();
        Log.v(TAG, "roastDate=" + roastDate);
        float[] coffeeUsage = mLogsDatabase.getCoffeeDoseSumForRoastDate(mCoffeeId, roastDate);
        float usage = coffeeUsage[0];
        float shots = coffeeUsage[1];

        float weight = 0.0f;
        if (saveTo.contains(",")) {
            String[] digits = saveTo.split(",");
            weight = Float.parseFloat(digits[1]);

            //Save current package size
            mPreferenceHelper.putInt("pref_coffee_package_size", (int) weight);
        } else if (forceReset) {
            //Reset the package size when none is saved for the coffee
            mPreferenceHelper.putInt("pref_coffee_package_size", 0);
        } else {
            //Restore package size from last Coffee usage
            weight = (float) mPreferenceHelper.getInt("pref_coffee_package_size", 0);
        }
        String subtitle;

        Log.v(TAG, "updatePackageSize() - doseSum=" + usage + " package=" + weight);

        if (weight > 0 && weight > usage) {
            float packageWeight = weight - usage;
            if (packageWeight < 0) {
                packageWeight = 0.0f;
            }
            subtitle = String.format("%.0f shots  /  %.0f g available", shots, packageWeight);
        } else {
            subtitle = String.format("%.0f shots  /  %.0f g used", shots, usage);
        }

        //Update drawer item for beans
        mDrawerItems.set(4, new DrawerItem(2, R.drawable.ic_beans_24dp, mCoffee[1].toString()));

        //Update drawer item for coffee usage
        mDrawerItems.set(5, new DrawerItem(5, (int) weight, (int) usage, subtitle));
        mDrawerItemAdapter.notifyDataSetChanged();
    }

    /*
     * Reset drawer items of sensors that are not connected
     */
    private void updateDrawerLayout() {

        //Update drawer item for scale device
        if (!mScaleDevice.isConnected()) {
            // Resets the labels of the Bluetooth devices that are not connected, so the drawer
            // shows their plain names; connected rows keep the model name written by sensor
            // events. Row 12, the thermometer, is not touched here.
            mDrawerItems.set(9, new DrawerItem(2, R.drawable.ic_drawer_scale_24dp, "Scale"));
        }

        //Update drawer item for transducer device
        if (!mSenstatDevice.isConnected()) {
            mDrawerItems.set(10, new DrawerItem(2, R.drawable.ic_drawer_transducer_24dp, "Transducer"));
        }

        //Update drawer item for refractometer device
        if (!mRefractometerDevice.isConnected()) {
            mDrawerItems.set(11, new DrawerItem(2, R.drawable.ic_drawer_refractometer_24dp, "Refractometer"));
        }

        mDrawerItemAdapter.notifyDataSetChanged();
    }

    /**
     * Counts connected devices among the scale, transducer and refractometer; the thermometer is
     * not included. A result of 0 lets the sensor event handler restore the plain Bluetooth icon.
     */
    private int getConnectedSensorCount() {
        int count = 0;

        if (mScaleDevice.isConnected()) {
            count++;
        }
        if (mSenstatDevice.isConnected()) {
            count++;
        }
        if (mRefractometerDevice.isConnected()) {
            count++;
        }

        return count;
    }

} //End of MainActivity class
