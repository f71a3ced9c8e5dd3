package se.jalnobex.espressolog.android.ui.extractions;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ApplicationEvent;
import se.jalnobex.espressolog.android.BaristaHelper;
import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.history.LogTypes;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * Brew control screen: the brew control chart of a brew method (EXTRA_BREW_METHOD; extraction
 * yield in % across, strength in % TDS up, with the method's bands) and, as points on it, the logs
 * that the extras select: the one log in EXTRA_LOG, or the logs of the coffee and roast date in
 * EXTRA_COFFEE_ID and EXTRA_COFFEE_ROAST_DATE (as in ExtractionsActivity: at most 50, newest first,
 * only brew method 9 for pour over). With neither, as from the timer, the chart has no points.
 * Logs without a TDS reading have no place on the chart and are left out. Tapping a point shows
 * its log under the title.
 */
public class BrewControlActivity extends AppCompatActivity {

    private static final String TAG = BrewControlActivity.class.getSimpleName();

    private View mRootView;
    private TextView mTitleView;
    private TextView mSelectionView;
    private BrewControlChart mChart;

    private int mBrewMethod;
    private int mCoffeeId;
    private String mCoffeeRoastDate;

    private CoffeeDatabase mCoffeeDatabase;
    private LogsDatabase mLogsDatabase;

    /**
     * The logs on the chart, in the order of its points (all in set 0), so a point's index is the
     * log's index here.
     */
    private List<Object[]> mLogs = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brew_control);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mTitleView = findViewById(R.id.title_brew_control);
        mSelectionView = findViewById(R.id.brew_control_selection);

        mLogsDatabase = new LogsDatabase(this);
        mCoffeeDatabase = new CoffeeDatabase(this);

        mBrewMethod = getIntent().getIntExtra("EXTRA_BREW_METHOD", 3);
        mCoffeeId = getIntent().getIntExtra("EXTRA_COFFEE_ID", -1);
        mCoffeeRoastDate = getIntent().getStringExtra("EXTRA_COFFEE_ROAST_DATE");
        Object[] log = (Object[]) getIntent().getSerializableExtra("EXTRA_LOG");

        // The axes and bands follow the brew method, set before any point is added.
        mChart = new BrewControlChart(this, mRootView, R.id.brew_control_chart);
        mChart.setBrewMethod(mBrewMethod);

        // The chart reports a tapped point as OnTouchEvent {3, 0, index}.
        EventBus.getDefault().register(this);

        List<Object[]> logs = new ArrayList<>();
        if (log != null) {
            // One log from the log screen; its coffee and roast date make the title.
            logs.add(log);
            mCoffeeId = Integer.parseInt(log[LogsDatabase.COFFEE_ID].toString());
            mCoffeeRoastDate = log[LogsDatabase.COFFEE_ROAST_DATE].toString();
        } else if (mCoffeeId != -1) {
            logs = getLogs(mCoffeeId, mCoffeeRoastDate);
        }

        loadLogs(logs);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The logs of a coffee and roast date, newest first, at most 50; for brew method 9 only pour
     * over logs, otherwise all of them, as in ExtractionsActivity.
     */
    private List<Object[]> getLogs(int coffeeId, String coffeeRoastDate) {
        String querySQL = "SELECT * FROM logs WHERE coffee_id = ? AND coffee_roast_date = ?"
                + ((mBrewMethod == 9) ? " AND brew_method = 9" : "")
                + " ORDER BY log_id DESC LIMIT 50";
        Log.v(TAG, "SQL = " + querySQL + " (" + coffeeId + ", " + coffeeRoastDate + ")");

        List<Object[]> logs = new ArrayList<>();
        SQLiteDatabase db = mLogsDatabase.getReadableDatabase();
        Cursor c = db.rawQuery(querySQL, new String[] { String.valueOf(coffeeId), coffeeRoastDate });
        while (c.moveToNext()) {
            Object[] log = new Object[c.getColumnCount()];
            for (int i = 0; i < log.length; i++) {
                log[i] = c.getString(i);
            }
            // Only valid logs, as LogsDatabase.getLogs keeps them.
            if (c.getLong(LogsDatabase.LOG_ID) > 0) {
                logs.add(log);
            }
        }
        c.close();
        db.close();
        return logs;
    }

    /**
     * The point of a log on the chart: {extraction yield in %, TDS in %}. The yield is worked out
     * as on the log screen: 36 g at 10 % TDS from 18 g gives 20 %. A TDS of 0 means no reading.
     */
    private float[] getPoint(Object[] log) {
        String analysis = log[LogsDatabase.SENSOR_VALUES].toString();
        float dose = Float.parseFloat(log[LogsDatabase.BREW_DOSE].toString());
        float yield = Float.parseFloat(log[LogsDatabase.BREW_YIELD].toString());

        float tds = BaristaHelper.getAnalysisItem(analysis, LogTypes.ANALYSIS_TDS);
        float extraction = StringHelper.getNumericFloatValue(BaristaHelper.getBrewRecipe(dose, yield, analysis, 3, false), 0f);
        return new float[] { extraction, tds };
    }

    private void loadLogs(List<Object[]> logs) {
        for (Object[] log : logs) {
            float[] point = getPoint(log);
            if (point[1] <= 0) {
                continue;
            }
            mChart.addValue(0, point[0], point[1], log);
            mLogs.add(log);
        }
        Log.v(TAG, "loadLogs() " + mLogs.size() + " of " + logs.size() + " logs on the chart");

        String title;
        if (mCoffeeId != -1) {
            Object[] coffee = mCoffeeDatabase.getCoffee(mCoffeeId);
            String coffeeName = coffee[1].toString();
            String pluralItem = (mBrewMethod == 9) ? "brews" : "shots";

            // For example "Red Bird\nRoasted Mar 3, 2024\n3 of 5 shots with TDS".
            title = String.format("%s\nRoasted %s\n%d of %d %s with TDS",
                    coffeeName.equals("-") ? "Unknown beans" : coffeeName,
                    BaristaHelper.getCoffeeRoastDate(mCoffeeRoastDate, "?", false),
                    mLogs.size(), logs.size(), pluralItem);
        } else {
            title = String.format("Brew control\n%s", (mBrewMethod == 9) ? "Pour over" : "Espresso");
        }
        mTitleView.setText(LayoutHelper.getSpannableTitle(this, title, 0.75f));
    }

    /**
     * Shows the log of the tapped point under the title; index -1 (nothing tapped) hides it.
     */
    private void showSelection(int index) {
        if (index < 0) {
            mSelectionView.setVisibility(View.GONE);
            return;
        }

        Object[] log = mLogs.get(index);
        float[] point = getPoint(log);
        long timestamp = Long.parseLong(log[LogsDatabase.LOG_ID].toString());
        float dose = Float.parseFloat(log[LogsDatabase.BREW_DOSE].toString());
        float yield = Float.parseFloat(log[LogsDatabase.BREW_YIELD].toString());

        mSelectionView.setText(String.format("%s\n%.1f \u2192 %.1f g  \u2022  %.2f %% TDS  \u2022  %.1f %% EY",
                CalendarHelper.dateStringWithFormatFromJavaTimestamp("EEEE, MMM d - HH:mm", timestamp),
                dose, yield, point[1], point[0]));
        mSelectionView.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onEvent(ApplicationEvent.OnTouchEvent event) {
        final Object[] info = event.getInfo();
        if (info == null) return;

        // Only the brew control chart's events (type 3) are handled; the third field is the
        // point's index.
        if ((Integer) info[0] == 3) {
            final int index = (Integer) info[2];

            // @Subscribe uses the posting thread by default, so the view update goes to the UI
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSelection(index);
                }
            });
        }
    }
}
