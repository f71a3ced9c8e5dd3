package se.jalnobex.espressolog.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import se.jalnobex.espressolog.android.ui.AlertPopup;

/**
 * Static helpers for files, backups, Drive sync and permissions. The Drive methods return Tasks
 * that are completed from Drive callbacks. Methods that may launch the auth consent screen or show
 * a popup need an Activity as their Context.
 */
public class IOHelper
{
    /**
     * Debug information
     */
    private final static String TAG = "IOHelper";

    /**
     * Filename to use for exports/imports
     */
    private static final String SHARED_PREFERENCES_FILE_NAME = "se.jalnobex.espressolog.android_preferences.xml";

    /**
     * This method removes any files from the fileName path which are not within
     * the protected files listing, and are less or equal to the maxLength parameter.
     * @param fileName The fileName path to parse files from.
     * @param maxLength The maximum length of a file (will not be deleted if its size is larger)
     */
    public static void cleanDirectory(String fileName, long maxLength)
    {
        File cacheDir = new File(fileName);
        // fileName must name an existing directory, since listFiles returns null otherwise.
        File[] files = cacheDir.listFiles();

        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];
            long size = f.length();
            String constructedFileName;

            if (f.getName().indexOf(".") > 0)
            {
                // Strips only the last extension before comparing with PROTECTED_FILES: "Logs.sql"
                // becomes "Logs" and "a.b.c" becomes "a.b". The indexOf > 0 test keeps names
                // starting with a dot, such as ".nomedia", whole.
                constructedFileName = f.getName().substring(0, f.getName().lastIndexOf("."));
            }
            else
            {
                constructedFileName = f.getName();
            }

