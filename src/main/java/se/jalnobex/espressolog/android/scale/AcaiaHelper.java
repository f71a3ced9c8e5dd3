/*
 * Encodes commands for a scale into byte packets and decodes the scale's weight, timer, status and
 * info payloads. Decoding wraps a received byte array in a little-endian Struct whose declared
 * fields read it in place. Encoding fills a payload of Unsigned8 cells. pack_data then writes two
 * header bytes, the command code, the payload and a two-byte checksum from calc_sum into a 21-cell
 * output buffer, which is copied into a byte array. Command, event and setting codes are enum
 * ordinals, so the order of the COMMANDS, EVENTS, SYS_MESSAGES and SETTING constants is part of
 * the wire format.
 */
package se.jalnobex.espressolog.android.scale;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import se.jalnobex.espressolog.android.javolution.Struct;

@SuppressWarnings("WeakerAccess")
public class AcaiaHelper {
    private static final String TAG = AcaiaHelper.class.getSimpleName();

    /**
     * Two marker bytes that pack_data places at the start of every packet, ahead of the command
     * code.
     */
    private static short HEADER[] = new short[]{239, 221};
    /**
     * Payload lengths indexed by EVENTS ordinal, with 12 entries, one per constant before
     * enum_size; pack_event writes a length byte only for entries equal to 1.
     */
    private static short EVT_LEN[] = new short[]{1, 1, 1, 0, 0, 6, 1, 3, 1, 2, 3, 2};
    /**
     * Holds one entry per COMMANDS constant before enum_size (18 in all), indexed by ordinal.
     */
    private static short CMD_LEN[] = new short[]{255, 255, 1, 2, 1, 255, 1, 255, 255, 15, 3, 15, 255, 2, 255, 15, 255, 255};

