/*
 * Robolectric tests that seed one coffee and one shot of it into the app's databases, open that
 * shot's LogActivity by tapping the top History row, and drive its share, export and photo
 * actions. seedShot must run before openShot, since openShot starts the app and taps the first
 * listed log. Results are checked through files in the app's Exports folder and through intents
 * that the shadowed application records as started, which nextSharedIntent reads in order.
 */
package se.jalnobex.espressolog.android.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;

/**
 * Sharing and exporting from a log's screen (LogActivity, opened from its History row): the taste
 * chart and beans images, the beans file, the sensor CSV, the chart image by long press, the photo.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogShareTest {

    /** A 30 s shot as the scale and transducer record it: samples every 200 ms, flow from 5 s to 28 s. */
    static final String SENSOR_DATA = sensorData();

    /**
     * The string has four sections joined by '|': weight, flow, a "-" in the third place, then
     * pressure. Each section is its header followed by ";time,value" pairs, one pair per sample.
     */
    private static String sensorData() {
        StringBuilder weight = new StringBuilder("6;Acaia Pearl");
        StringBuilder flow = new StringBuilder("6;Acaia Pearl");
        StringBuilder pressure = new StringBuilder("12;TE M5600");
        long start = 1714550400000L;
        float grams = 0f;
        // From 0 to 30000 inclusive in 200 ms steps gives 151 samples, the 151 sample rows that
        // the CSV test expects.
        for (int ms = 0; ms <= 30000; ms += 200) {
            // Flow is 1.6 g/s from 5000 through 28000 ms and zero otherwise, and each 200 ms
            // sample adds rate * 0.2, so weight grows by 0.32 g per sample in that window.
            float rate = (ms >= 5000 && ms <= 28000) ? 1.6f : 0f;
            grams += rate * 0.2f;
            long t = start + ms;
            // Locale.US keeps '.' as the decimal mark, so the ',' between time and value stays the
            // only comma in a pair whatever the default locale.
            weight.append(String.format(java.util.Locale.US, ";%d,%.1f", t, grams));
            flow.append(String.format(java.util.Locale.US, ";%d,%.1f", t, rate));
            // Pressure ramps as ms / 1000 for the first 4 s (2000 ms gives 2.0 bar), then holds at
            // 9.0.
            pressure.append(String.format(java.util.Locale.US, ";%d,%.1f", t, ms < 4000 ? ms / 1000f : 9f));
        }
        // The "-" third section comes out as 0.000 in the CSV's temperature column.
        return weight + "|" + flow + "|-|" + pressure;
    }

    /** A coffee of the cellar and a shot of it, made a second ago, as the app stores them. */
    static long seedShot(String sensorData) {
        Application app = RuntimeEnvironment.getApplication();
        // Cloning the template leaves every field not set here at its template value.
        Object[] coffee = CoffeeDatabase.TEMPLATE.clone();
        // Id 8000 is the coffee id that the log array below refers to.
        coffee[CoffeeDatabase.COFFEE_ID] = 8000;
        coffee[CoffeeDatabase.COFFEE_NAME] = "Finca Ruiz";
        coffee[CoffeeDatabase.COFFEE_PRODUCER] = "Lofbergs";
        coffee[CoffeeDatabase.COFFEE_ROAST_DATE] = "2024-05-01";
        coffee[CoffeeDatabase.COFFEE_CUPPING_PROTOCOL] = "3,4,3,2,5,3,4";
        coffee[CoffeeDatabase.COFFEE_EDITED] = "2024-05-02";
        new CoffeeDatabase(app).saveCoffee(coffee);

        // The timestamp is the log's key, and it also names the exported CSV and landscape chart
        // files.
        long timestamp = System.currentTimeMillis() - 1000;
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timestamp));
        // Positional log fields: the timestamp and its date first, 18.0 dose, 36.0 yield and 93.0
        // temperature (these reappear as the CSV's last row), coffee 8000 with its roast date, and
        // the sensor string second to last.
        Object[] log = {
                timestamp, date, 0, 3, 18.0, 0, 36.0, 93.0, 0, 28000, "-", 8000, "2024-05-01", 1,
                1, 10, 0, 0.0, 3, 4, 3, 2, 5, 3, 4, "2,2,2,2,2", "2,2,2,2,2", "2,2,2,2,2",
                "0,0,0,0,0", "-", "-", "-,-,-,-,-,-,-,-,-,-", sensorData, "-"};
        new LogsDatabase(app).saveLog(log);
        return timestamp;
    }

    /** Starts the app, taps the shot's row on History and opens its LogActivity. */
    static ActivityController<LogActivity> openShot() {
        MainActivity main = AppHost.start().get();
        RecyclerView logs = main.findViewById(R.id.rv_logs);
        // Taps the first visible row, which is the only shot seeded.
        logs.getChildAt(0).performClick();
        // Picks up the LogActivity intent that the tap started and builds that activity.
        return AppHost.launchStarted(LogActivity.class);
    }

    private static File exports() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Exports");
    }

    /** The intent that the share chooser offers, with the stream that it shares. */
    private static Intent nextSharedIntent() {
        // Reading the next started activity consumes it, so a second call sees the next intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was shared", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent as its EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void sharesTheTasteChartAsAnImageOfTheRadar() throws Exception {
        seedShot(SENSOR_DATA);
        LogActivity activity = openShot().get();

        AppHost.clickMenuItem(activity, R.id.action_share);
        AppHost.clickPopupButton("Taste chart");
        AppHost.animate(activity, 200);

        File image = new File(exports(), "EL_TC_1080_0.jpeg");
        assertTrue(image.exists());
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image's size is read; no pixels are decoded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getPath(), options);
        assertEquals(1080, options.outWidth);
        assertEquals(1080, options.outHeight);

        Intent send = nextSharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("EL_TC_1080_0.jpeg", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("se.jalnobex.espressolog.android.provider.File", stream.getAuthority());
        // Comparing the provider stream's available byte count with the file length checks that
        // the shared uri serves that file.
        assertEquals(image.length(), activity.getContentResolver().openInputStream(stream).available());
    }

    @Test
    public void sendsTheBeansAsAnElogFileFromTheCache() throws Exception {
        seedShot(SENSOR_DATA);
        LogActivity activity = openShot().get();

        AppHost.clickMenuItem(activity, R.id.action_share);
        AppHost.clickPopupButton("Send beans");

        // Sending beans starts the send intent directly, with no chooser around it.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Finca Ruiz, Lofbergs.", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://se.jalnobex.espressolog.android.provider.CachedFile/CoffeeBeans.elog",
                stream.toString());
        // What the mail app reads through CachedFileProvider: the 23 coffee fields, each ending in '|'.
        String beans = new String(activity.getContentResolver().openInputStream(stream).readAllBytes(),
                StandardCharsets.UTF_8).trim();
        // split drops the empty string after the trailing '|', so 23 fields remain.
        String[] fields = beans.split("\\|");
        assertEquals(23, fields.length);
        assertEquals("8000", fields[0]);
        assertEquals("Finca Ruiz", fields[1]);
        assertEquals("Lofbergs", fields[6]);
        assertTrue(beans.endsWith("|"));
    }

    @Test
    public void exportsTheSensorDataAsCsv() throws Exception {
        long timestamp = seedShot(SENSOR_DATA);
        LogActivity activity = openShot().get();

        AppHost.clickMenuItem(activity, R.id.action_export);
        AppHost.clickPopupButton("Export");

        // The CSV name is the seeded log's timestamp followed by "_sensor_data.csv".
        File csv = new File(exports(), timestamp + "_sensor_data.csv");
        String[] lines = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8).split("\n");
        assertEquals("\"Date\",\"Time\",\"Weight [g]\",\"Flow [mL/s]\",\"Temperature [degC]\",\"Pressure [bar]\"",
                lines[0]);
        // A row per sample (151), then the shot's coffee, dose, yield and temperature.
        assertEquals(153, lines.length);
        // lines[101] is the sample at 20000 ms: samples 5000 to 20000 are 76, and 76 * 0.32 gives
        // 24.3 g of weight, with flow 1.6 and pressure 9.
        assertTrue(lines[101], lines[101].endsWith(",24.300,1.600,0.000,9.000"));
        // The last line holds the coffee name and the seeded dose, yield and temperature, printed
        // without decimals.
        assertEquals("\"Finca Ruiz\",\"18\",\"36\",\"93\"", lines[152]);
    }

    @Test
    public void writesNoCsvForAShotWithoutSensorData() {
        // All four sensor sections empty, so there are no samples to export.
        long timestamp = seedShot("-|-|-|-");
        LogActivity activity = openShot().get();

        AppHost.clickMenuItem(activity, R.id.action_export);
        AppHost.clickPopupButton("Export");

        assertFalse(new File(exports(), timestamp + "_sensor_data.csv").exists());
    }

    @Test
    public void sharesTheChartImageByALongPressInLandscape() throws Exception {
        long timestamp = seedShot(SENSOR_DATA);
        ActivityController<LogActivity> controller = openShot();
        LogActivity activity = controller.get();

        // Turning the phone shows the log's chart.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        AppHost.animate(activity, 500);
        View chart = activity.findViewById(R.id.scale_chart);
        // A finger held on the chart past the long-press time.
        long down = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, with no ACTION_UP, so idling a second lets the long-press
        // timeout fire.
        chart.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN,
                chart.getWidth() / 2f, chart.getHeight() / 2f, 0));
        AppHost.idle(1000);

        // This popup button picks the 1080 x 540 size, which appears in the file name along with
        // the timestamp.
        AppHost.clickPopupButton("1080 x 540");
        AppHost.animate(activity, 200);

        File image = new File(exports(), "EL_AC_1080_540_" + timestamp + ".jpeg");
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        assertEquals(1080, bitmap.getWidth());
        assertEquals(540, bitmap.getHeight());
        Intent send = nextSharedIntent();
        assertEquals(image.getName(), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void takesAPhotoForTheShot() {
        long timestamp = seedShot(SENSOR_DATA);
        LogActivity activity = openShot().get();

        AppHost.clickMenuItem(activity, R.id.action_take_photo);

        // The take-photo action starts CameraActivity, which is built here from that intent.
        CameraActivity camera = AppHost.launchStarted(CameraActivity.class).get();
        assertEquals("Finca Ruiz", AppHost.visibleTexts(camera.findViewById(R.id.title_camera))
                .get(0).split("\n")[0]);
        // The camera receives the whole log row, whose first field is the timestamp it was seeded
        // with.
        Object[] log = (Object[]) camera.getIntent().getSerializableExtra("EXTRA_LOG");
        assertEquals(String.valueOf(timestamp), log[0].toString());
    }
}
