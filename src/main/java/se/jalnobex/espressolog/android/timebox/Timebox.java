/*
 * Keeps one shared handle to a Timebox pixel display and turns drawables, numbers and hex commands
 * into framed byte packets for it. The constructor binds TimeboxService, and once the binding
 * arrives it hands itself to the service; connect() then starts a bonded-device scan, deferring it
 * if the binding has not arrived yet. An image passes through loadImageForTimeBox (palette and
 * packed pixels), a 7-byte image header and createPackage (start byte, checksum, end byte) before
 * writeSocket sends it. Each new instance replaces the static one, and destroy() or a later
 * constructor call unbinds the previous one.
 */
package se.jalnobex.espressolog.android.timebox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import se.jalnobex.espressolog.android.PreferenceHelper;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.StringHelper;

public class Timebox {
    private static final String TAG = "Timebox";

    public static final String PLACE_HOLDER_NA = "N/A";

    /**
     * Shared instance returned by getInstance(). It is set by the constructor and cleared by
     * release(). It is volatile so other threads see the latest value.
     */
    private static volatile Timebox mTimeboxDevice;
    private Context             mContext;
    private TimeboxService      mTimeboxService    = null;

    private String              mName       = PLACE_HOLDER_NA;
    private String              mAddress    = PLACE_HOLDER_NA;

    private PreferenceHelper    mPreferenceHelper;

    /**
     * Set when connect()'s delayed task finds no bound service yet. onServiceConnected consumes it
     * and starts the scan, and both run on the main thread.
     */
    private boolean             mScanPending = false;

    // This code establishes the connection to the service
    private final ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            // The binder is the service's LocalBinder, so this cast holds only for the in-process
            // service. initialize has to succeed before scan can work; without an adapter, scan
            // logs and returns false.
            mTimeboxService = ((TimeboxService.LocalBinder) iBinder).getService();

            if ( !mTimeboxService.initialize(mContext, mTimeboxDevice) )
                Log.w(TAG, "TimeboxService initialization failed (!)");

