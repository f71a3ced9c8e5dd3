/*
 * Drives the Beans view and the coffee screen through their widgets, then checks both the screens
 * and what CoffeeDatabase, GrindersDatabase and the preferences hold. Tests seed coffees straight
 * into the database before starting the app, so the lists show them on load. Ids from 8000 up are
 * private coffees, and coffee 1 is the shipped "Unknown beans". The COFFEE_ACTIVE value reads "2"
 * for the selected coffee, "1" for one in the cellar and "0" for one archived. Helpers find the
 * cellar or archive RecyclerView inside the Beans fragment, tap items in list dialogs and drive
 * the sort picker.
 */
package se.jalnobex.espressolog.android.ui.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

/**
 * The Beans view and the coffee screen: adding, editing, selecting, archiving, restoring,
 * sorting and deleting coffees through the app's own screens.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeansTest {

    @Test
    public void addsACoffeeFromTheBeansToolbar() throws Exception {
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 2);
        AppHost.clickMenuItem(main, R.id.action_add);
        // The toolbar click only starts the activity; launchStarted creates the CoffeeActivity it
        // asked for.
        CoffeeActivity coffee = AppHost.launchStarted(CoffeeActivity.class).get();

        ((EditText) coffee.findViewById(R.id.input_coffee_name)).setText("Finca Test");
        ((EditText) coffee.findViewById(R.id.input_coffee_producer)).setText("Roaster A");
        coffee.findViewById(R.id.input_coffee_roast_date).performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 11 is December. The field then shows a two-digit
        // year, while the database keeps all four digits.
        datePicker.getDatePicker().updateDate(2026, 11, 1);
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertEquals("26-12-01", text(coffee, R.id.input_coffee_roast_date));

        // Origins: "Unknown" is ticked for a new coffee; untick it and tick Brazil.
        coffee.findViewById(R.id.coffee_origin).performClick();
        Dialog origins = ShadowDialog.getLatestDialog();
        tapListItem(origins.findViewById(R.id.list_view), "Unknown");
        tapListItem(origins.findViewById(R.id.list_view), "Brazil");
        // Cancelling closes the list; the field then shows the ticked origins.
        origins.cancel();
        assertEquals("Brazil", text(coffee, R.id.coffee_origin));

        EditText dose = coffee.findViewById(R.id.input_coffee_brew_dose);
        dose.requestFocus();
        dose.setText("19.5");
        // The done action commits the typed dose, and the field is rewritten with one decimal and
        // a "g" suffix.
        dose.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("19.5 g", dose.getText().toString());

        AppHost.clickMenuItem(coffee, R.id.action_save);
        assertTrue(coffee.isFinishing());

        // With nothing seeded, the new coffee is stored under id 8000, the first private id.
        Object[] saved = new CoffeeDatabase(main).getCoffee(8000);
        assertEquals("Finca Test", saved[CoffeeDatabase.COFFEE_NAME]);
        assertEquals("Roaster A", saved[CoffeeDatabase.COFFEE_PRODUCER]);
        assertEquals("2026-12-01", saved[CoffeeDatabase.COFFEE_ROAST_DATE]);
        assertEquals("1", saved[CoffeeDatabase.COFFEE_ORIGIN]);
        assertEquals(19.5f, Float.parseFloat(saved[CoffeeDatabase.BREW_DOSE].toString()), 0f);
        // A new coffee lands in the cellar as "1" and is not selected.
        assertEquals("1", saved[CoffeeDatabase.COFFEE_ACTIVE]);
        assertEquals(Arrays.asList("Unknown beans", "Finca Test"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));
    }

    @Test
    public void editsACoffeeOpenedFromItsRow() throws Exception {
        seedCoffee(8000, "Finca Test", "2026-12-01", 1);
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 2);

        RecyclerView cellar = list(main, BeanCellarFragment.class);
        // Row 0 is "Unknown beans", so row 1 is the seeded coffee.
        cellar.getLayoutManager().findViewByPosition(1).performClick();
        CoffeeActivity coffee = AppHost.launchStarted(CoffeeActivity.class).get();
        assertEquals("Finca Test", text(coffee, R.id.input_coffee_name));

        ((EditText) coffee.findViewById(R.id.input_coffee_name)).setText("Finca Nueva");
        coffee.findViewById(R.id.coffee_roast_type).performClick();
        tapListItem(ShadowDialog.getLatestDialog().findViewById(R.id.list_view), "Dark");
        assertEquals("Dark", text(coffee, R.id.coffee_roast_type));

        // The link is written at once, before the coffee is saved.
        coffee.findViewById(R.id.coffee_link).performClick();
        AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.text_input)).setText("https://roaster.example/finca");
        link.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        // The field shows only the link's host, while the database keeps the full URL.
        assertEquals("roaster.example", text(coffee, R.id.coffee_link));
        assertEquals("https://roaster.example/finca",
                new CoffeeDatabase(main).getCoffee(8000)[CoffeeDatabase.COFFEE_LINK]);

        AppHost.clickMenuItem(coffee, R.id.action_save);
        assertTrue(coffee.isFinishing());
        Object[] saved = new CoffeeDatabase(main).getCoffee(8000);
        assertEquals("Finca Nueva", saved[CoffeeDatabase.COFFEE_NAME]);
        // The roast type is stored as the string of its index in ROAST_TYPES.
        assertEquals(String.valueOf(Arrays.asList(CoffeeTypes.ROAST_TYPES).indexOf("Dark")),
                saved[CoffeeDatabase.COFFEE_ROAST_TYPE]);
        assertEquals("https://roaster.example/finca", saved[CoffeeDatabase.COFFEE_LINK]);
        assertEquals(Arrays.asList("Unknown beans", "Finca Nueva"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));
    }

    @Test
    public void keepsTheDoseWhenTheTypedDoseIsOutOfRange() {
        MainActivity main = AppHost.start().get();
        // This drawer item opens the coffee screen for coffee 1, whose dose is read back after
        // saving.
        AppHost.openDrawerItem(main, 4);
        CoffeeActivity coffee = AppHost.launchStarted(CoffeeActivity.class).get();
        EditText dose = coffee.findViewById(R.id.input_coffee_brew_dose);

        // The dose must lie between 0 and 71 g: 80 is refused and the last dose comes back.
        dose.requestFocus();
        dose.setText("80");
        dose.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 80 lies above the limit, so the field falls back to coffee 1's previous dose of 18.0 g.
        assertEquals("18.0 g", dose.getText().toString());

        AppHost.clickMenuItem(coffee, R.id.action_save);
        assertEquals(18f, Float.parseFloat(
                new CoffeeDatabase(main).getCoffee(1)[CoffeeDatabase.BREW_DOSE].toString()), 0f);
    }

    @Test
    public void selectsTheActiveCoffeeBySwipeOrLongPress() {
        seedCoffee(8000, "Finca Test", "2026-12-01", 1);
        // The last shot of this coffee was ground on grinder 8000.
        new GrindersDatabase(RuntimeEnvironment.getApplication()).saveGrinder(new Object[] {
                8000, 0, "Mazzer", "Mini", 100, 0, 9, 0, 0, 40, "0,0,0,0", "-", "-", 0});
        // The seeded log ties coffee 8000 to grinder 8000, and selecting the coffee relies on that
        // link to pick the grinder. The database is closed before the app opens its own.
        SQLiteDatabase logs = new LogsDatabase(RuntimeEnvironment.getApplication()).getWritableDatabase();
        logs.execSQL(
                "INSERT INTO logs (log_id, log_date, coffee_id, coffee_roast_date, grinder_id, brew_dose)"
                        + " VALUES (?, ?, ?, ?, ?, ?);",
                new Object[] {1796000000000L, "2026-12-02", 8000, "2026-12-01", 8000, 18.0});
        logs.close();
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 2);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        PreferenceHelper preferences = new PreferenceHelper(main);
        CoffeeDatabase database = new CoffeeDatabase(main);

        // Swipe the Finca row to the left: it becomes the selected coffee.
        AppHost.swipeRow(main, list(main, BeanCellarFragment.class), 1, true);
        assertEquals(8000, preferences.getInt("pref_selected_coffee_id", 1));
        // The new selection goes to "2" and the former one, coffee 1, drops back to "1".
        assertEquals("2", database.getCoffee(8000)[CoffeeDatabase.COFFEE_ACTIVE]);
        assertEquals("1", database.getCoffee(1)[CoffeeDatabase.COFFEE_ACTIVE]);
        assertEquals("Finca Test", toolbar.getTitle().toString());
        // The grinder last used with it is selected too.
        GrindersDatabase grinders = new GrindersDatabase(main);
        assertEquals(8000, preferences.getInt("pref_selected_grinder_id", 1));
        assertEquals("2", grinders.getGrinder(8000)[GrindersDatabase.GRINDER_FAVORITE]);
        assertEquals("1", grinders.getGrinder(1)[GrindersDatabase.GRINDER_FAVORITE]);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer row 4 now shows the selected coffee's name.
        assertEquals("Finca Test", ((TextView) drawer.getAdapter().getView(4, null, drawer)
                .findViewById(R.id.row_title)).getText().toString());

        // The selected row can't be swiped, and a long press on it offers nothing.
        AppHost.swipeRow(main, list(main, BeanCellarFragment.class), 1, false);
        assertEquals("2", database.getCoffee(8000)[CoffeeDatabase.COFFEE_ACTIVE]);
        // The latest popup is kept before the long press; the same object afterwards means no
        // popup was made.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        list(main, BeanCellarFragment.class).getLayoutManager().findViewByPosition(1).performLongClick();
        assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());

        // A long press on the other coffee offers "Select".
        list(main, BeanCellarFragment.class).getLayoutManager().findViewByPosition(0).performLongClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(AppHost.visibleTexts(popup.getContentView()).contains("Unknown beans"));
        // "Select" on the other row moves the selection back to coffee 1 and swaps the active
        // values again.
        AppHost.clickText(popup.getContentView(), "Select");
        assertEquals(1, preferences.getInt("pref_selected_coffee_id", 8000));
        assertEquals("2", database.getCoffee(1)[CoffeeDatabase.COFFEE_ACTIVE]);
        assertEquals("1", database.getCoffee(8000)[CoffeeDatabase.COFFEE_ACTIVE]);
        assertEquals("Unknown beans", toolbar.getTitle().toString());
    }

    @Test
    public void archivesAndRestoresACoffeeBySwipes() {
        seedCoffee(8000, "Finca Test", "2026-12-01", 1);
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 2);
        CoffeeDatabase database = new CoffeeDatabase(main);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // The archive tab's label counts the archived coffees.
        assertEquals("Archive (0)", tabs.getTabAt(1).getText().toString());

        // Swiping this way archives the coffee: it leaves the cellar, and the tab count goes up.
        AppHost.swipeRow(main, list(main, BeanCellarFragment.class), 1, false);
        assertEquals("0", database.getCoffee(8000)[CoffeeDatabase.COFFEE_ACTIVE]);
        assertEquals(Arrays.asList("Unknown beans"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));
        assertEquals("Archive (1)", tabs.getTabAt(1).getText().toString());

        tabs.getTabAt(1).select();
        // The animation lets the pager settle on the archive page before its list is read.
        AppHost.animate(main, 500);
        RecyclerView archive = list(main, BeanArchiveFragment.class);
        assertEquals(Arrays.asList("Finca Test"), AppHost.rowTitles(archive));

        // In the archive, the other swipe direction restores the coffee to the cellar as "1".
        AppHost.swipeRow(main, archive, 0, true);
        assertEquals("1", database.getCoffee(8000)[CoffeeDatabase.COFFEE_ACTIVE]);
        assertEquals(new ArrayList<String>(), AppHost.rowTitles(list(main, BeanArchiveFragment.class)));
        assertEquals(Arrays.asList("Unknown beans", "Finca Test"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));
        assertEquals("Archive (0)", tabs.getTabAt(1).getText().toString());
    }

    @Test
    public void sortsTheCellarAndTheArchiveWithTheStringPicker() {
        // Two cellar and two archived coffees, with roast dates in reverse order of their names,
        // so date order and name order differ.
        seedCoffee(8000, "Alpha", "2026-12-10", 1);
        seedCoffee(8001, "Bravo", "2026-12-01", 1);
        seedCoffee(8002, "Charlie", "2026-11-01", 0);
        seedCoffee(8003, "Delta", "2026-10-01", 0);
        ActivityController<MainActivity> app = AppHost.start();
        MainActivity main = app.get();
        AppHost.selectTab(main, 2);
        // The cellar by roast date, oldest first (coffee 1 has no roast date: "-"), the archive by
        // name.
        assertEquals(Arrays.asList("Unknown beans", "Bravo", "Alpha"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));
        assertEquals(Arrays.asList("Charlie", "Delta"), AppHost.rowTitles(list(main, BeanArchiveFragment.class)));

        // The picker must first show "Roast Date" as the current column; "Name" descending then
        // gives Bravo, Alpha, then "-", because '-' sorts below letters.
        sortBy(main, "Sort cellar beans", "Roast Date", "Name", "Descending");
        // Coffee 1's name is the "-" placeholder.
        assertEquals(Arrays.asList("Bravo", "Alpha", "Unknown beans"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));
        // Sorting the cellar leaves the archive's order alone.
        assertEquals(Arrays.asList("Charlie", "Delta"), AppHost.rowTitles(list(main, BeanArchiveFragment.class)));

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        AppHost.animate(main, 500);
        sortBy(main, "Sort archived beans", "Name", "Name", "Descending");
        assertEquals(Arrays.asList("Delta", "Charlie"), AppHost.rowTitles(list(main, BeanArchiveFragment.class)));
        assertEquals(Arrays.asList("Bravo", "Alpha", "Unknown beans"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));

        // Started again, both lists keep their column and order
        AppHost.stop(app);
        main = AppHost.start().get();
        AppHost.selectTab(main, 2);
        AppHost.animate(main, 500);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Unknown beans"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));
        assertEquals(Arrays.asList("Delta", "Charlie"), AppHost.rowTitles(list(main, BeanArchiveFragment.class)));
    }

    @Test
    public void deletesOnlyAPrivateCoffeeAfterConfirming() throws Exception {
        seedCoffee(8000, "Finca Test", "2026-12-01", 1);
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 2);
        CoffeeDatabase database = new CoffeeDatabase(main);

        list(main, BeanCellarFragment.class).getLayoutManager().findViewByPosition(1).performClick();
        CoffeeActivity coffee = AppHost.launchStarted(CoffeeActivity.class).get();
        // The click is wrapped in awaitDialog so the confirmation dialog it opens is handed back.
        Dialog confirm = AppHost.awaitDialog(() -> AppHost.clickMenuItem(coffee, R.id.action_delete));
        assertTrue(AppHost.visibleTexts(confirm.getWindow().getDecorView()).contains("Delete this coffee?"));
        ((android.app.AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
        assertTrue(coffee.isFinishing());
        // For a missing id, getCoffee returns the TEMPLATE instance itself, so assertSame proves
        // the row is gone.
        assertSame(CoffeeDatabase.TEMPLATE, database.getCoffee(8000));
        assertEquals(Arrays.asList("Unknown beans"), AppHost.rowTitles(list(main, BeanCellarFragment.class)));

        // A shipped coffee (id below 8000) is not deleted: no question is asked.
        list(main, BeanCellarFragment.class).getLayoutManager().findViewByPosition(0).performClick();
        CoffeeActivity shipped = AppHost.launchStarted(CoffeeActivity.class).get();
        // The latest dialog is kept before the delete; the sleep and idle give any dialog time to
        // appear. The same dialog afterwards means no question was asked.
        Dialog latest = ShadowDialog.getLatestDialog();
        AppHost.clickMenuItem(shipped, R.id.action_delete);
        Thread.sleep(200);
        AppHost.idle(500);
        assertSame(latest, ShadowDialog.getLatestDialog());
        assertFalse(shipped.isFinishing());
        // Coffee 1 is still stored.
        assertEquals("1", database.getCoffee(1)[CoffeeDatabase.COFFEE_ID]);
    }

    /** Opens the sort picker from the toolbar, checks what it shows, picks a column and order. */
    private static void sortBy(MainActivity main, String title, String shownColumn, String column, String order) {
        AppHost.clickMenuItem(main, R.id.action_sort);
        // The picker is found by its fragment tag. Its two NumberPickers serve here as the column
        // list and the order list.
        DialogFragment picker = (DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("se.jalnobex.espressolog.dialog.STRING_PICKER");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertTrue(AppHost.visibleTexts(dialog.getWindow().getDecorView()).contains(title));
        NumberPicker columns = dialog.findViewById(R.id.integer_picker);
        NumberPicker orders = dialog.findViewById(R.id.decimal_picker);
        // The picker must open on the list's current column before any change is made.
        assertEquals(shownColumn, columns.getDisplayedValues()[columns.getValue()]);
        // Values are chosen by their index among the displayed labels.
        columns.setValue(Arrays.asList(columns.getDisplayedValues()).indexOf(column));
        orders.setValue(Arrays.asList(orders.getDisplayedValues()).indexOf(order));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
    }

    private static void seedCoffee(int id, String name, String roastDate, int active) {
        // The template is cloned so the seeded values do not alter the shared TEMPLATE that
        // getCoffee returns for missing ids.
        Object[] coffee = CoffeeDatabase.TEMPLATE.clone();
        coffee[CoffeeDatabase.COFFEE_ID] = id;
        coffee[CoffeeDatabase.COFFEE_NAME] = name;
        coffee[CoffeeDatabase.COFFEE_ROAST_DATE] = roastDate;
        coffee[CoffeeDatabase.COFFEE_EDITED] = "2026-12-01";
        coffee[CoffeeDatabase.COFFEE_ACTIVE] = active;
        new CoffeeDatabase(RuntimeEnvironment.getApplication()).saveCoffee(coffee);
    }

    /** The list of the Beans view's cellar or archive page. */
    private static RecyclerView list(MainActivity main, Class<? extends Fragment> page) {
        // The Beans fragment has the tag "3". Its cellar and archive pages are child fragments,
        // found by their class.
        Fragment beans = main.getSupportFragmentManager().findFragmentByTag("3");
        for (Fragment fragment : beans.getChildFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                return fragment.getView().findViewById(R.id.rv_coffee);
            }
        }
        // Fails when the page is not among the child fragments.
        throw new AssertionError("no " + page.getSimpleName());
    }

    private static String text(CoffeeActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tapListItem(ListView list, String item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (item.equals(list.getAdapter().getItem(i).toString())) {
                // A new row view is made for the click and the position doubles as the id; the
                // idle lets the dialog handle the tap.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                AppHost.idle(100);
                return;
            }
        }
        throw new AssertionError("no " + item);
    }
}
