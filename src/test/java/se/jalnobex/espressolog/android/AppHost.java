package se.jalnobex.espressolog.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.FileProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import com.datatheorem.android.trustkit.config.HostDomains;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import se.jalnobex.espressolog.android.refractometer.RefractometerService;
import se.jalnobex.espressolog.android.scale.ScaleService;
import se.jalnobex.espressolog.android.senstat.SenstatService;
import se.jalnobex.espressolog.android.thermometer.ThermometerService;
import se.jalnobex.espressolog.android.timebox.TimeboxService;

/**
 * Plays the host's part in starting the app, as Android would: the app's own bound services are
 * created for the binds that the devices make, then MainActivity is launched.
 */
public final class AppHost {

    private static final Class<?>[] SERVICES = {
            ScaleService.class, ThermometerService.class, SenstatService.class,
            TimeboxService.class, RefractometerService.class};

    private static final List<Service> sServices = new ArrayList<>();

    private AppHost() {
    }

    /** Registers the app's real services for bindService, so that a bind creates and binds them. */
    @SuppressWarnings("unchecked")
    public static void registerServices() {
        Application app = RuntimeEnvironment.getApplication();
        for (Class<?> serviceClass : SERVICES) {
            Intent intent = new Intent(app, serviceClass);
            Service service = Robolectric.buildService((Class<? extends Service>) serviceClass, intent)
                    .create().get();
            sServices.add(service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /**
     * Starts the app from its launcher activity and lets its start-up work run. The EventBus is
     * static and would outlive a test within one sandbox, keeping the last test's activities and
     * services as subscribers; each start begins with a new bus, as a new process would.
     */
    public static ActivityController<MainActivity> start() {
        newProcess();
        registerServices();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Tests of one class share their libraries' static state, which a new app process starts
     * without: the event bus with the subscribers of earlier tests' screens, and FileProvider's
     * cached roots, which point at an earlier test's folders.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(
                EventBus.class, "defaultInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(
                FileProvider.class, "sCache")).clear();
        sServices.clear();
        layOutDataFolder();
        HostDomains.allow("example");
    }

    /**
     * Lays out /data as a device does, where Environment.getDataDirectory() + "/data/<package>" is
     * the app's own data folder (the backup copies its databases from there); Robolectric keeps the
     * app's data folder elsewhere and leaves the data directory at a /data that the host lacks.
     */
    private static void layOutDataFolder() {
        Application app = RuntimeEnvironment.getApplication();
        try {
            File data = Files.createTempDirectory("android-data").toFile();
            File appData = new File(data, "data/" + app.getPackageName());
            appData.getParentFile().mkdirs();
            Files.createSymbolicLink(appData.toPath(), app.getDataDir().toPath());
            ReflectionHelpers.setStaticField(
                    Environment.class, "DIR_ANDROID_DATA", data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Closes the app as Android does: the activity is paused, stopped and destroyed (the app's
     * devices disconnect and unbind), and the services, left with no client, are unbound and
     * destroyed.
     */
    public static void stop(ActivityController<? extends Activity> controller) {
        controller.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        for (Service service : sServices) {
            service.onUnbind(new Intent(app, service.getClass()));
            service.onDestroy();
        }
        sServices.clear();
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper run what is due, and what falls due within the given time. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Shows the activity's window and gives it the focus, as the window manager does once the
     * activity is on screen: popups anchored in it (a search field's suggestions) show only then.
     */
    public static void showWindow(ActivityController<? extends Activity> controller) {
        View root = controller.get().getWindow().getDecorView();
        ReflectionHelpers.callInstanceMethod(root.getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        controller.windowFocusChanged(true);
        idle(100);
    }

    /**
     * Closes an activity as the system does, and drops the event bus registration that some
     * screens keep after they close, so that a later test's events do not reach them.
     */
    public static void finish(ActivityController<? extends Activity> controller) {
        controller.pause().stop().destroy();
        if (EventBus.getDefault().isRegistered(controller.get())) {
            EventBus.getDefault().unregister(controller.get());
        }
    }

    /** Taps a tab of the bottom navigation: 0 History, 1 Timer, 2 Beans. */
    public static void selectTab(MainActivity activity, int index) {
        BottomNavigationView navigation = activity.findViewById(R.id.nav_view);
        navigation.setSelectedItemId(navigation.getMenu().getItem(index).getItemId());
        idle(1000);
    }

    /** Opens the drawer with the toolbar's navigation button and taps the row at a position. */
    public static void openDrawerItem(MainActivity activity, int position) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        toolbar.getChildAt(indexOfNavigationButton(toolbar)).performClick();
        animate(activity, 1000);
        ListView list = activity.findViewById(R.id.left_drawer);
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        animate(activity, 1000);
    }

    /**
     * Runs the main looper frame by frame for the given time, drawing the window after each frame,
     * as the screen would: views that settle while they draw (the drawer's slide) move on.
     */
    public static void animate(Activity activity, long millis) {
        View root = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()),
                Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 16) {
            idle(16);
            root.draw(canvas);
        }
    }

    /** Taps a toolbar's navigation button (the drawer icon, or a screen's close or back arrow). */
    public static void clickToolbarNavigation(Toolbar toolbar) {
        toolbar.getChildAt(indexOfNavigationButton(toolbar)).performClick();
        idle(1000);
    }

    private static int indexOfNavigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i).getContentDescription() != null
                    || toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return i;
            }
        }
        throw new IllegalStateException("no navigation button");
    }

    /** Taps a menu item of an activity's options menu. */
    public static void clickMenuItem(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle(1000);
    }

