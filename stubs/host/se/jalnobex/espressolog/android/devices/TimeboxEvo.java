// Stand-in for the Timebox Evo, a 16x16 pixel display on classic Bluetooth (there is no device
// here): played beside the app through Robolectric's Bluetooth shadows.
package se.jalnobex.espressolog.android.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The Timebox Evo: a classic Bluetooth device, bonded to the phone under the name "timebox-evo",
 * that takes frames on its RFCOMM (serial port) socket and keeps them. A frame is 01, a payload
 * whose first two bytes are its length (little-endian, themselves included), the 16-bit sum of
 * the payload bytes (low byte first) and 02. A payload of kind 0x44 is an image, which the
 * display shows: after its 7-byte header, AA with the image length and three zeros, the number
 * of colours, their RGB triplets and the pixels' colour indexes packed from the lowest bit of the
 * first byte on, each in 1 to 8 bits by the number of colours (up to 2, 4, 8, 16, 31, 63, 127 and
 * 256).
 */
public class TimeboxEvo {
    private static final String TAG = "TimeboxEvo";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    /** The most colours that 1, 2, ... 8 bits per pixel carry in an image. */
    private static final int[] BITS_PER_PIXEL = {2, 4, 8, 16, 31, 63, 127, 256};

    private final BluetoothDevice mDevice;
    private final List<byte[]> mFrames = new ArrayList<>();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private int[] mScreen;

    public TimeboxEvo(String address) {
        mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(mDevice).setName("timebox-evo");
    }

    /**
     * Bonds the device to the phone (it joins the adapter's bonded devices) and readies its serial
     * port, whose socket keeps what the app writes.
     */
    public void pair() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(mDevice);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_BONDED);

        BluetoothSocket socket = mDevice.createRfcommSocketToServiceRecord(SERIAL_PORT);
        shadowOf(socket).setOutputStream(new SerialPort());
    }

    /** Removes the bond: the phone no longer finds the device among its bonded devices. */
    public void unpair() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.remove(mDevice);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(mDevice).setBondState(BluetoothDevice.BOND_NONE);
    }

    /** The receiving end of the serial port: cuts what arrives into frames and keeps them. */
    private final class SerialPort extends PipedOutputStream {
        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            synchronized (mFrames) {
                mReceived.write(bytes, offset, length);
                takeFrames();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    private void takeFrames() {
        byte[] received = mReceived.toByteArray();
        int start = 0;
        while (received.length - start >= 5) {
            int length = (received[start + 1] & 0xff) | ((received[start + 2] & 0xff) << 8);
            int end = start + 1 + length + 3;
            if (received.length < end) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(received, start, end);
            take(frame);
            start = end;
        }
        mReceived.reset();
        mReceived.write(received, start, received.length - start);
    }

    private void take(byte[] frame) {
        byte[] payload = Arrays.copyOfRange(frame, 1, frame.length - 3);
        int sum = 0;
        for (byte b : payload) {
            sum += b & 0xff;
        }
        int checksum = (frame[frame.length - 3] & 0xff) | ((frame[frame.length - 2] & 0xff) << 8);
        if (frame[0] != 0x01 || frame[frame.length - 1] != 0x02 || checksum != (sum & 0xffff)) {
            Log.w(TAG, "frame dropped: " + BleDevice.toHex(frame));
            return;
        }
        mFrames.add(frame);
        if (payload.length > 2 && payload[2] == 0x44) {
            show(payload);
        }
    }

    private void show(byte[] payload) {
        int colours = payload[13] & 0xff;
        int[] palette = new int[colours];
        for (int i = 0; i < colours; i++) {
            int at = 14 + i * 3;
            palette[i] = ((payload[at] & 0xff) << 16) | ((payload[at + 1] & 0xff) << 8) | (payload[at + 2] & 0xff);
        }
        int bits = BITS_PER_PIXEL.length;
        for (int i = 0; i < BITS_PER_PIXEL.length; i++) {
            if (colours <= BITS_PER_PIXEL[i]) {
                bits = i + 1;
                break;
            }
        }
        int pixelsAt = 14 + colours * 3;
        int[] screen = new int[256];
        for (int i = 0; i < 256; i++) {
            int index = 0;
            for (int bit = 0; bit < bits; bit++) {
                int position = i * bits + bit;
                int value = (payload[pixelsAt + position / 8] >> (position % 8)) & 1;
                index |= value << bit;
            }
            screen[i] = palette[index];
        }
        mScreen = screen;
    }

    /** @return Return the frames that the app wrote, oldest first. */
    public List<byte[]> getFrames() {
        synchronized (mFrames) {
            return new ArrayList<>(mFrames);
        }
    }

    /** @return Return the colour (0xRRGGBB) that the display shows at a pixel, or -1 before any image. */
    public int getPixel(int x, int y) {
        synchronized (mFrames) {
            return mScreen == null ? -1 : mScreen[y * 16 + x];
        }
    }
}
