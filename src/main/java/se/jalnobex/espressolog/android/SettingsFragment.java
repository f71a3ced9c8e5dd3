/*
 * Builds the settings screen. It reads stored preferences into its views and writes them back when
 * a switch or radio choice changes. It also offers backup and restore of application data, either
 * to Google Drive or to the Documents folder on shared storage. initOnClickListeners fills each
 * control from PreferenceHelper, and it runs again after a Drive toggle, a row-accessory choice,
 * an HTTP response or a Google API event with action 1. The one mAlertPopup field holds whichever
 * popup is current, and the chained Task callbacks of the backup flows update, hide and clear it.
 * The fragment listens on the default EventBus only between onStart and onStop.
 */
package se.jalnobex.espressolog.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import se.jalnobex.espressolog.android.ui.AlertPopup;
import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.history.LogTypes;

/**
 * Its collaborators live in fields that onCreateView assigns, so every other method assumes
 * onCreateView has already run. The hosting activity must implement
 * OnSettingsFragmentInteractionListener, or the toolbar click's cast fails.
 */
public class SettingsFragment extends Fragment {

    private static final String TAG = "SettingsFragment";
    /**
     * Inflated layout, kept so each rebuild in initOnClickListeners can look up its views again
     * and the root click listener can hide the keyboard.
     */
    private View mRootView;
    /**
     * The popup that is current, or null. The backup flows swap in a progress popup and delayed
     * runnables later hide it, so code that clears it must leave it null for the null checks in
     * the export callback.
     */
    private AlertPopup mAlertPopup;
    private GoogleApiHelper mGoogleApiHelper;
    private PreferenceHelper mPreferenceHelper;
    private WebService mWebService;
    /**
     * Copy of pref_save_to_google_drive taken at the start of each initOnClickListeners run. It
     * decides whether tapping the user id opens the cloud or the local popup, and it is passed to
     * exportApplicationData.
     */
    private boolean mSaveToDrive;