    /** Launches the next activity of a class that the app started, with the intent that it sent. */
    public static <T extends Activity> ActivityController<T> launchStarted(Class<T> activityClass) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) {
                throw new AssertionError(activityClass.getSimpleName() + " was not started");
            }
        } while (intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(activityClass.getName()));
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        idle(1000);
        return controller;
    }

    /**
     * Runs a tap that makes the app show a dialog, and waits for that dialog: the app builds some
     * dialogs on a worker thread that posts back to the main thread (AlertHelper).
     */
    public static Dialog awaitDialog(Runnable tap) {
        Dialog previous = ShadowDialog.getLatestDialog();
        tap.run();
        return awaitDialogAfter(previous);
    }

    /** Waits (up to 10 s) for a dialog other than the given one (or null) to show, and returns it. */
    public static Dialog awaitDialogAfter(Dialog previous) {
        for (int i = 0; i < 1000; i++) {
            idle(10);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != previous && dialog.isShowing()) {
                return dialog;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        throw new AssertionError("no dialog was shown");
    }

    /** Taps the visible view under a root whose text is the given text. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        if (view == null) {
            throw new AssertionError("no visible \"" + text + "\" in " + visibleTexts(root));
        }
        view.performClick();
        idle(500);
    }

    /** Taps the button with the given text on the popup (AlertPopup) that the app showed last. */
    public static void clickPopupButton(String text) {
        PopupWindow popup =
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("no popup is showing");
        }
        View button = findText(popup.getContentView(), text);
        if (button == null) {
            throw new AssertionError("the popup shows no " + text + ": "
                    + visibleTexts(popup.getContentView()));
        }
        button.performClick();
        idle(1000);
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Swipes a list row with the finger, as a user would: down on the row, a drag across most of
     * the list's width to the left or right, and up; then lets the row's swipe animation end.
     */
    public static void swipeRow(Activity activity, RecyclerView list, int position, boolean toLeft) {
        View row = list.getLayoutManager().findViewByPosition(position);
        if (row == null) {
            throw new AssertionError("no row at " + position);
        }
        float y = row.getTop() + row.getHeight() / 2f;
        float startX = list.getWidth() * (toLeft ? 0.9f : 0.1f);
        float endX = list.getWidth() * (toLeft ? 0.05f : 0.95f);
        long downTime = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int step = 1; step <= 20; step++) {
            idle(16);
            float x = startX + (endX - startX) * step / 20;
            list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                    MotionEvent.ACTION_MOVE, x, y, 0));
        }
        idle(16);
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP, endX, y, 0));
        animate(activity, 1000);
    }

    /** The titles that a list's rows (row_title) show, top to bottom, once it has settled. */
    public static List<String> rowTitles(RecyclerView list) {
        idle(500);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The texts of the visible text views under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Runs the main looper, while the app's own threads work, until the condition holds; fails
     * after the given time.
     */
    public static void idleUntil(BooleanSupplier condition, long timeoutMillis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** The root views of the app's windows (activities, dialogs, popups), the topmost first. */
    private static List<View> windowRoots() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        List<View> roots = new ArrayList<>();
        for (String name : windows.getViewRootNames()) {
            roots.add(0, windows.getRootView(name));
        }
        return roots;
    }

    /** The visible texts of all the app's windows, the topmost first. */
    public static List<String> windowTexts() {
        List<String> texts = new ArrayList<>();
        for (View root : windowRoots()) {
            collectTexts(root, texts);
        }
        return texts;
    }

    /** Taps the visible view that shows a text, in the topmost window that has one. */
    public static void clickText(String text) {
        for (View root : windowRoots()) {
            View view = findText(root, text);
            if (view != null) {
                view.performClick();
                idle(100);
                return;
            }
        }
        throw new AssertionError("no window shows " + text);
    }

    /**
     * Gives the app's data directory the paths that Android gives it and that the app names as
     * they are, /data/data/&lt;package&gt; and /data/user/0/&lt;package&gt; (Robolectric keeps it in a
     * temporary directory): links them to it. unlinkDataPaths removes the links.
     */
    public static void linkDataPaths(Context context) throws IOException {
        Path dataDir = Paths.get(context.getApplicationInfo().dataDir);
        for (Path link : dataPaths(context)) {
            Files.createDirectories(link.getParent());
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, dataDir);
        }
    }

    public static void unlinkDataPaths(Context context) throws IOException {
        for (Path link : dataPaths(context)) {
            Files.deleteIfExists(link);
        }
    }

    private static Path[] dataPaths(Context context) {
        return new Path[]{
                Paths.get("/data/data", context.getPackageName()),
                Paths.get("/data/user/0", context.getPackageName())};
    }

    /** Draws a view as the screen shows it and saves it as a PNG file. */
    public static File screenshot(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Types into a text field as a user does: focus, the text, then the keyboard's Done key.
     */
    public static void typeText(android.widget.EditText field, String text) {
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle(100);
    }

    /**
     * Turns the wheels of the app's open number picker dialog to integer and decimal and taps OK.
     */
    public static void pickNumber(androidx.fragment.app.FragmentActivity activity, int integer, int decimal) {
        idle(500);
        androidx.fragment.app.DialogFragment fragment = (androidx.fragment.app.DialogFragment) activity
                .getSupportFragmentManager().findFragmentByTag("se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER");
        android.app.Dialog dialog = fragment.requireDialog();
        ((android.widget.NumberPicker) dialog.findViewById(R.id.integer_picker)).setValue(integer);
        ((android.widget.NumberPicker) dialog.findViewById(R.id.decimal_picker)).setValue(decimal);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                .performClick();
        idle(500);
    }
}
