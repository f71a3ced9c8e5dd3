/*
 * Finds firmware files in the app's external "Firmware" folder, reads a version out of each file
 * name, and compares it with the device version stored in preferences. requestUpdate shows the
 * result in a dialog, and on Load it sends a local broadcast to start the device update;
 * stopUpdate sends a matching stop broadcast. updateProgress then drives one shared progress
 * dialog until a call reports success or failure. The current activity, the progress dialog and
 * the ended flag are all static, so every call shares them and each call replaces the previous
 * activity.
 */
package se.jalnobex.espressolog.android.thermometer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

import se.jalnobex.espressolog.android.AlertHelper;
import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.StringHelper;
import se.jalnobex.espressolog.android.ui.ProgressAlertDialog;

public class FirmwareHelper
{
    private static final String TAG = FirmwareHelper.class.getSimpleName();

    /**
     * Values put in the broadcast's EXTRA_DATA extra so that the receiver can tell a start request
     * from a stop request.
     */
    static final String DEVICE_FIRMWARE_UPDATE_START = "se.jalnobex.espressolog.DEVICE_FIRMWARE_UPDATE_START";
    static final String DEVICE_FIRMWARE_UPDATE_STOP = "se.jalnobex.espressolog.DEVICE_FIRMWARE_UPDATE_STOP";

    /**
     * Indexes into the array built by getFirmwareProperties; they must stay in the same order as
     * that array's elements.
     */
    static final int VER_IS_NEW = 0;
    static final int VER_STR = 1;
    static final int VER_INT = 2;
    static final int VER_STR_CURRENT = 3;
    static final int VER_INT_CURRENT = 4;
    static final int VER_FILE_NAME = 5;

    static final int REQ_GET_DEVICE_FIRMWARE_UPDATE = 16;

    /**
     * One dialog is reused across updateProgress calls; null means the next call builds and shows
     * a new one.
     */
    private static ProgressAlertDialog mProgressAlertDialog;
    private static Activity mActivity;
    /**
     * Written on every updateProgress call and read by the dialog button to choose between closing
     * the dialog and stopping the update.
     */
    private static boolean mUpdateEnded;

    /**
     * Public static holders that the Cancel button in requestUpdate clears to null.
     */
    public static byte[] receivedFirmwareBytes;
    public static String receivedFirmwareName;

    // Dialog
    public static void dismissAlertDialog()
    {
        // Clearing the reference lets the next updateProgress call create a fresh dialog instead
        // of updating the dismissed one.
        if (mProgressAlertDialog != null)
        {
            mProgressAlertDialog.dismiss();
            mProgressAlertDialog = null;
        }
    }

    /**
     * Returns the properties of the first file, in listFiles order, that is newer than the device
     * version. It returns null when nothing newer is found.
     */
    public static Object[] searchFirmwareDirectory(Activity activity)
    {
        String path = activity.getExternalFilesDir(null).getAbsolutePath() + "/Firmware/";
        Log.v(TAG, "searchFirmwareDirectory() - path=" + path);

        File directory = new File(path);
        File[] files = directory.listFiles();
        Log.v(TAG, "searchFirmwareDirectory() - files=" + Arrays.toString(files));

        // listFiles returns null when the folder is missing or unreadable, which leads to the same
        // null result as finding no match.
        if (files != null)
        {
            for (int i = 0; i < files.length; i++)
            {
                String fileName = files[i].getName();
                Object[] firmwarePorperties = getFirmwareProperties(activity, fileName);

                // Element 0 is the isNew flag.
                if (firmwarePorperties != null && Boolean.parseBoolean(firmwarePorperties[0].toString()))
                {
                    Log.i(TAG, "searchFirmwareDirectory() - firmware=" + fileName + " version=" + firmwarePorperties[2] + " <> " + firmwarePorperties[4]);
                    return firmwarePorperties;
                }
            }
        }

        return null;
    }