    /**
     * Registered in a field initializer so it exists before the fragment reaches the created
     * state, which registerForActivityResult requires. It receives the documents picked through
     * the ACTION_OPEN_DOCUMENT intent launched from the local restore dialog.
     */
    ActivityResultLauncher<Intent> mFilePicker = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Any result code other than RESULT_OK, such as a cancelled pick, is ignored and
            // nothing is imported.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                ArrayList<Uri> uris = new ArrayList<Uri>();
                // EXTRA_ALLOW_MULTIPLE is set on the intent, so a multi-selection arrives as
                // ClipData with one Uri per item, while a single pick can arrive only through
                // getData. For example, picking three files adds three Uris in the loop, and
                // picking one with no ClipData takes the else branch.
                ClipData clipData = data.getClipData();
                if (clipData != null && clipData.getItemCount() > 0) {
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        ClipData.Item item = clipData.getItemAt(i);
                        uris.add(item.getUri());
                        Log.v(TAG, "uri=" + item.getUri());
                    }
                }
                else {
                    uris.add(data.getData());
                    Log.v(TAG, "uri=" + data.getData());
                }
                // All collected Uris go to IOHelper in a single call, so the whole selection is
                // imported together rather than file by file.
                IOHelper.importLocalApplicationData(getContext(), uris, true);
            }
        }
    });

    /**
     * Implemented by the host activity; the toolbar navigation click casts getActivity() to this
     * type and reports the back press through it.
     */
    public interface OnSettingsFragmentInteractionListener {
        void onSettingsFragmentTitleClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        // Inflated without attaching, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container,
                false);

        mRootView = rootView;
        // A tap on empty space in the layout hides the soft keyboard.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutHelper.hideKeyboardFromView(getContext(), mRootView);
            }
        });

        // The title is blanked and a back arrow shown; the arrow does not pop the fragment here
        // but hands the click to the activity.
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        toolbar.setTitle("");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((SettingsFragment.OnSettingsFragmentInteractionListener)getActivity()).onSettingsFragmentTitleClick();
            }
        });

        // The helper comes from getInstance and is given this fragment's context before any other
        // call on it.
        mGoogleApiHelper = GoogleApiHelper.getInstance();
        mGoogleApiHelper.setContext(getContext());
        // When already signed in, the Drive folder used by the cloud backup is requested ahead of
        // time; the returned Task is not waited on.
        if(mGoogleApiHelper.isSignedIn()) {
            mGoogleApiHelper.drive_CreateFolderIfNotExists("espresso_log");
        }

        // Both helpers must exist before initOnClickListeners runs, since it reads every
        // preference through mPreferenceHelper and the account popup calls mWebService.
        mPreferenceHelper = new PreferenceHelper(getContext());
        mWebService = new WebService(getActivity());

        initOnClickListeners();

        return rootView;
    }
    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.v(TAG, "ON_START");
        // Paired with the unregister in onStop, so the two @Subscribe handlers below receive
        // events only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.v(TAG, "ON_STOP");
        EventBus.getDefault().unregister(this);
    }

    /**
     * Reads each preference and binds it to its view, attaching listeners that write changes back.
     * It is called again after many changes, and each run replaces the text, checked state and
     * listeners set by the previous run.
     */
    public void initOnClickListeners() {
        boolean saveToDrive = mPreferenceHelper.getBoolean("pref_save_to_google_drive", false);
        // Cached for the user id click handler and the exports; the local saveToDrive copy serves
        // the sign-in check and the switch state below.
        mSaveToDrive = saveToDrive;

        TextInputEditText userId = mRootView.findViewById(R.id.input_user_id);
        // The field is made non-focusable, so it acts as a button: a tap opens an action popup
        // instead of the keyboard.
        userId.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        userId.setFocusable(false);
        userId.setFocusableInTouchMode(false);
        userId.setText(mPreferenceHelper.getUserId());
        userId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored Drive preference picks the popup: cloud actions when true,
                // Documents-folder actions otherwise.
                if(mSaveToDrive){ showCloudActionsPopup(); }
                else{ showLocalActionsPopup(); }
            }
        });

        int accountType = mPreferenceHelper.getUserAccountType();
        TextInputEditText accountTypeInput = mRootView.findViewById(R.id.input_user_account_type);
        accountTypeInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        accountTypeInput.setFocusable(false);
        accountTypeInput.setFocusableInTouchMode(false);
        // The stored account type is used directly as an index into ACCOUNT_TYPES, so it has to
        // lie within that array's bounds.
        accountTypeInput.setText(ApplicationTypes.ACCOUNT_TYPES[accountType]);
        accountTypeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { showAccountPopup(); }
        });

        boolean shotNotification = mPreferenceHelper.getBoolean("pref_shot_notification", false);
        SwitchMaterial shotNotificationSwitch = mRootView.findViewById(R.id.switch_shot_notification);
        shotNotificationSwitch.setUseMaterialThemeColors(false);
        // On the first run no listener is attached yet when setChecked runs. On later runs the
        // previous listener is still attached, but CompoundButton notifies only when the checked
        // state actually changes, so restoring the same value writes nothing.
        shotNotificationSwitch.setChecked(shotNotification);
        shotNotificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean bool) {
                mPreferenceHelper.putBoolean("pref_shot_notification", bool);
            }
        });

        // Summary labels are styled through LayoutHelper from string resources.
        Spannable shotNotificationSummary =
                LayoutHelper.getFormattedSettingsLabelText(getContext(),
                        getResources().getString(R.string.pref_summary_shot_notification));

        TextView shotNotificationText;
        shotNotificationText = mRootView.findViewById(R.id.text_shot_notification);
        shotNotificationText.setText(shotNotificationSummary);

        SwitchMaterial driveSwitch;
        Spannable googleDriveSummary;
        // With Drive backup enabled but no signed-in account, sign-in is started with false; the
        // toggle handler below passes true instead.
        if(saveToDrive == true) {
            if (mGoogleApiHelper.isSignedIn() == false) {
                mGoogleApiHelper.signIn(false);
            }
        }

        driveSwitch = mRootView.findViewById(R.id.switch_google_drive);
        driveSwitch.setUseMaterialThemeColors(false);
        // Restoring the saved state here does not re-trigger the old listener's sign-in or
        // sign-out unless the value differs from what the switch already shows.
        driveSwitch.setChecked(saveToDrive);
        driveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The preference is written first, so the delayed rebuild reads the new value.
                mPreferenceHelper.putBoolean("pref_save_to_google_drive", isChecked);

                // Turning the switch on signs in only when not signed in, and turning it off signs
                // out only when signed in, so repeated toggles don't start duplicate calls.
                if(isChecked) {
                    if (mGoogleApiHelper.isSignedIn() == false) {
                        mGoogleApiHelper.signIn(true);
                    }
                }
                else {
                    if(mGoogleApiHelper.isSignedIn() == true) {
                        mGoogleApiHelper.signOut(true);
                    }
                }

                // Rebuild the settings shortly after the sign-in state changed, unless the screen
                // was left meanwhile
                Handler startupHandler = new Handler(Looper.getMainLooper());
                // Without the isAdded check, the rebuild's getResources call would throw once the
                // fragment has been detached.
                startupHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() { if (isAdded()) initOnClickListeners(); }
                }, 450);
            }
        });

        googleDriveSummary =
                LayoutHelper.getFormattedSettingsLabelText(getContext(),
                        getResources().getString(R.string.pref_summary_google_drive));

        // When signed in, the generic summary is replaced by one naming the account. Element 1 of
        // getAccountInfo is taken as the email, and "Not Available" is used when it is null.
        if (mGoogleApiHelper.isSignedIn() == true) {
            String[] accountInfo = mGoogleApiHelper.getAccountInfo();
            Log.v(TAG, "/ACCOUNT_INFO " + Arrays.toString(accountInfo));

            String googleAccountEmail = "Not Available";
            if (accountInfo[1] != null) {
                googleAccountEmail = accountInfo[1];
            }
            String summary = "Google Drive" + "\n" +
                    "Backup database and settings using account: "
                    + googleAccountEmail;
            googleDriveSummary =
                    LayoutHelper.getFormattedSettingsLabelText(getContext(), summary);
        }

        TextView googleDriveText = mRootView.findViewById(R.id.text_google_drive);
        googleDriveText.setText(googleDriveSummary);
        googleDriveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { }
        });

        // Shop mode defaults to true when never stored, unlike the other switches here, which
        // default to false.
        boolean shopMode = mPreferenceHelper.getBoolean("pref_shop_mode", true);
        SwitchMaterial shopModeSwitch = mRootView.findViewById(R.id.switch_shop_mode);
        shopModeSwitch.setUseMaterialThemeColors(false);
        shopModeSwitch.setChecked(shopMode);
        shopModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean bool) {
                mPreferenceHelper.putBoolean("pref_shop_mode", bool);
                // Other components learn of the change through an OnEvent with code 2 on the
                // default bus.
                EventBus.getDefault().post(
                        new ApplicationEvent.OnEvent(2));
            }
        });

        Spannable shopModeSummary =
                LayoutHelper.getFormattedSettingsLabelText(getContext(),
                        getResources().getString(R.string.pref_summary_shop_mode));

        TextView shopModeText;
        shopModeText = mRootView.findViewById(R.id.text_shop_mode);
        shopModeText.setText(shopModeSummary);

        TextView historyRowAccessoryType;
        // The saved index, default 0, picks both the shown label and the preselected radio option,
        // so it must stay within HISTORY_ROW_ACCESSORY_TYPES.
        int historyRowAccessoryTypeIndex =
                mPreferenceHelper.getInt("pref_history_row_accessory_type", 0);
        historyRowAccessoryType = mRootView.findViewById(R.id.history_row_accessory_type);
        historyRowAccessoryType.setText(LogTypes.HISTORY_ROW_ACCESSORY_TYPES[historyRowAccessoryTypeIndex]);
        historyRowAccessoryType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // historyRowAccessoryTypeIndex is captured when this listener is created.
                // Rebuilding the listeners after each choice is what makes the next dialog
                // preselect the new option.
                AlertHelper.createAlertDialogWithRadioButton(getActivity(),
                        "Row accessory",
                        LogTypes.HISTORY_ROW_ACCESSORY_TYPES, historyRowAccessoryTypeIndex,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface onDialogInterface, int which) {
                        // After the choice is stored, two OnDatabaseEvent payloads are posted in
                        // this order, {3, 2, 0L} then {1, 2}. The views are then rebuilt to show
                        // the new label before the dialog is dismissed.
                        mPreferenceHelper.putInt("pref_history_row_accessory_type", which);
                        EventBus.getDefault().post(
                                new ApplicationEvent.OnDatabaseEvent(
                                        new Object[]{3, 2, 0L}));
                        EventBus.getDefault().post(
                                new ApplicationEvent.OnDatabaseEvent(
                                        new Object[]{1, 2}));
                        initOnClickListeners();
                        onDialogInterface.dismiss();
                    }
                });
            }
        });

        Spannable historyRowAccessoryTypeSummary =
                LayoutHelper.getFormattedSettingsLabelText(getContext(),
                        getResources().getString(R.string.pref_summary_history_row_accessory_type));

        TextView historyRowAccessoryTypeText;
        historyRowAccessoryTypeText = mRootView.findViewById(R.id.title_history_row_accessory_type);
        historyRowAccessoryTypeText.setText(historyRowAccessoryTypeSummary);

        TextView beansRowAccessoryType;
        // Same flow as the history row accessory, with its own preference key and
        // BEAN_ROW_ACCESSORY_TYPES; the index must stay within that array.
        int beansRowAccessoryTypeIndex =
                mPreferenceHelper.getInt("pref_beans_row_accessory_type", 0);
        beansRowAccessoryType = mRootView.findViewById(R.id.beans_row_accessory_type);
        beansRowAccessoryType.setText(LogTypes.BEAN_ROW_ACCESSORY_TYPES[beansRowAccessoryTypeIndex]);
        beansRowAccessoryType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // beansRowAccessoryTypeIndex is captured here as well, so the rebuild after a
                // choice refreshes the preselected option.
                AlertHelper.createAlertDialogWithRadioButton(getActivity(),
                        "Row accessory",
                        LogTypes.BEAN_ROW_ACCESSORY_TYPES, beansRowAccessoryTypeIndex,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface onDialogInterface, int which) {
                        // Posts the same two OnDatabaseEvent payloads, in the same order, as the
                        // history choice.
                        mPreferenceHelper.putInt("pref_beans_row_accessory_type", which);
                        EventBus.getDefault().post(
                                new ApplicationEvent.OnDatabaseEvent(
                                        new Object[]{3, 2, 0L}));
                        EventBus.getDefault().post(
                                new ApplicationEvent.OnDatabaseEvent(
                                        new Object[]{1, 2}));
                        initOnClickListeners();
                        onDialogInterface.dismiss();
                    }
                });
            }
        });

        Spannable beansRowAccessoryTypeSummary =
                LayoutHelper.getFormattedSettingsLabelText(getContext(),
                        getResources().getString(R.string.pref_summary_beans_row_accessory_type));

        TextView beansRowAccessoryTypeText;
        beansRowAccessoryTypeText = mRootView.findViewById(R.id.title_beans_row_accessory_type);
        beansRowAccessoryTypeText.setText(beansRowAccessoryTypeSummary);
    }

    /**
     * Shows a message popup with a 2000 ms timeout, with button 0 given null text and a null
     * listener. Nothing is shown while the activity is finishing.
     */
    private void showInfoPopup(int image, String imageColor, String title, String message) {
        if(getActivity().isFinishing()) { return; }
        AlertPopup popup = new AlertPopup(getContext(),false);
        popup.setTimeout(2000);
        popup.setImage(image);
        // A null colour is simply not applied.
        if(imageColor != null) { popup.setImageColor(imageColor); }
        popup.setTitle(title);
        popup.setMessage(message);
        popup.setButtonText(0, null);
        popup.setButtonOnClickListener(0, null);
        // Stored in mAlertPopup, replacing whatever reference was there.
        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /**
     * Drive backup and restore both first ask IOHelper when Logs.sql was last modified. They
     * compare that time with pref_last_backup and pick a warning or a plain notice before asking
     * for confirmation.
     */
    private void showCloudActionsPopup() {
        if(getActivity().isFinishing()) { return; }
        final long timestampNow = System.currentTimeMillis();
        // The value is -1 when no backup has been recorded. When getTimeAgo returns null, the
        // popup message is left null and no "Backup ..." line appears.
        final long lastBackup = mPreferenceHelper.getLong("pref_last_backup", -1);
        String lastBackupAgo = CalendarHelper.getTimeAgo(timestampNow, lastBackup);
        final AlertPopup popup = new AlertPopup(getActivity(),false);
        popup.setImage(R.drawable.ic_help_folder);
        popup.setTitle("Application data");
        popup.setMessage((lastBackupAgo != null)
                ? "Backup " + CalendarHelper.getTimeAgo(timestampNow, lastBackup) : null);
        popup.setButtonText(0, "Backup");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a signed-in account only the timed info popup is shown; the action popup
                // is hidden further down in both branches.
                if(mGoogleApiHelper.isSignedIn() == false) {
                    showInfoPopup(R.drawable.ic_error_24dp, null, "Drive unavailable",
                            "Google account sign-in required.");
                }
                else {
                    final String srcFileName = "Logs.sql";
                    IOHelper.getFileModified(srcFileName, "text/plain")
                            .addOnCompleteListener(new OnCompleteListener<Long>() {
                        @Override
                        public void onComplete(@NonNull Task<Long> task) {
                            long lastModified = task.getResult();
                            Log.i(TAG, "lastBackup   : " + CalendarHelper.dateStringWithFormatFromJavaTimestamp(
                                    "yyyy-MM-dd HH:mm:ss.SSS", lastBackup));
                            Log.i(TAG, "lastModified : " + CalendarHelper.dateStringWithFormatFromJavaTimestamp(
                                    "yyyy-MM-dd HH:mm:ss.SSS", lastModified));

                            String alertDialogTitle;
                            String alertDialogMessage;
                            // A Drive copy modified after the last recorded backup gets the
                            // warning. For example, lastModified 1,700,000,500,000 against
                            // lastBackup 1,700,000,000,000 takes this branch. With no recorded
                            // backup, lastBackup is -1, so any non-negative timestamp also lands
                            // here.
                            if(lastModified > lastBackup) {
                                alertDialogTitle = "Warning!";
                                alertDialogMessage =
                                        "The backup found on Google Drive is newer than the data this device!";
                            }
                            else {
                                alertDialogTitle = "Attention!";
                                alertDialogMessage =
                                        "This action will replace all data on Google Drive with data from this device!";
                            }
                            new AlertDialog.Builder(getContext())
                                    .setTitle(alertDialogTitle)
                                    .setMessage(alertDialogMessage)
                                    .setPositiveButton("Backup", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface onDialogInterface, int which) {
                                            // A fresh progress popup replaces mAlertPopup before
                                            // the async chain starts. Later callbacks update or
                                            // hide whatever mAlertPopup holds when they run.
                                            mAlertPopup = new AlertPopup(getActivity(), false);
                                            mAlertPopup.setImage(R.drawable.ic_checked_24dp);
                                            mAlertPopup.showProgressBar();
                                            mAlertPopup.setTitle("Copying files");
                                            mAlertPopup.setMessage(null);
                                            mAlertPopup.show();

                                            // The folder is requested first and the export is
                                            // chained inside its completion, so the export starts
                                            // only after the folder call has finished.
                                            mGoogleApiHelper
                                                    .drive_CreateFolderIfNotExists("espresso_log")
                                                    .addOnCompleteListener(new OnCompleteListener<String>() {
                                                @Override
                                                public void onComplete(@NonNull Task<String> task) {
                                                    Exception exception = task.getException();
                                                    // On a folder error the progress popup is hidden
                                                    // through a zero-delay post to the main looper, and
                                                    // the export below still runs. If that post has run
                                                    // by the time the export succeeds, mAlertPopup is
                                                    // null and the else branch builds a new completion
                                                    // popup.
                                                    if (exception != null) {
                                                        Handler popupHandler = new Handler(Looper.getMainLooper());
                                                        popupHandler.postDelayed(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                mAlertPopup.hide();
                                                                mAlertPopup = null;
                                                            }
                                                        }, 0);
                                                    }

                                                    // mSaveToDrive is passed as it was read at the last
                                                    // rebuild of the views.
                                                    IOHelper.exportApplicationData(getContext(), mSaveToDrive)
                                                            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Boolean> task) {
                                                            // A failed export only closes the progress popup.
                                                            if (!task.getResult()) {
                                                                if (mAlertPopup != null) {
                                                                    mAlertPopup.hide();
                                                                    mAlertPopup = null;
                                                                }
                                                                return;
                                                            }
                                                            // On success the progress popup turns into a
                                                            // completion message, or a new one is shown if it
                                                            // was already cleared. In both cases it is hidden
                                                            // 2000 ms later.
                                                            if (mAlertPopup != null) {
                                                                mAlertPopup.hideProgressBar();
                                                                mAlertPopup.setTitle("Backup complete");
                                                                mAlertPopup.setMessage("Data successfully saved to\nyour Google Drive.");
                                                            } else {
                                                                mAlertPopup = new AlertPopup(getActivity(), false);
                                                                mAlertPopup.setImage(R.drawable.ic_checked_24dp);
                                                                mAlertPopup.setTitle("Backup complete");
                                                                mAlertPopup.setMessage("Data successfully saved to\nyour Google Drive.");
                                                                mAlertPopup.show();
                                                            }

                                                            Handler popupHandler = new Handler(Looper.getMainLooper());
                                                            popupHandler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mAlertPopup.hide();
                                                                    mAlertPopup = null;
                                                                }
                                                            }, 2000);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface onDialogInterface, int which) {
                                            onDialogInterface.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                // The action popup closes right after the press, while the Drive query and the
                // confirmation dialog continue asynchronously.
                popup.hide();
                mAlertPopup = null;
            }
        });

        popup.setButtonText(1, "Restore");
        popup.setButtonOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mGoogleApiHelper.isSignedIn() == false) {
                    showInfoPopup(R.drawable.ic_error_24dp, null, "Drive Unavailable",
                            "Google account sign-in required.");
                }
                else {
                    final String srcFileName = "Logs.sql";
                    // Restore follows the same query and confirmation steps as backup, with the
                    // comparison reversed.
                    IOHelper.getFileModified(srcFileName, "text/plain")
                            .addOnCompleteListener(new OnCompleteListener<Long>() {
                        @Override
                        public void onComplete(@NonNull Task<Long> task) {
                            long lastModified = task.getResult();
                            Log.i(TAG, "lastBackup   : " + CalendarHelper.dateStringWithFormatFromJavaTimestamp(
                                    "yyyy-MM-dd HH:mm:ss.SSS", lastBackup));
                            Log.i(TAG, "lastModified : " + CalendarHelper.dateStringWithFormatFromJavaTimestamp(
                                    "yyyy-MM-dd HH:mm:ss.SSS", lastModified));

                            String alertDialogTitle;
                            String alertDialogMessage;
                            // A Drive copy older than the last recorded backup gets the warning.
                            // With lastBackup at -1 no real timestamp is smaller, so the plain
                            // notice is shown.
                            if(lastModified < lastBackup) {
                                alertDialogTitle = "Warning!";
                                alertDialogMessage =
                                        "The backup found on Google Drive is older than the data this device!";
                            }
                            else {
                                alertDialogTitle = "Attention!";
                                alertDialogMessage =
                                        "This action will replace all local data with the latest Google Drive backup!";
                            }
                            new AlertDialog.Builder(getContext())
                                    .setTitle(alertDialogTitle)
                                    .setMessage(alertDialogMessage)
                                    .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface realDialogInterface, int which) {
                                            // The import starts directly, with no progress popup
                                            // from this fragment.
                                            IOHelper.importCloudApplicationData(getContext(), true);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface realDialogInterface, int which) {
                                            realDialogInterface.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    });
                }
                popup.hide();
                mAlertPopup = null;
            }
        });
        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /**
     * The local variant writes to and reads from an espressolog folder under the public Documents
     * directory instead of Drive.
     */
    private void showLocalActionsPopup() {
        if(getActivity().isFinishing()) { return; }
        final long timestampNow = System.currentTimeMillis();
        final long lastBackup = mPreferenceHelper.getLong("pref_last_backup", -1);
        String lastBackupAgo = CalendarHelper.getTimeAgo(timestampNow, lastBackup);
        final AlertPopup popup = new AlertPopup(getActivity(),false);
        popup.setImage(R.drawable.ic_help_folder);
        popup.setTitle("Application data");
        // Same message rule as the cloud popup: no recorded backup time means a null message.
        popup.setMessage((lastBackupAgo != null)
                ? "Backup " + CalendarHelper.getTimeAgo(timestampNow, lastBackup) : null);
        popup.setButtonText(0, "Backup");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Attention!")
                        .setMessage("This action will copy all application data to the Documents folder (Internal Storage) on your device.")
                        .setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface realDialogInterface, int which) {
                                // The path ends in a slash, so file names are appended directly.
                                final String dstDir = Environment
                                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                                        .getAbsolutePath() + "/espressolog/";
                                // Logs.sql, Coffee.sql and Grinders.sql are exported one after
                                // another. Each export starts in the previous one's completion
                                // callback whatever its result, and the shared preferences are
                                // copied last.
                                IOHelper.exportDatabase(getContext(), "Logs.sql", dstDir)
                                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Boolean> task) {
                                            IOHelper.exportDatabase(getContext(), "Coffee.sql", dstDir)
                                                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                                @Override
                                                public void onComplete(@NonNull Task<Boolean> task) {
                                                    IOHelper.exportDatabase(getContext(), "Grinders.sql", dstDir)
                                                            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<Boolean> task) {
                                                            // The preferences are copied into the destination
                                                            // directory, and the returned File is only logged.
                                                            File dstPrefs = IOHelper.getSharedPreferences(
                                                                    getContext(), new File(dstDir));
                                                            Log.v(TAG, "prefs=" + dstPrefs);

                                                            // Callbacks added without an executor run on the
                                                            // main thread, after this click handler has created
                                                            // the progress popup below, so mAlertPopup refers to
                                                            // that popup when it is hidden 2000 ms later.
                                                            Handler popupHandler = new Handler(Looper.getMainLooper());
                                                            popupHandler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    mAlertPopup.hide();
                                                                    mAlertPopup = null;
                                                                }
                                                            }, 2000);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                // The action popup is swapped for the progress popup right after
                                // the chain starts. This runs before any of the chained callbacks.
                                popup.hide();
                                mAlertPopup = null;

                                mAlertPopup = new AlertPopup(getActivity(), false);
                                mAlertPopup.setImage(R.drawable.ic_checked_24dp);
                                mAlertPopup.showProgressBar();
                                mAlertPopup.setTitle("Copying files");
                                mAlertPopup.setMessage(null);
                                mAlertPopup.show();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface realDialogInterface, int which) {
                                realDialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        });

        popup.setButtonText(1, "Restore");
        popup.setButtonOnClickListener(1, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only Logs.sql is checked, as the sign that a backup folder exists.
                final String srcFileName = "Logs.sql";
                final String srcFile = Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                        .getAbsolutePath() + "/espressolog/" + srcFileName;
                File source = new File(srcFile);
                if(!source.exists()) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("Restore failed!")
                            .setMessage("No backup files where found in Documents/espressolog")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface realDialogInterface, int which) {
                                    realDialogInterface.dismiss();
                                }
                            })
                            .show();
                    // This branch returns before the hide below, so the action popup stays open
                    // behind the failure dialog.
                    return;
                }

                // The time compared here is the modification time of the device's own Logs.sql
                // database, not the backup file. For example, a database last written before the
                // recorded backup time shows the warning.
                long lastModified = getContext().getDatabasePath(srcFileName).lastModified();
                Log.i(TAG, "lastBackup   : " + CalendarHelper.dateStringWithFormatFromJavaTimestamp(
                        "yyyy-MM-dd HH:mm:ss.SSS", lastBackup));
                Log.i(TAG, "lastModified : " + CalendarHelper.dateStringWithFormatFromJavaTimestamp(
                        "yyyy-MM-dd HH:mm:ss.SSS", lastModified));

                String alertDialogTitle;
                String alertDialogMessage;
                if(lastModified < lastBackup) {
                    alertDialogTitle = "Warning!";
                    alertDialogMessage =
                            "The backup found in Documents is older than the data this device!";
                }
                else {
                    alertDialogTitle = "Attention!";
                    alertDialogMessage =
                            "This action will replace all local data with the latest backup in Documents!";
                }
                new AlertDialog.Builder(getContext())
                        .setTitle(alertDialogTitle)
                        .setMessage(alertDialogMessage)
                        .setPositiveButton("Restore", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface realDialogInterface, int which) {
                                // The user picks the backup files through the system document
                                // picker, with any MIME type and multiple selection allowed. The
                                // result arrives in mFilePicker, which does the import.
                                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                                intent.setType("*/*");
                                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                                mFilePicker.launch(intent);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface realDialogInterface, int which) {
                                realDialogInterface.dismiss();
                            }
                        })
                        .show();
                // The action popup is closed as soon as the confirmation dialog is shown.
                popup.hide();
                mAlertPopup = null;
            }
        });
        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /**
     * One action asks the web service for the account status of the stored user id. The
     * OnHttpEvent handler below rebuilds the views whenever a response is posted.
     */
    private void showAccountPopup() {
        if(getActivity().isFinishing()) { return; }
        final AlertPopup popup = new AlertPopup(getActivity(),false);
        popup.setImage(R.drawable.ic_help_services);
        popup.setTitle("Actions");
        popup.setMessage(null);
        popup.setButtonText(0, "Update account status");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWebService.getInfo(mPreferenceHelper.getUserId());
                popup.hide();
                mAlertPopup = null;
            }
        });
        // The popup becomes current only after its button is configured, and the button handler
        // clears the field again when it hides the popup.
        mAlertPopup = popup;
        mAlertPopup.show();
    }

    /**
     * Asks IOHelper to open the Exports folder under the app-specific external files directory.
     * The authority passed is the package name plus ".provider.File".
     */
    private void showApplicationDirectory() {
        final String authority = getContext().getApplicationContext().getPackageName() + ".provider.File";
        Log.i(TAG, "/AUTHORITY " + authority);
        final String path =
                getContext().getExternalFilesDir(null).getAbsolutePath() + "/Exports/";

        IOHelper.openDirectory(getActivity(), path, authority);
    }

    /**
     * Any HTTP response posted on the bus refreshes every settings view; the URL and body are only
     * logged.
     */
    @Subscribe
    public void onEvent(final ApplicationEvent.OnHttpEvent event) {
        URL url = event.getURL();
        String response = event.getResponse();
        Log.v(TAG, "/RESPONSE " + url + ", " + response);

        initOnClickListeners();
    }

    /**
     * Action 1 rebuilds the views, and action 2 starts an export with the current mSaveToDrive;
     * other action values are ignored.
     */
    @Subscribe
    public void onEvent(ApplicationEvent.OnGoogleApiEvent event){
        int type = event.getAction();
        if(type == 1){
            initOnClickListeners();
        }
        else if(type == 2){
            IOHelper.exportApplicationData(getContext(), mSaveToDrive);
        }
    }

    /**
     * Connect posts an OnSensorEvent with code 1 and target 6 to the default bus for another
     * subscriber to handle, then closes the popup and clears mAlertPopup. Nothing is shown while
     * the activity is finishing.
     */
    private void showTimeboxPopup() {
        if(getActivity().isFinishing()) { return; }
        final AlertPopup popup = new AlertPopup(getActivity(),false);
        popup.setImage(R.drawable.ic_help_bluetooth_24dp);
        popup.setTitle("Device connect");
        popup.setMessage("Divoom Timebox");
        popup.setButtonText(0, "Connect");
        popup.setButtonOnClickListener(0, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ApplicationEvent.OnSensorEvent event =
                        new ApplicationEvent.OnSensorEvent(1);
                event.setTarget(6);
                EventBus.getDefault().post(event);
                popup.hide();
                mAlertPopup = null;
            }
        });
        mAlertPopup = popup;
        mAlertPopup.show();
    }
}
