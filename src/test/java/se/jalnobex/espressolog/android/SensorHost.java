package se.jalnobex.espressolog.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.refractometer.Refractometer;
import se.jalnobex.espressolog.android.senstat.Senstat;
import se.jalnobex.espressolog.android.thermometer.Thermometer;

/**
 * The user's side of the thermometer, transducer and refractometer tests: their settings screens
 * (drawer rows 10 to 12), the model dialog, the toolbar's Bluetooth icon as the screen shows it,
 * and letting go of the sensors before a test closes the app.
 */
public final class SensorHost {
    public static final int TRANSDUCER = 10;
    public static final int REFRACTOMETER = 11;
    public static final int THERMOMETER = 12;
    public static final String NUMBER_PICKER = "se.jalnobex.espressolog.dialog.CUSTOM_NUMBER_PICKER";
    public static final String STRING_PICKER = "se.jalnobex.espressolog.dialog.STRING_PICKER";

    private SensorHost() {
    }

    /**
     * A test's app beside its devices: after the test, the sensors let go and the app is closed,
     * if the test started it.
     */
    public static final class App extends ExternalResource {
        private ActivityController<MainActivity> mController;

        @Override
        protected void after() {
            if (mController != null) {
                letGoOfTheSensors();
                AppHost.stop(mController);
            }
        }

        /** Starts the app (AppHost.start) and returns its main activity. */
        public MainActivity start() {
            mController = AppHost.start();
            return mController.get();
        }

        public ActivityController<MainActivity> controller() {
            return mController;
        }
    }

    /** Opens a sensor's settings screen from its drawer row. */
    public static Fragment openSettings(MainActivity activity, int row) {
        String[] tags = {"TRANSDUCER", "REFRACTOMETER", "THERMOMETER"};
        AppHost.openDrawerItem(activity, row);
        return activity.getSupportFragmentManager().findFragmentByTag(
                "se.jalnobex.espressolog.android.FRAGMENT_SETTINGS_" + tags[row - TRANSDUCER]);
    }

    /** Taps the model field of a settings screen and picks the model at a position of its dialog. */
    public static AlertDialog chooseModel(Fragment fragment, AlertDialog previous, int position) {
        fragment.getView().findViewById(R.id.input_sensor_model).performClick();
        AlertDialog dialog = BluetoothHost.awaitDialog(previous);
        shadowOf(dialog).clickOnItem(position);
        AppHost.idle(100);
        return dialog;
    }

    /**
     * Sets the app's number or string picker dialog (by its fragment tag) to a value, its decimal
     * part unless that is negative, and confirms it.
     */
    public static void pick(AppCompatActivity activity, String tag, int integer, int decimal) {
        AppHost.idle(100);
        DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        Dialog dialog = picker.getDialog();
        ((NumberPicker) dialog.findViewById(R.id.integer_picker)).setValue(integer);
        if (decimal >= 0) {
            ((NumberPicker) dialog.findViewById(R.id.decimal_picker)).setValue(decimal);
        }
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
    }

    /** The text of a view of a screen. */
    public static String text(Fragment fragment, int viewId) {
        return ((TextView) fragment.getView().findViewById(viewId)).getText().toString();
    }

    /** The drawable resource of the Bluetooth icon that a settings screen's toolbar shows. */
    public static int bluetoothIcon(Fragment fragment) {
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_bluetooth);
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /**
     * Disconnects the thermometer, transducer and refractometer before a test closes the app, for
     * the reason BluetoothHost.letGoOfTheScale gives.
     */
    public static void letGoOfTheSensors() {
        BluetoothHost.letGoOfTheScale();
        if (Thermometer.getInstance() != null && Thermometer.getInstance().isConnected()) {
            Thermometer.getInstance().disconnect();
        }
        if (Senstat.getInstance() != null && Senstat.getInstance().isConnected()) {
            Senstat.getInstance().disconnect();
        }
        if (Refractometer.getInstance() != null && Refractometer.getInstance().isConnected()) {
            Refractometer.getInstance().disconnect();
        }
        AppClock.pass(500);
    }
}
