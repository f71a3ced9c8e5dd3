package se.jalnobex.espressolog.android.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.Brews;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.ArrayAdapterSearchView;

/**
 * Searching the logs from the History toolbar: words match coffee names and producers,
 * hashtags picked from the suggestions list recipes (and write the recipes page) or toggle the
 * pour-over mode.
 */
@RunWith(NativeLibraryTestRunner.class)
public class HistorySearchTest {

    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private AutoCompleteTextView mField;

    @Before
    public void setUp() {
        // Two coffees, shots on three days; the second Red Bird shot is a recipe.
        int redBird = Brews.addCoffee("Red Bird", "Hill Roasters", "2026-02-20", 36f, true);
        int blueLake = Brews.addCoffee("Blue Lake", "Lake Roastery", "2026-02-25", 36f, false);
        Brews.shot("2026-03-02 08:10:00", redBird, "2026-02-20", 18f, 36f, 27000).save();
        Brews.shot("2026-03-03 08:20:00", redBird, "2026-02-20", 18.5f, 38f, 29000).recipe().save();
        Brews.shot("2026-03-04 09:00:00", blueLake, "2026-02-25", 17f, 34f, 25000).save();

        mController = AppHost.start();
        mActivity = mController.get();
        AppHost.showWindow(mController);

        // The search icon of the History toolbar opens the search field.
        Toolbar toolbar = mActivity.findViewById(R.id.toolbar);
        ArrayAdapterSearchView searchView = (ArrayAdapterSearchView)
                toolbar.getMenu().findItem(R.id.action_search).getActionView();
        searchView.findViewById(R.id.search_button).performClick();
        AppHost.idle(500);
        mField = searchView.findViewById(R.id.search_src_text);
    }

    @After
    public void tearDown() {
        AppHost.finish(mController);
    }

    @Test
    public void wordsFindTheLogsOfMatchingCoffees() {
        type("Red");
        assertEquals(Arrays.asList("Red Bird", "Red Bird"), titles());
        assertTrue(listTexts().contains("Tuesday, Mar 3 - 08:20"));

        // Several words must each match a name or a producer.
        type("Blue Roastery");
        assertEquals(Arrays.asList("Blue Lake"), titles());
        type("Hill Bird");
        assertEquals(Arrays.asList("Red Bird", "Red Bird"), titles());

        // The close button clears the search and brings the week calendar back.
        mActivity.findViewById(R.id.search_close_btn).performClick();
        AppHost.idle(500);
        assertEquals("", mField.getText().toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.weekCalendar).getVisibility());
    }

    @Test
    public void recipeTagsListTheRecipesAndWriteTheRecipesPage() throws Exception {
        File page = new File(mActivity.getExternalFilesDir(null), "Exports/coffee_recipes.html");
        assertFalse(page.exists());

        pickSuggestion("#rec", "#recipe");
        assertEquals(Arrays.asList("Red Bird"), titles());
        assertTrue(listTexts().contains("Tuesday, Mar 3 - 08:20"));
        String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("Red Bird"));
        assertTrue(html.contains("Hill Roasters"));
        assertTrue(html.contains("18.5 g"));
        assertTrue(html.contains("38.0 g"));
        assertFalse(html.contains("Blue Lake"));
        assertFalse(html.contains("No recipes found"));
        assertNull(nextViewIntent());

        // #recipe-html writes the page again and opens it in a viewer through the file provider.
        assertTrue(page.delete());
        pickSuggestion("#rec", "#recipe-html");
        assertEquals(Arrays.asList("Red Bird"), titles());
        assertTrue(page.exists());
        Intent view = nextViewIntent();
        assertNotNull(view);
        assertEquals("se.jalnobex.espressolog.android.provider.File", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("coffee_recipes.html"));
        assertEquals("text/html", view.getType());
    }

    @Test
    public void pourOverTagTogglesThePourOverMode() {
        PreferenceHelper preferences = new PreferenceHelper(RuntimeEnvironment.getApplication());
        assertFalse(preferences.getBoolean("pref_pour_over_mode_enabled", false));

        pickSuggestion("#po", "#pour-over");
        assertTrue(preferences.getBoolean("pref_pour_over_mode_enabled", false));
        // It lists the recipes as well.
        assertEquals(Arrays.asList("Red Bird"), titles());

        type("");
        pickSuggestion("#po", "#pour-over");
        assertFalse(preferences.getBoolean("pref_pour_over_mode_enabled", false));
    }

    @Test
    public void shortAndUnmatchedQueries() {
        type("Red");
        assertEquals(2, titles().size());

        // Under three characters the search stops before any query: the list stays, the calendar
        // is hidden.
        type("Re");
        assertEquals(2, titles().size());
        assertEquals(View.GONE, mActivity.findViewById(R.id.weekCalendar).getVisibility());
        type("");
        assertEquals(2, titles().size());

        // A word that matches no coffee empties the list.
        type("Zanzibar");
        assertEquals(0, titles().size());
    }

    /** Types text into the search field, as the keyboard does (each change is searched). */
    private void type(String text) {
        mField.setText(text);
        AppHost.idle(500);
    }

    /** Types the start of a hashtag and taps one of the suggestions that the field lists. */
    private void pickSuggestion(String typed, String suggestion) {
        type(typed);
        for (int i = 0; i < 50 && !mField.isPopupShowing(); i++) {
            // The suggestions are filtered on a background thread.
            sleep();
            AppHost.idle(100);
        }
        assertTrue("suggestions shown", mField.isPopupShowing());
        ListPopupWindow popup = ReflectionHelpers.getField(mField, "mPopup");
        AppHost.idle(500);
        ListView suggestions = popup.getListView();
        for (int i = 0; i < suggestions.getChildCount(); i++) {
            if (suggestion.equals(suggestions.getItemAtPosition(i))) {
                suggestions.performItemClick(suggestions.getChildAt(i), i, i);
                AppHost.idle(500);
                assertEquals(suggestion, mField.getText().toString());
                return;
            }
        }
        throw new AssertionError(suggestion + " not suggested");
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> listTexts() {
        RecyclerView list = mActivity.findViewById(R.id.rv_logs);
        AppHost.animate(mActivity, 100);
        return AppHost.visibleTexts(list);
    }

    /** The coffee names of the listed logs, top to bottom. */
    private List<String> titles() {
        RecyclerView list = mActivity.findViewById(R.id.rv_logs);
        AppHost.animate(mActivity, 100);
        List<String> titles = AppHost.rowTitles(list);
        assertEquals(list.getAdapter().getItemCount(), titles.size());
        return titles;
    }

    private Intent nextViewIntent() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
