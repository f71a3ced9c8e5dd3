/*
 * Static helpers that turn numbers, byte arrays and seconds into display strings, parse loosely
 * formatted numbers back out of user text, and build styled SpannableStrings for TextViews. The
 * methods share no state; each reads only its arguments, plus resources where a Context is passed.
 * getSensorDataCSV is the one larger routine: it splits a stored four-series sample string into
 * CSV rows, using timeFormattedSeconds for the elapsed-time column and CalendarHelper for the
 * timestamp column. The remaining helpers convert hex text to bytes, Base64-encode a drawable
 * resource and format floats for a given language.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.TypefaceSpan;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;

import java.io.ByteArrayOutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringHelper {
  /**
   * Log tag, the simple class name, used by findWordInString and getSensorDataCSV.
   */
  private static final String TAG = StringHelper.class.getSimpleName();

  /**
   * Formats seconds as minutes and seconds, with minutes never wrapped into hours, so 125 gives
   * "02:05" and 3725 gives "62:05".
   */
  public static String secondsToShortTimeString(int number_of_sec) {
    int seconds = number_of_sec % 60;
    int tmp_minutes = number_of_sec / 60;
    String value = String.format("%02d:%02d", tmp_minutes, seconds);
    return  value != null ? value : "00:00";
  }

  /**
   * Writes each byte as two lowercase hex digits with no separator; masking with 0xFF keeps
   * negative bytes in 00..ff, so {10, -1} gives "0aff". A null array throws on bytes.length.
   */
  public static String bytesToHexString(byte[] bytes) {
    StringBuilder str = new StringBuilder(bytes.length * 2);
    for (byte get : bytes) {
      int value = (get & 0xFF);
      str.append(String.format("%02x", value));
    }
    return str.toString();
  }

  /**
   * Joins byte values with ", " or " " and trims the final separator; with signed false each byte
   * is read as 0..255, so {1, -1} with comma gives "1, 255", and with signed true gives "1, -1".
   * An empty array gives "" because the cut length is clamped at 0.
   */
  public static String bytesToIntegerString(byte[] bytes, boolean with_comma, boolean signed) {
    if (bytes == null) { return ""; }
    StringBuilder str = new StringBuilder(bytes.length);
    String format_str = with_comma ? "%d, " : "%d ";
    int remove_len = with_comma ? 2 : 1;
    for (byte get : bytes) {
      if (signed) {
        str.append(String.format(format_str, get));
      } else {
        str.append(String.format(format_str, Byte.toUnsignedInt(get)));
      }
    }
    String to_string = str.toString();
    return to_string.substring(0, Math.max(0, to_string.length() - remove_len));
  }

  /**
   * Renders each byte as two hex digits, optionally with a 0x prefix, each followed by a space
   * that is kept at the end; Formatter prints a negative Byte in its unsigned form, so -1 becomes
   * "ff " or "0xff ".
   */
  public static String bytesToString(byte[] bytes, boolean format) {
    if (bytes == null) { return ""; }
    StringBuilder str = new StringBuilder(bytes.length);
    String format_str = format ? "0x%02x " : "%02x ";
    for (byte get : bytes) {
      str.append(String.format(format_str, get));
    }
    return str.toString();
  }

  public static String bytesToChars(byte[] bytes) {
    if (bytes == null) { return ""; }
    StringBuilder str = new StringBuilder(bytes.length);
    for (byte get : bytes) {
      // The hex round trip turns the signed byte into its 0..255 value before the cast, so -1
      // becomes char 255 rather than a negative code; each char is followed by a space, and the
      // last one is cut below.
      str.append((char) Integer.parseInt(String.format("%02x", get), 16) + " ");
    }
    String to_string = str.toString();
    return to_string.substring(0, Math.max(0, to_string.length() - 1));
  }

  /**
   * Picks units by powers of 1024 and keeps one decimal above plain bytes, so 1536 gives "1.5 kB".
   * Numbers use the default locale, so the decimal mark may be a comma. Negative input falls
   * through to the last branch and prints whole bytes.
   */
  public static String bytesToSize(float bytes) {
    final String[] units = new String[] {"B", "kB", "MB", "GB", "TB"};

    if (bytes >= 0 && bytes < (1<<10)) { return String.format("%.0f %s", bytes, units[0]); }
    else if (bytes >= (1<<10) && bytes < (1<<20)) { return String.format("%.1f %s", (bytes / (1<<10)), units[1]); }
    else if (bytes >= (1<<20) && bytes < (1<<30)) { return String.format("%.1f %s", (bytes / (1<<20)), units[2]); }
    else if (bytes >= (1<<30) && bytes < (1L<<40)) { return String.format("%.1f %s", (bytes / (1<<30)), units[3]); }
    else if (bytes >= (1L<<40)) { return String.format("%.1f %s", (bytes / (1L<<40)), units[4]); }
    else { return String.format("%.0f %s", bytes, units[0]); }
  }

  /**
   * Shows only hours and minutes, dropping seconds: 3720 gives "1 hr" + divider + "2 min", 7200
   * gives "2 hr" alone, and anything under 60 seconds gives "0 min". The divider is added only
   * when both parts are present.
   */
  public static String textFormattedDurationWithDivider(int number_of_sec, String divider) {
    int seconds = number_of_sec % 60;
    int tmp_minutes = number_of_sec / 60;
    int minutes = tmp_minutes % 60;
    int hours = tmp_minutes / 60;
    StringBuilder milliseconds_str = new StringBuilder();
    if (hours >= 1) { milliseconds_str.append(String.format("%d hr", hours)); }
    if (minutes >= 1) {
      if (hours >= 1) { milliseconds_str.append(divider); }
      milliseconds_str.append(String.format("%d min", minutes));
    } else if (hours == 0) {
      milliseconds_str.append("0 min");
    }
    return milliseconds_str.toString();
  }

  /**
   * Shows hours, then minutes and seconds, leaving out zero parts except seconds when minutes are
   * zero: 3605 gives "1 hr 5 sec", 125 gives "2 min 5 sec", 120 gives "2 min", and 3600 gives "1
   * hr 0 sec".
   */
  public static String textFormattedDuration(int number_of_sec) {
    int seconds = number_of_sec % 60;
    int tmp_minutes = number_of_sec / 60;
    int minutes = tmp_minutes % 60;
    int hours = tmp_minutes / 60;
    StringBuilder milliseconds_str = new StringBuilder();
    if (hours >= 1) { milliseconds_str.append(String.format("%d hr ", hours)); }
    if (minutes < 1) { milliseconds_str.append(String.format("%d sec", seconds)); }
    if (minutes >= 1) {
      if (seconds == 0) { milliseconds_str.append(String.format("%d min", minutes)); }
      if (seconds > 0) { milliseconds_str.append(String.format("%d min %d sec", minutes, seconds)); }
    }
    return milliseconds_str.toString();
  }


  /**
   * Always three zero-padded fields; hours are not wrapped into days, so 3661 gives "01:01:01" and
   * 90000 gives "25:00:00".
   */
  public static String longTimeFormattedSeconds(int number_of_sec) {
    int seconds = number_of_sec % 60;
    int tmp_minutes = number_of_sec / 60;
    int minutes = tmp_minutes % 60;
    int hours = tmp_minutes / 60;
    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
  }

  /**
   * Under a minute the seconds go straight into the second field; otherwise minutes are not
   * wrapped into hours, so 3725 gives "62:05".
   */
  public static String timeFormattedSeconds(int number_of_sec) {
    if (number_of_sec < 60) { return String.format("00:%02d", number_of_sec); }
    int seconds = number_of_sec % 60;
    int tmp_minutes = number_of_sec / 60;
    return String.format("%02d:%02d", tmp_minutes, seconds);
  }

  public static Float getNumericFloatValue(String str, Float def_value) {
    // Accept a comma as decimal separator and strip all non decimal characters from the string
    String str_formatted = str.replace(",", ".").replaceAll("[^0-9.]", "");
    // A null default falls back to 0. The cleanup also drops minus signs, so "-3,5" parses as 3.5,
    // while an empty result or one with two dots fails to parse and the default is returned.
    float value = def_value != null ? def_value : 0;
    try {
      value = Float.parseFloat(str_formatted);
    } catch (NumberFormatException ignored) { }
    return value;
  }

  public static Integer getNumericIntegerValue(String str, Integer def_value) {
    // Keeps only digits, so "12 g" gives 12 and "1.5" gives 15; no digits, or a number above the
    // int range, throws NumberFormatException and leaves the default (0 when null).
    String str_formatted = str.replaceAll("[^0-9]", "");
    int value = def_value != null ? def_value : 0;
    try {
      value = Integer.parseInt(str_formatted);
    } catch (NumberFormatException ignored) { }
    return value;
  }

  public static Long getNumericLongValue(String str, Long def_value) {
    String str_formatted = str.replaceAll("[^0-9]", "");
    // Same digit-only parse as the Integer version, with the long range as the overflow limit.
    long value = def_value != null ? def_value : 0;
    try {
      value = Long.parseLong(str_formatted);
    } catch (NumberFormatException ignored) { }
    return value;
  }

  /**
   * Returns null when the text has no comma. Otherwise the first field must parse as a long and
   * the second as a float, and fewer than two fields or bad numbers throw. Example: with "," as
   * deliminator, "1000,2.5" gives (1000, 2.5).
   */
  public static Pair<Long, Float> getPairFromString(String deliminator, String str) {
    if (str.contains(",")) {
      String[] splitted = str.split(deliminator);
      long timestamp = Long.parseLong(splitted[0]);
      float value = Float.parseFloat(splitted[1]);
      return new Pair<>(timestamp, value);
    } else {
      return null;
    }
  }

  /**
   * Scales the whole text by size relative to the view's text size and colors it; 1.5f draws it
   * half again as large.
   */
  public static SpannableString getSpannableTextWithProportion(String str, float size, int color) {
    SpannableString ss = new SpannableString(str);
    ss.setSpan(new RelativeSizeSpan(size), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), 0);
    return ss;
  }

  public static SpannableString getSuperScriptedText(String part_1, String part_2, int color) {
    String spanned_string = part_1 + " " + part_2;
    SpannableString ss = new SpannableString(spanned_string);
    // The styled range starts at part_1.length(), which is the joining space, so the space and all
    // of part_2 are raised and shrunk to 65 percent while part_1 keeps its normal look.
    ss.setSpan(new SuperscriptSpan(), part_1.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    ss.setSpan(new RelativeSizeSpan(0.65f), part_1.length(), ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    // Colors are only applied to part 2
    ss.setSpan(new ForegroundColorSpan(color), part_1.length(), ss.length(), 0);
    return ss;

  }

  public static boolean findWordInString(String word, String input) {
    word = word.toLowerCase();
    // The \b anchors make this a whole-word match, so "cup" does not match "cups"; lower-casing
    // both word and input makes it ignore case.
    word = "\\b" + word + "\\b";
    Log.i(TAG, "Pattern = " + word);
    Pattern pattern = Pattern.compile(word);
    Matcher matcher = pattern.matcher(input.toLowerCase());
    if (matcher.find()) { return true; }
    return false;
  }

  public static Spannable horizontalChartTitle(Context context, String input) {
    int separator = input.indexOf("•");
    int end_val = input.length();
    Typeface light = ResourcesCompat.getFont(context, R.font.google_sans_regular);
    Typeface medium = ResourcesCompat.getFont(context, R.font.google_sans_medium);
    SpannableString spannable = new SpannableString(input);
    // The bullet splits the title: text before it gets the medium font, the bullet and everything
    // after get the regular font and the secondary text color. With no bullet, or a bullet at
    // index 0, indexOf gives -1 or 0 and the whole string gets the regular font and secondary
    // color.
    if (separator > 0) {
      spannable.setSpan (new TypefaceSpan(medium), 0, separator, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan (new TypefaceSpan(light), separator, end_val, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan (new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColorSecondary)), separator, end_val, 0);
    } else {
      spannable.setSpan (new TypefaceSpan(light), 0, end_val, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan (new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColorSecondary)), 0, end_val, 0);
    }
    return spannable;
  }

  public static Spannable historyRowTitle(Context context, String input) {
    int separator = input.indexOf("•");
    int end_val = input.length();
    Typeface light = ResourcesCompat.getFont(context, R.font.google_sans_regular);
    Typeface medium = ResourcesCompat.getFont(context, R.font.google_sans_medium);
    SpannableString spannable = new SpannableString(input);
    // Same split as horizontalChartTitle, but the bullet and the part after it, or the whole
    // string when there is no leading part, take the primary text color.
    if (separator > 0) {
      spannable.setSpan (new TypefaceSpan(medium), 0, separator, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan (new TypefaceSpan(light), separator, end_val, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan (new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColorPrimary)), separator, end_val, 0);
    } else {
      spannable.setSpan (new TypefaceSpan(light), 0, end_val, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      spannable.setSpan (new ForegroundColorSpan(ContextCompat.getColor(context, R.color.textColorPrimary)), 0, end_val, 0);
    }
    return spannable;
  }

  /**
   * Parses data as four '|'-separated series in the order weight, flow, temperature, pressure;
   * each is "-" when empty, or ';'-separated entries whose first two are skipped and whose rest
   * are "timestamp,value" samples. Returns null when all four are "-". Rows follow a header, and
   * values must hold at least four entries for the quoted footer line.
   */
  public static String getSensorDataCSV(Object[] values, String data) {
    if (data.equals("-|-|-|-")) { return null; }
    int weight_len = 0;
    int flow_len = 0;
    int temperature_len = 0;
    int pressure_len = 0;
    String[] splitted = data.split("\\|");
    String[] weightSamples = null;
    String[] flowSamples = null;
    String[] temperatureSamples = null;
    String[] pressureSamples = null;

    if (!splitted[0].equals("-")) {
      String[] weight_splitted = splitted[0].split(";");
      // Skips the first two entries, which are not samples; a series with fewer than two entries
      // makes copyOfRange throw.
      weightSamples = Arrays.copyOfRange(weight_splitted, 2, weight_splitted.length);
      weight_len = weightSamples.length;
    }
    if (!splitted[1].equals(("-"))) {
      String[] flow_splitted = splitted[1].split(";");
      flowSamples = Arrays.copyOfRange(flow_splitted, 2, flow_splitted.length);
      flow_len = flowSamples.length;
    }
    if (!splitted[2].equals(("-"))) {
      String[] temperature_splitted = splitted[2].split(";");
      temperatureSamples = Arrays.copyOfRange(temperature_splitted, 2, temperature_splitted.length);
      temperature_len = temperatureSamples.length;
    }
    if (!splitted[3].equals(("-"))) {
      String[] pressure_splitted = splitted[3].split(";");
      pressureSamples = Arrays.copyOfRange(pressure_splitted, 2, pressure_splitted.length);
      pressure_len = pressureSamples.length;
    }
    Log.v(TAG, temperature_len + ", " + Arrays.toString(temperatureSamples));

    StringBuilder sensor_data = new StringBuilder();
    sensor_data.append("\"Date\",\"Time\",\"Weight [g]\",\"Flow [mL/s]\",\"Temperature [degC]\",\"Pressure [bar]\"\n");
    int array_size = 0;
    // The row count comes from the first non-empty series in weight, flow, temperature, pressure
    // order; a longer later series is cut to that length, and a shorter one leaves 0 in its
    // column. Example: 10 weight samples and 12 flow samples give 10 rows.
    if (weight_len > 0) { array_size = weight_len; }
    if (array_size == 0 && flow_len > 0) { array_size = flow_len; }
    if (array_size == 0 && temperature_len > 0) { array_size = temperature_len; }
    if (array_size == 0 && pressure_len > 0) { array_size = pressure_len; }
    long time_start = 0;
    for (int i = 0; i < array_size; i++) {
      long time_now = 0;
      float weight_value = 0;
      float flow_value = 0;
      float temperature_value = 0;
      float pressure_value = 0;
      // Each series with a sample at index i overwrites time_now and time_start, so a row's
      // timestamp comes from the last such series in this order.
      if (weight_len > 0 && i < weight_len) {
        String[] sample = weightSamples[i].split(",");
        time_now = Long.parseLong(sample[0]);
        weight_value = Float.parseFloat(sample[1]);
        time_start = Long.parseLong(weightSamples[0].split(",")[0]);
      }
      if (flow_len > 0 && i < flow_len) {
        String[] sample = flowSamples[i].split(",");
        time_now = Long.parseLong(sample[0]);
        flow_value = Float.parseFloat(sample[1]);
        time_start = Long.parseLong(flowSamples[0].split(",")[0]);
      }
      if (temperature_len > 0 && i < temperature_len) {
        String[] sample = temperatureSamples[i].split(",");
        time_now = Long.parseLong(sample[0]);
        temperature_value = Float.parseFloat(sample[1]);
        time_start = Long.parseLong(temperatureSamples[0].split(",")[0]);
      }
      if (pressure_len > 0 && i < pressure_len) {
        String[] sample = pressureSamples[i].split(",");
        time_now = Long.parseLong(sample[0]);
        pressure_value = Float.parseFloat(sample[1]);
        time_start = Long.parseLong(pressureSamples[0].split(",")[0]);
      }
      Date date = CalendarHelper.dateFromJavaTimestamp(time_now);
      // The cast applies before the division, so the millisecond difference becomes an int and
      // then whole seconds: start 1000 and now 66500 give 65, and the column reads "01:05".
      // Locale.US keeps a dot as the decimal mark so commas stay field separators.
      String csv_line = String.format(Locale.US, "%s,%s,%.3f,%.3f,%.3f,%.3f\n",
              CalendarHelper.getDateWithFormat(date, "yyyy-MM-dd HH:mm:ss.SSS"),
              timeFormattedSeconds((int)(time_now - time_start)/1000),
              weight_value, flow_value, temperature_value, pressure_value);
      sensor_data.append(csv_line);
    }
    // The footer quotes the first four values by toString, so values needs at least four non-null
    // entries.
    sensor_data.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\"",
            values[0].toString(), values[1].toString(), values[2].toString(), values[3].toString()));
    return sensor_data.toString();
  }

  /**
   * Decodes the drawable resource into a Bitmap, compresses it at quality 100 into memory and
   * returns the bytes as Base64 on one line, since NO_WRAP omits line breaks.
   */
  public static String base64EncodeImage(Context context, int image_resource, Bitmap.CompressFormat compress_format) {
    ByteArrayOutputStream array_stream = new ByteArrayOutputStream();
    Bitmap src_bitmap = BitmapFactory.decodeResource(context.getResources(), image_resource);
    src_bitmap.compress(compress_format, 100, array_stream);
    byte[] byte_array = array_stream.toByteArray();
    return Base64.encodeToString(byte_array, Base64.NO_WRAP);
  }

  /**
   * Reads two hex digits per byte, high digit first, so "0aff" gives {0x0a, (byte) 0xff}. An odd
   * length reads past the end and throws StringIndexOutOfBoundsException.
   */
  public static byte[] hexStringToByteArray(String str) {
    int len = str.length();
    byte[] byte_array = new byte[len / 2];
    for(int i = 0; i < len; i += 2){
      byte_array[i / 2] = (byte) ((Character.digit(str.charAt(i), 16)<< 4) + Character.digit(str.charAt(i+1), 16));
    }
    return byte_array;
  }

  /**
   * radix is used as the number of characters per chunk, each parsed as hex. The loop adds one
   * chunk past the last whole one, empty or partial, and the array leaves that final chunk out:
   * "0aff" with 2 gives chunks "0a", "ff", "" and bytes {0x0a, (byte) 0xff}, while "0affe" drops
   * the "e".
   */
  public static byte[] hexStringToByteArray(String str, int radix) {
    List<String> split_str = new ArrayList<String>();
    for (int i = 0; i <= str.length() / radix; i++){
      split_str.add(str.substring(i * radix, Math.min((i + 1) * radix, str.length())));
    }
    byte[] byte_array = new byte[ split_str.size() - 1 ];
    for (int i = 0; i < split_str.size() - 1; i++) {
      byte_array[i] = Integer.valueOf(split_str.get(i), 16).byteValue();
    }
    return byte_array;
  }

  /**
   * Gives exactly maxDecimals fraction digits, padding or rounding as needed, with the grouping
   * and decimal marks of the given language; 1234.5f with 2 and "en" gives "1,234.50".
   */
  public static String getLocalizedFloatString(float val, int maxDecimals, String language) {
    NumberFormat nf = NumberFormat.getInstance(new Locale(language));
    nf.setMaximumFractionDigits(maxDecimals);
    nf.setMinimumFractionDigits(maxDecimals);
    String s = nf.format  (val);
    return s;
  }
}
