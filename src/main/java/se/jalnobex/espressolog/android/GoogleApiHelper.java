/*
 * Wraps Google Sign-In and the Drive REST client in a lazily created singleton whose fields
 * (context, signed-in account, requested scopes, tokens) are shared by all callers. setContext
 * must run first, since sign-in, preferences and Drive access all read mContext. signIn either
 * starts the sign-in activity or adopts the account Google Sign-In already remembers. Each Drive
 * method builds a fresh Drive service through drive_GetService, runs its request on a new
 * single-thread executor and reports through a Task backed by a TaskCompletionSource. Folder
 * lookup and creation store the folder id in preferences, and drive_UploadFile reads it back as
 * the parent folder.
 */
package se.jalnobex.espressolog.android;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class GoogleApiHelper {
    /**
     * Not final: setContext overwrites this with the context's own package name, so the value
     * depends on whether setContext has run.
     */
    private static String PACKAGE_NAME = "se.jalnobex.espressolog.android";
    public static final String ACTION_GOOGLE_API_NOTIFICATION = "se.jalnobex.espressolog.android.ACTION_GOOGLE_API_NOTIFICATION";
    /**
     * signIn passes REQUEST_SIGN_IN to startActivityForResult, so the hosting Activity's
     * onActivityResult must check for this code to receive the sign-in result.
     */
    public static final int REQUEST_SIGN_IN = 0x000000BF; // 191
    public static final int REQUEST_AUTHORIZATION =  0x000000C1; // 193
    public static final int REQUEST_PERMISSIONS = 0x000000C0; // 192
    private static final String TAG = GoogleApiHelper.class.getSimpleName();

    // possible actions
    public static final int GOOGLE_API_SIGN_IN = 0;
    public static final int GOOGLE_API_SIGN_OUT = 1;
    public static final int GOOGLE_API_SCOPE_CHANGE = 3;

    // callback interface to give parent a chance to store refresh token
    public interface Callback {
        void onTokenRefresh(String token);
    }

    private Context mContext;
    private GoogleSignInAccount mAccount;
    private String mIdentifier;
    private String mIdToken;
    private String mServerAuthCode;
    private String mRefreshToken;
    private String mAccessToken;
    /**
     * Starts out holding only the Drive file scope, because the initializer calls
     * getDefaultScopes.
     */
    private ArrayList<Scope> mScopes = getDefaultScopes();

    // singleton constructor
    private static GoogleApiHelper mInstance;
    /**
     * The instance is created on the first call, and every later call returns that same object, so
     * a context, account or scope set by one caller is seen by all.
     */
    public static GoogleApiHelper getInstance() {
        if (mInstance == null) {
            mInstance = new GoogleApiHelper();
        }
        return mInstance;
    }

    /**
     * keep context centrally
     * @param context Context
     */
    public void setContext(Context context) {
        // Must be called before any other method that reaches mContext, or they fail on a null
        // context. signIn casts this context to Activity, so an Activity has to be passed for
        // interactive sign-in to work.
        this.mContext = context;
        PACKAGE_NAME = context.getPackageName();
    }

    /**
     * set account (from BroadcastReceiver for example)
     * @param account {@link GoogleSignInAccount}
     */
    public void setAccount(GoogleSignInAccount account) {
        // Stored as given with no check; isSignedIn and getAccountInfo depend only on this field.
        mAccount = account;
    }

    public void getAccount() {
        // Reads the account Google Sign-In has cached. When there is none, mAccount is left as it
        // was rather than cleared.
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(mContext);
        if (acct != null) {
            Log.i(TAG, "SIGN_IN: SUCCESS (" + acct.getEmail() + ")");
            mAccount = acct;
            requestPermissions(mAccount);
        }
    }

    public GoogleSignInAccount getSignInAccount() {
        // Queries Google Sign-In on every call and never touches mAccount. After signOut(false) it
        // can therefore still return an account while isSignedIn returns false.
        return GoogleSignIn.getLastSignedInAccount(mContext);
    }

    public void requestPermissions(GoogleSignInAccount account) {
    }

    public String[] getAccountInfo() {
        if (mAccount != null) {
            // If the given or family name is null, string concatenation inserts the text null, so
            // the first entry could read "null, null".
            String firstLast = mAccount.getGivenName() + ", " + mAccount.getFamilyName();
            return new String[]{firstLast, mAccount.getEmail()};
        } else {
            // Callers get null, not an empty array, when no account is stored and must check for
            // it.
            return null;
        }
    }

    public void setIdToken(String idToken) {
        mIdToken = idToken;
    }

    public void setServerAuthCode(String serverAuthCode) {
        mServerAuthCode = serverAuthCode;
        // Only whether a code is present is logged, never its value.
        Log.w(TAG, "serverAuthCode=" + (mServerAuthCode != null ? "set" : "null"));
        PreferenceHelper prefs = new PreferenceHelper(mContext);
        // Also stored in preferences, so it outlives the singleton; a null code is written as is.
        prefs.putString("pref_google_api_server_auth_code", mServerAuthCode);
    }

    public String getServerAuthCode() {
        return mServerAuthCode;
    }

    public String getAccessTokenWithServiceAccount() {
        return mAccessToken;
    }
    public String getAccessToken() {
        return mAccessToken;
    }
    public String getRefreshToken() {
        return mRefreshToken;
    }

    public boolean isSignedIn() {
        // True only while mAccount is set, which happens through setAccount, getAccount or the
        // silent branch of signIn; signOut clears it.
        return mAccount != null;
    }

    /**
     * add scope to sign in request before calling {@link #signIn(boolean)}
     * @param scope {@link Scope}
     * @param reset reset scope array
     */
    public void addScope(Scope scope, boolean reset) {
        // Reset installs a brand-new default list, so the Drive file scope comes first again.
        // Duplicates are never filtered, so adding the same scope twice leaves two entries.
        if (reset) {
            mScopes = getDefaultScopes();
        }
        mScopes.add(scope);
    }

    /**
     * add scope to sign in request before calling {@link #signIn(boolean)}
     * @param scopes {@link ArrayList<Scope>}
     * @param reset reset scope array
     */
    public void addScopes(ArrayList<Scope> scopes, boolean reset) {
        if (reset) {
            mScopes = getDefaultScopes();
        }
        // Scopes are appended in list order. An empty list changes nothing beyond the optional
        // reset.
        if (scopes.size() > 0) {
            for (int i = 0; i < scopes.size(); i++) {
                mScopes.add(scopes.get(i));
            }
        }
    }

    public ArrayList<Scope> getDefaultScopes() {
        // A new list is built on each call, so a caller that changes the returned list does not
        // alter mScopes.
        ArrayList<Scope> list = new ArrayList<>();
        list.add(new Scope("https://www.googleapis.com/auth/drive.file"));
        return list;
    }

    public void clearAllScopes() {
        // This also removes the default Drive file scope, so a later signIn asks for profile and
        // email only.
        mScopes.clear();
    }

    /**
     * sign in to Google
     * @param forcePrompt force UI dialog if true, use silent sign in if false
     */
    public void signIn(boolean forcePrompt) {
        GoogleSignInAccount acct = GoogleSignIn.getLastSignedInAccount(mContext);
        // forcePrompt shows the sign-in UI even when an account is cached. Example: with a cached
        // account and forcePrompt false, the else branch adopts it silently and no activity is
        // started.
        if (acct == null || forcePrompt) {
            GoogleSignInOptions.Builder builder = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestProfile() // basics without email
                    .requestEmail();
            if (mScopes.size() > 0) {
                // Every stored scope, including any duplicates, is passed to the options builder
                // in turn.
                for (int i = 0; i < mScopes.size(); i++) {
                    builder.requestScopes(mScopes.get(i));
                }
            }
            // Build a GoogleSignInClient SignIn with the options specified by gso.
            GoogleSignInOptions gso = builder.build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mContext, gso);
            // The intent's result goes to the Activity's onActivityResult under REQUEST_SIGN_IN.
            // That code must hand the account back, for example through setAccount and
            // setServerAuthCode.
            Intent signInIntent = googleSignInClient.getSignInIntent();
            ((Activity)mContext).startActivityForResult(signInIntent, REQUEST_SIGN_IN);
        } else {
            Log.i(TAG, "SIGN_IN: SUCCESS (" + acct.getEmail() + ")");
            mAccount = acct;
            requestPermissions(mAccount);
            // Also writes the cached account's server auth code, possibly null, to preferences
            // through setServerAuthCode.
            setServerAuthCode(acct.getServerAuthCode());
        }
    }

    public void signOut(boolean forceSignOut) {
        // With forceSignOut true, access is revoked first. With false, only the local field is
        // cleared: Google Sign-In still remembers the account, so a later signIn(false) takes the
        // silent branch and signs straight back in.
        if (forceSignOut) {
            revokePermissions();
        }
        mAccount = null;
    }

    public void revokePermissions() {
        // Built with a default builder and no scopes. The Task from revokeAccess is not observed,
        // so signOut returns before revocation finishes.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder().build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mContext, signInOptions);
        googleSignInClient.revokeAccess();
    }


    //---- Google Drive ----//

    // escapes a value for use inside a single-quoted Drive query string
    private static String escapeQueryValue(String value) {
        if (value == null) return null;
        // Backslashes are doubled before quotes are escaped. In the reverse order, the backslash
        // added before each quote would itself be doubled. Example: O'Brien becomes O\'Brien and
        // a\b becomes a\\b. Null stays null, which the query concatenation turns into the text
        // null.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * check if folder exists
     * @param folderName folder to search for.
     * @return first match from search query, may return success with null as result
     */
    public Task<Pair<Boolean, String>> drive_FolderExists(String folderName) {
        final TaskCompletionSource<Pair<Boolean, String>> taskCompletionSource = new TaskCompletionSource<>();
        // A new executor is created for each call, so the network request runs off the caller's
        // thread. Listeners added to the returned Task without an executor run on the main thread.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Drive driveService = drive_GetService();
                if (driveService != null) {
                    try {
                        // Retrieve all files with the specified name.
                        FileList files = driveService.files().list()
                                .setQ("name='" + escapeQueryValue(folderName) + "' and mimeType='application/vnd.google-apps.folder'")
                                .setSpaces("drive")
                                .execute();
                        String folderId = null;
                        // Only the first listed folder with that name is used. Callers get (true,
                        // id) when one is found and (false, null) otherwise;
                        // IllegalArgumentException is reported the same way as an IOException.
                        if (files.getFiles().size() != 0) {
                            folderId = files.getFiles().get(0).getId();
                            taskCompletionSource.setResult(new Pair<>(true, folderId));
                        } else {
                            taskCompletionSource.setResult(new Pair<>(false, null));
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        taskCompletionSource.setException(e);
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * search for folder, pos exception if not found
     * @param folderName folder to search for.
     * @return first match from search query
     */
    public Task<String> drive_GetFolderId(String folderName) {
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Drive driveService = drive_GetService();
                if (driveService != null) {
                    try {
                        // Retrieve all files with the specified name.
                        FileList files = driveService.files().list()
                                .setQ("name='" + escapeQueryValue(folderName) + "' and mimeType='application/vnd.google-apps.folder'")
                                .setSpaces("drive")
                                .execute();
                        String folderId;
                        // As in drive_FolderExists, the first listed folder with that name wins.
                        // Unlike that method, only IOException is caught here.
                        if (files.getFiles().size() != 0) {
                            folderId = files.getFiles().get(0).getId();
                            taskCompletionSource.setResult(folderId);
                        } else {
                            // A missing folder fails the task with an exception whose message is
                            // FolderNotFoundException; the result is never null.
                            taskCompletionSource.setException(new Exception("FolderNotFoundException"));
                        }
                    } catch (IOException e) {
                        taskCompletionSource.setException(e);
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * check if folder exist and create new one otherwise
     * @param folderName folder to search for.
     * @return new or existing folder
     */
    public Task<String> drive_CreateFolderIfNotExists(String folderName) {
        TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        // Chains onto drive_FolderExists. Whichever branch runs, the folder id ends up in
        // preferences: here for an existing folder, or inside drive_CreateFolder for a new one.
        drive_FolderExists(folderName).addOnCompleteListener(new OnCompleteListener<Pair<Boolean, String>>() {
            @Override
            public void onComplete(Task<Pair<Boolean, String>> task) {
                Exception e = task.getException();
                if (e != null) {
                    // A lookup failure is passed on unchanged, and no folder is created.
                    taskCompletionSource.setException(e);
                } else {
                    boolean exists = task.getResult().first;
                    String folderId = task.getResult().second;
                    Log.v(TAG, "createFolderIfNotExists() - folder=" + folderName
                            + ", exists=" + (exists ? "yes" : "no"));
                    if (!exists) {
                        // The result of the create call is forwarded as is; drive_CreateFolder has
                        // already saved the new id to preferences.
                        drive_CreateFolder(folderName).addOnCompleteListener(new OnCompleteListener<String>() {
                            @Override
                            public void onComplete(Task<String> task) {
                                if (task.getException() != null) {
                                    taskCompletionSource.setException(task.getException());
                                } else {
                                    taskCompletionSource.setResult(task.getResult());
                                }
                            }
                        });
                    } else {
                        PreferenceHelper prefs = new PreferenceHelper(mContext);
                        // The existing folder becomes the parent that drive_UploadFile reads from
                        // preferences.
                        prefs.putString("pref_google_drive_folder_id", folderId);
                        taskCompletionSource.setResult(folderId);
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * creates a new folder on drive
     * @param folderName name of the new folder
     * @return id of the new folder
     */
    public Task<String> drive_CreateFolder(String folderName) {
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Drive driveService = drive_GetService();
                if (driveService != null) {
                    try {
                        File fileMetadata = new File();
                        fileMetadata.setName(folderName);
                        fileMetadata.setMimeType("application/vnd.google-apps.folder");
                        // No parent is set, so the folder is created at the top level of Drive.
                        // setFields("id") trims the response to the id, which is all that is read.
                        File file = driveService.files().create(fileMetadata).setFields("id").execute();
                        String folderId = file.getId();
                        PreferenceHelper prefs = new PreferenceHelper(mContext);
                        // Each created folder overwrites the stored id, so the most recent create
                        // decides where uploads go.
                        prefs.putString("pref_google_drive_folder_id", folderId);
                        taskCompletionSource.setResult(folderId);
                    } catch (IOException e) {
                        taskCompletionSource.setException(e);
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * checks if given file exists
     * @param fileName File name to search for.
     * @param mimeType mime type eg. text/plain
     * @return fileId if found or success with null if not found
     */
    public Task<String> drive_FileExists(final String fileName, final String mimeType) {
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Drive driveService = drive_GetService();
                if (driveService != null) {
                    try {
                        // Retrieve all files with the specified name.
                        FileList files = driveService.files().list()
                                .setQ(String.format("name='%s' and mimeType='%s'",
                                        escapeQueryValue(fileName), escapeQueryValue(mimeType)))
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(modifiedTime,id,name)")
                                .execute();
                        String fileId = null;
                        for (File file : files.getFiles()) {
                            // Names are compared again after the query, and the first exact match
                            // wins. If nothing matches, the task succeeds with a null id rather
                            // than failing.
                            if (fileName.equals(file.getName())) {
                                fileId = file.getId();
                                DateTime lastModified = file.getModifiedTime();
                                Log.v(TAG, "fileName=" + fileName + ", fileId=" + fileId
                                        + ", modified=" + lastModified);
                                break;
                            }
                        }
                        taskCompletionSource.setResult(fileId);
                    } catch (IOException e) {
                        taskCompletionSource.setException(e);
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    /**
     * gets last modified date of given file from Google Drive
     * @param fileName File name to search for.
     * @param mimeType mime type eg. text/plain
     * @return lastModified in millis if found or 0 if not
     */
    public Task<Long> drive_GetFileModified(final String fileName, final String mimeType) {
        final TaskCompletionSource<Long> taskCompletionSource = new TaskCompletionSource<>();
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Drive driveService = drive_GetService();
                if (driveService != null) {
                    try {
                        // Retrieve all files with the specified name.
                        FileList files = driveService.files().list()
                                .setQ(String.format("name='%s' and mimeType='%s'",
                                        escapeQueryValue(fileName), escapeQueryValue(mimeType)))
                                .setSpaces("drive")
                                .setFields("nextPageToken, files(modifiedTime,id,name)")
                                .execute();
                        // Stays 0 when no file in the returned page matches, so callers receive 0
                        // for a missing file.
                        long lastModified = 0;
                        for (File file : files.getFiles()) {
                            if (!fileName.equals(file.getName())) continue;
                            DateTime modified = file.getModifiedTime();
                            Log.v(TAG, "fileName=" + fileName + ", modified=" + modified);
                            // The DateTime string is handed to CalendarHelper together with a
                            // UTC-style pattern that ends in a literal Z.
                            long timestamp = CalendarHelper.getTimestampFromDateString(modified.toString(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                            TimeZone timeZone = TimeZone.getDefault();
                            Calendar calendar = GregorianCalendar.getInstance(timeZone);
                            Log.v(TAG, "timeZone=" + timeZone.getDisplayName(true, TimeZone.SHORT) +
                                    ", id= " + timeZone.getID());
                            // The offset is taken for the current moment, not for the file's
                            // modification time, and it includes any daylight saving shift.
                            // Example: in a zone at UTC+1 with summer time in effect, dstOffset is
                            // 7,200,000 ms, so lastModified = timestamp + 7,200,000.
                            int dstOffset = timeZone.getOffset(calendar.getTimeInMillis());
                            lastModified = timestamp + dstOffset;
                            break;
                        }
                        taskCompletionSource.setResult(lastModified);
                    } catch (IOException e) {
                        taskCompletionSource.setException(e);
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }



    public Task<FileList> drive_GetFiles() {
        final TaskCompletionSource<FileList> taskCompletionSource = new TaskCompletionSource<>();
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Drive driveService = drive_GetService();
                if (driveService != null) {
                    try {
                        // No query is set, so this returns the files the app's credential can see,
                        // one response page only.
                        FileList result = driveService.files().list()
                                .setSpaces("drive")
                                .execute();
                        taskCompletionSource.setResult(result);
                    } catch (IOException e) {
                        taskCompletionSource.setException(e);
                    }
                }
            }
        });
        return taskCompletionSource.getTask();
    }


    /**
     * upload file to Google Drive
     *
     * @param name        name to be found at Drive
     * @param mimeType    mimeType of the file
     * @param content     local file to upload
     * @return fileId of created or updated entry
     */
    public Task<String> drive_UploadFile(final String name, final String mimeType,
                                         final java.io.File content) {
        Log.v(TAG, "uploadFileToDrive(0) - name=" + name + ", type=" + mimeType);
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        // Created up front so the upload can run on this executor once drive_FileExists, which
        // uses its own executor, has completed.
        final Executor executor = Executors.newSingleThreadExecutor();
        drive_FileExists(name, mimeType).addOnCompleteListener(
                new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                Exception e = task.getException();
                if (e != null) {
                    taskCompletionSource.setException(e);
                } else {
                    final String existingFileId = task.getResult();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Drive driveService = drive_GetService();
                            PreferenceHelper prefs = new PreferenceHelper(mContext);
                            // The stored folder id comes from drive_CreateFolderIfNotExists or
                            // drive_CreateFolder. When none is stored the default "root" is used,
                            // placing new files at the top level.
                            String folderId = prefs.getString("pref_google_drive_folder_id", "root");
                            File fileMetadata = new File()
                                    .setParents(Collections.singletonList(folderId))
                                    .setMimeType(mimeType)
                                    .setName(name);
                            FileContent mediaContent = new FileContent(mimeType, content);
                            try {
                                // An existing file gets its content replaced in place and keeps
                                // its current parent, so the stored folder id only applies to new
                                // files. A new file takes two requests: create the metadata in the
                                // folder, then upload the content into it.
                                if (existingFileId != null) {
                                    File gFile = new File().setName(name);
                                    driveService.files().update(existingFileId, gFile, mediaContent)
                                            .execute();
                                    taskCompletionSource.setResult(existingFileId);
                                } else {
                                    File gFile = driveService.files().create(fileMetadata)
                                            .execute();
                                    if (gFile != null) {
                                        File updateGFile = new File().setName(name);
                                        String fileId = gFile.getId();
                                        driveService.files().update(fileId, updateGFile, mediaContent)
                                                .execute();
                                        taskCompletionSource.setResult(fileId);
                                    }
                                }
                            } catch (UserRecoverableAuthIOException e) {
                                taskCompletionSource.setException(e);
                            } catch (IOException e) {
                                taskCompletionSource.setException(e);
                            }
                        }
                    });
                }
            }
        });

        return taskCompletionSource.getTask();
    }

    /**
     * download file from Google Drive
     *
     * @param name        name to be found at Drive
     * @param mimeType    mimeType of the file
     * @param localPath local path to save data to or null if to be returned as string
     * @return pair of localPath and file contents (contents null if saved to localPath)
     */
    public Task<Pair<String, String>> drive_DownloadFile(final String name, final String mimeType, final String localPath) {
        final TaskCompletionSource<Pair<String, String>> taskCompletionSource = new TaskCompletionSource<>();
        Executor executor = Executors.newSingleThreadExecutor();

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String fileId = null;
                String fileData = null;
                Drive driveService = drive_GetService();
                if (driveService != null) {
                    try {
                        // Retrieve all files with the specified name.
                        FileList files = driveService.files().list()
                                .setQ(String.format("name='%s' and mimeType='%s'",
                                        escapeQueryValue(name), escapeQueryValue(mimeType)))
                                .setSpaces("drive")
                                .execute();
                        // Only the first file whose name matches exactly is downloaded; the break
                        // after the copy ends the loop.
                        for (File file : files.getFiles()) {
                            if (!name.equals(file.getName())) continue;
                            fileId = file.getId();
                            InputStream inputStream = driveService.files().get(fileId).executeMediaAsInputStream();
                            try {
                                if (localPath != null) {
                                    // Opened with append false, so an existing local file is
                                    // overwritten.
                                    OutputStream output = new FileOutputStream(localPath, false /* append? */);
                                    try {
                                        // write each byte directly to file
                                        byte[] buffer = new byte[1024];
                                        int length;
                                        // Copies in 1024-byte blocks until read returns -1.
                                        while ((length = inputStream.read(buffer)) != -1) {
                                            if (length > 0) output.write(buffer, 0, length);
                                        }
                                        output.flush();
                                    } finally {
                                        output.close();
                                    }
                                } else {
                                    // readLine drops line terminators and the reader uses the
                                    // platform default charset. Example: content "a\nb" is
                                    // returned as "ab".
                                    BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
                                    StringBuilder buffer = new StringBuilder();
                                    String inputLine;
                                    while ((inputLine = in.readLine()) != null)
                                        buffer.append(inputLine);
                                    fileData = buffer.toString();
                                }
                            } finally {
                                // The Drive stream is closed in both branches, even when writing
                                // or reading fails.
                                inputStream.close();
                            }
                            break;
                        }
                        Log.v(TAG, "fileName=" + name + ", fileId=" + fileId);
                        if (fileId != null) {
                            // The pair is (localPath, null) when data went to a file and (null,
                            // content) when localPath was null.
                            taskCompletionSource.setResult(new Pair<>(localPath, fileData));
                        } else {
                            // No matching name fails the task with an exception whose message is
                            // FileNotFoundException.
                            taskCompletionSource.setException(new Exception("FileNotFoundException"));
                        }
                    } catch (IOException | IllegalArgumentException e) {
                        taskCompletionSource.setException(e);
                    }
                } else {
                    // Reached when drive_GetService returns null, meaning there is no signed-in
                    // account with an account name.
                    taskCompletionSource.setException(new Exception("DriveNotFoundException"));
                }
            }
        });
        return taskCompletionSource.getTask();
    }

    public Drive drive_GetService() {
        // Rebuilt from the account Google Sign-In remembers on every call, so it keeps working
        // after signOut(false) but not after revocation. The credential always carries only the
        // Drive file scope, whatever mScopes holds.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(mContext);
        if (signInAccount != null) {
            Account account = signInAccount.getAccount();
            if (account != null && account.name != null) {
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        mContext, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                credential.setSelectedAccountName(account.name);
                return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
                        JacksonFactory.getDefaultInstance(),
                        credential)
                        .setApplicationName(mContext.getString(R.string.app_name))
                        .build();
            }
        }
        return null;
    }
}
