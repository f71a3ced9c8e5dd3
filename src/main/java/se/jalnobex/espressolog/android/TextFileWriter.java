/*
 * Writes timestamped text lines to a file in app storage, opening the file lazily and reopening it
 * after close. create() picks the name and folder, defaulting to a name for the current minute
 * under a Notes folder in the app's external files directory, and opens the writer in append mode
 * when the file already exists. append() and lineFeed() open the writer if needed and count each
 * successful write; close() flushes, closes and forgets the name, path and writer, so the next
 * write goes to a fresh dated file.
 */
package se.jalnobex.espressolog.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TextFileWriter {
  private static final String TAG = TextFileWriter.class.getSimpleName();
  private FileWriter mWriter;
  private Context mContext;
  private String mFileName;
  private String mFilePath;
  /**
   * Counts write calls rather than newlines, and close() does not reset it.
   */
  private int mLineCount = 0;


  /**
   * With create false nothing is opened, and the first write picks a dated default name and path.
   * A null Context makes every write a no-op.
   */
  public TextFileWriter(Context context, String file_name, String file_path, boolean create) {
    mContext = context;
    if (create) { create(file_name, file_path); }
  }

  public String getName() {
    return mFileName;
  }

  public String getPath() {
    return mFilePath;
  }

  public int getLineCount() {
    return mLineCount;
  }

  public void lineFeed() {
    // After close(), or when built with create false, this opens a file dated to the current
    // minute under Notes. A file that failed to open is tried again under its own name.
    if (mContext != null && mWriter == null) {
      create(mFileName, mFilePath);
    }
    if (mContext != null && mWriter != null) {
      try {
        mWriter.append("\n");
        mLineCount += 1;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public void append(String text, boolean create_new_line) {
    if (mContext != null && mWriter == null) {
      create(mFileName, mFilePath);
    }
    if (mContext != null && mWriter != null) {
      Date date = new Date();
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      try {
        // The timestamp is joined straight onto the text with no separator, so any spacing must
        // come from text.
        String line = format.format(date) + "" + text + (create_new_line ? "\n" : "");
        mWriter.append(line);
        mLineCount += 1;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public void close() {
    try {
      if (mWriter != null) {
        try {
          mWriter.flush();
        } finally {
          mWriter.close();
        }
      }
      Log.i(TAG, "File closed, name: " + mFileName);
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      mFileName = null;
      mFilePath = null;
      mWriter = null;
    }
  }

  public void destroy() {
    close();
  }

  private void create(String file_name, String file_path) {
    if (file_name == null) {
      Date date = new Date();
      SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
      String date_str = String.format("%s", format.format(date));
      file_name = date_str + "." + "txt";
      Log.i(TAG, "File created, name: " + file_name);
    }
    mFileName = file_name;

    if (file_path == null) {
      file_path = mContext.getExternalFilesDir(null).getAbsolutePath() + "/Notes/";
    }
    mFilePath = file_path;
    try {
      File directory = new File(file_path);
      if (!directory.exists()) {
        directory.mkdirs();
      }
      File file = new File(file_path + file_name);
      boolean exists = file.exists();
      file = new File(directory, file_name);
      mWriter = new FileWriter(file, exists);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
}
