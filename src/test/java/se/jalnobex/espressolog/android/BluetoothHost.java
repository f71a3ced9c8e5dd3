package se.jalnobex.espressolog.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import se.jalnobex.espressolog.android.devices.AppClock;
import se.jalnobex.espressolog.android.scale.Scale;

/**
 * The phone's side of the Bluetooth tests: its Bluetooth switched on with the app's permissions
 * granted, and the user's taps on the app's Bluetooth popup, its dialogs and the sensor screens'
 * toolbar icon.
 */
public final class BluetoothHost {

    private BluetoothHost() {
    }

    /** The phone's Bluetooth is on and the app holds the Bluetooth and location permissions. */
    public static void bluetoothOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The popup that the app showed last (AlertPopup), while it shows. */
    public static View popup() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) {
            throw new AssertionError("no popup is showing");
        }
        return popup.getContentView();
    }

    /** The texts that the popup shows. */
    public static List<String> popupTexts() {
        return AppHost.visibleTexts(popup());
    }

    /** Taps a view of the popup. */
    public static void clickInPopup(int viewId) {
        View view = popup().findViewById(viewId);
        if (view == null || view.getVisibility() != View.VISIBLE) {
            throw new AssertionError("the popup shows no such view: " + popupTexts());
        }
        view.performClick();
        AppHost.idle(100);
    }

    /** Taps the toolbar icon of a sensor settings screen. */
    public static void clickToolbarIcon(Fragment fragment, int itemId) {
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        View icon = toolbar.findViewById(itemId);
        if (icon != null) {
            icon.performClick();
        } else {
            toolbar.getMenu().performIdentifierAction(itemId, 0);
        }
        AppHost.idle(100);
    }

    /** Waits for the next dialog that the app shows (the app builds some on another thread). */
    public static AlertDialog awaitDialog(AlertDialog previous) {
        AppClock.waitUntil("a dialog shows", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog != previous && dialog.isShowing();
        }, 10000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The texts that a dialog shows. */
    public static List<String> dialogTexts(Dialog dialog) {
        return AppHost.visibleTexts(dialog.getWindow().getDecorView());
    }

    /** Closes a settings screen with its toolbar's back button. */
    public static void closeSettings(Fragment fragment) {
        Toolbar toolbar = fragment.getView().findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
                AppHost.idle(1000);
                return;
            }
        }
        throw new AssertionError("no back button");
    }

    /**
     * Disconnects the scale before a test closes the app, and lets the app's threads finish what
     * they are doing. Closing the app disconnects it too, but the events of a disconnect that are
     * still on their way would then reach MainActivity after onDestroy has let go of its devices
     * and popup.
     */
    public static void letGoOfTheScale() {
        Scale scale = Scale.getInstance();
        if (scale != null && scale.isConnected()) {
            scale.disconnect();
        }
        AppClock.pass(500);
    }
}
