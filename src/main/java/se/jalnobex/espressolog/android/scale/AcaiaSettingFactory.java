/*
 * Supplies setting item codes and value constants for the scale, plus a small immutable item/value
 * pair. Each nested item is the ordinal of an AcaiaHelper.SETTING constant, so reordering that
 * enum changes these codes. The nested value classes list the values for their item. The pair's
 * two shorts have the same shape as the item and status arguments of AcaiaHelper.changeSetting.
 */
package se.jalnobex.espressolog.android.scale;

public class AcaiaSettingFactory {

    /**
     * Returns a new pair on each call; the value is not checked against the constants below.
     */
    public static SettingEntity getSetting(short item, short value) {
        return new SettingEntity(item, value);
    }

    public static class SettingEntity {
        private short mItem;
        private short mValue;

        public SettingEntity(short item, short value) {
            mItem = item;
            mValue = value;
        }

        public short getItem() {
            return mItem;
        }

        public short getValue() {
            return mValue;
        }
    }

    public static class set_unit {
        public static class unit {
            public static final short gram = 0x02;
            public static final short oz = 0x05;
        }
        /**
         * Evaluates to 0.
         */
        public static final short item = (short) AcaiaHelper.SETTING.unit.ordinal();
    }

    public static class set_sound {
        public static class state {
            public static final short off = 0;
            public static final short on = 1;
        }
        public static final short item = (short) AcaiaHelper.SETTING.sound.ordinal();
    }

    public static class set_sleep {
        public static class length {
            public static final short off = 0;
            /**
             * Sleep values are option indices 1 to 5, not minutes.
             */
            public static final short len_5_min = 1;
            public static final short len_10_min = 2;
            public static final short len_20_min = 3;
            public static final short len_30_min = 4;
            public static final short len_60_min = 5;
        }
        public static final short item = (short) AcaiaHelper.SETTING.sleep.ordinal();
    }

    public static class set_key_disable {
        public static class length {
            public static final short off = 0;
            /**
             * Unlike sleep, these values equal the number of seconds.
             */
            public static final short len_10_sec = 10;
            public static final short len_20_sec = 20;
            public static final short len_30_sec = 30;
        }
        public static final short item = (short) AcaiaHelper.SETTING.key_disable.ordinal();
    }

    /**
     * Holds only mode values and has no item field.
     */
    public static class set_scale_mode {
        public static class mode {
            public static final short weight = 0x01;
            public static final short dual_display = 0x02;
            public static final short timer_start_with_flow = 0x03;
            public static final short auto_tare_timer_start_with_flow = 0x04;
            public static final short auto_tare_auto_start_timer = 0x05;
            public static final short auto_tare = 0x06;
        }
    }

    public static class set_capacity {
        public static class weight {
            public static final short g_1000 = 0;
            public static final short g_2000 = 1;
        }

        /**
         * Evaluates to 4, the capability ordinal.
         */
        public static final short item = (short) AcaiaHelper.SETTING.capability.ordinal();
    }

}