            // A file survives if its base name is protected or if it is larger than maxLength.
            // Every other file is deleted.
            if (!Arrays.asList(ApplicationTypes.PROTECTED_FILES).contains(constructedFileName)
             && size <= maxLength)
            {
                f.delete();
            }
        }
    }

    /**
     * Writes the application Shared Preferences to an XML file in the supplied folder.
     * @param context Context
     * @param exportFolder File representing the folder where exports/imports are handled
     * @return File or NULL
     */
    public static File getSharedPreferences(Context context, File exportFolder)
    {
        SharedPreferences pSharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        File finalExportFile;
        FileWriter fileWriter;
        PrintWriter printWriter;

	    finalExportFile = new File(exportFolder, SHARED_PREFERENCES_FILE_NAME);
	    try
        {
            // FileWriter truncates, so an existing export in the folder is replaced.
            finalExportFile.createNewFile();
            fileWriter = new FileWriter(finalExportFile);
		    printWriter = new PrintWriter(fileWriter);

		    Map<String, ?> keys = pSharedPref.getAll();

            // Uses the same XML layout as the platform's own preferences files, so
            // importLocalSharedPreferences can copy the export straight into shared_prefs.
            printWriter.println("<?xml version='1.0' encoding='utf-8' standalone='yes' ?>");
		    printWriter.println("<map>");
	
	        for (Map.Entry<String, ?> entry : keys.entrySet())
            {
	            String parameter = entry.getKey();
	            // Only String, Boolean, Long, Integer and Double values are written. Float and
	            // string-set preferences are left out of the file.
	            if (keys.get(parameter) instanceof String)
		            printWriter.println(String.format("<string name=\"%s\">%s</string>", entry.getKey(), TextUtils.htmlEncode(entry.getValue().toString())));
                else if (keys.get(parameter) instanceof Boolean)
		            printWriter.println(String.format("<boolean name=\"%s\" value=\"%s\" />", entry.getKey(), entry.getValue().toString()));
                else if (keys.get(parameter) instanceof Long)
		            printWriter.println(String.format("<long name=\"%s\" value=\"%s\" />", entry.getKey(), entry.getValue().toString()));
                else if (keys.get(parameter) instanceof Integer)
                    printWriter.println(String.format("<int name=\"%s\" value=\"%s\" />", entry.getKey(), entry.getValue().toString()));
	            else if (keys.get(parameter) instanceof Double)
		            printWriter.println(String.format("<double name=\"%s\" value=\"%s\" />", entry.getKey(), entry.getValue().toString()));
	        }
            
            printWriter.println("</map>");

		    printWriter.close();
		    fileWriter.close();
	    }
        catch(IOException e)
        {
		    e.printStackTrace();
            // Callers treat null as "nothing to upload".
            return null;
	    }

        return finalExportFile;
    }

    /**
     * Exports the SharedPreferences XML file to the export folder and optionally to Google Drive.
     * @param context Context
     * @param filePath File to save to, or NULL for default
     * @return True, if the data was successfully exported
     */
    public static Task<Boolean> exportSharedPreferences(final Context context, String filePath, boolean toDrive)
    {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();

        File exportFile;
        if (filePath != null)
        {
            exportFile = new File(filePath);
        }
        else
        {
            exportFile = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Exports/");
        }

        if (exportFile.canWrite())
        {
            // getSharedPreferences returns null on a write error. In that case the Drive upload is
            // skipped and the task still reports true.
            File preferences = getSharedPreferences(context, exportFile);
            if (toDrive && preferences != null)
                GoogleApiHelper.getInstance().drive_UploadFile(SHARED_PREFERENCES_FILE_NAME, "text/plain", preferences).addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task)
                    {
	                    Exception ex = task.getException();
	                    if (ex != null)
                        {
		                    Log.v(TAG, "error=" + ex.getMessage());
		                    // Every failure completes the task with false.
		                    result.setResult(false);
		                    if (ex.getClass().getName().contains("UserRecoverableAuthIOException"))
                            {
			                    // Launching the consent intent needs an Activity context. The
			                    // launch is skipped while a task whose top activity name contains
			                    // FilteringRedirectActivity exists, so a second prompt is not
			                    // stacked on an open one. onActivityResult receives request code
			                    // 193.
			                    if (!isTaskRunning(context, "FilteringRedirectActivity"))
				                    ((Activity) context).startActivityForResult(((UserRecoverableAuthIOException) ex).getIntent(), GoogleApiHelper.REQUEST_AUTHORIZATION);
                            }
                        }
                        else
                        {
		                    result.setResult(true);
		                    String fileId = task.getResult();
		                    Log.v(TAG, "uploadFileToDrive() - fileId=" + fileId);
	                    }
                    }
                });
            else
                result.setResult(true);
        }
        else
        {
            result.setResult(false);
        }

        return result.getTask();
    }

    /**
     * Downloads the SharedPreferences file from Google Drive and writes it to the
     * shared_prefs folder.
     * @param context Context
     * @param recoverAll If TRUE, keeps the original filename
     * @return True, if the file was downloaded
     */
    public static Task<Boolean> importSharedPreferences(final Context context, boolean recoverAll)
    {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        
        RandomString randomString = new RandomString(6, new SecureRandom(), "123456789");
        String nextString = (!recoverAll) ? randomString.nextString().toUpperCase() + "_" : "";
        // The constant is the file getDefaultSharedPreferences uses for this package. Without a
        // prefix, the download replaces the live preferences. With a prefix such as "483927_", it
        // lands beside them as a separate file that getDefaultSharedPreferences does not read.
        String filePath = "//data//user//0//" + context.getPackageName() + "//shared_prefs//" + nextString + SHARED_PREFERENCES_FILE_NAME;

        GoogleApiHelper.getInstance().drive_DownloadFile(SHARED_PREFERENCES_FILE_NAME, "text/plain", filePath).addOnCompleteListener(new OnCompleteListener<Pair<String, String>>() {
            @Override
            public void onComplete(@NonNull Task<Pair<String, String>> task)
            {
	            Exception ex = task.getException();
	            if (ex != null)
                {
		            Log.v(TAG, "error=" + ex.getMessage());
		            if (ex.getClass().getName().contains("UserRecoverableAuthIOException"))
                    {
			            result.setResult(false);
			            // Same consent rule as the export: an Activity context, request code 193,
			            // and no launch while FilteringRedirectActivity is on top.
			            if (!isTaskRunning(context, "FilteringRedirectActivity"))
				            ((Activity) context).startActivityForResult(((UserRecoverableAuthIOException) ex).getIntent(), GoogleApiHelper.REQUEST_AUTHORIZATION);
                    }
                }
                else
                {
		            result.setResult(true);
		            String filePath = task.getResult().first;
		            // Only the logged path has doubled slashes collapsed. The path itself works as
		            // is, because repeated separators resolve to one.
		            Log.v(TAG, "filePath=" + filePath.replace("//", "/"));
	            }
            }
        });

        return result.getTask();
    }

    /**
     * Backup copies the SQLite database files from your internal storage to
     * an external location.
     * @param context Context
     * @param fileName String filename
     * @param destFile String path to destination drive
     * @return True if the database was successfully backed up.
     */
    public static Task<Boolean> exportDatabase(Context context, String fileName, String destFile)
    {
        Log.v(TAG, "exportDatabase(" + fileName + "): " + destFile);
        // Local copy only, with no Drive upload.
        return exportDatabase(context, fileName, destFile, false);
    }

    /**
     * Backup copies the SQLite database files from your internal storage to
     * an external location.
     * @param context Context
     * @param fileName String filename
     * @param destFile String path to destination drive
     * @param toDrive If TRUE, also exports to google drive
     * @return True if the database was successfully backed up.
     */
    public static Task<Boolean> exportDatabase(final Context context, String fileName, String destFile, boolean toDrive)
    {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();

        try
        {
            File sd;
            File data = Environment.getDataDirectory();
            if (destFile != null)
            {
                sd = new File(destFile);
            }
            else
            {
                sd = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Exports/");
            }
            if (sd.canWrite())
            {
                // The path is relative to the data directory, giving
                // /data/data/<package>/databases/<fileName>. The copy keeps the same file name in
                // the destination folder.
                String currentDBPath = "//data//" + context.getPackageName() + "//databases//" + fileName;
                String backupDBPath = fileName;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel())
                {
                    // Copies the whole file from position 0 in one call. Any exception here, including
                    // a missing source database, completes the task with false.
                    dst.transferFrom(src, 0, src.size());
                }

                if (toDrive)
                    GoogleApiHelper.getInstance().drive_UploadFile(fileName, "text/plain", currentDB).addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task)
                        {
	                        Exception ex = task.getException();
	                        if (ex != null)
	                        {
		                        // Every failure completes the task with false.
		                        result.setResult(false);
		                        if (ex.getClass().getName().contains("UserRecoverableAuthIOException"))
                                {
			                        // Same consent rule as the preferences export.
			                        if (!isTaskRunning(context, "FilteringRedirectActivity"))
				                        ((Activity) context).startActivityForResult(((UserRecoverableAuthIOException) ex).getIntent(), GoogleApiHelper.REQUEST_AUTHORIZATION);
                                }
                            }
	                        else
	                        {
		                        result.setResult(true);
		                        String fileId = task.getResult();
		                        Log.v(TAG, "uploadFileToDrive() - fileId=" + fileId);
	                        }
                        }
                    });
                else
                    result.setResult(true);
            }
            else
            {
                // An unwritable destination completes with false without copying anything.
                result.setResult(false);
            }
        } 
        catch (Exception e)
        {
            result.setResult(false);
        }
        
        return result.getTask();
    }

    /**
     * Imports a local database file located anywhere in the filesystem
     * @param context Context
     * @param location Location
     * @param recoverAll Should all data be overwritten?
     * @return True if the database was imported
     */
    public static boolean importLocalDatabase(Context context, Uri location, boolean recoverAll)
    {
        String nextString;
        String filename;
        String importedFilePath;
        File destinationDatabaseFile;
        InputStream is = null;
        OutputStream os = null;

        // Unless all data is recovered, a random 6-digit numeric string
        // is prefixed to the database name
        RandomString randomString = new RandomString(6, new SecureRandom(), "123456789");
        nextString = (!recoverAll) ? randomString.nextString().toUpperCase() + "_" : "";

        // The imported file takes the last path segment of the Uri as its name, e.g. "Logs.sql".
        // With recoverAll it overwrites the live database of that name.
        filename = new File(location.getPath()).getName();
        importedFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/espressolog/" + filename;
        destinationDatabaseFile = context.getDatabasePath(nextString + filename);

        Log.v(TAG, "source  : " + importedFilePath);
        Log.v(TAG, "dest    : " + context.getDatabasePath(nextString + filename).getAbsolutePath());

        try
        {
            is = context.getContentResolver().openInputStream(location);
            os = new FileOutputStream(destinationDatabaseFile);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) != -1)
            {
                os.write(buffer, 0, length);
            }
            is.close();
            os.close();
            return true;
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            closeQuietly(is);
            closeQuietly(os);
            // Any exception, including a Uri that cannot be opened, returns false.
            return false;
        }

    }

    /**
     * Downloads the cloud database file and stores it in the databases folder. Unless the original
     * filename is kept, a random string is used as prefix.
     * @param context Context
     * @param filename String filename
     * @param useExtendedFilename If TRUE, keeps the original filename
     */
    public static Task<Boolean> importCloudDatabase(final Context context, String filename, boolean useExtendedFilename)
    {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();
        
        // Unless the original filename is kept, a random 6-digit numeric string
        // is prefixed to the database name
        RandomString randomString = new RandomString(6, new SecureRandom(), "123456789");
        String nextString = (!useExtendedFilename) ? randomString.nextString().toUpperCase() + "_" : "";
        // Same naming rule as the local import: with useExtendedFilename true, the download writes
        // over the live database.
        String destinationPath = context.getDatabasePath(nextString + filename).getAbsolutePath();

        GoogleApiHelper.getInstance().drive_DownloadFile(filename, "text/plain", destinationPath).addOnCompleteListener(new OnCompleteListener<Pair<String, String>>() {
            @Override
            public void onComplete(@NonNull Task<Pair<String, String>> task)
            {
	            Exception ex = task.getException();
	            if (ex != null)
	            {
		            Log.v(TAG, "error=" + ex.getMessage());
		            if (ex.getClass().getName().contains("UserRecoverableAuthIOException"))
                    {
			            result.setResult(false);
			            // Same consent rule as the preferences export.
			            if (!isTaskRunning(context, "FilteringRedirectActivity"))
				            ((Activity) context).startActivityForResult(((UserRecoverableAuthIOException) ex).getIntent(), GoogleApiHelper.REQUEST_AUTHORIZATION);
                    }
	            }
	            else
	            {
		            result.setResult(true);
	                String filePath = task.getResult().first;
	                Log.v(TAG, "filePath=" + filePath);
	            }
            }
        });

        return result.getTask();
    }

    /**
     * Copies a filePath to the /data/shared_prefs folder for the Application package.
     * @param context Context
     * @param location Uri
     * @param overwrite Unused
     * @return True, if the file was copied successfully
     */
    public static boolean importLocalSharedPreferences(Context context, Uri location, boolean overwrite)
    {
        // Always writes the live preferences file. The overwrite flag has no effect.
        String destinationDatabaseFile = "/data/data/" + context.getPackageName() + "/shared_prefs/" + SHARED_PREFERENCES_FILE_NAME;

        Log.v(TAG, "source  : " + location.getPath());
        Log.v(TAG, "dest    : " + destinationDatabaseFile);

        try {
            copyFile(context, location, new File(destinationDatabaseFile));
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Imports all local application data (database + preferences)
     * @param context Context
     * @param files ArrayList of Uris
     * @param overwrite if TRUE, does not generate a randomized filename
     */
    public static void importLocalApplicationData(Context context, ArrayList<Uri> files, boolean overwrite)
    {
        for (int j = 0; j < files.size(); j++)
        {
            Uri f = files.get(j);
            // The handler is chosen by substring, so a path containing both ".sql" and ".xml" goes
            // through both imports. Each import's result is only logged.
            if (f.getPath().contains(".sql"))
            {
                boolean result = importLocalDatabase(context, files.get(j), overwrite);
                Log.i(TAG, "success : " + (result ? "yes" : "no"));
            }
            if (f.getPath().contains(".xml"))
            {
                boolean result = importLocalSharedPreferences(context, f, overwrite);
                Log.i(TAG, "success : " + (result ? "yes" : "no"));
            }


        }
        // The backup timestamp is set to now and the popup is shown, whatever the individual
        // imports returned.
        long time = System.currentTimeMillis();
        PreferenceHelper prefs = new PreferenceHelper(context);
        prefs.putLong("pref_last_backup", time);
        showInfoPopup(context, R.drawable.ic_checked_24dp, null, "Recovery Complete", "Data successfully recovered from your Local Drive.");
    }

    /**
     * Imports all application data from the cloud (database + preferences)
     * @param context Context
     * @param overwrite If TRUE, does not generate a new filename
     */
    public static void importCloudApplicationData(final Context context, final boolean overwrite)
    {
        // Steps run strictly in order: Logs, Coffee, Grinders, then preferences. A false result
        // stops the chain, skipping the later steps, the timestamp and the popup.
        importCloudDatabase(context, "Logs.sql", overwrite).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task)
            {
                if (task.getResult())
                {
                    importCloudDatabase(context, "Coffee.sql", overwrite).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task)
                        {
	                        if (task.getResult())
                            {
		                        importCloudDatabase(context, "Grinders.sql", overwrite).addOnCompleteListener(new OnCompleteListener<Boolean>() {
			                        @Override
			                        public void onComplete(@NonNull Task<Boolean> task)
			                        {
				                        if (task.getResult())
                                        {
					                        importSharedPreferences(context, overwrite).addOnCompleteListener(new OnCompleteListener<Boolean>() {
						                        @Override
						                        public void onComplete(@NonNull Task<Boolean> task)
						                        {
							                        if (task.getResult())
                                                    {
							                            // Update latestBackup timestamp in Preferences
			                                            getFileModified("Logs.sql", "text/plain").addOnCompleteListener(new OnCompleteListener<Long>() {
			                                                @Override
			                                                public void onComplete(@NonNull Task<Long> task)
			                                                {
			                                                    // pref_last_backup takes Drive's modified time of
			                                                    // Logs.sql, not the current time. It becomes -1
			                                                    // after a recoverable auth error.
			                                                    new PreferenceHelper(context).putLong("pref_last_backup", task.getResult());
			                                            
			                                                    showInfoPopup(context, R.drawable.ic_checked_24dp, null, "Recovery Complete", "Data successfully recovered from your Google Drive.");
			                                                }
			                                            });
						                            }
						                        }
					                        });
				                        }
			                        }
		                        });
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Exports the logs, coffee and grinders databases and the shared preferences.
     * @param context Context
     * @param toDrive If TRUE, sends the data to the google drive
     * @return True if the operation was successful
     */
    public static Task<Boolean> exportApplicationData(final Context context, boolean toDrive)
    {
        final TaskCompletionSource<Boolean> result = new TaskCompletionSource<>();

        // Same order and stopping rule as the cloud import. The returned task completes with true
        // only after every step and the timestamp lookup have finished.
        exportDatabase(context, "Logs.sql", null, toDrive).addOnCompleteListener(new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(@NonNull Task<Boolean> task)
            {
                if (task.getResult())
                {
                    exportDatabase(context, "Coffee.sql", null, toDrive).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task)
                        {
	                        if (task.getResult())
                            {
		                        exportDatabase(context, "Grinders.sql", null, toDrive).addOnCompleteListener(new OnCompleteListener<Boolean>() {
			                        @Override
			                        public void onComplete(@NonNull Task<Boolean> task)
			                        {
				                        if (task.getResult())
                                        {
					                        exportSharedPreferences(context, null, toDrive).addOnCompleteListener(new OnCompleteListener<Boolean>() {
						                        @Override
						                        public void onComplete(@NonNull Task<Boolean> task)
						                        {
							                        if (task.getResult())
                                                    {
							                            // A local-only export uses the current time. A Drive
							                            // export uses Drive's modified time of Logs.sql.
							                            if (!toDrive)
							                            {
							                                new PreferenceHelper(context).putLong("pref_last_backup", System.currentTimeMillis());
							                                result.setResult(true);
							                                return;
							                            }
							                            getFileModified("Logs.sql", "text/plain").addOnCompleteListener(new OnCompleteListener<Long>() {
							                                @Override
							                                public void onComplete(@NonNull Task<Long> task)
							                                {
							                                    new PreferenceHelper(context).putLong("pref_last_backup", task.getResult());
									                            result.setResult(true);
							                                }
							                            });
						                            }
						                            else
						                                result.setResult(false);
						                        }
					                        });
				                        }
				                        else
				                            result.setResult(false);
			                        }
		                        });
	                        }
	                        else
	                            result.setResult(false);
                        }
                    });
                }
                else
                    result.setResult(false);
            }
        });




        return result.getTask();
    }

    /**
     * Retrieves the last modified time for a specified file.
     * @param filename String filename
     * @param mimeType String mimetype
     * @return Task
     */
    public static Task<Long> getFileModified(String filename, String mimeType)
    {
        final TaskCompletionSource<Long> result = new TaskCompletionSource<>();

	    GoogleApiHelper.getInstance().drive_GetFileModified(filename, mimeType).addOnCompleteListener(new OnCompleteListener<Long>() {
            @Override
            public void onComplete(@NonNull Task<Long> task) {
	            Exception ex = task.getException();
	            if (ex != null)
                {
		            Log.v(TAG, "error=" + ex.getMessage());
		            // -1 marks a recoverable auth failure. Other failures leave the task without a
		            // result.
		            if (ex.getClass().getName().contains("UserRecoverableAuthIOException"))
			            result.setResult(-1L);
	            }
	            else
	            {
                    // Converts the result through its string form to get a primitive long.
                    long modifiedTime = Long.parseLong(task.getResult().toString());
                    result.setResult(modifiedTime);
	            }
            }
        });

        return result.getTask();
    }

    /**
     * Reads an asset and returns the string contents. Note: File is saved in the assets/
     * folder of the project.
     * @param context Context
     * @param string String asset filename
     * @return File contents
     */
    public static String readAsset(Context context, String string)
    {
        BufferedReader in;

        try {
            StringBuilder buffer = new StringBuilder();
            in = new BufferedReader(new InputStreamReader(context.getAssets().open(string)));
            String str;

            // readLine drops line breaks, so a file holding "a\nb" comes back as "ab". Returns
            // null on any read error.
            while ((str = in.readLine()) != null) {
                buffer.append(str);
            }

            in.close();
            return buffer.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Copies a file from the assets folder to a specified file
     * @param name String filename
     * @param assetDir String destination file path
     * @param activity Activity
     * @throws IOException
     */
    public static void copyAsset(String name, String assetDir, Activity activity) throws IOException
    {
        Log.i(TAG, "copyAsset() - name=" + name);
        InputStream src = activity.getAssets().open(name);
        // assetDir is the full destination file path, not a folder. An existing file is
        // overwritten.
        OutputStream dst = new FileOutputStream(assetDir);
        int size;
        byte[] b = new byte[1024];

        while ((size = src.read(b)) != -1)
        {
            if (size > 0)
                dst.write(b, 0, size);
        }

        dst.flush();
        dst.close();
        src.close();
    }

    /**
     * Saves data to a text file.
     * @param filename String filename
     * @param data String data contents
     * @param overwrite If TRUE appends to any existing file
     */
    public static void saveDataToTextFile(String filename, String data, boolean overwrite)
    {
        try
        {
            FileOutputStream outputStream = new FileOutputStream(filename, overwrite);
            // Text is encoded with the platform default charset.
            outputStream.write(data.getBytes());
            outputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens the file specified by fileName in an appropriate application
     * @param mActivity Activity
     * @param fileName String filename
     */
    public static void viewFile(Context mActivity, String dir, String fileName)
    {
        String path;

        // dir is joined verbatim, so it needs a leading and a trailing slash, e.g. "/Exports/"
        // followed by "Logs.sql".
        path = mActivity.getExternalFilesDir(null).getAbsolutePath() + dir + fileName;
        // The authority must match the app's declared FileProvider, and the file must lie under
        // one of its configured paths. Otherwise getUriForFile throws IllegalArgumentException.
        String fileProviderAuthority = mActivity.getApplicationContext().getPackageName() + ".provider.File";
        Log.i(TAG, "/AUTHORITY " + fileProviderAuthority);

        openFile((Activity)mActivity, path, fileProviderAuthority, false);
    }

    /**
     * Retrieves the video for a log and displays it in an appropriate application
     * @param mActivity Activity
     * @param id Log id
     */
    public static void viewVideoForLog(Context mActivity, long id)
    {
        String path;
        String filename;

        // For id 42 this gives "VLOG_42.mp4". logHasVideo builds the same name, and the two must
        // stay in step.
        filename = String.format("VLOG_%s.mp4", id);
        path = mActivity.getExternalFilesDir(null).getAbsolutePath() + "/Captures/" + filename;
        String fileProviderAuthority = mActivity.getApplicationContext().getPackageName() + ".provider.File";
        Log.i(TAG, "/AUTHORITY " + fileProviderAuthority);

        openFile((Activity)mActivity, path, fileProviderAuthority, false);
    }

    /**
     * Returns TRUE if the log has a video file attached
     * @param mContext Context
     * @param id Log id
     * @return TRUE if the log has a video attached
     */
    public static boolean logHasVideo(Context mContext, long id)
    {
        String path;
        String filename;
        File file;

        // Must match the name built in viewVideoForLog.
        filename = String.format("VLOG_%s.mp4", id);
        path = mContext.getExternalFilesDir(null).getAbsolutePath() + "/Captures/" + filename;

        file = new File(path);
        return file.exists();
    }

    /**
     * Copies file specified by uri and stores it as a new file
     * @param mContext Context
     * @param pFileUri source file
     * @param pNewFile dest file
     * @throws IOException IOException
     */
    public static void copyFile(Context mContext, Uri pFileUri, File pNewFile) throws IOException {
        InputStream lInpStr = mContext.getContentResolver().openInputStream(pFileUri);
        try {
            OutputStream lOutStr = new FileOutputStream(pNewFile);
            byte[] lBuffer = new byte[1024];
            int lRead;
            try {
                // Stops on -1 at end of stream. Both streams are closed even if a read or write
                // throws.
                while ((lRead = lInpStr.read(lBuffer)) > 0) {
                    lOutStr.write(lBuffer, 0, lRead);
                }
            } finally {
                lOutStr.close();
            }
        } finally {
            lInpStr.close();
        }
    }

    /**
     * Opens the supplied uri in an application that can view the given mime type
     * @param context Context
     * @param fullpath String uri
     * @param mime mime type
     */
    public static void openFile(Context context, String fullpath, String mime)
    {
        Uri uri = Uri.parse(fullpath);
        Log.v(TAG, "/URI " + uri);

        if (uri != null)
        {
            try
            {
                Intent viewIntent = new Intent();
                viewIntent.setAction(android.content.Intent.ACTION_VIEW);
                viewIntent.setDataAndType(uri, mime);
                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Only SecurityException is caught. A missing viewer app still throws
                // ActivityNotFoundException.
                context.startActivity(viewIntent);
            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the supplied file in an application that can display it, optionally through
     * an application chooser.
     * @param activity Activity
     * @param fullpath File path
     * @param fileProviderAuthority file provider authority
     * @param chooser if the chooser should be displayed
     */
    public static void openFile(Activity activity, String fullpath, String fileProviderAuthority, boolean chooser)
    {
        File file;

        file = new File(fullpath);
        Log.v(TAG, "/PATH " + fullpath);

        Uri uri = FileProvider.getUriForFile(activity, fileProviderAuthority, file);
        Log.i(TAG, "/URI " + uri);

        ContentResolver cr = activity.getContentResolver();
        // The MIME type comes from the provider, which derives it from the file extension.
        String mimeType = cr.getType(uri);
        Log.v(TAG, "/MIME " + mimeType);

        Intent viewIntent = new Intent();
        viewIntent.setAction(android.content.Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, mimeType);
        // setFlags replaces all flags, so it must run before addFlags or the read grant would be
        // lost.
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	   viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	   if (chooser)
			activity.startActivity(Intent.createChooser(viewIntent, "Open file with"));
	   else
			activity.startActivity(viewIntent);

    }

    /**
     * Opens the target directory in a file explorer
     * @param activity Activity
     * @param fullpath fullpath, such as String.valueOf(Uri.parse(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + "/espressolog/")) ==> RealPath -> Uri
     * @param mime mime (unused)
     */
    public static void openDirectory(Activity activity, String fullpath, String mime)
    {
	    Uri path;
	    Uri uri;

	    path = Uri.parse(fullpath);
	    uri = path;

	    Intent fileIntent = new Intent();
	    fileIntent.setAction(android.content.Intent.ACTION_GET_CONTENT);
	    // setFlags must come before addFlags, as in openFile.
	    fileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    fileIntent.setDataAndType(uri, "*/*");
	    activity.startActivity(Intent.createChooser(fileIntent, "Open folder"));
    }

    /**
     * Creates the directories used by the application
     * @param context Context
     *  @param directoryType the directory type (example: Environment.DIRECTORY_DOCUMENTS
     */
    public static void createApplicationDirectories(Context context, String directoryType)
    {
        File directory;
        File subdirectory;

        // Create the public espressolog directory
        subdirectory = new File(Environment.getExternalStoragePublicDirectory(directoryType).getAbsolutePath(), "espressolog/");
        // mkdir creates only the last level, so the public directory for directoryType must
        // already exist.
        if (!subdirectory.exists())
        {
            subdirectory.mkdir();
        }

        // Create private subdirectories from app types
        String[] dirs = ApplicationTypes.APP_DIR_NAMES;
        for (int i = 0; i < dirs.length; i++)
        {
            directory = new File(context.getExternalFilesDir(null), dirs[i]);
            if (!directory.exists())
            {
                directory.mkdirs();
                // Images are copied only when the folder is first created. Deleting single images
                // does not bring them back until the folder itself is removed.
                if (dirs[i].equals("Images"))
                {
                    copyImageAssets(context);
                }
            }
        }
    }

    /**
     * Method to copy image assets from the app package to the external storage.
     * @param context Context
     */
    public static void copyImageAssets(Context context)
    {
        AssetManager assetManager = context.getAssets();
        ArrayList<String> assets = new ArrayList<String>();
        try
        {
            // list returns names relative to the folder, so the prefix is added back. If listing
            // fails, nothing is copied.
            String[] files = assetManager.list("Images/");
            for (int i = 0; i < files.length; i++)
                assets.add("Images/" + files[i]);
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        InputStream in;
        OutputStream out;
        for (int i = 0; i < assets.size(); i++)
        {
            String filename = assets.get(i);
            // The destination mirrors the asset path under the external files dir, e.g.
            // "Images/x.png", so the Images folder must exist first.
            File dest = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/" + filename);
            Log.v(TAG, "dest=" + dest);

            in = null;
            out = null;
            try
            {
                in = assetManager.open(filename);
                out = new FileOutputStream(dest);
                copyFile(in, out);
                in.close();
                // write the output file
                out.flush();
                out.close();
            } catch (Exception e)
            {
                e.printStackTrace();
                Log.e(TAG, "Error while copying " + filename + " from assets to internal storage.");
                closeQuietly(in);
                closeQuietly(out);
            }
        }
    }

    /**
     * Copies all bytes from the input stream to the output stream.
     * Does not close or flush either stream.
     *
     * @param in  the input stream to read from
     * @param out the output stream to write to
     * @throws IOException if an I/O error occurs
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        final int BUF_SIZE = 1024;
        byte[] buf = new byte[BUF_SIZE];
        while (true)
        {
            int bytesRead = in.read(buf);
            if (bytesRead == -1)
                break;
            out.write(buf, 0, bytesRead);
        }
    }

    /**
     * Recursively deletes a folder
     * @param path File path to delete
     * @return True, if the operation was successful
     */
    public static boolean deleteDirectory(File path)
    {
        if (path != null && path.isDirectory()) {
            String[] children = path.list();
            // Deletes depth first, since a directory must be empty before delete succeeds. The
            // first failure stops the walk and leaves the tree partly deleted.
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDirectory(new File(path, children[i]));
                if (!success)
                {
                    return false;
                }
            }
            return path.delete();
        }
        else if(path!= null && path.isFile()) {
            return path.delete();
        }
        else {
            // A null path, or a path that does not exist, returns false.
            return false;
        }
    }

    /**
     * Returns a string based on the file contents of the supplied uri
     * @param context Context
     * @param uri Uri
     * @param maximumBytes Maximum number of file bytes
     * @return String based on the file contents
     */
    public static String getFileContents(Context context, Uri uri, int maximumBytes)
    {
        if(uri == null || !uri.getScheme().equals("content"))
            return null;

        try
        {
            InputStream inputStream = context.getContentResolver().openInputStream(uri);

            // skip files that are too large
            if (inputStream.available() > maximumBytes) {
                inputStream.close();
                return null;
            }

            StringBuffer buffer = new StringBuffer();
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new InputStreamReader(inputStream));

                String line = "";
                while ((line = reader.readLine()) != null)
                {
                    // Line breaks are dropped, as in readAsset.
                    buffer.append(line);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            Log.v(TAG, "File contents = " + buffer);

            return buffer.toString();
        }
        catch (IOException e)
        {
            return null;
        }
    }

    /**
     * Deletes a directory
     * @param context Context
     */
    public static void deleteCache(Context context)
    {
        try
        {
            File dir = context.getCacheDir();
            // Removes the cache directory itself as well as its contents.
            deleteDirectory(dir);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a single file
     * @param context Context
     * @param dir Directory where the file is stored
     * @param filename String filename
     */
    public static void deleteFile(Context context, String dir, String filename)
    {
        // dir needs a leading slash, e.g. "/Captures".
        File root = new File(context.getExternalFilesDir(null).getAbsolutePath() + dir);
        File fileStore = new File(root.getPath() + "/" + filename);
        if (fileStore.exists())
        {
            fileStore.delete();
        }
    }

    /**
     * Deletes all files that contain the String filename supplied by the user.
     *
     * @param directory String directory where the files exist
     * @param filename  String containing the substring to match
     */
    public static void deleteFiles(String directory, String filename, boolean exactMatch)
    {
        File fileList = new File(directory);
        // directory must name an existing directory, since listFiles returns null for anything
        // else.
        File[] files = fileList.listFiles();

        for (int i = 0; i < files.length; i++)
        {
            File f = files[i];
            String fName = f.getName();

            if (exactMatch)
            {
                if (fName.equals(filename))
                    f.delete();
            }
            else
            {
                // This is a substring match: a filename of "42" also deletes "VLOG_142.mp4" and
                // "VLOG_420.mp4". Pass exactMatch when the full name is known.
                if (fName.contains(filename))
                    f.delete();
            }
        }
    }

    /**
     * Verifies that the application has a specific set of permissions
     * @param permissions String[] of permissions
     * @return True if all permissions are granted
     */
    public static boolean checkPermissions(Context context, String[] permissions)
    {
        for (String perm : permissions)
        {
            boolean has = (ActivityCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
            Log.i(TAG, "/" + perm + " /" + (has ? "YES" : "NO"));
            // Returns at the first missing permission, so later ones are not logged.
            if (!has)
                return false;
        }

        return true;
    }

    /**
     * Gets the application signature
     * @param mContext Context
     * @return Application signature if the package name is found in Context
     */
    public static String getApplicationSignature(Context mContext)
    {
        try
        {
            // GET_SIGNING_CERTIFICATES and signingInfo require API level 28 or later.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            List<String> currentSignatures = signatureDigest(packageInfo.signingInfo.getSigningCertificateHistory());
            // Returns the digest of the first certificate in the signing history.
            if( !currentSignatures.isEmpty() )
                return currentSignatures.get(0);
        }
        catch (PackageManager.NameNotFoundException e) { }

        return null;
    }

    /**
     * Generates a list of signature hashes for the application
     * @param signatureList Signature[]
     * @return List<String>
     */
    private static List<String> signatureDigest(Signature[] signatureList)
    {
        List<String> signatures = new ArrayList<>();
        for (Signature sig : signatureList)
        {
            // Null entries are skipped.
            if( sig != null )
                signatures.add(signatureDigest(sig));
        }
        return signatures;
    }

    /**
     * Generates a signature hash for the application
     * @param signature Signature
     * @return String hash of the signature
     */
    private static String signatureDigest(Signature signature)
    {
        byte[] signatureBytes = signature.toByteArray();
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(signatureBytes);
            // A SHA-1 digest is 20 bytes, which Base64 encodes as 28 characters ending in one "=".
            // NO_WRAP keeps it on one line.
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            return null;
        }
    }

    /**
     * Restarts the application
     * @param activity MainActivity
     */
    public static void restartApplication(Activity activity)
    {
        Intent mStartActivity = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());

        // The launch intent is handed to the system before System.exit ends the process, so the
        // app starts again in a fresh process.
        activity.finishAffinity();
        activity.startActivity(mStartActivity);
        System.exit(0);
    }

    /**
     * Generates an Identicon bitmap based on the supplied hash
     * @param hash Hash to generate the identicon from
     * @param width Output width
     * @param height Output height
     * @return Bitmap
     */
    public static Bitmap getIdenticon(String hash, int width, int height)
    {
        final int white = Color.rgb(255, 255, 255);

        byte[] hashBytes = hash.getBytes();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // Masking with 0xff turns each signed byte into 0 to 255, so a byte of -1 gives a channel
        // value of 255. The hash must have at least three bytes.
        int color = Color.rgb(
		    (int)hashBytes[0]&0xff,
            (int)hashBytes[1]&0xff,
		    (int)hashBytes[2]&0xff
        );
        
        for(int x = 0; x < width; x++)
        {
            // Mirrors the first three columns so the icon is symmetric: for width 5 the byte
            // indices run 0, 1, 2, 1, 0. The index goes negative past x = 4, so width must be 5 or
            // less.
            int index = (x < 3) ? x : 4-x;

            for(int y = 0; y < height; y++)
            {
                // Row y shows bit y of the column's byte, with the lowest bit in row 0.
                boolean isBitSet = ((hashBytes[index]>>y)&0x1) == 1;
                int pixelColor = isBitSet ? color : white;
                bitmap.setPixel(x, y, pixelColor);
            }
        }

        return bitmap;
    }

    /**
     * Finds out if the a specified activity is running
     * @param context Context
     * @param activityToCheck Part of the activity class name
     * @return True if the activity is running
     */
    public static boolean isTaskRunning(Context context, String activityToCheck)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();

        if(appTasks.size() > 0)
        {
            for (ActivityManager.AppTask appTask : appTasks)
            {
                // getAppTasks lists only this app's tasks. The match is a substring of the top
                // activity's class name.
                ComponentName compName = appTask.getTaskInfo().topActivity;
                if(compName != null) {
                    Log.v(TAG, "task=" + compName.getClassName());
                    if(appTask.getTaskInfo().topActivity.getClassName().contains(activityToCheck))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Finds out if the a specified activity is running
     * @param context Context
     * @param classToCheck Activity class
     * @return True if the activity is running
     */
    public static boolean isActivityRunning(Context context, Class<? extends Activity> classToCheck)
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> appTasks = am.getAppTasks();

        if(appTasks.size() > 0)
        {
            for (ActivityManager.AppTask appTask : appTasks)
            {
                ComponentName compName = appTask.getTaskInfo().topActivity;
                if(compName != null) {
                    Log.v(TAG, "task=" + compName.getClassName());
                    // Requires an exact class name match, unlike isTaskRunning.
                    if(appTask.getTaskInfo().topActivity.getClassName().equals(classToCheck.getName()))
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Checks runtime permissions for the application
     * @param context Context
     * @param PERMISSION_REQUEST_CODE request code to use when requesting permissions. If NULL, does
     *                                not request them.
     * @param permissionsInManifest Array of permissions to check
     * @return True if all permissions are granted
     */
    public static boolean checkPermissions(Context context, Integer PERMISSION_REQUEST_CODE, String... permissionsInManifest)
    {
        boolean granted = true;

        // A null context or a null array counts as granted.
        if(context!= null && permissionsInManifest != null)
        {
            for (String permission : permissionsInManifest)
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                    granted = false;
        }

        // Requests the whole list, granted permissions included, and needs an Activity context.
        // The return value reflects the state before the user answers.
        if(!granted && PERMISSION_REQUEST_CODE != null)
        {
            ActivityCompat.requestPermissions((Activity) context, permissionsInManifest, PERMISSION_REQUEST_CODE);
        }

        return granted;
    }

    /**
     * Checks runtime permissions for the application
     * @param context Context
     * @param permissionsInManifest Array of permissions to check
     * @return True if all permissions are granted
     */
    public static boolean hasPermissions(Context context, String... permissionsInManifest)
    {
        // A null context or a null array counts as granted.
        if(context!= null && permissionsInManifest != null)
        {
            for (String permission : permissionsInManifest)
                if(!(ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED))
                    return false;
        }
        return true;
    }



    /**
     * Popup (information)
     * @param context Context
     * @param icon Icon resource
     * @param iconColor Icon color
     * @param title Title
     * @param message Message
     */
    private static void showInfoPopup(Context context, int icon, String iconColor, String title, String message)
    {
        // Skips the popup while the Activity is finishing, since a window shown on a finishing
        // Activity can fail to attach.
        if (((Activity)context).isFinishing())
            return;

        // Create a new AlertPopup with auto-dismiss
        AlertPopup popup = new AlertPopup(context, false);
        popup.setTimeout(2000);
        popup.setImage(icon);
        if(iconColor != null)
            popup.setImageColor(iconColor);
        popup.setTitle(title);
        popup.setMessage(message);
        popup.setButtonText(0, null);
        popup.setButtonOnClickListener(0, null);
        popup.show();
    }

    /**
     * Closes a stream or channel if it is open, logging any error.
     * @param closeable Closeable or NULL
     */
    private static void closeQuietly(Closeable closeable)
    {
        if (closeable == null)
            return;
        try
        {
            closeable.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
