package se.jalnobex.espressolog.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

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
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app, serviceClass), service.onBind(intent));
        }
    }

    /** Starts the app from its launcher activity and lets its start-up work run. */
    public static ActivityController<MainActivity> start() {
        registerServices();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /** Lets the main looper run what is due, and what falls due within the given time. */
    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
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
}
