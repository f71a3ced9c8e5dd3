/*
 * Builds text records for brew logs and machines, adds coffee and grinder rows read from local
 * databases, and sends them to a remote API through HttpHelper. upload picks the parts by object
 * type and puts a device prefix from getDeviceInfo in front. Values inside a part are joined with
 * '|' and parts are joined with ';'. Some positions are sent as '-' or '0' instead of their value,
 * so every field keeps its place. getLogData stores the log id in mLogId, and upload then hands
 * that id to the request, so getLogData must run first within the same call.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.util.Pair;

import java.util.Locale;

import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.machine.MachinesDatabase;

public class WebService
{

    /**
     * Type codes for upload; the chosen code is also added to the upload URL as its d parameter.
     */
    public static final int LOG         = 0;
    public static final int COFFEE      = 1;
    public static final int MACHINE     = 2;

    private static final String TAG = WebService.class.getSimpleName();

    private Context mContext;
    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;
    private MachinesDatabase mMachinesDatabase;
    private LocationHelper mLocationHelper;
    private PreferenceHelper mPreferenceHelper;
    /**
     * Set by getLogData during a LOG upload and kept afterwards, so a MACHINE upload sends the
     * last log id set, or null if there was none.
     */
    private String mLogId;

    /**
     * The databases and preference helper are created once here; a new LocationHelper is made on
     * every getDeviceInfo call instead.
     */
    public WebService(Context context)
    {
        mContext                    = context;
        mCoffeeDatabase             = new CoffeeDatabase(context);
        mGrindersDatabase           = new GrindersDatabase(context);
        mMachinesDatabase           = new MachinesDatabase(context);
        mPreferenceHelper           = new PreferenceHelper(mContext);
    }

    /**
     * The type is added to the query as given; the request is handed to HttpHelper and nothing is
     * returned here.
     */
    public void getInfo(String type)
    {
        HttpHelper httpHelper   = new HttpHelper(mContext);
        String[] args           = new String[1];
        args[0]                 = "https://brewing-service.example/api?op=info&id=" + type;

        httpHelper.executeAsync(args);
    }

    /**
     * Upload an object to the API server.
     * The data is sent as pipe and semicolon separated fields in a fixed sequence.
     * Some fields are masked before sending.
     * @param object the object type: LOG, COFFEE or MACHINE
     * @param fields the field values of the object
     */
    public void upload(int object, Object[] fields)
    {
        StringBuilder data      = new StringBuilder();
        // Stays -1 unless object is MACHINE, so the abort check below only applies to machines.
        int machineId           = -1;

        switch (object)
        {
            case LOG:
                // Pour-over mode raises the upper brew-time limit from 90000 to 240000, while the
                // lower limit stays 10000. Example: 120000 is dropped with the mode off and
                // uploaded with it on.
                boolean pourOverModeEnabled = mPreferenceHelper.getBoolean("pref_pour_over_mode_enabled", false);
                long maxBrewTime = pourOverModeEnabled ? 240000L : 90000L;
                long meassuredBrewTime = Long.parseLong(fields[9].toString());

                /* Brew times outside the accepted range are not uploaded. */
                if (meassuredBrewTime < 10000L || meassuredBrewTime > maxBrewTime)
                {
                    return;
                }
                // A LOG record has four ';'-joined parts: device info, coffee details or '-',
                // grinder details or '-', and the log fields.
                data.append(getDeviceInfo() + ";");

                // Only ids of 8000 and above get their database row attached. Fields 11 and 14
                // must hold integer text, or parseInt throws NumberFormatException.
                int coffeeId = Integer.parseInt(fields[11].toString());
                if (coffeeId >= 8000)
                {
                    data.append(getCoffeeDetails(coffeeId) + ";");
                }
                else
                {
                    data.append("-" + ";");
                }

                int grinderId = Integer.parseInt(fields[14].toString());
                if (grinderId >= 8000)
                {
                    data.append(getGrinderDetails(grinderId) + ";");
                }
                else
                {
                    data.append("-" + ";");
                }
                data.append(getLogData(fields));
                break;

            // Nothing is appended, so a COFFEE upload still goes out with an empty data string.
            case COFFEE:
                break;

            case MACHINE:
                // A MACHINE record has two parts: device info, then machine details or '-'.
                data.append(getDeviceInfo() + ";");

                machineId = Integer.parseInt(fields[0].toString());
                if (machineId >= 8000)
                {
                    data.append(getMachineDetails(machineId));
                }
                else
                {
                    data.append("-");
                }
                break;
        }
        String d = data.toString();
        // This is logged before the id check, so aborted machine records still show up in the log.
        Log.v(TAG, "/UPLOAD /DATA " + d);

        if (object == MACHINE && machineId < 8000)
        {
            /* Only machines with an id of 8000 or above are uploaded. */
            Log.w(TAG, "/UPLOAD /ABORT /MACHINE_ID " + machineId);
            return;
        }

        // A new HttpHelper is used for each request; the log id and body must be set before
        // executeAsync starts it.
        HttpHelper httpHelper       = new HttpHelper(mContext);
        httpHelper.setLogId(mLogId);
        httpHelper.setData(d);

        String[] args               = new String[1];
        args[0]                     = "https://brewing-service.example/api?op=upload&d=" + object;

        httpHelper.executeAsync(args);
    }

    /**
     * Returns uid|brand|sdk|language|coordinates|package. coordinates is the location pair joined
     * by a comma, or '-' when getLocation returns null.
     */
    private String getDeviceInfo()
    {
        Integer sdkVersion      = Build.VERSION.SDK_INT;
        String uid              = mPreferenceHelper.getUserId();
        String brand            = Build.BRAND;
        String language         = Locale.getDefault().toString();
        mLocationHelper         = new LocationHelper(mContext);
        Pair location           = mLocationHelper.getLocation();
        String coordinates      = "-";

        if (location != null)
        {
            coordinates         = location.first + "," + location.second;
        }

        return uid + "|" + brand + "|" + sdkVersion + "|" + language + "|" + coordinates + "|" + mContext.getPackageName();
    }

    /**
     * Joins each field with '|' except the masked slots: 25 to 28, 32 and 33 always become '-',
     * and 31 is sent only for account type 3. Example: fields a,b,c give 'a|b|c'. Field 0 also
     * becomes mLogId. fields must be non-empty and free of nulls, because the loop calls toString
     * and the trailing cut uses substring.
     */
    private String getLogData(Object[] fields)
    {
        int userAccountType         = mPreferenceHelper.getUserAccountType();
        String data                 = "";
        mLogId                      = fields[0].toString();

        /*
         * Masked fields are still sent as placeholders so the field sequence is kept.
         */
        for (int i = 0; i < fields.length; i++)
        {
            switch (i)
            {
                case 25:
                case 26:
                case 27:
                case 28:
                    data += "-|";
                    break;

                case 31:
                    /* Only sent for account type 3. */
                    if (userAccountType == 3)
                    {
                        data += fields[i].toString() + "|";
                    }
                    else
                    {
                        data += "-|";
                    }
                    break;

                case 32:
                    data += "-|";
                    break;

                case 33:
                    data += "-|";
                    break;

                default:
                    data += fields[i].toString() + "|";
                    break;
            }
        }
        // Drops the final '|' left by the loop.
        data = data.substring(0, data.length() - 1);

        // Single quotes are removed from the whole record, so "it's" is sent as "its".
        return data.replace("'", "");
    }

    /**
     * Uses the same joining rule for the coffee row: index 11 becomes '-', and 21 and 22 become
     * '0'.
     */
    private String getCoffeeDetails(int id)
    {
        Object[] fields         = mCoffeeDatabase.getCoffee(id);
        String data             = "";

        for (int i = 0; i < fields.length; i++)
        {
            switch (i)
            {
                case 21:
                    data += "0" + "|";
                    break;
                case 22:
                    data += "0" + "|";
                    break;
                case 11:
                    data += "-" + "|";
                    break;
                default:
                    data += fields[i].toString() + "|";
                    break;
            }
        }
        data = data.substring(0, data.length() - 1);

        return data.replace("'", "");
    }

    /**
     * Grinder row: index 11 becomes '-' and index 13 becomes '0'.
     */
    private String getGrinderDetails(int id)
    {
        Object[] fields         = mGrindersDatabase.getGrinder(id);
        String data             = "";

        for (int i = 0; i < fields.length; i++)
        {
            switch (i)
            {
                case 11:
                    data += "-" + "|";
                    break;

                case 13:
                    data += "0" + "|";
                    break;
                default:
                    data += fields[i].toString() + "|";
            }
        }
        data = data.substring(0, data.length() - 1);

        return data.replace("'", "");
    }

    /**
     * Machine row: index 17 becomes '-' and index 19 becomes '0'.
     */
    private String getMachineDetails(int id)
    {
        Object[] fields         = mMachinesDatabase.getMachine(id);
        String data             = "";

        for (int i = 0; i < fields.length; i++)
        {
            switch (i)
            {
                case 17:
                    data += "-" + "|";
                    break;

                case 19:
                    data += "0" + "|";
                    break;

                default:
                    data += fields[i].toString() + "|";
                    break;
            }
        }

        data = data.substring(0, data.length() - 1);

        return data.replace("'", "");
    }
}
