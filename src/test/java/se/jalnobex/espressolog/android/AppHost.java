package se.jalnobex.espressolog.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
