/*
 * Groups stateless static helpers used across the app: list-to-string and CSV formatting, min–max
 * normalisation, sums and averages that turn NaN into 0, unboxing of ArrayLists into primitive
 * arrays, lookups over string arrays, and byte-level conversions. The byte helpers mix byte
 * orders. intToBytes, longToBytes, bytesToLong, intToByteArray and convertArrayToDouble are
 * big-endian, while convertArrayToUnsignedLong, convertArrayToSignedInt and intToByteReverseArray
 * are little-endian. convertArrayToSignedInt builds on convertArrayToUnsignedLong; the other
 * methods stand alone and share no state.
 */
package se.jalnobex.espressolog.android;

import android.util.Log;

import androidx.core.util.Pair;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class ArrayHelper {

    /**
     * Joins with commas and strips the trailing one, so [1, 2, 3] gives "1,2,3". An empty list
     * gives "-" rather than an empty string.
     */
    public static String integerArrayToString(ArrayList<Integer> values) {

        if(values.size() == 0) {
            return "-";
        }

        StringBuilder sb = new StringBuilder();
        for (Integer value : values) {
            sb.append(value + ",");
        }

        String temp = sb.toString();
        return temp.substring(0, temp.length()-1);
    }

    /**
     * Same pattern as integerArrayToString but with ';' as the separator, so {"a","b"} gives
     * "a;b".
     */
    public static String stringArrayToString(String[] values) {

        if(values.length == 0) {
            return "-";
        }

        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            sb.append(value + ";");
        }

        String temp = sb.toString();
        return temp.substring(0, temp.length()-1);
    }

    /**
     * Min–max scales each value to 0..1, then maps it onto minRange..maxRange. For example [2, 4,
     * 6] with range 10..20 gives 4 → (4-2)/(6-2) = 0.5 → 0.5*10+10 = 15. When all values are
     * equal, 0/0 is NaN, which becomes 0, so every output equals minRange.
     */
    public static float[] toNormalizedFloatRange(ArrayList<Float> values, Float minRange, Float maxRange) {

        if(values.size() == 0) {
            return new float[] {};
        }

        float[] valuesNormalized = new float[values.size()];
        float minValue = Collections.min(values);
        float maxValue = Collections.max(values);

        for (int i = 0; i < values.size(); i++) {
            float tmp1 = values.get(i).floatValue() - minValue;
            float tmp2 = maxValue - minValue;
            float v = tmp1 / tmp2;

            if(Float.isNaN(v)) {
                v = 0;
            }
            valuesNormalized[i] = v;
        }

        float delta = maxRange - minRange;

        float[] normalized = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            float v = (valuesNormalized[i] * delta) + minRange;
            normalized[i] = v;
        }

        return normalized;
    }

    /**
     * Double version of toNormalizedFloatRange with the same steps and the same equal-values case.
     */
    public static double[] toNormalizedRange(ArrayList<Double> values, Double minRange, Double maxRange) {

        if(values.size() == 0) {
            return new double[] {};
        }

        double[] valuesNormalized = new double[values.size()];
        double minValue = Collections.min(values);
        double maxValue = Collections.max(values);

        for (int i = 0; i < values.size(); i++) {
            double tmp1 = values.get(i) - minValue;
            double tmp2 = maxValue - minValue;
            double v = tmp1 / tmp2;
            if(Double.isNaN(v)) {
                v = 0;
            }
            valuesNormalized[i] = v;
        }

        double delta = maxRange - minRange;

        double[] normalized = new double[values.size()];
        for (int i = 0; i < values.size(); i++) {
            double v = (valuesNormalized[i] * delta) + minRange;
            normalized[i] = v;
        }

        return normalized;
    }

    /**
     * Returns only the 0..1 stage of toNormalizedRange; with identical values every entry is 0.
     */
    public static double[] toNormalized(ArrayList<Double> values) {
        Log.v("ArrayHelper", "values = " + values);

        if(values.size() == 0) {
            return new double[] {};
        }

        double[] valuesNormalized = new double[values.size()];
        double minValue = Collections.min(values);
        double maxValue = Collections.max(values);

        for (int i = 0; i < values.size(); i++) {
            double tmp1 = values.get(i) - minValue;
            double tmp2 = maxValue - minValue;
            double v = tmp1 / tmp2;
            if(Double.isNaN(v)) {
                v = 0;
            }
            valuesNormalized[i] = v;
        }

        return valuesNormalized;
    }

    /**
     * Returns 0 instead of NaN when any element is NaN, or when +Infinity and -Infinity cancel.
     */
    public static float getFloatSum(float[] values) {
        float avr = 0;
        for (Float i : values) { // Successively add the elements of the List using a for-each loop
            avr += i;
        }

        if (!Float.isNaN(avr)) {
            return avr;
        }

        return 0;
    }

    public static float getFloatSum(ArrayList<Float> values) {
        float avr = 0;
        for (Float i : values) { // Successively add the elements of the List using a for-each loop
            avr += i;
        }

        if (!Float.isNaN(avr)) {
            return avr;
        }

        return 0;
    }

    public static double getDoubleSum(ArrayList<Double> values) {
        double avr = 0;
        for (Double i : values) { // Successively add the elements of the List using a for-each loop
            avr += i;
        }

        if (!Double.isNaN(avr)) {
            return avr;
        }

        return 0;
    }

    /**
     * Summing in a long keeps integer precision. An empty list gives 0/0 = NaN, which is returned
     * as 0.
     */
    public static double getLongAverage(ArrayList<Long> values) {
        long sum = 0;
        for (Long i : values) { // Successively add the elements of the List using a for-each loop
            sum += i;
        }

        double avr = (double) sum / (double) values.size();
        if(Double.isNaN(avr)) {
            return 0;
        }
        return avr;
    }

    /**
     * An empty list divides 0f by 0 to NaN, so the result is 0.
     */
    public static float getFloatAverage(ArrayList<Float> values) {
        float sum = 0;
        for (Float i : values) { // Successively add the elements of the List using a for-each loop
            sum += i;
        }

        float avr = sum / values.size();
        if(Float.isNaN(avr)) {
            return 0;
        }

        return avr;
    }

    /**
     * Locale.US keeps '.' as the decimal mark so it never clashes with the ',' separator; each
     * value gets one decimal, for example 3.14159 → "3.1".
     */
    public static String arrayToCSV(ArrayList<Double> values){

        List<String> valuesFormatted = new ArrayList<>();
        for(Double value : values) {
            valuesFormatted.add(String.format(Locale.US, "%.1f", value));
        }

        return String.join(",", valuesFormatted);
    }

    /**
     * null gives null and an empty list gives an empty array; a null element throws
     * NullPointerException on unboxing. integerToPrimitive, longToPrimitive and doubleToPrimitive
     * follow the same rules.
     */
    public static byte[] byteToPrimitive(ArrayList<Byte> in) {
        if(in == null) {
            return null;
        }

        if(in.size() == 0) {
            return new byte[0];
        }

        byte[] ret = new byte[in.size()];
        for (int i = 0; i < in.size(); i++) {
            Byte b = in.get(i);
            ret[i] = b;
        }
        return ret;
    }

    public static int[] integerToPrimitive(ArrayList<Integer> in) {
        if(in == null) {
            return null;
        }

        if(in.size() == 0) {
            return new int[0];
        }

        int[] ret = new int[in.size()];
        for (int i = 0; i < in.size(); i++) {
            Integer d = in.get(i);
            ret[i] = d;
        }

        return ret;
    }

    public static long[] longToPrimitive(ArrayList<Long> in) {
        if(in == null) {
            return null;
        }

        if(in.size() == 0) {
            return new long[0];
        }

        long[] ret = new long[in.size()];
        for (int i = 0; i < in.size(); i++) {
            Long d = in.get(i);
            ret[i] = d;
        }

        return ret;
    }

    public static double[] doubleToPrimitive(ArrayList<Double> in) {
        if(in == null) {
            return null;
        }

        if(in.size() == 0) {
            return new double[0];
        }

        double[] ret = new double[in.size()];
        for (int i = 0; i < in.size(); i++) {
            Double d = in.get(i);
            ret[i] = d;
        }

        return ret;
    }

    /**
     * Pairs an original array index with its string; compareTo orders by that index.
     */
    public static class KeyValuePair implements Comparable<KeyValuePair> {
        private Integer id;
        private String value;

        public KeyValuePair(Integer id, String value) {
            this.id = id;
            this.value = value;
        }

        public Integer getId() {
            return id;
        }

        public String getValue() {
            return value;
        }

        @Override
        public int compareTo(KeyValuePair o) {
            return this.id - o.getId();
        }
    }

    /**
     * Maps each string to its original index, sorted by the string's natural order (uppercase
     * before lowercase). For {"b","a"} the result is a→(1,"a"), b→(0,"b"). A repeated string keeps
     * only its last index.
     */
    public static TreeMap<String, KeyValuePair> getSortedKeyValues(String[] values) {
        Map<String, KeyValuePair> map = new HashMap<>();

        for(int index = 0; index < values.length; index++) {
            map.put(values[index], new KeyValuePair(index, values[index]));
        }

        TreeMap<String, KeyValuePair> sorted = new TreeMap<>();
        sorted.putAll(map);

        return sorted;
    }

    /**
     * Returns the first matching index, or 0 when nothing matches, so a miss looks the same as a
     * match at position 0.
     */
    public static int getPosFromStringArray(String[] values, String value) {
        int result = 0;
        for(int index = 0; index < values.length; index++) {
            String v = values[index];
            if(v.equals(value)) {
                result = index;
                break;
            }
        }

        return result;
    }

    /**
     * ByteBuffer defaults to big-endian, so 1 becomes {0, 0, 0, 1}.
     */
    public static byte[] intToBytes(int myInteger){
        return ByteBuffer.allocate(4).putInt(myInteger).array();
    }

    public static byte[] longToBytes(long l){
        ByteBuffer bb = ByteBuffer.allocate(Long.BYTES);
        bb.putLong(l);
        return bb.array();
    }

    /**
     * Input must be at most 8 bytes, or put overflows, and at least 8, or getLong underflows. flip
     * moves the position back to 0 so getLong reads the bytes just written.
     */
    public static long bytesToLong(byte[] bytes){
        ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
        buffer.put(bytes);
        buffer.flip();//need flip
        return buffer.getLong();
    }

    /**
     * Result is addTo followed by src, for example src {"c"} and addTo {"a","b"} give
     * {"a","b","c"}.
     */
    public static String[] arrayPrepend(String[] src, String[] addTo) {

        int offset = addTo.length;
        String[] result = new String[src.length + offset];
        for(int i = 0; i < result.length; i++) {
            if(i < offset) {
                result[i] = addTo[i];
            }
            else {
                result[i] = src[i-offset];
            }
        }

        return result;
    }

    /**
     * Shifts src one slot right and places value at index 0.
     */
    public static String[] arrayPrepend(String[] src, String value) {

        String[] result = new String[src.length + 1];
        for(int i = 0; i < result.length; i++) {
            if(i > 0) {
                result[i] = src[i-1];
            }
        }
        result[0] = value;

        return result;
    }

    public static String byteArrayToHexString(byte[] canData) {
        final char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[canData.length * 2];
        for ( int j = 0; j < canData.length; j++ ) {
            // Masking with 0xFF stops a negative byte from sign-extending; each byte then becomes
            // two hex digits, high nibble first, so (byte) 0x0A gives "0A".
            int v = canData[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * XORs the first len bytes; it reads datas[0] even when len is 0, so the array needs at least
     * one byte. len of 1 returns datas[0].
     */
    public static byte getXOR(byte[] datas, int len) {
        byte temp=datas[0];
        for (int i = 1; i < len; i++) {
            temp ^= datas[i];
        }
        return temp;
    }

    /**
     * Bits are numbered from the most significant end, so pos 0 is the top bit of data[0]. pos 9
     * reads data[1] shifted right by 8-(1+1) = 6. Masking with 1 discards any sign-extended bits.
     */
    public static int getBit(byte[] data, int pos) {
        return (data[pos/8] >> (8-(pos%8 + 1)) & 0x0001);
    }

    /**
     * Little-endian: the byte at pOffset is the least significant, so {0x34, 0x12} with 2 bytes
     * gives 0x1234 = 4660.
     */
    public static long convertArrayToUnsignedLong(byte[] pBuffer, int pOffset, int pNbrByte) {
        long ret = 0;
        for ( long i = 0; i < pNbrByte; i++ ) {
            //If buffer[i] is negative the & 0xFF part will convert it to positive,
            //then the int is calculated as the unsigned int is what is wanted
            //the i*8 part is to prevent over lapping like so:
            // 11000000 || 11000000 = 11000000
            // vs
            // 11000000 || 000000 00000000 || 11000000 = 0000000011000000
            // which is what we are trying to do here
            ret |= ( pBuffer[(int) (i + pOffset)] & 0xFFL) << (i * 8);
        }
        return ret;
    }

    public static int convertArrayToSignedInt(byte[] pBuffer, int pOffset, int pNbrByte) {
        int ret = (int) convertArrayToUnsignedLong(pBuffer, pOffset, pNbrByte);

        // For 1 to 3 bytes, the top bit of the last (most significant) byte marks a negative
        // value, so the unused high bits are filled with ones. One byte 0xFF gives 255, then
        // 0xFFFFFF00 | 255 = -1. For 4 bytes the int cast already carries the sign.
        if ((pBuffer[pOffset + pNbrByte - 1] & 0x80) != 0) {

            if (pNbrByte == 3) {
                ret |= 0xFF000000;
            } else if (pNbrByte == 2) {
                ret |= 0xFFFF0000;
            } else if (pNbrByte == 1) {
                ret |= 0xFFFFFF00;
            }
        }
        return ret;
    }

    /**
     * Unlike the integer readers this is big-endian; pNbrByte must be at least 8, since getDouble
     * reads exactly the first 8 copied bytes.
     */
    public static double convertArrayToDouble(byte[] pBuffer, int pOffset, int pNbrByte) {
        byte[] array = new byte[pNbrByte];
        for (int i = 0; i < pNbrByte; i++) {
            array[i] = pBuffer[i + pOffset];
        }

        ByteBuffer wrapped = ByteBuffer.wrap(array); // big-endian by default
        return wrapped.getDouble();
    }

    /**
     * Swaps ends inward in place and returns the same array; with an odd length the middle byte
     * stays put.
     */
    public static byte[] reverseByteArray(byte[] array) {
        if (array == null) {
            return null;
        }
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i) {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
        return array;
    }

    /**
     * Returns -1 when there are no entries, and the only entry whatever its time when there is
     * one.
     */
    public static float getClosestZeroSettingTemperature(long timestamp, ArrayList<Pair<Long, Float>> zeroSettingTemperatures) {

        if(zeroSettingTemperatures == null || zeroSettingTemperatures.isEmpty()) {
            return -1;
        }
        if(zeroSettingTemperatures.size() == 1) {
            return zeroSettingTemperatures.get(0).second;
        }

        long closestDifference = Math.abs(zeroSettingTemperatures.get(0).first-timestamp);
        int closestIndex = 0;
        // only entries earlier than the timestamp can replace the first one
        for(int index = 1; index < zeroSettingTemperatures.size(); index++) {
            // Example: entries (100, 20.0), (50, 21.0), (150, 22.0) at timestamp 60: index 1 is 10
            // away and earlier, so 21.0 is returned. At timestamp 120, index 2 is later and index
            // 1 is farther, so index 0's 20.0 stays.
            long difference = Math.abs(zeroSettingTemperatures.get(index).first-timestamp);
            if(difference < closestDifference && zeroSettingTemperatures.get(index).first < timestamp) {
                closestIndex = index;
                closestDifference = difference;
            }
        }

        return zeroSettingTemperatures.get(closestIndex).second;
    }

    /**
     * Reflected CRC-16 with polynomial 0xA001, start value 0xFFFF and bytes processed low bit
     * first, with no final XOR, which are the CRC-16/MODBUS parameters. Only right shifts and
     * 16-bit XORs are applied, so the result stays within 0..0xFFFF.
     */
    public static int crc16(final byte[] buffer) {
        int crc = 0xFFFF;

        for (int j = 0; j < buffer.length; j++) {
            crc ^= buffer[j] & 0xFF;

            for (int i = 8; i != 0; i--) {
                if ((crc & 0x0001) != 0) {
                    crc >>= 1;
                    crc ^= 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }


    /**
     * Big-endian like intToBytes, so 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToByteArray (final int i) {
        byte[] result = new byte[4];
        result[3] = (byte) (i & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[0] = (byte) ((i >> 24) & 0xFF);
        return result;
    }

    /**
     * Little-endian counterpart of intToByteArray, so 0x01020304 gives {4, 3, 2, 1}.
     */
    public static byte[] intToByteReverseArray(final int value) {
        return new byte[] {
                (byte)(value & 0xFF),
                (byte)((value >> 8) & 0xFF),
                (byte)((value >> 16) & 0xFF),
                (byte)((value >> 24) & 0xFF)};
    }
}
