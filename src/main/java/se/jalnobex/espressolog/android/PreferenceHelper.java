/*
 * Stores and reads values in the app's default SharedPreferences, adding list, array and double
 * support on top of the platform's scalar types. Arrays and lists are flattened into one string
 * joined by ';' and split back on read, with each element converted to text on write and parsed
 * again on read. Doubles are kept as the long that holds their bit pattern. Every put goes through
 * one shared editor and applies at once, so a later get in the same process sees the new value.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public class PreferenceHelper {
  private static final String TAG = "PreferenceHelper";

  private SharedPreferences mSharedPreferences;
  /**
   * Created once in the constructor and reused by every put; each put method calls apply itself,
   * so callers never need to commit.
   */
  private SharedPreferences.Editor mEditor;

  public PreferenceHelper(Context context) {
    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    mEditor = mSharedPreferences.edit();
  }

  public void removeKey(String key) {
    mEditor.remove(key);
    mEditor.apply();
  }

  public void putStringArray(String key, String stringArray[]) {
    // Example: {"a","b"} is stored as "a;b"; strings read back intact only if none of them
    // contains ';'.
    String stringArrayAsString = String.join(";", stringArray);
    mEditor.putString(key, stringArrayAsString);
    mEditor.apply();
  }

  public String[] getStringArray(String key) {
    String[] stringArray = null;
    // A missing key yields null, not an empty array, so callers must tell "never saved" apart from
    // "saved".
    String stringArrayAsString = mSharedPreferences.getString(key, null);
    if (stringArrayAsString != null) {
      stringArray = stringArrayAsString.split(";");
    }

    return stringArray;
  }

  public void putBooleanArray(String key, Boolean booleanArray[]) {
    ArrayList<String> stringArrayList = new ArrayList<>();
    for (Boolean b : booleanArray) {
      // String.valueOf turns a null element into "null", which getPrimitiveBooleanArray reads back
      // as false.
      stringArrayList.add(String.valueOf(b));
    }

    String stringArrayAsString = String.join(";", stringArrayList);
    mEditor.putString(key, stringArrayAsString);
    mEditor.apply();
  }

  public boolean[] getPrimitiveBooleanArray(String key) {
    boolean[] primitiveBooleanArray = null;
    String stringArrayAsString = mSharedPreferences.getString(key, null);
    if (stringArrayAsString != null) {
      String[] stringArray = stringArrayAsString.split(";");
      primitiveBooleanArray = new boolean[stringArray.length];

      int i = 0;
      for (String s : stringArray) {
        // parseBoolean gives true only for "true" in any letter case; any other token becomes
        // false.
        primitiveBooleanArray[i++] = Boolean.parseBoolean(s);
      }
    }

    return primitiveBooleanArray;
  }

  public void putIntArray(String key, ArrayList<Integer> intArrayList) {
    // With "#.#" an integer prints with no grouping or decimals, e.g. 42 becomes "42", which
    // Integer.parseInt reads back.
    DecimalFormat decimalFormat = new DecimalFormat("#.#");

    ArrayList<String> stringArrayList = new ArrayList<>();
    for (Integer i : intArrayList) {
      stringArrayList.add(decimalFormat.format(i));
    }

    String stringArrayAsString = String.join(";", stringArrayList);
    mEditor.putString(key, stringArrayAsString);
    mEditor.apply();
  }

  public void putIntArray(String key, Integer[] intArray) {
    DecimalFormat decimalFormat = new DecimalFormat("#.#");

    ArrayList<String> stringArrayList = new ArrayList<>();
    for (Integer i : intArray) {
      stringArrayList.add(decimalFormat.format(i));
    }

    String stringArrayAsString = String.join(";", stringArrayList);
    mEditor.putString(key, stringArrayAsString);
    mEditor.apply();
  }

  public ArrayList<Integer> getIntArray(String key) {
    ArrayList<Integer> intArrayList = null;
    String stringArrayAsString = mSharedPreferences.getString(key, null);
    if (stringArrayAsString != null) {
      intArrayList = new ArrayList<>();
      // An empty stored string, as written for an empty list, means an empty list; splitting it
      // would give one empty token that Integer.parseInt cannot parse.
      String[] stringArray =
          stringArrayAsString.isEmpty() ? new String[0] : stringArrayAsString.split(";");
      for (String s : stringArray) {
        intArrayList.add(Integer.parseInt(s));
      }
    }

    return intArrayList;
  }

  public Integer[] getPrimitiveIntArray(String key) {
    Integer[] primitiveIntArray = null;
    String stringArrayAsString = mSharedPreferences.getString(key, null);
    if (stringArrayAsString != null) {
      ArrayList<Integer> intArrayList = new ArrayList<>();
      String[] stringArray = stringArrayAsString.split(";");
      for (String s : stringArray) {
        intArrayList.add(Integer.parseInt(s));
      }

      // Copies the parsed list into an Integer[] of exactly the parsed size.
      primitiveIntArray = new Integer[intArrayList.size()];
      intArrayList.toArray(primitiveIntArray);
    }

    return primitiveIntArray;
  }

  public void putDoubleArray(String key, ArrayList<Double> doubleArrayList) {
    // Locale.ROOT keeps '.' as the decimal separator so Double.parseDouble can read the text back;
    // "#.#" keeps at most one decimal, e.g. 18.26 is stored as "18.3" and 18.0 as "18".
    DecimalFormat decimalFormat = new DecimalFormat("#.#", DecimalFormatSymbols.getInstance(Locale.ROOT));

    ArrayList<String> stringArrayList = new ArrayList<>();
    for (Double d : doubleArrayList) {
      stringArrayList.add(decimalFormat.format(d));
    }

    String stringArrayAsString = String.join(";", stringArrayList);
    mEditor.putString(key, stringArrayAsString);
    mEditor.apply();
  }

  public ArrayList<Double> getDoubleArray(String key) {
    ArrayList<Double> doubleArrayList = null;
    String stringArrayAsString = mSharedPreferences.getString(key, null);
    if (stringArrayAsString != null) {
      doubleArrayList = new ArrayList<>();
      String[] stringArray = stringArrayAsString.split(";");
      for (String s : stringArray) {
        doubleArrayList.add(Double.parseDouble(s));
      }
    }

    return doubleArrayList;
  }

  public void putBoolean(String key, boolean b) {
    mEditor.putBoolean(key, b);
    mEditor.apply();
  }

  public void putString(String key, String string) {
    mEditor.putString(key, string);
    mEditor.apply();
  }

  public void putInt(String key, int i) {
    mEditor.putInt(key, i);
    mEditor.apply();
  }

  public void putLong(String key, long l) {
    mEditor.putLong(key, l);
    mEditor.apply();
  }

  public void putDouble(String key, double d) {
    // SharedPreferences has no double type, so the 64 bits are stored as a long and getDouble
    // restores them exactly.
    mEditor.putLong(key, Double.doubleToRawLongBits(d));
    mEditor.apply();
  }

  public String getString(String key, String defaultValue) {
    return mSharedPreferences.getString(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return mSharedPreferences.getInt(key, defaultValue);
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return mSharedPreferences.getBoolean(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return mSharedPreferences.getLong(key, defaultValue);
  }

  public double getDouble(String key, double defaultValue) {
    // The default is converted to bits as well, so a missing key returns defaultValue unchanged.
    return Double.longBitsToDouble(
        mSharedPreferences.getLong(key, Double.doubleToLongBits(defaultValue)));
  }

  public void setUserAccountType(int userAccountType) {
    mEditor.putInt("pref_user_account_type", userAccountType);
    mEditor.apply();
  }

  public int getUserAccountType() {
    // Returns 0 when no account type has been saved.
    return mSharedPreferences.getInt("pref_user_account_type", 0);
  }

  public void setUserId(String userId) {
    mEditor.putString("pref_user_id", userId);
    mEditor.apply();
  }

  public String getUserId() {
    // Returns null when no user id has been saved.
    return mSharedPreferences.getString("pref_user_id", null);
  }
}
