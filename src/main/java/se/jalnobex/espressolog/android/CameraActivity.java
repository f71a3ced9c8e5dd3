/*
 * Shows, captures, rotates, overlays and shares a photo for one espresso log entry or for one
 * coffee. onCreate reads either a log array (passed whole or looked up by timestamp) or a coffee
 * with a mock log, then tries to load <id>.jpg from the app's external Images folder. The camera
 * button asks for camera permission, prepares a target file through createImageFile and starts the
 * camera or a picker; the result callback reloads that file, or first saves the picked image
 * there. The image fields set by setImageFile or createImageFile are shared state that
 * loadImageFile reads, so one of them must run before it. Overlay drawing, rotation and sharing
 * all start from mBitmap, the upright, display-size copy of the photo.
 */
package se.jalnobex.espressolog.android;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;

import se.jalnobex.espressolog.android.ui.LayoutHelper;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;
import se.jalnobex.espressolog.android.ui.grinder.GrindersDatabase;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;

public class CameraActivity extends AppCompatActivity {

    private static final String TAG = "CameraActivity";

    private static final int CAMERA_REQUEST_IMAGE = 914;
    /**
     * Matched in onRequestPermissionsResult to resume the camera flow after the user answers.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 915;

    private ImageView mCameraImage;
    private Button mCameraButton;
    private Button mShareButton;
    private View mRootView;
    private Menu mToolbarMenu;

    /**
     * Upright square copy of the photo at display size, kept free of overlay text so each redraw
     * starts from a clean image; null when no photo is loaded or after a delete.
     */
    private Bitmap mBitmap;

    private CoffeeDatabase mCoffeeDatabase;
    private GrindersDatabase mGrindersDatabase;
    private LogsDatabase mLogsDatabase;

    /**
     * Labels and ticked states for the overlay dialog; indexes 0 to 3 line up with the four
     * optional blocks getImageText appends, and onCreate renames the last label to Recipe for
     * coffees.
     */
    private String[] IMAGE_OVERLAY_OPTION_NAMES;
    private boolean[] IMAGE_OVERLAY_OPTIONS;

    /**
     * Uri returned by ShareHelper.sendImage for the last share; onResume deletes it and resets
     * this to null.
     */
    private Uri mSharedImage = null;

    /**
     * Rows are column-indexed arrays: the log branch reads dose at 4, yield at 6, coffee id at 11
     * and grinder id at 14, and the coffee row holds name at 1, producer at 6 and roast date at
     * 10.
     */
    private Object[] mLog;
    private Object[] mCoffee;
    private Object[] mGrinder;

    /**
     * Target of the current photo, set by setImageFile or createImageFile; loadImageFile(null)
     * decodes mImagePath and reads EXIF through mImageUri.
     */
    private File mImageFile = null;
    private String mImagePath;
    private String mImageName;
    private Uri mImageUri;
    private boolean mImageFound = false;
    /**
     * Log timestamp for a log, or coffee id for a coffee; it names the files <id>.jpg, TN_<id>.jpg
     * and IG_<id>.jpg.
     */
    private long mPhotoId = -1;

    private float mBrewDose;
    private float mBrewYield;
    private float mBrewStrength;

    private int mImageTextStyle = 0; // 0 = Normal, 1 = Inverted, 2 = Google Sans with shadow
    /**
     * Set from EXIF by rotateImageIfRequired and stepped by rotateImage(null).
     */
    private int mImageRotationDegree = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        // Create toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("");