    /**
     * Only names containing "etemp_firmware_", in any letter case, are parsed; any other name
     * returns null. For "etemp_firmware_v1_2_3.bin" the parts are v1, 2 and 3.bin. That gives
     * "1.2.3" and 123, and against a stored "1.1.9" (119) the file counts as new.
     */
    public static Object[] getFirmwareProperties(Activity activity, String fileName)
    {
        if (fileName.toLowerCase().contains("etemp_firmware_"))
        {
            String deviceFirmwarePref = new PreferenceHelper(activity).getString("DeviceFirmwareVersion", "Unknown");

            String[] version = fileName.split("_");
            // The extension runs from the first dot of the last part, ".bin" in the example, and
            // is stripped from the patch number below.
            String extension = version[version.length - 1].substring(version[version.length - 1].indexOf("."));

            // Version in string format
            String maj = version[2].replace("v", ""); // Major
            String min = version[3]; // Minor
            String pch = version[4].replace(extension, ""); // Patch
            String verStr = maj + "." + min + "." + pch;

            // Version in int format
            int verInt = Integer.parseInt(verStr.replace(".", ""));
            int verIntNew = 0;

            // With no stored version the device counts as 0, so any parsed file version is
            // reported as new.
            if (!deviceFirmwarePref.equals("Unknown"))
            {
                verIntNew = Integer.parseInt(deviceFirmwarePref.replace(".", ""));
            }

            return new Object[] {verInt > verIntNew, verStr, verInt, deviceFirmwarePref, verIntNew, fileName};
        }

        return null;
    }

    /**
     * Reads the whole named file from the Firmware folder; it returns null if the file does not
     * exist.
     */
    public static byte[] fileToByteArray(Context context, String fileName)
    {
        String path = context.getExternalFilesDir(null).getAbsolutePath() + "/Firmware/" + fileName;
        File file = new File(path);
        if (!file.exists())
        {
            return null;
        }

        // The buffer is sized to the file length, so readFully must fill it exactly or it throws.
        byte[] bytes = new byte[(int)file.length()];

        // If reading throws, null is returned.
        try (DataInputStream is = new DataInputStream(new FileInputStream(file)))
        {
            is.readFully(bytes);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }

        return bytes;
    }

