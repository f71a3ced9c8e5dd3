/*
 * Taps through the main screen's navigation and checks what each step shows. Tabs 0, 1 and 2 show
 * the fragments tagged "1", "2" and "3", each with its own toolbar title and action items. Drawer
 * rows open settings overlays that replace one another on the back stack and stop the bottom
 * navigation from changing tab until the overlay's back arrow closes them. nextStarted finds the
 * website row's intent among the activities the app started.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The main screen's navigation: the bottom navigation between History, Timer and Beans, and the
 * drawer's rows, each tapped as a user would.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainNavigationTest {

    /**
     * The overlay fragments' tags are this prefix, ".FRAGMENT_SETTINGS_" and the overlay's name.
     */
    private static final String PACKAGE = "se.jalnobex.espressolog.android";

    @Test
    public void bottomNavigationSwitchesViewsWithTheirToolbarItemsAndTitles() {
        MainActivity activity = AppHost.start().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        // History's title at start, compared again when the test comes back to tab 0.
        String dateTitle = toolbar.getTitle().toString();

        // Tab 1 is the Timer, tagged "2": the bluetooth and brew control actions show, search does
        // not.
        AppHost.selectTab(activity, 1);
        assertTrue(fragments.findFragmentByTag("2").isVisible());
        assertFalse(fragments.findFragmentByTag("1").isVisible());
        assertEquals("Unknown beans", toolbar.getTitle().toString());
        assertTrue(menu.findItem(R.id.action_bluetooth).isVisible());
        assertTrue(menu.findItem(R.id.action_brew_control).isVisible());
        assertFalse(menu.findItem(R.id.action_search).isVisible());

        // Tab 2, tagged "3", swaps in add and sort; the "Cellar" text shows the beans view fills
        // the container.
        AppHost.selectTab(activity, 2);
        assertTrue(fragments.findFragmentByTag("3").isVisible());
        assertFalse(fragments.findFragmentByTag("2").isVisible());
        assertEquals("Unknown beans", toolbar.getTitle().toString());
        assertTrue(menu.findItem(R.id.action_add).isVisible());
        assertTrue(menu.findItem(R.id.action_sort).isVisible());
        assertFalse(menu.findItem(R.id.action_bluetooth).isVisible());
        assertTrue(AppHost.visibleTexts(activity.findViewById(R.id.main_container)).contains("Cellar"));

        // Back on History the title and the search action return, and sort is gone.
        AppHost.selectTab(activity, 0);
        assertTrue(fragments.findFragmentByTag("1").isVisible());
        assertFalse(fragments.findFragmentByTag("3").isVisible());
        assertEquals(dateTitle, toolbar.getTitle().toString());
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        assertFalse(menu.findItem(R.id.action_sort).isVisible());
        // The visit to History asked for the store's review, once for this version
        assertEquals("2.1.0", new PreferenceHelper(activity).getString("pref_review_version_name", null));
    }

    @Test
    public void drawerOverlaysReplaceEachOtherAndBlockTheBottomNavigation() {
        MainActivity activity = AppHost.start().get();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Rows and tag suffixes pair by index; row 14, the main settings, comes last so the later
        // checks can use it.
        int[] rows = {9, 10, 11, 12, 14};
        String[] tags = {"SCALE", "TRANSDUCER", "REFRACTOMETER", "THERMOMETER", "MAIN"};

        for (int i = 0; i < rows.length; i++) {
            AppHost.openDrawerItem(activity, rows[i]);
            Fragment overlay = fragments.findFragmentByTag(PACKAGE + ".FRAGMENT_SETTINGS_" + tags[i]);
            assertNotNull(tags[i], overlay);
            assertTrue(overlay.isVisible());
            // Each overlay replaces the last instead of stacking, so the back stack stays at one
            // entry and the previous tag is gone.
            assertEquals(1, fragments.getBackStackEntryCount());
            if (i > 0) {
                assertNull(fragments.findFragmentByTag(PACKAGE + ".FRAGMENT_SETTINGS_" + tags[i - 1]));
            }
        }

        // While an overlay is open the bottom navigation refuses a tab.
        BottomNavigationView navigation = activity.findViewById(R.id.nav_view);
        // No tab was chosen in this test, so History is still selected.
        int historyItem = navigation.getSelectedItemId();
        AppHost.selectTab(activity, 2);
        // The tab is refused: the selection stays and the Beans fragment remains hidden.
        assertEquals(historyItem, navigation.getSelectedItemId());
        assertFalse(fragments.findFragmentByTag("3").isVisible());

        // The overlay's back arrow closes it.
        Fragment settings = fragments.findFragmentByTag(PACKAGE + ".FRAGMENT_SETTINGS_MAIN");
        // The toolbar is the overlay's own, found in its view, not the activity's.
        AppHost.clickToolbarNavigation(settings.getView().findViewById(R.id.toolbar));
        // Closing pops the only back stack entry, and after that a tab change goes through.
        assertEquals(0, fragments.getBackStackEntryCount());
        assertNull(fragments.findFragmentByTag(PACKAGE + ".FRAGMENT_SETTINGS_MAIN"));
        AppHost.selectTab(activity, 2);
        assertTrue(fragments.findFragmentByTag("3").isVisible());
    }

    @Test
    public void websiteRowOpensTheWebsite() {
        MainActivity activity = AppHost.start().get();

        // Row 1 is the website row; it must start a view intent for the site's address.
        AppHost.openDrawerItem(activity, 1);
        Intent website = nextStarted();
        assertEquals(Intent.ACTION_VIEW, website.getAction());
        assertEquals("https://www.brewing-notes.example", website.getDataString());
    }

    /** The next activity intent that the app started, past the start's permission requests. */
    private static Intent nextStarted() {
        Intent intent;
        do {
            // Starting the app also starts permission requests, so intents whose action ends in
            // REQUEST_PERMISSIONS are skipped; if the queue runs out first, assertNotNull fails
            // the test.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(intent);
        } while (intent.getAction() != null && intent.getAction().endsWith("REQUEST_PERMISSIONS"));
        return intent;
    }
}