        // Setup toolbar navigation button.
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setPadding(4, 0, 0, 0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Taps on empty parts of the content view take focus away from whichever view holds it.
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().getDecorView().clearFocus();
            }
        });

        mCoffeeDatabase = new CoffeeDatabase(this);
        mGrindersDatabase = new GrindersDatabase(this);
        mLogsDatabase = new LogsDatabase(this);

        // Replaces the VM policy with a builder default that enables no checks, so file-Uri
        // exposure and other VM-policy violations are not detected for the rest of the process.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        mCameraImage = findViewById(R.id.camera_image);
        mCameraImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertHelper.createAlertDialogWithMultiChoiceRadioButton(CameraActivity.this, "Overlay items",
                        IMAGE_OVERLAY_OPTION_NAMES, IMAGE_OVERLAY_OPTIONS, new DialogInterface.OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int index, boolean isChecked) {
                                IMAGE_OVERLAY_OPTIONS[index] = isChecked;
                                // Redraws from the untouched mBitmap on each toggle, so unticking
                                // an item removes its text instead of stacking layers; with no
                                // photo loaded, drawTextToBitmap returns null.
                                String imageText = getImageText(IMAGE_OVERLAY_OPTIONS);
                                Bitmap bitmap = drawTextToBitmap(mBitmap, imageText, mImageTextStyle, true);
                                RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
                                drawable.setCornerRadius(24);
                                mCameraImage.setImageDrawable(drawable);
                            }
                        });
            }
        });

        mCameraButton = findViewById(R.id.camera_button);
        mCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, the answer arrives in onRequestPermissionsResult, which
                // starts the camera when granted; true opens a chooser offering both the gallery
                // picker and the camera.
                int cameraPermission = checkSelfPermission(Manifest.permission.CAMERA);
                if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                } else {
                    startCamera(true);
                }
            }
        });

        mShareButton = findViewById(R.id.share_button);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sharePhoto();
            }
        });

        IMAGE_OVERLAY_OPTION_NAMES = new String[] {"Name", "Producer", "Roast Date", "Extraction"};
        IMAGE_OVERLAY_OPTIONS = new boolean[] {false, false, false, false};

        // A whole log array in EXTRA_LOG wins; otherwise the log is looked up by
        // EXTRA_LOG_TIMESTAMP, default -1. If neither yields an array, the else branch treats the
        // screen as a coffee.
        Object[] logArray = (Object[]) getIntent().getSerializableExtra("EXTRA_LOG");
        if (logArray == null) {
            long logId = getIntent().getLongExtra("EXTRA_LOG_TIMESTAMP", -1);
            logArray = mLogsDatabase.getLog(logId);
        }

        String title = "Unknown beans";

        if (logArray != null) {
            // Get log from topped shot.
            mLog = logArray;
            Log.v(TAG, "Log = " + Arrays.toString(logArray));
            // Column 0 is the log's timestamp; as the photo id it names the file <timestamp>.jpg
            // and feeds the title date below.
            mPhotoId = Long.parseLong(logArray[0].toString());

            // Get coffee from log.
            int coffeeId = Integer.parseInt(logArray[11].toString());
            mCoffee = mCoffeeDatabase.getCoffee(coffeeId);
            Log.v(TAG, "Coffee = " + Arrays.toString(mCoffee));
            String coffeeRoastDate = mCoffee[10].toString();

            int grinderId = Integer.parseInt(logArray[14].toString());
            mGrinder = mGrindersDatabase.getGrinder(grinderId);
            Log.v(TAG, "Grinder = " + Arrays.toString(mGrinder));

            mBrewDose = Float.parseFloat(logArray[4].toString());
            mBrewYield = Float.parseFloat(logArray[6].toString());
            // Strength is item 7 of the analysis text in column 31, as
            // BaristaHelper.getAnalysisItem reads it.
            mBrewStrength = BaristaHelper.getAnalysisItem(logArray[31].toString(), 7);

            // Define title based on coffee.
            String coffeeName = mCoffee[1].toString();
            String coffeeProducer = mCoffee[6].toString();
            if (coffeeName.equals("-"))
                coffeeName = "Unknown beans";

            // Two-line title: coffee name, then the log time formatted as month, day, year and
            // hour.
            title = coffeeName + "\n";
            title += CalendarHelper.dateStringWithFormatFromJavaTimestamp("MMMM d, yyyy - HH:mm", mPhotoId);
        } else {
            // Set alt names for overlay image.
            IMAGE_OVERLAY_OPTION_NAMES = new String[] {"Name", "Producer", "Roast Date", "Recipe"};

            // Get coffee from topped shot.
            int coffeeId = getIntent().getIntExtra("EXTRA_COFFEE_ID", -1);
            // The coffee id doubles as the photo id, so a coffee's photo is <coffeeId>.jpg;
            // without the extra it is -1, and startCamera then names a new file after the current
            // time.
            mPhotoId = coffeeId;
            Log.v(TAG, "/COFFEE_ID " + coffeeId);

            // A 34-slot mock log filled at columns 0, 4, 6 and 9, which getImageText reads, and
            // 12, which sharePhoto reads, so both screens share those methods.
            mLog = new Object[34];
            mCoffee = mCoffeeDatabase.getCoffee(coffeeId);

            // When column 11 of the database row is null, the coffee array passed in EXTRA_COFFEE
            // replaces it.
            if (mCoffee[11] == null)
                mCoffee = (Object[]) getIntent().getSerializableExtra("EXTRA_COFFEE");

            Log.v(TAG, "Coffee = " + Arrays.toString(mCoffee));

            // Recipe dose and yield come from coffee columns 13 and 15; strength is 0 with no shot
            // to analyse.
            mBrewDose = Float.parseFloat(mCoffee[13].toString());
            mBrewYield = Float.parseFloat(mCoffee[15].toString());
            mBrewStrength = 0f;

            // Set mock log from coffee.
            mLog[0] = coffeeId;
            mLog[12] = mCoffee[10];
            mLog[4] = mCoffee[13];
            mLog[6] = mCoffee[15];
            // A duration of 0 makes getImageText print the dose and ratio line with no seconds and
            // no coffee age.
            mLog[9] = "0";
            mLog[31] = "-,-,-,-,-,-,-,-,-,-";

            // Define title based on coffee.
            String coffeeName = mCoffee[1].toString();
            String coffeeProducer = mCoffee[6].toString();
            if (coffeeName.equals("-"))
                coffeeName = "Unknown beans";

            title = coffeeName + "\n";
            if (coffeeProducer.equals("-"))
                coffeeProducer = "Unknown producer";

            title += coffeeProducer;
        }

        mRootView.<TextView>findViewById(R.id.title_camera).setText(LayoutHelper.getSpannableTitle(this, title, 0.75f));
        // Shows the stored photo if <mPhotoId>.jpg exists; a missing file leaves mImageFound
        // false, and an IOException while reading EXIF is ignored, keeping the placeholder.
        try {
            loadImageFile(mPhotoId);
        } catch (IOException e) {
        }
    }

    /** {@inheritDoc} **/
    @Override
    protected void onResume() {
        super.onResume();
        Log.w(TAG, "ON_RESUME");

        // Clean up temporary images stored in public folder.
        if (mSharedImage != null) {
            getContentResolver().delete(mSharedImage, null, null);
            mSharedImage = null;
        }
    }

    /**
     * Builds the overlay text from the ticked options in a fixed order: name, producer, roast
     * date, timing. Each block but timing ends in a newline, and a '-' name or producer is
     * replaced by a placeholder. Example: options {true, false, true, false} give "<name>\nRoasted
     * <date>\n".
     */
    private String getImageText(boolean[] options) {
        // Define title based on coffee.
        String coffeeName = mCoffee[1].toString();
        String coffeeProducer = mCoffee[6].toString();
        String coffeeRoastDate = mCoffee[10].toString();
        if (coffeeName.equals("-"))
            coffeeName = "Unknown beans";

        coffeeName += "\n";
        if (coffeeProducer.equals("-"))
            coffeeProducer = "Unknown producer";

        coffeeProducer += "\n";

        String roastedText = "Roasted " + BaristaHelper.getCoffeeRoastDate(coffeeRoastDate, "?", false) + "\n";

        String coffeeProducerUrl = mCoffee[12].toString();
        if (coffeeProducerUrl.length() > 1) {
            coffeeProducerUrl = coffeeProducerUrl.replace("https://", "").replace("http://", "").replace("www.", "");
        }

        float dose = Float.parseFloat(mLog[4].toString());
        float yield = Float.parseFloat(mLog[6].toString());
        String brewRatio = BaristaHelper.getBrewRecipe(dose, yield, null, 0, false) + " %";

        long photoId = Long.parseLong(mLog[0].toString());
        int shotDuration = Integer.parseInt(mLog[9].toString());
        String timingString = dose + " G • " + brewRatio + "ebf";
        // Only a real shot has a duration: 28000 ms prints "28 s", and since %.0f rounds, 27600
        // does too. Coffee age uses one day in milliseconds (86,400,000) from roast date to log
        // time; 1 prints "1 day", 2 prints "2 days", and 0 or less is left off.
        if (shotDuration > 0) {
            long coffeeAge = BaristaHelper.getCoffeeAge(coffeeRoastDate, photoId, 1000 * 60 * 60 * 24);
            String coffeeAgeDay = (coffeeAge > 1) ? " days" : " day";
            coffeeAgeDay = coffeeAge + coffeeAgeDay;

            timingString = String.format("%.0f s", shotDuration / 1000f) + " • " + brewRatio + "ebf";
            timingString += (coffeeAge > 0) ? (" • " + coffeeAgeDay) : "";
        }

        StringBuilder builder = new StringBuilder();
        if (options[0])
            builder.append(coffeeName);
        if (options[1])
            builder.append(coffeeProducer);
        if (options[2])
            builder.append(roastedText);
        if (options[3])
            builder.append(timingString);

        return builder.toString();
    }

    /** {@inheritDoc} **/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_camera, menu);
        mToolbarMenu = menu;
        // loadImageFile in onCreate runs before the menu exists, so mImageFound carries its result
        // here; later loads change the item through mToolbarMenu.
        menu.findItem(R.id.action_delete).setVisible(mImageFound);
        return true;
    }

    /** {@inheritDoc} **/
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /** {@inheritDoc} **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.action_share:
                sharePhoto();
                return true;
            case R.id.action_delete:
                // The delete runs only from the dialog's listener, never directly from the menu
                // tap.
                AlertHelper.createAlertDialog(this, "Delete photo?",
                        "Delete", "Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                deletePhoto();
                                dialogInterface.dismiss();
                            }
                        });
                return true;
            case R.id.action_rotate:
                // Null means one 90° step from the stored angle.
                rotateImage(null);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Removes the photo, its shared overlay copy IG_<id>.jpg and its thumbnail TN_<id>.jpg, then
     * posts the same two events saveBitmap posts with notifyChange. The buttons and menu are reset
     * even if a delete fails.
     */
    private void deletePhoto() {
        Log.v(TAG, "/IMAGE_FILE " + mImageFile);

        // Delete main photo result.
        if (mImageFile != null && mImageFile.exists()) {
            // Only a successful delete clears the view and bitmap; nulling mImageFile makes a
            // second delete skip this block.
            if (mImageFile.delete()) {
                mCameraImage.setImageDrawable(null);
                mImageFile = null;
                mBitmap = null;
            }
        }

        File publicImageDir = new File(this.getExternalFilesDir(null).getAbsolutePath() + "/Images/");

        // Delete processed (IG_) photo result.
        String processedPhotoName = "IG_" + mPhotoId + ".jpg";
        File imageFileIg = new File(publicImageDir, processedPhotoName);
        if (imageFileIg.exists()) {
            imageFileIg.delete();
        }

        // Delete generated thumbnail image (TN_).
        String thumbnailPhotoName = "TN_" + mPhotoId + ".jpg";
        File imageFileThumb = new File(publicImageDir, thumbnailPhotoName);
        if (imageFileThumb.exists()) {
            imageFileThumb.delete();
        }

        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                new Object[] { 3, 2, 0L }));

        EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                new Object[] { 1, 2, 0L }));

        mCameraButton.setVisibility(View.VISIBLE);
        mShareButton.setVisibility(View.GONE);
        mToolbarMenu.findItem(R.id.action_delete).setVisible(false);
    }

    private void startCamera(boolean pickMediaImage) {
        // Use the photo ID, or the current time if there is none.
        long uuid = mPhotoId;
        // An id of 0 or below has no file to match, e.g. a coffee opened without EXTRA_COFFEE_ID,
        // so the current time names the new file instead.
        if (uuid <= 0)
            uuid = System.currentTimeMillis();

        try {
            createImageFile(uuid);
        } catch (IOException e) {
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size photo to the FileProvider Uri from createImageFile,
        // which loadImageFile(null) later reads through mImagePath.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        // A gallery pick comes back as result data rather than as a file at mImageUri; the result
        // callback handles both.
        if (pickMediaImage) {
            // Start camera with chooser.
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            Intent chooserIntent = Intent.createChooser(pickIntent, "Select or take a new photo");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ takePictureIntent });
            mCameraActivityResultLauncher.launch(chooserIntent);
        } else {
            // Start camera by default.
            mCameraActivityResultLauncher.launch(takePictureIntent);
        }
    }

    /**
     * Builds a plain-text summary plus an image carrying the current overlay and logo, writes that
     * image to IG_<mPhotoId>.jpg at JPEG quality 100, and hands the bitmap to
     * ShareHelper.sendImage. Nothing is shared when no photo is loaded, and the name and producer
     * go into the text as stored, so a '-' stays as is.
     */
    private void sharePhoto() {
        // A coffee's mock log holds the coffee id, not a time: a coffee's age is today's.
        long photoId = getIntent().hasExtra("EXTRA_COFFEE_ID") ? System.currentTimeMillis()
                : Long.parseLong(mLog[0].toString());
        String coffeeAge = BaristaHelper.getCoffeeAge(mLog[12].toString(), photoId);

        String shareMessage = mCoffee[1] + " from " + mCoffee[6] + ".\n";
        shareMessage += "\n";
        shareMessage += "Age: " + coffeeAge + "\n";
        shareMessage += "Dose: " + mLog[4] + " g\n";
        shareMessage += "Yield: " + mLog[6] + " g\n";

        Bitmap bitmap = null;
        File publicImageDir = new File(this.getExternalFilesDir(null).getAbsolutePath() + "/Images/");

        String processedPhotoName = "IG_" + mPhotoId + ".jpg";
        File imageFileIg = new File(publicImageDir, processedPhotoName);

        if (mBitmap != null) {
            String imageText = getImageText(IMAGE_OVERLAY_OPTIONS);
            try {
                bitmap = drawTextToBitmap(mBitmap, imageText, mImageTextStyle, true);
                // An IOException while writing the IG_ copy is ignored; sharing still goes ahead
                // with the in-memory bitmap.
                FileOutputStream fos = new FileOutputStream(imageFileIg);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
            }

            if (bitmap != null) {
                // Keeps the returned Uri so onResume can delete that copy later.
                mSharedImage = ShareHelper.sendImage(this, shareMessage, bitmap);
            }
        }
    }

    /** {@inheritDoc} **/
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first result is checked; a denial leaves
        // the screen as it is.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera(true);
            }
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * registerForActivityResult requires. The callback runs for every outcome, a cancelled camera
     * included.
     */
    private ActivityResultLauncher<Intent> mCameraActivityResultLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Log.v(TAG, "CAMERA_REQUEST_IMAGE");
                    // Each new photo starts with no overlay items ticked.
                    IMAGE_OVERLAY_OPTIONS = new boolean[] {false, false, false, false};
                    mShareButton.setVisibility(View.VISIBLE);
                    try {
                        // First tries the file the camera should have written; if there is none,
                        // opening mImageUri for EXIF throws and the catch below takes over.
                        loadImageFile(null);
                    } catch (IOException e) {
                        // No camera photo; fall back to the picked image, if any.
                        Intent intent = result.getData();
                        if (intent != null) {
                            Uri uri = intent.getData();
                            Log.v(TAG, "cameraActivityResultLauncher() - uri=" + uri);
                            // Only content Uris are read, through a file descriptor, at full
                            // resolution.
                            if (uri != null && uri.getScheme().contains("content")) {
                                try {
                                    ParcelFileDescriptor parcelFileDescriptor =
                                            getContentResolver().openFileDescriptor(uri, "r");
                                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                                    parcelFileDescriptor.close();
                                    // EXIF is read from the picked Uri so the image is upright
                                    // before it goes to mImageName.jpg, the path the camera would
                                    // have used; the saved JPEG has no orientation tag, so
                                    // loadImageFile(null) does not rotate it again.
                                    bitmap = rotateImageIfRequired(CameraActivity.this, bitmap, uri);
                                    saveBitmap(bitmap, mImageName, true);
                                    loadImageFile(null);
                                } catch (IOException exception) {
                                }
                            }
                        }
                    }
                }
            });

    /**
     * With an id, points the image fields at <id>.jpg and stops if that file is missing, e.g. 7
     * looks for 7.jpg; with null it uses the file createImageFile prepared. The file is decoded
     * twice, to a display-size square and a 162×162 square, each centre-cropped by
     * extractThumbnail and made upright from EXIF.
     */
    private void loadImageFile(Long photoId) throws IOException {
        if (photoId != null && !setImageFile(photoId + ".jpg")) {
            mImageFound = false;
            return;
        }

        // Calculate image size.
        int imageSize = getImageSize() - (int) LayoutHelper.px(this, 42.0F);

        LinearLayout camera_image_placeholder_background = findViewById(R.id.camera_image_placeholder_background);
        ViewGroup.LayoutParams params = camera_image_placeholder_background.getLayoutParams();
        params.height = imageSize;
        params.width = imageSize;
        camera_image_placeholder_background.setLayoutParams(params);

        Bitmap bitmapTemp = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mImagePath), imageSize, imageSize);
        mBitmap = rotateImageIfRequired(CameraActivity.this, bitmapTemp, mImageUri);

        Bitmap thumbnailTemp = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(mImagePath), 162, 162);
        Bitmap thumbnail = rotateImageIfRequired(CameraActivity.this, thumbnailTemp, mImageUri);

        // Only a new photo writes TN_<mPhotoId>.jpg and posts change events; reopening a stored
        // photo leaves its thumbnail as it is.
        if (photoId == null) {
            // Save thumbnail for later usage in coffee fragement.
            saveBitmap(thumbnail, "TN_" + mPhotoId, true);
        }

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), mBitmap);
        drawable.setCornerRadius(48);

        mCameraImage.setImageDrawable(drawable);
        mCameraButton.setVisibility(View.GONE);
        mShareButton.setVisibility(View.VISIBLE);
        mImageFound = true;
        if (mToolbarMenu != null)
            mToolbarMenu.findItem(R.id.action_delete).setVisible(true);
    }

    private boolean setImageFile(String imageFileName) {
        File publicImageDir = new File(this.getExternalFilesDir(null).getAbsolutePath() + "/Images/");
        File imageFile = new File(publicImageDir, imageFileName);
        String imagePath = imageFile.getAbsolutePath();
        Uri imageUri = Uri.fromFile(imageFile);
        mImageName = imageFileName;
        mImageFile = imageFile;
        mImagePath = imagePath;
        mImageUri = imageUri;
        return imageFile.exists();
    }

    /**
     * Sets the image fields for a new photo <uuid>.jpg, with a FileProvider content Uri under the
     * app's provider authority for the camera app to write through. mImageName leaves out .jpg
     * because saveBitmap adds it when a picked image is stored.
     */
    private void createImageFile(long uuid) throws IOException {
        Log.v(TAG, "/CREATE_IMAGE " + uuid);

        String imageFileName = String.valueOf(uuid);
        File publicImageDir = new File(this.getExternalFilesDir(null).getAbsolutePath() + "/Images/");
        File imageFile = new File(publicImageDir, imageFileName + ".jpg");
        String imagePath = imageFile.getAbsolutePath();
        Uri imageUri = FileProvider.getUriForFile(this, "se.jalnobex.espressolog.android.provider.File", imageFile);
        mImageName = imageFileName;
        mImageFile = imageFile;
        mImagePath = imagePath;
        mImageUri = imageUri;
    }

    /**
     * Reads the EXIF orientation of the file behind selectedImage and applies it. It records the
     * angle in mImageRotationDegree. Normal, undefined and
     * mirrored orientations return img unchanged and leave the recorded angle alone.
     */
    private Bitmap rotateImageIfRequired(Context context, Bitmap img, Uri selectedImage) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(selectedImage);

        ExifInterface exif = new ExifInterface(input);
        // ExifInterface reads the tags while it is built, so the stream can be closed right after.
        input.close();

        int orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        Log.v(TAG, "/EXIF " + exif);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                mImageRotationDegree = 90;
                return rotateImage(img, 90);

            case ExifInterface.ORIENTATION_ROTATE_180:
                mImageRotationDegree = 180;
                return rotateImage(img, 180);

            case ExifInterface.ORIENTATION_ROTATE_270:
                mImageRotationDegree = 270;
                return rotateImage(img, 270);

            default:
                return img;
        }
    }

    /**
     * Returns a new bitmap turned clockwise by degree, with filtering; 90 or 270 swap width and
     * height, so 400×300 becomes 300×400. A null bitmap yields null.
     */
    private static Bitmap rotateImage(Bitmap bitmap, int degree) {
        if (bitmap == null)
            return null;

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    /**
     * With null, steps the stored rotation 0 → 90 → 180 → 270 → 0 (270 + 90 = 360 wraps to 0). It
     * rotates the shown bitmap by one 90° step, since the saved file already holds earlier steps.
     */
    private void rotateImage(Integer degree) {
        // Simple rotation.
        if (degree == null) {
            mImageRotationDegree += 90;
            if (mImageRotationDegree > 270)
                mImageRotationDegree = 0;

            degree = 90;
        }

        // mBitmap is refit to the current square size before turning.
        int imageSize = getImageSize() - (int) LayoutHelper.px(this, 42.0F);

        Bitmap bitmapTemp = ThumbnailUtils.extractThumbnail(mBitmap, imageSize, imageSize);
        Bitmap bitmapResult = rotateImage(bitmapTemp, degree);
        if (bitmapResult == null)
            return;

        // The main file is rewritten at display size without events; the thumbnail save below
        // posts them.
        String resultFileName = String.format("%d", mPhotoId);

        saveBitmap(bitmapResult, resultFileName, false);

        mBitmap = bitmapResult;
        Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmapResult, 162, 162);

        // Save thumbnail for later usage in coffee fragement.
        saveBitmap(thumbnail, "TN_" + mPhotoId, true);

        RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bitmapResult);
        drawable.setCornerRadius(24);

        mCameraImage.setImageDrawable(drawable);
    }

    private int getImageSize() {
        Point displaySize = LayoutHelper.getWindowSize(this, false);
        boolean landscape = this.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        // Landscape takes the height and portrait the width, so the square fits across the screen.
        return landscape ? displaySize.y : displaySize.x;
    }

    /**
     * Returns a mutable copy of bitmap with text lines drawn from the top left and, if drawLogo, a
     * half-transparent logo near the bottom right; the input bitmap is not drawn on. Any
     * exception, a null bitmap included, makes it return null.
     */
    public Bitmap drawTextToBitmap(Bitmap bitmap, String text, int style, boolean drawLogo) {
        Resources resources = this.getResources();
        // Text sizes scale with screen density: at density 2, 19 becomes 38 px and 16 becomes 32
        // px.
        float scale = resources.getDisplayMetrics().density;
        try {
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // set default bitmap config if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // resource bitmaps are imutable,
            // so we need to convert it to mutable one
            Bitmap bitmapResult = bitmap.copy(bitmapConfig, true);

            Canvas canvas = new Canvas(bitmapResult);

            // new anti-aliased Paint
            if (text != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                switch (style) {
                    case 0: // Normal.
                        paint.setTextSize(19 * scale);
                        paint.setTypeface(ResourcesCompat.getFont(this, R.font.impact_label));
                        paint.setColor(Color.WHITE);
                        break;
                    case 1: // Inverted text color.
                        paint.setTextSize(19 * scale);
                        paint.setTypeface(ResourcesCompat.getFont(this, R.font.impact_label_inv));
                        paint.setColor(Color.BLACK);
                        break;
                    case 2:
                        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
                        paint.setTextSize(19 * scale);
                        paint.setTypeface(ResourcesCompat.getFont(this, R.font.google_sans_medium));
                        paint.setColor(Color.WHITE);
                        break;
                }

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

                // draw text lines from the top left of the Canvas
                int x = 58;
                int y = 96;
                int index = 0;
                // Empty text splits into one empty line, so nothing visible is drawn.
                String[] linesArray = text.split("\n");

                for (String line : linesArray) {
                    // Only style 2 changes after the first line, keeping that line at 19 medium
                    // and drawing the rest at 16 regular.
                    if (index > 0 && style > 1) {
                        paint.setTextSize(16 * scale);
                        paint.setTypeface(ResourcesCompat.getFont(this, R.font.google_sans_regular));
                    }

                    canvas.drawText(line, x, y, paint);
                    y += (-paint.ascent() + paint.descent());
                    index++;
                }
            }

            if (drawLogo) {
                // Draw logo at the bottom.
                int canvasWidth = canvas.getWidth();
                int canvasHeight = canvas.getHeight();
                // The logo box is a tenth of each side, 30 px in from the bottom-right corner; on
                // a 970×970 canvas it spans 843 to 940 on both axes. Alpha 128 draws it at about
                // half opacity.
                int logoWidth = canvasWidth / 10;
                int logoHeight = canvasHeight / 10;
                int padding = 30;

                Drawable logo = ContextCompat.getDrawable(this, R.drawable.ic_espresso_log_logo_24dp);
                logo.setAlpha(128);
                logo.setBounds(canvasWidth - logoWidth - padding, canvasHeight - logoHeight - padding,
                        canvasWidth - padding, canvasHeight - padding);
                logo.draw(canvas);
            }

            return bitmapResult;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Writes bitmap as <imageName>.jpg at JPEG quality 100 into the Images folder, replacing any
     * file of that name, e.g. "TN_7" becomes TN_7.jpg. With notifyChange, the two database events
     * are posted only after the write succeeds; an IOException skips them.
     */
    private void saveBitmap(Bitmap bitmap, String imageName, boolean notifyChange) {
        File publicImageDir = new File(this.getExternalFilesDir(null).getAbsolutePath() + "/Images/");
        File file = new File(publicImageDir, imageName + ".jpg");
        Log.v(TAG, "/SAVE_BITMAP " + file.getPath());
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            if (notifyChange) {
                EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                        new Object[] { 3, 2, 0L }));

                EventBus.getDefault().post(new ApplicationEvent.OnDatabaseEvent(
                        new Object[] { 1, 2, 0L }));
            }
        } catch (IOException fnfe) {
        }
    }
}
