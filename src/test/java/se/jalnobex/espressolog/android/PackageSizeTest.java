package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;

/**
 * The package size of the selected coffee: set in the drawer's usage row with the string
 * picker, and shown in that row against the doses logged for the coffee's roast date.
 */
@RunWith(NativeLibraryTestRunner.class)
public class PackageSizeTest {

    private ActivityController<MainActivity> mController;

    @After
    public void tearDown() {
        AppHost.finish(mController);
    }

    @Test
    public void packageSizeSetInTheDrawerShowsWhatIsLeft() {
        int redBird = Brews.addCoffee("Red Bird", "Hill Roasters", "2026-02-20", 36f, true);
        int blueLake = Brews.addCoffee("Blue Lake", "Lake Roastery", "2026-02-25", 36f, false);
        Brews.shot("2026-03-02 08:10:00", redBird, "2026-02-20", 18f, 36f, 27000).save();
        Brews.shot("2026-03-03 08:20:00", redBird, "2026-02-20", 18f, 38f, 29000).save();
        Brews.shot("2026-03-04 08:30:00", redBird, "2026-02-20", 18f, 35f, 28000).save();
        // Neither an older roast of the coffee nor another coffee counts.
        Brews.shot("2026-02-10 08:00:00", redBird, "2026-01-10", 19f, 40f, 28000).save();
        Brews.shot("2026-03-04 09:00:00", blueLake, "2026-02-25", 17f, 34f, 25000).save();

        mController = AppHost.start();
        MainActivity activity = mController.get();
        assertEquals("Red Bird", drawerRowText(activity, 4));
        // No package size yet: the row counts what was used.
        assertEquals("3 shots  /  54 g used", drawerRowText(activity, 5));

        // 250 g is preselected; the fast button adds 100 g a tap.
        setPackageSize(activity, 5, R.id.number_add, 2);
        assertEquals(450, new PreferenceHelper(activity).getInt("pref_coffee_package_size", 0));
        Object[] coffee = new CoffeeDatabase(RuntimeEnvironment.getApplication()).getCoffee(redBird);
        assertEquals("2026-02-20,450", coffee[CoffeeDatabase.COFFEE_EDITED]);
        assertEquals("3 shots  /  396 g available", drawerRowText(activity, 5));
        ProgressBar progress = drawerRow(activity, 5).findViewById(R.id.progress);
        assertEquals(450, progress.getMax());
        assertEquals(54, progress.getProgress());

        // A package smaller than what was used counts the use again.
        setPackageSize(activity, 9, R.id.number_remove, 4);
        assertEquals("2026-02-20,50", new CoffeeDatabase(RuntimeEnvironment.getApplication())
                .getCoffee(redBird)[CoffeeDatabase.COFFEE_EDITED]);
        assertEquals("3 shots  /  54 g used", drawerRowText(activity, 5));
    }

    /** Opens the usage row's picker, checks its preselected position, taps a fast button, OK. */
    private void setPackageSize(MainActivity activity, int preselected, int button, int taps) {
        AppHost.openDrawerItem(activity, 5);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("se.jalnobex.espressolog.dialog.STRING_PICKER");
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        NumberPicker numberPicker = dialog.findViewById(R.id.integer_picker);
        assertEquals(preselected, numberPicker.getValue());
        for (int i = 0; i < taps; i++) {
            dialog.findViewById(button).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(1000);
    }

    private static View drawerRow(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.left_drawer);
        return list.getAdapter().getView(position, null, list);
    }

    private static String drawerRowText(MainActivity activity, int position) {
        return ((TextView) drawerRow(activity, position).findViewById(R.id.row_title)).getText().toString();
    }
}