    /**
     * Decodes a weight payload: one sign bit, one stability bit, a 32-bit magnitude, a unit byte
     * and a 6-bit type, read little-endian from the wrapped array.
     */
    public static class WeightEvent extends Struct {
        //size 6
        //positive = 1 is the negative flag
        private Unsigned8 positive = new Unsigned8(1); //bit = 1
        private Unsigned8 stable = new Unsigned8(1); //bit = 1
        private Unsigned32 data = new Unsigned32();
        private Unsigned8 unit = new Unsigned8();
        private Unsigned8 type = new Unsigned8(6); // bit = 6
        public WeightEvent(byte bytes[]) {
            // Fields read straight from the caller's array, so later writes to that array change
            // what the getters return.
            setByteBuffer(ByteBuffer.wrap(bytes).order(byteOrder()), 0);
            printDebug();
        }
        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }
        public long getWeight() {
            long temp = data.get();
            // Negates the magnitude when the sign bit is set, e.g. data 1530 with the flag at 1
            // gives -1530; no scaling is applied.
            return (positive.get() == 1) ? (temp * -1) : temp;
        }
        public int getUnit() {
            return unit.get();
        }
        private void printDebug() {
            Log.i(TAG, "WEIGHT");
            Log.v(TAG, "    POSITIVE    : " + String.valueOf(positive.get()));
            Log.v(TAG, "    STABLE      : " + String.valueOf(stable.get()));
            Log.v(TAG, "    DATA        : " + String.valueOf(data.get()));
            Log.v(TAG, "    UNIT        : " + String.valueOf(unit.get()));
            Log.v(TAG, "    TYPE        : " + String.valueOf(type.get()));
        }
        /**
         * A fixed byte count for a weight payload, returned without consulting the struct's
         * computed size.
         */
        public static int getSize() {
            return 6;
        }
    };

    /**
     * Bytes are read in declaration order, so byte 0 is the millis field, byte 1 is minutes and
     * byte 2 is seconds.
     */
    public static class TimerEvent extends Struct {
        private Unsigned8 millis = new Unsigned8();
        private Unsigned8 minutes = new Unsigned8();
        private Unsigned8 seconds = new Unsigned8();
        public TimerEvent(byte bytes[]) {
            setByteBuffer(ByteBuffer.wrap(bytes).order(byteOrder()), 0);
            printDebug();
        }
        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }
        public int getMin() {
            return minutes.get();
        }
        public int getSec() {
            return seconds.get();
        }
        /**
         * Returns the first payload byte, the millis field.
         */
        public int getDse() {
            return millis.get();
        }
        private void printDebug() {
            Log.i(TAG, "TIMER");
            Log.v(TAG, "    MINUTES     : " + String.valueOf(minutes.get()));
            Log.v(TAG, "    SECONDS     : " + String.valueOf(seconds.get()));
            Log.v(TAG, "    MILLIS      : " + String.valueOf(millis.get()));
        }
        public static int getSize() {
            return 3;
        }
    };

    /**
     * Status payload: a length byte, then three bytes each split into a 7-bit value and a 1-bit
     * flag (battery with timer, unit with countdown, mode with tare), then five setting bytes.
     */
    public static class ScaleStatus extends Struct {
        public final Unsigned8 n_status_length = new Unsigned8();
        //BATTERY
        public final Unsigned8 n_battery = new Unsigned8(7);
        public final Unsigned8 b_timer_start = new Unsigned8(1);
        //UNIT
        public final Unsigned8 n_unit = new Unsigned8(7);
        public final Unsigned8 b_cd_start = new Unsigned8(1);
        //SCALE_MODE
        public final Unsigned8 n_scale_mode = new Unsigned8(7);
        public final Unsigned8 b_tare = new Unsigned8(1);
        //SETTINGS
        public final Unsigned8 n_setting_sleep = new Unsigned8();
        public final Unsigned8 n_setting_key_disable = new Unsigned8();
        public final Unsigned8 n_setting_sound = new Unsigned8();
        public final Unsigned8 n_setting_resolution = new Unsigned8();
        public final Unsigned8 n_setting_capability = new Unsigned8();
        public ScaleStatus(byte bytes[]) {
            // Dumps the raw bits before binding; printDebug is not called here, so field values
            // are logged only when a caller invokes it.
            printRaw(ByteBuffer.wrap(bytes).order(byteOrder()).array());
            setByteBuffer(ByteBuffer.wrap(bytes).order(byteOrder()), 0);
        }
        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }
        public float getBattery() {
            // The 7-bit battery field is widened to float, so the range is 0 to 127.
            return n_battery.get();
        }
        public int getUnit() {
            return n_unit.get();
        }
        public int getMode() {
            return n_scale_mode.get();
        }
        public int getTare() {
            return b_tare.get();
        }
        public int getSleep() {
            return n_setting_sleep.get();
        }
        public int getSound() {
            return n_setting_sound.get();
        }
        public int getTimerStart() { return b_timer_start.get(); }
        /**
         * Builds a bit string, most significant bit first, with a space after each byte; {0x05,
         * 0x80} logs "00000101 10000000 ".
         */
        public void printRaw(byte[] bytes) {
            String temp = "";
            int bit = 0;
            while (bit != (bytes.length * 8)) {
                temp += String.valueOf(get_bit(bytes, bit));
                bit++;
                if (bit % 8 == 0) {
                    temp += " ";
                }
            }
            Log.v(TAG, "/RAW "+ temp);
        }
        public void printDebug() {
            Log.i(TAG, "STATUS");
            Log.v(TAG, "    LENGTH          : " + String.valueOf(n_status_length.get()));
            Log.v(TAG, "    BATTERY         : " + String.valueOf(n_battery.get()));
            Log.v(TAG, "    TIMER_RUNNING   : " + String.valueOf(b_timer_start.get()));
            Log.v(TAG, "    UNIT            : " + String.valueOf(n_unit.get()));
            Log.v(TAG, "    CD_START        : " + String.valueOf(b_cd_start.get()));
            Log.v(TAG, "    SCALE_MODE      : " + String.valueOf(n_scale_mode.get()));
            Log.v(TAG, "    TARE            : " + String.valueOf(b_tare.get()));
            Log.i(TAG, "SETTING");
            Log.v(TAG, "    SLEEP           : " + String.valueOf(n_setting_sleep.get()));
            Log.v(TAG, "    KEY_DISABLE     : " + String.valueOf(n_setting_key_disable.get()));
            Log.v(TAG, "    SOUND           : " + String.valueOf(n_setting_sound.get()));
            Log.v(TAG, "    RESOLUTION      : " + String.valueOf(n_setting_resolution.get()));
            Log.v(TAG, "    CAPABILITY      : " + String.valueOf(n_setting_capability.get()));
        }
        public static int getSize() {
            return 9;
        }
    };

    /**
     * Info payload of six signed bytes: length, info version, ISP version and three firmware
     * version parts.
     */
    public static class ScaleInfo extends Struct {
        public final Signed8 n_info_length = new Signed8();
        public final Signed8 n_info_version = new Signed8();
        public final Signed8 n_ISP_version = new Signed8();
        public final Signed8 n_firm_add_ver = new Signed8();
        public final Signed8 n_firm_main_ver = new Signed8();
        public final Signed8 n_firm_sub_ver = new Signed8();
        public ScaleInfo(byte bytes[]) {
            printRaw(ByteBuffer.wrap(bytes).order(byteOrder()).array());
            setByteBuffer(ByteBuffer.wrap(bytes).order(byteOrder()), 0);
        }
        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }
        public int getVersion() {
            // Combines main and sub as main*100+sub, e.g. main 1 and sub 20 give 120.
            return n_firm_main_ver.get()*100 + n_firm_sub_ver.get();
        }
        public int getMainVersion() {
            return n_firm_main_ver.get();
        }
        public int getSubVersion() {
            // Applies the same scheme one level down, sub*100+add, e.g. sub 20 and add 3 give
            // 2003.
            return n_firm_sub_ver.get()*100 +  n_firm_add_ver.get();
        }
        public int getInfoVersion() { return n_info_version.get();}
        /**
         * Produces the same MSB-first bit dump as ScaleStatus.printRaw.
         */
        public void printRaw(byte[] bytes) {
            String temp = "";
            int bit = 0;
            while (bit != (bytes.length * 8)) {
                temp += String.valueOf(get_bit(bytes, bit));
                bit++;
                if (bit % 8 == 0) {
                    temp += " ";
                }
            }
            Log.v(TAG, "/RAW "+ temp);
        }
        public void printDebug() {
            Log.i(TAG, "INFO");
            Log.v(TAG, "    LENGTH          : " + String.valueOf(n_info_length.get()));
            Log.v(TAG, "    VERSION         : " + String.valueOf(n_info_version.get()));
            Log.v(TAG, "    ISP_VERSION     : " + String.valueOf(n_ISP_version.get()));
            Log.v(TAG, "    FIRM_MAIN_VER   : " + String.valueOf(n_firm_main_ver.get()));
            Log.v(TAG, "    FIRM_SUB_VER    : " + String.valueOf(n_firm_sub_ver.get()));
            Log.v(TAG, "    FIRM_ADD_VER    : " + String.valueOf(n_firm_add_ver.get()));
        }
        public static int getSize() {
            return 7;
        }
    };

    /**
     * Returns bit bit_index, counting from the most significant bit of data[0]; index 9 is the
     * 0x40 bit of data[1]. The shift is at most 7, so sign extension of a negative byte never
     * reaches the masked bit.
     */
    private static int get_bit(byte[] data, int bit_index) {
        int byte_index = bit_index/8;
        int temp = bit_index%8;
        return (data[byte_index] >> (8 - (temp + 1)) & 1);
    }
    /**
     * Copies bytes cells from src[0..] into dst[start_at..]; both arrays must hold enough cells,
     * and a zero or negative count copies nothing.
     */
    public static void mem_copy(Struct.Unsigned8[] dst,short start_at,Struct.Unsigned8 []src,short bytes) {
        if(bytes<=0) {return;}
        for(short i=start_at;i<(bytes+start_at);i++) {
            dst[i].set(src[i-start_at].get());
        }
    }
    public static int get_unsigned_short (short data)   {
        // Masks to 0..65535, e.g. (short)0xFF00, which is -256, becomes 65280; calc_sum needs this
        // because its packed result sits in a short.
        return data & 0xFFFF;
    }
    // Sums even-indexed bytes into the high byte and odd-indexed bytes into the low byte
    public static int calc_sum(Struct.Unsigned8[]data,Struct.Unsigned8 length) {
        // The shorts may overflow, but only their low 8 bits are kept below, so each sum is
        // effectively taken mod 256.
        short first_sum=0;
        short second_sum=0;
        boolean add_to_first =true;
        for(short i=0;i<length.get();i++) {
            if(add_to_first) {
                first_sum+=data[i].get();
            }else{
                second_sum+=data[i].get();
            }
            // Toggles so that cells 0, 2, 4… go to first_sum and cells 1, 3, 5… go to second_sum.
            add_to_first= add_to_first != true;
        }
        first_sum&=0x00FF;
        // Example: data {1,2,3} with length 3 gives first_sum 4 and second_sum 2, so the result is
        // 0x0402 = 1026.
        first_sum<<=8;
        second_sum&=0x00FF;
        first_sum|=second_sum;
        return get_unsigned_short(first_sum);
    }
    /**
     * Writes an event code at out[start_at] and, when its EVT_LEN entry is 1, packLen right after
     * it. Returns EVT_LEN+1 as the offset advance, so length 0 advances 1 and length 6 advances 7.
     * typeIn must be an EVENTS ordinal.
     */
    public static int pack_event(Struct.Unsigned8[]out,short start_at,short typeIn,short packLen) {
        out[start_at].set(typeIn);
        short pack_offset =1;
        short len = EVT_LEN[typeIn];
        if(len==1) {
            out[start_at+pack_offset].set(packLen);
        }
        return len + pack_offset;
    }
    /**
     * Holds the 16-bit checksum between calc_sum and the two output bytes.
     */
    public static class sum_struct extends Struct {
        public Unsigned16 sum=new Unsigned16();
    };
    /**
     * Provides 16 payload cells, enough for the 9-cell event list built by notificationRequest.
     */
    public static class data_struct extends Struct {
        public Unsigned8[] data = {new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),
                               new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),
                               new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),
                               new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),};
    };
    /**
     * Two-cell payload used by scaleCommand, timerAction and heartBeat.
     */
    public static class action_struct extends Struct {
        public Unsigned8 []action = {new Unsigned8(),new Unsigned8()};
    };
    /**
     * Single-cell payload length handed to pack_data.
     */
    public static class len_struct extends Struct {
        public Unsigned8 len = new Unsigned8();
    };
    /**
     * 21 cells: a 16-cell payload plus header (2), command (1) and checksum (2).
     */
    public static class output_struct extends Struct {
        public Unsigned8 []out = {new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),
                              new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),
                              new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),
                              new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),
                              new Unsigned8(),new Unsigned8(),new Unsigned8(),new Unsigned8(),
                              new Unsigned8()};
    };

    /**
     * Writes HEADER to out[0..1], type to out[2], the first n payload cells from out[3], then the
     * checksum high and low bytes, where n is data_bytes; returns n+5 cells used. The checksum
     * covers only the payload, not the header or type.
     */
    public static int pack_data(Struct.Unsigned8[]out,short type,Struct.Unsigned8[]data,Struct.Unsigned8 data_bytes) {
        sum_struct sum = new sum_struct();
        sum.sum.set(0);
        out[0].set(HEADER[0]);
        out[1].set(HEADER[1]);
        out[2].set(type);
        mem_copy(out,(short)3,data,data_bytes.get());
        sum.sum.set(calc_sum(data,data_bytes));
        out[3+data_bytes.get()].set((short)((sum.sum.get())>>8));
        out[4+data_bytes.get()].set((short)((sum.sum.get())&0x00FF));
        return (data_bytes.get()+5);
    }
    /**
     * Copies the low byte of each of the first len cells; input must have at least len cells.
     */
    public static byte[] array_to_byte_array_with_len(Struct.Unsigned8[] input,int len) {
        byte[] result = new byte[len];
        int i=0;
        while (i != len) {
            result[i] = (byte) input[i].get();
            i++;
        }
        return result;
    }
    /**
     * Works like array_to_byte_array_with_len but copies every cell, including any beyond the
     * packet.
     */
    public static byte[] array_to_byte_array(Struct.Unsigned8[] input) {
        int count = input.length;
        byte[]result = new byte[count];
        int i=0;
        while (i != count) {
            result[i] = (byte) input[i].get();
            i++;
        }
        return result;
    }
    /**
     * Returns the index of the first zero byte within the first count bytes, or count if none,
     * e.g. {'a','b',0} gives 2.
     */
    static int str_len(byte[] str_pt , int count) {
        for (int i = 0; i < count; i++) {
            if (str_pt[i] == 0) return i;
        }
        return count;
    }

    // SETTING
    enum SETTING{
        /**
         * These ordinals are the item codes sent by AcaiaSettingFactory: unit is 0 and sound is 5.
         */
        unit,
        sleep,
        key_disable,
        resolution,
        capability, // 1000 or 2000 g
        sound,
        enum_size
    }

    // TIMER
    public static enum TIMER_ACTION{
        /**
         * Declaration order gives codes start 0, stop 1, pause 2 and weight_start 3; enum_size
         * counts the actions.
         */
        start,
        stop,
        pause,
        weight_start,
        enum_size
    }

    public enum COMMANDS{
        /**
         * The ordinal is the command byte pack_data writes at out[2], e.g. setting_s 10,
         * identify_s 11, event_sa 12 and timer_s 13; inserting a constant shifts every later code.
         */
        system_sa,
        str_sa,
        battery_s,
        weight_s,
        tare_s,
        custom_sa,
        status_s,
        info_a,
        status_a,
        isp_s,
        setting_s,
        identify_s,
        event_sa,
        timer_s,   // see TIMER
        file_s,
        password_s,
        pcs_weight_s,
        pre_tare_s,
        enum_size
    }

    public enum SYS_MESSAGES{
        /**
         * alive (0) is the message code heartBeat sends.
         */
        alive,
        ack,
        bt_msg,
        enum_size
    }

    public enum EVENTS{
        /**
         * Ordinals index EVT_LEN and are the codes pack_event writes; scale_weight through
         * scale_setting are 0 to 4.
         */
        scale_weight,
        scale_battery,
        scale_timer,
        scale_key,
        scale_setting,
        app_weight,
        app_battery,
        app_timer,
        app_key,
        app_setting,
        app_cd,
        app_ack,
        enum_size
    }

    

    /**
     * Three-cell setting payload in the order ack, setting, value.
     */
    static public class setting_command extends Struct {
        private Unsigned8[] buffer = {new Unsigned8(),new Unsigned8(),new Unsigned8()};
        private Unsigned8 ack = new Unsigned8();
        private Unsigned8 setting = new Unsigned8();
        private Unsigned8 value = new Unsigned8();
        public setting_command(short ack, short setting, short value) {
            this.ack.set(ack);
            this.setting.set(setting);
            this.value.set(value);
        }
        @Override
        public ByteOrder byteOrder() {
            return ByteOrder.LITTLE_ENDIAN;
        }
        /**
         * Refills and returns the same buffer array on every call, so a second call overwrites
         * what an earlier caller holds.
         */
        public Unsigned8[] getByteArray() {
            buffer[0].set(ack.get());
            buffer[1].set(setting.get());
            buffer[2].set(value.get());
            return buffer;
        }
    };
  
    /**
     * Packs a one-cell payload, the first action cell at its initial value. With msg true the
     * array is trimmed to the 6-byte packet; otherwise it is out.size() bytes, the struct's full
     * size.
     */
    static public byte[] scaleCommand(short command, boolean msg) {
        output_struct out   = new output_struct();
        len_struct  len     = new len_struct();
        len.len.set((short)1);
        action_struct action = new action_struct();
        int pack_size       = pack_data(out.out, command, action.action, len.len);
        if (msg) {
            return array_to_byte_array_with_len(out.out,pack_size);
        }
        return array_to_byte_array_with_len(out.out,out.size());
    }

    /**
     * The packet is the header, setting_s (10), payload {0, item, status} and checksum, 8 bytes in
     * all. The returned array holds every output cell, so bytes after the eighth were never
     * written by pack_data.
     */
    static public byte[] changeSetting(short item , short status) {
        output_struct out   = new output_struct();
        setting_command o_data = new setting_command((short)0,item,status);
        len_struct l_len        = new len_struct();
        l_len.len.set((short)3);
        pack_data(out.out,(short)COMMANDS.setting_s.ordinal(),o_data.getByteArray(),l_len.len);
        return array_to_byte_array(out.out);
    }
    /**
     * Sends payload {0, action}; msg true returns the 7-byte packet, otherwise the struct-sized
     * array.
     */
    static public byte[] timerAction(short action, boolean msg) {
        output_struct out   = new output_struct();
        action_struct o_action = new action_struct();
        o_action.action[0].set((short)0);
        o_action.action[1].set(action);
        len_struct l_len        = new len_struct();
        l_len.len.set((short)2);
        int pack_size = pack_data(out.out,(short)COMMANDS.timer_s.ordinal(),o_action.action,l_len.len);
        if (msg) {
            return array_to_byte_array_with_len(out.out, pack_size);
        }
        return array_to_byte_array_with_len(out.out,out.size());
    }
    /**
     * Sends payload {2, 0} under system_sa (0); the checksum is 0x0200, so the packet is
     * 239,221,0,2,0,2,0.
     */
    static public byte[] heartBeat() {
        output_struct out = new output_struct();
        action_struct o_action = new action_struct();
        o_action.action[0].set((short)2);
        o_action.action[1].set((short)SYS_MESSAGES.alive.ordinal());
        len_struct l_len = new len_struct();
        l_len.len.set((short)2);
        int pack_size = pack_data(out.out,(short)COMMANDS.system_sa.ordinal(),o_action.action,l_len.len);
        return array_to_byte_array_with_len(out.out, pack_size);
    }
    // App identification sent to the scale
    static public byte[] appId(byte id[]) {
        // Copies up to 21 id bytes, but the payload length comes from str_len, which stops at the
        // first zero byte or after 15 bytes. A 15-byte id with no zero gives a 20-byte packet.
        output_struct out = new output_struct();
        output_struct o_id= new output_struct();
        int cnt=0;
        while(cnt!=id.length && cnt!=o_id.out.length) {
            o_id.out[cnt].set((short)id[cnt]);
            cnt++;
        }
        len_struct l_len = new len_struct();
        l_len.len.set((short)str_len(id,15));
        int pack_size = pack_data(out.out,(short)COMMANDS.identify_s.ordinal(),o_id.out,l_len.len);
        return array_to_byte_array_with_len(out.out,pack_size);
    }

    static public byte[] notificationRequest() {
        // This request asks the scale to notify the app when some value has changed
        output_struct out = new output_struct();
        data_struct data = new data_struct();
        // Cell 0 holds the list length, so events start at cell 1.
        short offset = 1;
        // Trace: weight, battery and timer have EVT_LEN 1 and take 2 cells each (offset 1→3→5→7);
        // key and setting have EVT_LEN 0 and take 1 each (→8→9). Cell 0 and the payload length are
        // therefore 9, giving a 14-byte packet.
        offset+=pack_event(data.data, offset, (short) EVENTS.scale_weight.ordinal(), (short) 1);
        offset+=pack_event(data.data, offset, (short) EVENTS.scale_battery.ordinal(), (short) 2);
        offset+=pack_event(data.data, offset, (short) EVENTS.scale_timer.ordinal(), (short) 10);
        offset+=pack_event(data.data, offset, (short) EVENTS.scale_key.ordinal(), (short) 0);
        offset+=pack_event(data.data, offset, (short) EVENTS.scale_setting.ordinal(), (short) 0);
        //Save the size of data
        data.data[0].set(offset);
        len_struct l_len = new len_struct();
        l_len.len.set(offset);
        int pack_size = pack_data(out.out,(short)COMMANDS.event_sa.ordinal(),data.data,l_len.len);
        return array_to_byte_array_with_len(out.out,pack_size);
    }
}