    public static void requestUpdate(final Activity activity, final String fileName, final byte[] bytes)
    {
        mActivity = activity;

        final String alertText;
        final String button1;
        final String button2;

        Object[] firmwarePorperties;
        String updateFileName = fileName;

        // A name and bytes given together are judged by that name alone; otherwise the folder
        // search picks the file.
        if (fileName != null && bytes != null)
        {
            firmwarePorperties = FirmwareHelper.getFirmwareProperties(activity, fileName);
        }
        else
        {
            // No file given, search the firmware directory
            firmwarePorperties = FirmwareHelper.searchFirmwareDirectory(activity);
        }

        if (firmwarePorperties != null)
        {
            boolean isNew = Boolean.parseBoolean(firmwarePorperties[VER_IS_NEW].toString());
            String majMinPatch = firmwarePorperties[VER_STR].toString();
            String firmwareName = firmwarePorperties[VER_FILE_NAME].toString();

            // Only the leading wording differs; both texts end with the same load prompt.
            if (isNew)
            {
                alertText = "A new firmware version (" + majMinPatch.toLowerCase() + ")\nis available.\n\n";
                button1 = alertText + "Click load to start the update process.";
            }
            else
            {
                alertText = "Firmware version (" + majMinPatch.toLowerCase() + ")\nis available.\n\n";
                button1 = alertText + "Click load to start the update process.";
            }

            // The name from the properties replaces the argument, so a folder search hit is the
            // name that gets broadcast.
            updateFileName = firmwareName;
        }
        else
        {
            // With nothing found, the dialog gets a single "OK" button and no second button,
            // because button2 below becomes null.
            button1 = "No firmware available.";
        }

        button2 = firmwarePorperties == null ? null : "Cancel";

        final String selectedFileName = updateFileName;

        AlertHelper.createAlertDialog(mActivity, "Firmware update\n" + button1, firmwarePorperties == null ? "OK" : "Load", button2, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE.
                switch (which)
                {
                    // Cancel
                    case -2:
                    {
                        // Clears the public received firmware fields.
                        FirmwareHelper.receivedFirmwareName = null;
                        FirmwareHelper.receivedFirmwareBytes = null;
                        break;
                    }
                    // Load
                    case -1:
                    {
                        // The broadcast stays inside the app through LocalBroadcastManager; the
                        // receiver acts on the START value in EXTRA_DATA.
                        Intent intent = new Intent("se.jalnobex.espressolog.ACTION_DATA_AVAILABLE");
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("se.jalnobex.espressolog.EXTRA_DATA", DEVICE_FIRMWARE_UPDATE_START);
                        intent.putExtra("se.jalnobex.espressolog.EXTRA_FILE_NAME", selectedFileName);
                        // bytes is the method argument as passed in; nothing here reads the file
                        // named by selectedFileName.
                        intent.putExtra("se.jalnobex.espressolog.EXTRA_BYTE_DATA", bytes);
                        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Sends the same action as requestUpdate, but with the STOP value and no file extras; the
     * progress dialog button also calls it while an update is still running.
     */
    public static void stopUpdate(Activity activity)
    {
        mActivity = activity;

        Intent intent = new Intent("se.jalnobex.espressolog.ACTION_DATA_AVAILABLE");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("se.jalnobex.espressolog.EXTRA_DATA", DEVICE_FIRMWARE_UPDATE_STOP);
        LocalBroadcastManager.getInstance(mActivity).sendBroadcast(intent);
    }

    /**
     * perc is a 0 to 100 percentage and size is a byte count. perc and size both -1 mark a
     * failure, and perc 100 marks success; any other pair is shown as progress.
     */
    public static void updateProgress(final Activity activity, final float perc, final float size)
    {
        String progress;

        String sizeStr = StringHelper.bytesToSize(size);
        // With perc 42.4 the text ends in "42 %", because %.0f drops the decimals.
        progress = String.format("%s \u2022 %.0f %%", sizeStr, perc);

        // The flag is set before the dialog is built or updated, so a button press always sees the
        // state of the latest call.
        mUpdateEnded = perc == 100f || (perc == -1f && size == -1f);

        if (mProgressAlertDialog == null)
        {
            mProgressAlertDialog = new ProgressAlertDialog(activity, "Firmware update", progress, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // mUpdateEnded reflects the latest updateProgress call.
                    if (mUpdateEnded)
                    {
                        mProgressAlertDialog.dismiss();
                        mProgressAlertDialog = null;
                    }
                    else
                    {
                        // Pressing the button before the end asks the device to stop and drops the
                        // reference, so a later call creates a new dialog.
                        FirmwareHelper.stopUpdate(activity);
                        mProgressAlertDialog = null;
                    }
                }
            });
            mProgressAlertDialog.show();
        }

        if (mProgressAlertDialog != null)
        {
            mProgressAlertDialog.setIndeterminate(false);
            mProgressAlertDialog.setMessage(progress);
            // The cast truncates, so 99.9 shows as 99 and the failure marker shows as -1.
            mProgressAlertDialog.setProgress((int) perc);

            // Error
            if (perc == -1f && size == -1f)
            {
                mProgressAlertDialog.setMessage("The update failed, please try again.");
                // The button becomes "OK", and because mUpdateEnded is true it now only dismisses
                // the dialog.
                mProgressAlertDialog.setButtonText("OK");
            }
            else if (perc == 100f)
            {
                mProgressAlertDialog.setMessage("The update has finished successfully.");
                mProgressAlertDialog.setButtonText("OK");
            }
        }
    }
}
