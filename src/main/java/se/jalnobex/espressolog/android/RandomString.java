/*
 * Builds random strings of a fixed length from a given symbol set, by default 21 characters drawn
 * from the 62 letters and digits using a SecureRandom. Each nextString call refills one shared
 * buffer, then shuffles its characters before joining them into the result.
 */
package se.jalnobex.espressolog.android;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class RandomString {

  /*
   * Generate a random string.
   */
  public String nextString() {
    // buf holds length characters, and the result is all of them in shuffled order.
    for (int idx = 0; idx < buf.length; ++idx) buf[idx] = symbols[random.nextInt(symbols.length)];

    String string = new String(buf);

    String shuffled = "";
    // split("") yields one string per character, and Arrays.asList gives a fixed-size list that
    // shuffle reorders in place.
    List<String> letters = Arrays.asList(string.split(""));
    Collections.shuffle(letters);
    for (String letter : letters) {
      shuffled += letter;
    }

    return shuffled;
  }

  public static final String upper = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

  public static final String lower = upper.toLowerCase(Locale.ROOT);

  public static final String digits = "0123456789";

  /**
   * 26 upper-case letters, 26 lower-case letters and 10 digits, 62 symbols in all.
   */
  public static final String alphanum = upper + lower + digits;

  private final Random random;

  private final char[] symbols;

  /**
   * Sized once to the requested length and overwritten by each nextString call.
   */
  private final char[] buf;

  public RandomString(int length, Random random, String symbols) {
    // A length below 1 or fewer than 2 symbols throws IllegalArgumentException, and a null random
    // throws NullPointerException.
    if (length < 1) throw new IllegalArgumentException();
    if (symbols.length() < 2) throw new IllegalArgumentException();
    this.random = Objects.requireNonNull(random);
    this.symbols = symbols.toCharArray();
    this.buf = new char[length];
  }

  /**
   * Create an alphanumeric string generator.
   */
  public RandomString(int length, Random random) {
    this(length, random, alphanum);
  }

  /**
   * Create an alphanumeric strings from a secure generator.
   */
  public RandomString(int length) {
    this(length, new SecureRandom());
  }

  public RandomString() {
    this(21);
  }
}
