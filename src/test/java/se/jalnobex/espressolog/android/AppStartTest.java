package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, as the README's start command runs it: MainActivity is launched, a screenshot
 * of its screen is saved as target/start.png and the texts that the screen shows are printed.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startsOnTheHistoryScreen() throws Exception {
        MainActivity activity = AppHost.start().get();
        View root = activity.getWindow().getDecorView();

        File screenshot = AppHost.screenshot(root, "start");
        List<String> texts = AppHost.visibleTexts(root);
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());
        System.out.println("The screen shows: " + texts);

        assertTrue(texts.contains("History"));
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("1"));
    }
}
