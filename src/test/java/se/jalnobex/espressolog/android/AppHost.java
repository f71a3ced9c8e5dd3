package se.jalnobex.espressolog.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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

    /** Starts the app from its launcher activity and lets its start-up work run. */
    public static ActivityController<MainActivity> start() {
        registerServices();
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller;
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
