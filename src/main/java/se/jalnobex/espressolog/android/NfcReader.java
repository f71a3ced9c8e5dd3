package se.jalnobex.espressolog.android;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.jalnobex.espressolog.android.refractometer.AtagoUtils;
import se.jalnobex.espressolog.android.refractometer.Refractometer;

/**
 * Reads refractometer measurements from NFC intents. The NDEF messages of an intent are parsed
 * as Atago records ({time, 1 = TDS or 2 = Brix, sample name, value}), kept as Refractometer
 * records ({time, value type, value, temperature}, temperature 0 as none is sent) and announced
 * with OnNfcEvent 215, on which MainActivity opens the records view.
 */
public class NfcReader {
    private static final String TAG = NfcReader.class.getSimpleName();

    private static NfcReader mNfcReader;

    public NfcReader(Context context) {
        Log.v(TAG, "NfcReader for " + context.getClass().getSimpleName());
        NfcReader.mNfcReader = this;
    }

    public static NfcReader getInstance() {
        return NfcReader.mNfcReader;
    }

    public void destroy() {
        NfcReader.mNfcReader = null;
    }

    /**
     * Intents without NDEF messages (any intent not from an NFC tag) are ignored. The readings are
     * added to the records as they come (Refractometer.setRecords appends them).
     */
    public void handleIntent(Intent intent) {
        Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (rawMessages == null) {
            return;
        }
        NdefMessage[] messages = new NdefMessage[rawMessages.length];
        for (int i = 0; i < rawMessages.length; i++) {
            messages[i] = (NdefMessage) rawMessages[i];
        }

        ArrayList<Object[]> readings = AtagoUtils.parseAtagoMessages(messages);
        Log.i(TAG, "/NFC " + intent.getAction() + " /READINGS " + readings.size());
        if (readings.isEmpty()) {
            return;
        }

        ArrayList<Object[]> newRecords = new ArrayList<>();
        for (Object[] reading : readings) {
            newRecords.add(new Object[] { reading[0], reading[1], String.valueOf(reading[3]), 0f });
        }
        Refractometer.getInstance().setRecords(newRecords);

        EventBus.getDefault().post(new ApplicationEvent.OnNfcEvent(215));
    }

    /**
     * One text per record: a well-known text record gives its text, any other record its payload
     * read as UTF-8.
     */
    public static List<ParsedNdefRecord> parseMessage(NdefMessage message) {
        List<ParsedNdefRecord> records = new ArrayList<>();
        for (NdefRecord record : message.getRecords()) {
            byte[] payload = record.getPayload();
            String text;
            if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN
                    && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT) && payload.length > 0) {
                // Status byte: bit 7 set for UTF-16, bits 0-5 the length of the language code
                Charset charset = (payload[0] & 0x80) == 0 ? StandardCharsets.UTF_8 : StandardCharsets.UTF_16;
                int languageLength = payload[0] & 0x3F;
                text = new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset);
            } else {
                text = new String(payload, StandardCharsets.UTF_8);
            }
            records.add(new ParsedNdefRecord(text));
        }
        return records;
    }

    /**
     * The text of one NDEF record.
     */
    public static class ParsedNdefRecord {
        private final String mText;

        public ParsedNdefRecord(String text) {
            mText = text;
        }

        public String str() {
            return mText;
        }
    }
}
