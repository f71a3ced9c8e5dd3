/*
 * Turns the text records of the first NDEF message from an NFC scan into rows of {time in
 * milliseconds, type code, name, float value}. Each record is split into lines, and the first line
 * is a header whose column count, and for three columns its second column, sets the type code.
 * Later lines with three or four comma-separated fields are parsed under that code. Data lines are
 * skipped while the code is still 0.
 */
package se.jalnobex.espressolog.android.refractometer;

import android.nfc.NdefMessage;

import java.util.ArrayList;
import java.util.List;

import se.jalnobex.espressolog.android.CalendarHelper;
import se.jalnobex.espressolog.android.NfcReader;

public class AtagoUtils {

    private final static String TAG = "AtagoUtils";

    public static ArrayList<Object[]> parseAtagoMessages(NdefMessage[] msgs) {

        ArrayList<Object[]> results = new ArrayList<>();
        // Only msgs[0] is read, so the array must hold at least one message.
        List<NfcReader.ParsedNdefRecord> records = NfcReader.parseMessage(msgs[0]);
        int size = records.size();

        for (int i = 0; i < size; i++) {
            String dataText = records.get(i).str();
            // Accepts both CRLF and LF line ends; limit -1 keeps trailing empty strings, which
            // split into one field and match neither data branch.
            String[] params = dataText.split("\\r?\\n", -1);
            int refType = 0; // 0 = unknown, 1 = TDS, 2 = Brix

            for (int j = 0; j < params.length; j++) {
                String param = params[j];
                String[] values = param.split(",");

                if (j == 0) {
                    // The title row. Let's check if this is TDS or Brix measures if needed.
                    if (values.length == 3) {
                        String type = values[1].trim();
                        if (type.equals("TDS [%]")) {
                            refType = 1;
                        }
                        if (type.equals("Brix [%]")) {
                            refType = 2;
                        }
                    }
                    // A four-column header means TDS whatever its text says.
                    if (values.length == 4) {
                        refType = 1;
                    }
                } else {
                    // If it's still unknown, there is something wrong ignore this information...
                    if (values.length == 3 && refType != 0) {
                        // date, name, value
                        long time = CalendarHelper.dateFromString(values[0].trim(), "yyyy/MM/dd HH:mm:ss").getTime();
                        String name = values[1].trim();
                        // A value that is not a number throws NumberFormatException and ends the
                        // whole parse.
                        float value = Float.parseFloat(values[2].trim());
                        // The elements are boxed as Long, Integer, String and Float, so callers
                        // must cast them in that order.
                        Object[] obj = new Object[]{time, refType, name, value};
                        results.add(obj);
                    }
                    // If it's still unknown, there is something wrong ignore this information...
                    if (values.length == 4 && refType != 0) {
                        // date, index, name, value
                        long time = CalendarHelper.dateFromString(values[0].trim(), "yyyy/MM/dd HH:mm:ss").getTime();
                        // Column 1 holds an index and is skipped, so the name and value come from
                        // columns 2 and 3.
                        String name = values[2].trim();
                        float value = Float.parseFloat(values[3].trim());
                        Object[] obj = new Object[]{time, refType, name, value};
                        results.add(obj);
                    }
                }
            }
        }

        return results;
    }

}
