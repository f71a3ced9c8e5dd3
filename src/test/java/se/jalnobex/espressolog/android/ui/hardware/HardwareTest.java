/*
 * Drives the Hardware screen end to end on Robolectric. Each test starts MainActivity, opens
 * drawer row 7 to reach HardwareActivity, and then works its grinders or machines page through
 * taps, long presses, swipes and toolbar actions. The grinder and machine screens opened from
 * there are filled in through their fields and dialogs and saved or deleted from their menus. Each
 * result is checked both in GrindersDatabase or MachinesDatabase and in the row titles the list
 * draws. Data seeded before openHardware is written through the application context, so the lists
 * load it when the screen opens. On a fresh database the shipped rows are Generic Grinder and
 * Generic Machine with id 1, and the first row the user adds gets id 8000.
 */
package se.jalnobex.espressolog.android.ui.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;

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
import se.jalnobex.espressolog.android.ui.grinder.GrinderActivity;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.machine.MachineActivity;
import se.jalnobex.espressolog.android.ui.machine.MachinesDatabase;

/**
 * The Hardware screen (drawer row 7): adding, editing, selecting and deleting grinders and
 * machines through its lists and the grinder and machine screens.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HardwareTest {

    /**
     * Fragment tag under which the grinder screen keeps its string picker dialog, used to find
     * that dialog again, also after the screen is rebuilt.
     */
    private static final String PICKER = "se.jalnobex.espressolog.dialog.STRING_PICKER";

    @Test
    public void addsAGrinderFromTheHardwareToolbar() {
        // With the grinders page showing, the add action opens an empty GrinderActivity.
        HardwareActivity hardware = openHardware();
        AppHost.clickMenuItem(hardware, R.id.action_add);
        GrinderActivity grinder = AppHost.launchStarted(GrinderActivity.class).get();

        ((EditText) grinder.findViewById(R.id.input_grinder_manufacturer)).setText("Mazzer");
        ((EditText) grinder.findViewById(R.id.input_grinder_model)).setText("Mini");
        grinder.findViewById(R.id.grinder_burr_details).performClick();
        AppHost.idle(100);
        // The left wheel takes the burr type and the right one the size; the summary joins them as
        // "Flat", a diameter sign and "64 mm".
        pick(grinder.getSupportFragmentManager().findFragmentByTag(PICKER), "Flat", "64");
        assertEquals("Flat \u2300 64 mm", text(grinder, R.id.grinder_burr_details));

        AppHost.clickMenuItem(grinder, R.id.action_save);
        assertTrue(grinder.isFinishing());
        // The first grinder added on a fresh database gets id 8000, above the shipped ids.
        Object[] saved = new GrindersDatabase(hardware).getGrinder(8000);
        assertEquals("Mazzer", saved[GrindersDatabase.GRINDER_MANUFACTURER]);
        assertEquals("Mini", saved[GrindersDatabase.GRINDER_MODEL]);
        // Flat is stored and read back as the string "1", while the size is stored as the number
        // picked.
        assertEquals("1", saved[GrindersDatabase.GRINDER_BURR_TYPE]);
        assertEquals("64", saved[GrindersDatabase.GRINDER_BURR_SIZE]);
        // Titles join manufacturer and model, and the shipped Generic Grinder stays first.
        assertEquals(Arrays.asList("Generic Grinder", "Mazzer Mini"), AppHost.rowTitles(list(hardware, GrindersFragment.class)));
    }

    @Test
    public void grinderBurrPickerStaysOpenWhenTheScreenIsRecreated() {
        HardwareActivity hardware = openHardware();
        AppHost.clickMenuItem(hardware, R.id.action_add);
        ActivityController<GrinderActivity> controller = AppHost.launchStarted(GrinderActivity.class);
        controller.get().findViewById(R.id.grinder_burr_details).performClick();
        AppHost.idle(100);

        // As when the phone turns: the screen and its open picker are built anew.
        controller.recreate();
        AppHost.idle(100);
        // controller.get() now returns the new activity instance, not the one that was clicked
        // before.
        GrinderActivity grinder = controller.get();
        pick(grinder.getSupportFragmentManager().findFragmentByTag(PICKER), "Flat", "64");
        assertEquals("Flat \u2300 64 mm", text(grinder, R.id.grinder_burr_details));
    }

    @Test
    public void editsAGrinderOpenedByLongPressAndDeletesOnlyAPrivateOne() throws Exception {
        // Seeded before the screen opens, so it shows as row 1 below Generic Grinder.
        seedGrinder(8000, "Mazzer", "Mini");
        HardwareActivity hardware = openHardware();
        GrindersDatabase database = new GrindersDatabase(hardware);

        // A long press opens the row's grinder for editing, with its fields holding the saved
        // values.
        list(hardware, GrindersFragment.class).getLayoutManager().findViewByPosition(1).performLongClick();
        GrinderActivity grinder = AppHost.launchStarted(GrinderActivity.class).get();
        assertEquals("Mini", text(grinder, R.id.input_grinder_model));
        ((EditText) grinder.findViewById(R.id.input_grinder_model)).setText("Super Jolly");
        AppHost.clickMenuItem(grinder, R.id.action_save);
        assertTrue(grinder.isFinishing());
        assertEquals("Super Jolly", database.getGrinder(8000)[GrindersDatabase.GRINDER_MODEL]);
        // The list already shows the edited model without Hardware being reopened.
        assertEquals(Arrays.asList("Generic Grinder", "Mazzer Super Jolly"), AppHost.rowTitles(list(hardware, GrindersFragment.class)));

        // A plain click opens the same screen. Deleting from there asks for confirmation and then
        // removes row 8000.
        list(hardware, GrindersFragment.class).getLayoutManager().findViewByPosition(1).performClick();
        GrinderActivity toDelete = AppHost.launchStarted(GrinderActivity.class).get();
        confirmDelete(toDelete, "Delete this Grinder?");
        assertTrue(toDelete.isFinishing());
        assertEquals(0, database.getGrinders("SELECT * FROM grinders WHERE grinder_id = 8000;").size());
        assertEquals(Arrays.asList("Generic Grinder"), AppHost.rowTitles(list(hardware, GrindersFragment.class)));

        // The shipped grinder (id below 8000) is not deleted: no question is asked.
        list(hardware, GrindersFragment.class).getLayoutManager().findViewByPosition(0).performClick();
        GrinderActivity shipped = AppHost.launchStarted(GrinderActivity.class).get();
        // Delete on a shipped grinder opens no dialog and leaves the screen open, and row 1
        // remains in the table.
        assertNoDialogAfter(() -> AppHost.clickMenuItem(shipped, R.id.action_delete));
        assertFalse(shipped.isFinishing());
        assertEquals(1, database.getGrinders("SELECT * FROM grinders WHERE grinder_id = 1;").size());
    }

    @Test
    public void selectsAndFavouritesGrindersBySwipes() {
        seedGrinder(8000, "Mazzer", "Mini");
        HardwareActivity hardware = openHardware();
        GrindersDatabase database = new GrindersDatabase(hardware);

        // Left: the swiped grinder becomes the selected one and moves to the top.
        AppHost.swipeRow(hardware, list(hardware, GrindersFragment.class), 1, true);
        assertEquals(8000, new PreferenceHelper(hardware).getInt("pref_selected_grinder_id", 1));
        assertEquals("2", database.getGrinder(8000)[GrindersDatabase.GRINDER_FAVORITE]);
        assertEquals("1", database.getGrinder(1)[GrindersDatabase.GRINDER_FAVORITE]);
        assertEquals(Arrays.asList("Mazzer Mini", "Generic Grinder"), AppHost.rowTitles(list(hardware, GrindersFragment.class)));

        // Right: the favourite mark of the other grinder is toggled off and on.
        AppHost.swipeRow(hardware, list(hardware, GrindersFragment.class), 1, false);
        assertEquals("0", database.getGrinder(1)[GrindersDatabase.GRINDER_FAVORITE]);
        AppHost.swipeRow(hardware, list(hardware, GrindersFragment.class), 1, false);
        assertEquals("1", database.getGrinder(1)[GrindersDatabase.GRINDER_FAVORITE]);
    }

    @Test
    public void addsAMachineFromTheHardwareToolbar() {
        HardwareActivity hardware = openHardware();
        // The machines page is the second tab; once it is shown, the toolbar add action targets
        // machines.
        selectMachinesTab(hardware);
        AppHost.clickMenuItem(hardware, R.id.action_add);
        MachineActivity machine = AppHost.launchStarted(MachineActivity.class).get();
        // A new machine is requested with id -1; the default 0 tells a missing extra apart from
        // that value.
        assertEquals(-1, machine.getIntent().getIntExtra("EXTRA_MACHINE_ID", 0));

        ((EditText) machine.findViewById(R.id.input_machine_manufacturer)).setText("Lelit");
        ((EditText) machine.findViewById(R.id.input_machine_model)).setText("Bianca");
        // The weight is typed in a dialog and shown with " kg".
        enterText(machine, R.id.machine_weight, "24.5");
        assertEquals("24.5 kg", text(machine, R.id.machine_weight));
        // Three comma-separated values are shown as width, depth and height in mm.
        enterText(machine, R.id.machine_size, "300,400,350");
        assertEquals("W: 300 x D: 400 x H: 350 mm", text(machine, R.id.machine_size));

        AppHost.clickMenuItem(machine, R.id.action_save);
        assertTrue(machine.isFinishing());

        Object[] saved = new MachinesDatabase(hardware).getMachine(8000);
        assertEquals("Lelit", saved[MachinesDatabase.MACHINE_MANUFACTURER]);
        assertEquals("Bianca", saved[MachinesDatabase.MACHINE_MODEL]);
        // Column 16 holds size and weight in one comma-separated string, "300,400,350,24.5", while
        // manufacturer and model are read through the named column constants.
        assertEquals("300,400,350,24.5", saved[16]);
        assertEquals(Arrays.asList("Generic Machine", "Lelit Bianca"), AppHost.rowTitles(list(hardware, MachinesFragment.class)));
    }

    @Test
    public void keepsTheMachineSizeAndWeightWhenTheTypedValuesAreRefused() {
        HardwareActivity hardware = openHardware();
        selectMachinesTab(hardware);
        // Row 0 is the shipped Generic Machine.
        list(hardware, MachinesFragment.class).getLayoutManager().findViewByPosition(0).performClick();
        MachineActivity machine = AppHost.launchStarted(MachineActivity.class).get();

        // A weight of 0 is refused and the shown 30.0 kg stays. A size with two values instead of
        // three is refused too, and 300 by 300 by 300 stays.
        enterText(machine, R.id.machine_weight, "0");
        assertEquals("30.0 kg", text(machine, R.id.machine_weight));
        enterText(machine, R.id.machine_size, "300,400");
        assertEquals("W: 300 x D: 300 x H: 300 mm", text(machine, R.id.machine_size));

        AppHost.clickMenuItem(machine, R.id.action_save);
        // The refused entries never reach the saved row, and the weight is written as 30, not
        // 30.0.
        assertEquals("300,300,300,30", new MachinesDatabase(hardware).getMachine(1)[16]);
    }

    @Test
    public void takesAMachineSizeWithSpacesAfterTheCommas() {
        HardwareActivity hardware = openHardware();
        selectMachinesTab(hardware);
        list(hardware, MachinesFragment.class).getLayoutManager().findViewByPosition(0).performClick();
        MachineActivity machine = AppHost.launchStarted(MachineActivity.class).get();

        // The dialog asks for "w, d, h"
        enterText(machine, R.id.machine_size, "300, 400, 350");
        assertEquals("W: 300 x D: 400 x H: 350 mm", text(machine, R.id.machine_size));
    }

    @Test
    public void selectsEditsAndDeletesAMachine() throws Exception {
        // getTemplate gives a complete machine row for id 8000. Indices 2 and 3 hold the
        // manufacturer and model that appear in the title "Lelit Bianca".
        Object[] seeded = MachinesDatabase.getTemplate(8000);
        seeded[2] = "Lelit";
        seeded[3] = "Bianca";
        new MachinesDatabase(RuntimeEnvironment.getApplication()).saveMachine(seeded);
        HardwareActivity hardware = openHardware();
        selectMachinesTab(hardware);
        MachinesDatabase database = new MachinesDatabase(hardware);

        // As with grinders, this swipe selects machine 8000: the preference holds id 8000, its
        // favourite value is 2, and Generic Machine drops to 1. The selected machine moves to row
        // 0.
        AppHost.swipeRow(hardware, list(hardware, MachinesFragment.class), 1, true);
        assertEquals(8000, new PreferenceHelper(hardware).getInt("pref_selected_machine_id", 1));
        assertEquals("2", database.getMachine(8000)[MachinesDatabase.MACHINE_FAVORITE]);
        assertEquals("1", database.getMachine(1)[MachinesDatabase.MACHINE_FAVORITE]);
        assertEquals(Arrays.asList("Lelit Bianca", "Generic Machine"), AppHost.rowTitles(list(hardware, MachinesFragment.class)));

        // A click opens the machine for editing here, and the long press below opens it too, so
        // both gestures reach MachineActivity.
        list(hardware, MachinesFragment.class).getLayoutManager().findViewByPosition(0).performClick();
        MachineActivity machine = AppHost.launchStarted(MachineActivity.class).get();
        assertEquals("Bianca", text(machine, R.id.input_machine_model));
        ((EditText) machine.findViewById(R.id.input_machine_model)).setText("Elizabeth");
        AppHost.clickMenuItem(machine, R.id.action_save);
        assertTrue(machine.isFinishing());
        assertEquals("Elizabeth", database.getMachine(8000)[MachinesDatabase.MACHINE_MODEL]);

        list(hardware, MachinesFragment.class).getLayoutManager().findViewByPosition(0).performLongClick();
        MachineActivity toDelete = AppHost.launchStarted(MachineActivity.class).get();
        confirmDelete(toDelete, "Delete this machine?");
        assertTrue(toDelete.isFinishing());
        // Confirming removes machine 8000 from the table, and the list keeps only Generic Machine.
        assertEquals(0, database.getMachines("SELECT * FROM machines WHERE machine_id = 8000;").size());
        assertEquals(Arrays.asList("Generic Machine"), AppHost.rowTitles(list(hardware, MachinesFragment.class)));
    }

    /**
     * Each call starts a new MainActivity and returns the HardwareActivity started from drawer row
     * 7.
     */
    private static HardwareActivity openHardware() {
        MainActivity main = AppHost.start().get();
        AppHost.openDrawerItem(main, 7);
        return AppHost.launchStarted(HardwareActivity.class).get();
    }

    private static void selectMachinesTab(HardwareActivity hardware) {
        TabLayout tabs = hardware.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        // Lets the tab switch finish so the machines page has a laid-out list before it is
        // searched.
        AppHost.animate(hardware, 500);
    }

    private static void seedGrinder(int id, String manufacturer, String model) {
        // A row in the layout saveGrinder takes, with the id, manufacturer and model at indices 0,
        // 2 and 3.
        new GrindersDatabase(RuntimeEnvironment.getApplication()).saveGrinder(new Object[] {
                id, 0, manufacturer, model, 100, 0, 9, 0, 0, 40, "0,0,0,0", "-", "-", 0});
    }

    /** Picks the given entries in a string picker dialog and taps OK. */
    private static void pick(Fragment fragment, String left, String right) {
        // The picker is a DialogFragment holding an androidx AlertDialog with two NumberPickers.
        AlertDialog dialog = (AlertDialog) ((DialogFragment) fragment).getDialog();
        choose(dialog.findViewById(R.id.integer_picker), left);
        choose(dialog.findViewById(R.id.decimal_picker), right);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(500);
    }

    private static void choose(NumberPicker picker, String value) {
        // A NumberPicker is set by index, so the displayed text is looked up in its list of shown
        // values; the value must be one of them.
        picker.setValue(Arrays.asList(picker.getDisplayedValues()).indexOf(value));
    }

    /** Taps a field that asks for text in a dialog, types the text and taps Ok. */
    private static void enterText(MachineActivity machine, int field, String text) {
        machine.findViewById(field).performClick();
        // The dialog the click just opened is the latest one Robolectric recorded.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.text_input)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    private static void confirmDelete(android.app.Activity activity, String question) throws Exception {
        // awaitDialog runs the delete tap and yields the confirmation it opens; the question text
        // identifies which confirmation it is.
        Dialog confirm = AppHost.awaitDialog(() -> AppHost.clickMenuItem(activity, R.id.action_delete));
        assertTrue(AppHost.visibleTexts(confirm.getWindow().getDecorView()).contains(question));
        // AlertHelper's dialogs are the platform's AlertDialog.
        ((android.app.AlertDialog) confirm).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the deletion and the finish time to run before the caller checks isFinishing.
        AppHost.idle(500);
    }

    private static void assertNoDialogAfter(Runnable tap) throws Exception {
        // Records the latest dialog before the tap; if the same instance is still the latest
        // afterwards, the tap opened none.
        Dialog latest = ShadowDialog.getLatestDialog();
        tap.run();
        // Waits in real time and then runs the looper, so a dialog shown with a delay would still
        // be caught.
        Thread.sleep(200);
        AppHost.idle(500);
        assertSame(latest, ShadowDialog.getLatestDialog());
    }

    /** The list of the Hardware screen's grinders or machines page. */
    private static RecyclerView list(HardwareActivity hardware, Class<? extends Fragment> page) {
        for (Fragment fragment : hardware.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment)) {
                // Both pages use the same list id, so the fragment class tells them apart; the
                // first matching fragment wins.
                return fragment.getView().findViewById(R.id.rv_coffee);
            }
        }
        // Fails the test when no page of that class is attached, instead of returning null.
        throw new AssertionError("no " + page.getSimpleName());
    }

    private static String text(android.app.Activity activity, int id) {
        // Reads the shown text of any TextView, EditText fields included.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
