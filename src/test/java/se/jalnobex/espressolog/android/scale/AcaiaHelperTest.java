/*
 * Checks how the scale helper builds packets and reads the status, against byte layouts spelled
 * out in each test. These are the heartbeat frame, the unframed timer command buffer, and status
 * bit fields packed into shared bytes.
 */
package se.jalnobex.espressolog.android.scale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Acaia packets built and read through the struct layout.
 */
@RunWith(RobolectricTestRunner.class)
public class AcaiaHelperTest {

    @Test
    public void heartBeatIsHeaderTypePayloadAndChecksum() {
        // Payload [2, 0]: even bytes sum to 2 (high), odd bytes to 0 (low).
        byte[] expected = {(byte) 0xEF, (byte) 0xDD, 0, 2, 0, 2, 0};
        assertArrayEquals(expected, AcaiaHelper.heartBeat());
    }

    @Test
    public void unframedTimerActionReturnsTheWholeOutputBuffer() {
        // With framing off, the whole 21-byte output buffer is returned, with the command ordinal
        // at byte 2.
        byte[] packet = AcaiaHelper.timerAction((short) AcaiaHelper.TIMER_ACTION.stop.ordinal(), false);
        assertEquals(21, packet.length);
        assertEquals(AcaiaHelper.COMMANDS.timer_s.ordinal(), packet[2]);
        assertEquals(1, packet[4]);
    }

    @Test
    public void statusBitFieldsShareTheirByteLowBitsFirst() {
        // Byte 1 is 0x80|60 = 188: its low bits read as battery 60 and its top bit as timer start
        // 1, so two fields share one byte.
        byte[] status = {9, (byte) (0x80 | 60), 2, (byte) 0x80, 0, 0, 1, 0, 0};
        AcaiaHelper.ScaleStatus scaleStatus = new AcaiaHelper.ScaleStatus(status);
        assertEquals(60f, scaleStatus.getBattery(), 0f);
        assertEquals(1, scaleStatus.getTimerStart());
        assertEquals(2, scaleStatus.getUnit());
        assertEquals(0, scaleStatus.getMode());
        assertEquals(1, scaleStatus.getTare());
        assertEquals(1, scaleStatus.getSound());
    }
}