            // A connect() that ran before the binding finished is carried out now, and the flag is
            // cleared so it runs only once.
            if ( mScanPending ) {
                mScanPending = false;
                mTimeboxService.scan();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // From here on isConnected() reports false and connect() defers its scan again.
            mTimeboxService = null;
        }
    };

    /**
     * Only one Timebox stays bound: a previous instance is unbound and cleared before this one
     * takes the static slot. The connection callback arrives later on the main thread, so
     * mTimeboxService is still null right after construction.
     */
    public Timebox(Context context) {
        if ( mTimeboxDevice != null )
            mTimeboxDevice.release();

        mContext         = context;
        mTimeboxDevice   = this;

        Intent gattServiceIntent = new Intent(mContext, TimeboxService.class);
        mContext.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        mPreferenceHelper = new PreferenceHelper(mContext);
    }

    /**
     * If the service is connected the socket is closed first. The binding is dropped after in
     * every case.
     */
    public void destroy() {
        if ( mTimeboxService != null ) {
            mTimeboxService.disconnect();
        }
        release();
    }

    /**
     * unbindService throws IllegalArgumentException for a connection that is not bound, so the
     * exception is swallowed to keep destroy() and the constructor from failing. Clearing the
     * static slot makes getInstance() return null until a new Timebox is created.
     */
    private void release() {
        try {
            mContext.unbindService(mServiceConnection);
        } catch (Exception e) {
        }
        mContext        = null;
        mTimeboxDevice  = null;
    }

    public static Timebox getInstance() {
        return mTimeboxDevice;
    }

    /**
     * Returns the current shared instance rather than this object.
     */
    protected Timebox readResolve() {
        return getInstance();
    }

    public String getAddress() {
        return mAddress;
    }

    /**
     * A null address is stored as the N/A placeholder, so getAddress() never returns null.
     */
    public void setAddress(final String address) {
        mAddress = ( address != null ? address : PLACE_HOLDER_NA );
    }


    public void setImage(int image) {
        sendImageToTimeBox(image);
    }

    public void sendCommand(String command) {
        sendCommandToTimeBox(command);
    }


    // Call isConnected in TimeboxService
    public boolean isConnected() {
        // Reports false while the service is not bound, without asking about the socket.
        if ( mTimeboxService != null )
            return mTimeboxService.isConnected();
        return false;
    }

    public boolean getSupport() {
        // User setting that gates TimeboxService's reaction to sensor connect events; off unless
        // set.
        return mPreferenceHelper.getBoolean("pref_timebox_support", false);
    }

    /**
     * number picks the background: 0 the weight canvas, 2 the temperature canvas, and 1, 3 and 5 a
     * blank one. Any other number sends nothing. All cases use the same 3x5 digit strip.
     */
    public void setDigits(int number, float weight) {
        switch (number) {
            case 0: sendDigitsToTimeBox(R.drawable.timebox_canvas_weight, R.drawable.timebox_digits_3x5, weight); break;
            case 1: sendDigitsToTimeBox(R.drawable.timebox_canvas_blank,  R.drawable.timebox_digits_3x5, weight); break;
            case 2: sendDigitsToTimeBox(R.drawable.timebox_canvas_temp,   R.drawable.timebox_digits_3x5, weight); break;
            case 3: sendDigitsToTimeBox(R.drawable.timebox_canvas_blank,  R.drawable.timebox_digits_3x5, weight); break;
            case 5: sendDigitsToTimeBox(R.drawable.timebox_canvas_blank,  R.drawable.timebox_digits_3x5, weight); break;
        }
    }

    public void connect() {
        // Post a delayed task to start scanning.
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs on the main looper after 50 ms. If the service is not bound by then, scanning
        // starts once it connects.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if ( mTimeboxService == null ) {
                    mScanPending = true;
                    return;
                }
                // The service connects on its own worker thread, so this task returns at once.
                mTimeboxService.scan();
            }
        }, 50);
    }


    /**
     * Clamps the value to 0..999.9 so it always formats as five characters "ddd.d" in
     * createDigitsImage. mTimeboxService must be non-null, since writeSocket is called on it
     * directly.
     */
    private void sendDigitsToTimeBox(int resCanvas, int resDigits, float digits) {
        if (digits < 0) digits = 0;
        else if ( digits >= 999.9 ) digits = 999.9f;

        Resources resources = mContext.getResources();
        final float deviceDensity = resources.getDisplayMetrics().density;


        BitmapFactory.Options options = new BitmapFactory.Options();
        // Density 1 for both source and target stops decoding from scaling the drawable to screen
        // density. A 16x16 resource therefore stays 16x16, as loadImageForTimeBox requires.
        options.inDensity = 1;
        options.inTargetDensity = 1;
        options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);

        Bitmap background = BitmapFactory.decodeResource(resources, resCanvas, options);
        Bitmap foreground = BitmapFactory.decodeResource(resources, resDigits, options);

        byte[] data = createDigitsPackage(background, foreground, digits);
        mTimeboxService.writeSocket(data);
    }

    private void sendImageToTimeBox(int source) {
        // Does nothing once release() has cleared the context.
        if (mContext == null)
            return;

        Resources resources = mContext.getResources();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = 1;
        options.inTargetDensity = 1;
        options.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB);

        Bitmap bitmap = BitmapFactory.decodeResource(resources, source, options);
        byte[] data = createImagePackage(bitmap);
        mTimeboxService.writeSocket(data);
    }

    private void sendCommandToTimeBox(String strCmd) {
        // The command is hex text with optional spaces. Its first two bytes are overwritten with
        // the packet length in createByteArrayPackage.
        sendByteArrayToTimeBox( hexStringToByteArray(strCmd) );
    }

    private void sendByteArrayToTimeBox(byte[] source) {
        byte[] data = createByteArrayPackage(source);
        mTimeboxService.writeSocket(data);
    }


    /*
        Format...
        After the 6 byte header, 1st byte is our palette size, followed by our color data
        (3 bytes per color), then comes our pixel data until end of file.
    */
    private byte[] loadImageForTimeBox(Bitmap bitmap) {

        byte[] bytes = new byte[0];

        Log.v(TAG, "Bitmap, width: " + bitmap.getWidth() + ", height: " + bitmap.getHeight());

        // Any size other than exactly 16x16 yields the single byte 0x00 with no header, which the
        // callers still wrap and send.
        if (bitmap.getHeight() != 16 || bitmap.getWidth() != 16) {
            Log.w(TAG, "Bitmap missing.");
            bytes = new byte[] {0x00};
            return bytes;
        }

        Log.v(TAG, "Bitmap, loaded.");

        ArrayList<Integer>  colours     = new ArrayList();
        ArrayList<Integer>  pixels      = new ArrayList();

        StringBuilder       binary      = new StringBuilder();
        StringBuilder       hexColour   = new StringBuilder();
        StringBuilder       hexPixel    = new StringBuilder();

        int     bitsPerPixel = 3;
        String  format       = "%3s";

        for (int y = 0; y < 16; y++)
        for (int x = 0; x < 16; x++) {
            int pixel  = bitmap.getPixel(x, y);
            // Builds the palette in order of first appearance. A new colour gets index pos, the
            // palette size before adding, and every pixel stores its palette index. Only RGB is
            // written to the colour bytes; alpha is dropped.
            int colour = colours.indexOf(pixel);
            int pos    = colours.size();
            if (colour < 0) {
                colours.add(pixel);

                int red    = Color.red(pixel);
                int green  = Color.green(pixel);
                int blue   = Color.blue(pixel);
                String strCol = String.format("%02x%02x%02x", red, green, blue);
                Log.v(TAG, "Color (RGB)     : 0x" + strCol);

                hexColour.append( String.format("%02x%02x%02x", red, green, blue) );
                pixels.add(pos);
            } else {
                pixels.add(colour);
            }
        }

        int len = colours.size();
        // The palette count goes in front of the colour bytes as two hex digits.
        hexColour.insert(0, String.format("%02x", len));

        // Chooses the width of each pixel index from the palette size. For example, 6 colours give
        // bitsPerPixel 3 and the pad format "%3s".
        if ( isBetween(len,   1,    2) ) { format = "%1s"; bitsPerPixel =  1; }
        if ( isBetween(len,   3,    4) ) { format = "%2s"; bitsPerPixel =  2; }
        if ( isBetween(len,   5,    8) ) { format = "%3s"; bitsPerPixel =  3; }
        if ( isBetween(len,   9,   16) ) { format = "%4s"; bitsPerPixel =  4; }
        if ( isBetween(len,  17,   31) ) { format = "%5s"; bitsPerPixel =  5; }
        if ( isBetween(len,  32,   63) ) { format = "%6s"; bitsPerPixel =  6; }
        if ( isBetween(len,  64,  127) ) { format = "%7s"; bitsPerPixel =  7; }
        if ( isBetween(len, 128,  256) ) { format = "%8s"; bitsPerPixel =  8; }


        Log.i(TAG, "Palette         : " + String.format("%d colors", colours.size()) );
        Log.i(TAG, "Chunk           : " + String.format("%d bits", bitsPerPixel) );

        // Each index becomes a zero-padded binary string and is inserted at the front, so pixel 0
        // ends up at the right-hand end of the bit string. With 256 pixels the length is 256 times
        // bitsPerPixel, always a multiple of 8.
        for (int i = 0; i < pixels.size(); i++) {
            binary.insert(0, String.format(format, Integer.toBinaryString(pixels.get(i) & 0xFF)).replace(' ', '0'));
        }

        // Slices the bit string into bytes from the left and inserts each byte at the front of
        // hexPixel, which reverses byte order. The net effect packs pixel 0 into the low bits of
        // the first byte, pixel 1 into the next bits, and so on. For example, 3 bits per pixel
        // gives 768 bits, or 96 bytes.
        for (int i = 0; i < binary.length(); i = i + 8)
            hexPixel.insert(0, (String.format("%02x", (int)(Integer.parseInt(binary.substring(i, i + 8), 2) & 0xFF))));

        bytes = hexStringToByteArray(hexColour.toString() + hexPixel.toString());

        byte[] header = new byte[]{(byte) 0xAA, 0x00, 0x00, 0x00, 0x00, 0x00};
        int length = (bytes.length + header.length);

        // The header is 0xAA followed by the total length, including its own six bytes, low byte
        // first; the other bytes stay 0. Example with 2 colours: 1 + 6 + 32 = 39 data bytes, so
        // the length is 45 = 0x2D, 0x00.
        header[1] = (byte) ((length & 0x000000FF) >> 0);
        header[2] = (byte) ((length & 0x0000FF00) >> 8);

        byte[] output = new byte[length];

        System.arraycopy(header, 0, output, 0, header.length);
        System.arraycopy(bytes, 0, output, header.length, bytes.length);

        Log.v(TAG, "Pixel palette   : " + hexPixel.toString());
        Log.v(TAG, "Color palette   : " + hexColour.toString());
        Log.v(TAG, "Pixel bytes     : " + StringHelper.bytesToString(output, false));
        Log.v(TAG, "Pixel length    : " + output.length);

        return output;
    }


    private byte[] createImagePackage(Bitmap bitmap) {
        byte[] header = new byte[]{0x00, 0x00, 0x44, 0x00, 0x0a, 0x0a, 0x04};
        byte[] image  = loadImageForTimeBox(bitmap);

        // The first two header bytes hold a length that also counts this 7-byte header, low byte
        // first. The 45-byte image above gives 52 = 0x34, 0x00. The other five header bytes are
        // fixed.
        int length = (image.length + header.length);

        Log.v(TAG, "Image length    : " + length);

        header[0] = (byte) ((length & 0x000000FF) >> 0);
        header[1] = (byte) ((length & 0x0000FF00) >> 8);

        byte[] output = new byte[length];

        System.arraycopy(header, 0, output, 0, header.length);
        System.arraycopy(image, 0, output, header.length, image.length);

        byte[] data = createPackage(output);

        Log.w(TAG, "Package bytes   : " + StringHelper.bytesToString(data, false));

        return data;
    }

    private Bitmap createDigitsImage(Bitmap background, Bitmap digits, float weight) {
        // Locale.US forces a '.' separator, and %05.1f zero-pads to five characters. For example,
        // 18.5 becomes "018.5" and 5 becomes "005.0".
        String strDigits = String.format(Locale.US, "%05.1f", weight);
        Log.i(TAG, "digits = " + strDigits);

        // The 16x16 canvas is drawn at density 1 so the result passes the size check in
        // loadImageForTimeBox.
        final Bitmap bmOverlay = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        final Canvas canvas    = new Canvas(bmOverlay);

        canvas.setDensity( (int)(1) );
        canvas.drawBitmap(background, 0, 0, null);

        String digit;

        // Upper row: the three leading characters, each cut as a 3x5 glyph from the digits strip
        for (int i = 0; i < 3; i++) {
            digit = strDigits.substring(i, i+1);
            // '.' maps to glyph 10 and 'º' to 11. Glyph n is cut starting at x = 3n in the strip,
            // so '.' starts at x 30.
            if ( digit.equals(".") ) digit = "10";
            if ( digit.equals("º") ) digit = "11";

            int extraSpace = 0;
            if (i > 0) extraSpace = 1;
            if (i > 1) extraSpace = 2;
            if (i > 2) extraSpace = 3;

            Bitmap glyph = Bitmap.createBitmap(digits, Integer.parseInt(digit) * 3, 0, 3, 5);
            // For "018.5" the glyphs '0', '1' and '8' land at x 3, 7 and 11 on row 1, with one
            // empty column between them.
            canvas.drawBitmap(glyph, 3 + i * 3 + extraSpace, 1, null);
        }

        // Lower row: the remaining two characters
        for (int i = 0; i < 2; i++) {
            digit = strDigits.substring(i+3, i+4);
            if ( digit.equals(".") ) digit = "10";
            if ( digit.equals("º") ) digit = "11";

            int extraSpace = 4;
            if ( i > 0) extraSpace = 5;

            Bitmap glyph = Bitmap.createBitmap(digits, Integer.parseInt(digit) * 3, 0, 3, 5);
            // Characters 3 and 4, always '.' and the tenths digit, go on row 7 at x 7 and 11,
            // under the second and third upper glyphs.
            canvas.drawBitmap(glyph, 3 * i + 3 + extraSpace, 7, null);
        }

        return bmOverlay;
    }

    private byte[] createDigitsPackage(Bitmap background, Bitmap digits, float weight) {
        byte[] header = new byte[]{0x00, 0x00, 0x44, 0x00, 0x0a, 0x0a, 0x04};
        // Same 7-byte header and length rule as createImagePackage, wrapped around the rendered
        // digits image.
        byte[] image  = loadImageForTimeBox(createDigitsImage(background, digits, weight));

        int length = (image.length + header.length);

        header[0] = (byte) ((length & 0x000000FF) >> 0);
        header[1] = (byte) ((length & 0x0000FF00) >> 8);

        byte[] output = new byte[image.length + header.length];
        System.arraycopy(header, 0, output,              0, header.length);
        System.arraycopy(image , 0, output, header.length, image.length);

        byte[] data = createPackage(output);

        Log.w(TAG, "Package bytes   : " + StringHelper.bytesToString(data, false));

        return data;
    }


    private byte[] createByteArrayPackage(byte[] source) {
        int length = source.length;

        // Overwrites the first two bytes of source in place with its length, low byte first.
        // Commands therefore start with two placeholder bytes and need at least two bytes. For
        // example, the 13-byte disconnect command gets 0x0D, 0x00.
        source[0] = (byte) ((length & 0x000000FF) >> 0);
        source[1] = (byte) ((length & 0x0000FF00) >> 8);

        byte[] data = createPackage(source);

        Log.w(TAG, "Package bytes   : " + StringHelper.bytesToString(data, false));

        return data;
    }


    /**
     * Frames a packet as 0x01, the payload, the sum of all payload bytes as two bytes (low byte
     * first), then 0x02, so the output is four bytes longer than the source. Sums above 0xFFFF
     * keep only their low 16 bits.
     */
    private byte[] createPackage(byte[] source) {

        byte[] startByte  = new byte[] {0x01};
        byte[] endByte    = new byte[] {0x02};

        int    chksum = sumBytes(source);

        Log.d(TAG, "Checksum        : " + String.format("%d", chksum));

        byte[] checksum   = new byte[] {(byte) ((chksum & 0x000000FF) >> 0)};
        byte[] checksum16 = new byte[] {(byte) ((chksum & 0x0000FF00) >> 8)};

        byte[] extras = new byte[source.length + 2];
        System.arraycopy(source,   0, extras,             0, source.length);
        System.arraycopy(checksum, 0, extras, source.length, 1);
        System.arraycopy(checksum16, 0, extras, source.length + 1, 1);

        byte[] output = new byte[startByte.length + extras.length + endByte.length];
        System.arraycopy(startByte, 0, output, 0,                                           startByte.length);
        System.arraycopy(extras,    0, output, startByte.length,                            extras.length);
        System.arraycopy(endByte,   0, output, startByte.length + extras.length, endByte.length);

        return output;
    }


    /**
     * Adds each byte as unsigned 0..255, so 0xFF counts as 255 rather than -1.
     */
    private int sumBytes(byte[] bytes) {
        int sum = 0;

        for (byte b : bytes) {
            int x = b & 0xFF;
            sum += x;
        }

        return sum;
    }

    /**
     * Spaces are removed and each pair of hex digits becomes one byte, so "45 00" gives 0x45,
     * 0x00. An even number of digits is expected.
     */
    private byte[] hexStringToByteArray(String s) {
        s = s.replace(" ","");
        int len  = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i+=2)
            data[i / 2] = (byte) ((Character.digit(s.charAt(i),    16) << 4) +
                                   Character.digit(s.charAt(i+1),  16));

        return data;
    }


    /**
     * Both bounds are inclusive.
     */
    private boolean isBetween(int x, int lower, int upper) {
        return lower <= x && x <= upper;
    }
}
