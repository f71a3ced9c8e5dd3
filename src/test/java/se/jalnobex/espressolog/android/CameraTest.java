/*
 * Tests the photo screen against a media store provider and a camera that the test plays itself.
 * Setup registers MediaStoreProvider, sets coffee 1's roast date to 12 days ago, and opens
 * CameraActivity from the timer's card image. Helpers tap the camera button, grant the permission,
 * pull the chooser intent and answer it with a JPEG of a red and blue picture. Results are read
 * back from Images under the app's external files dir: 1.jpg, the thumbnail TN_1.jpg and the share
 * copy IG_1.jpg.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import android.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import se.jalnobex.espressolog.android.host.MediaStoreProvider;
import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;

/**
 * The photo screen (CameraActivity), opened from the Timer's coffee card: a photo taken with the
 * camera or picked from the gallery, then rotated, shared and deleted. The camera and the gallery
 * are answered as the system would: the camera writes a JPEG to the URI that it was given, the
 * gallery hands back the URI of an image of the media store.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest {

    /**
     * Kept so that a test can pause and resume the screen, as on the return from the share
     * chooser.
     */
    private ActivityController<CameraActivity> mController;
    private CameraActivity mCamera;

    @Before
    public void openThePhotoOfTheSelectedCoffee() {
        // Registers the provider under the media store authority, so that the content URIs of the
        // gallery and share steps resolve inside the test.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // The selected coffee (1) was roasted 12 days ago
        CoffeeDatabase coffees = new CoffeeDatabase(RuntimeEnvironment.getApplication());
        Object[] coffee = coffees.getCoffee(1);
        // The roast date is set twelve days before today, so the share text reads "Age: 12 days"
        // on whatever day the test runs.
        coffee[CoffeeDatabase.COFFEE_ROAST_DATE] = LocalDate.now().minusDays(12).toString();
        coffees.updateCoffee(1, coffee);
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 1);
        main.findViewById(R.id.card_image).performClick();
        AppHost.idle(100);
        // The card tap started CameraActivity. AppHost launches that started activity as a
        // controller, and the screen is taken from it.
        mController = AppHost.launchStarted(CameraActivity.class);
        mCamera = mController.get();
    }

    /** A photo: the left half red, the right half blue. */
    private static Bitmap photo() {
        // The picture is 640 by 480, split at x 320, so each rotation can be told apart by where
        // the red and the blue end up.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawRect(0, 0, 320, 480, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(320, 0, 640, 480, paint);
        return bitmap;
    }

    private static File image(String name) {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Images/" + name);
    }

    /** Taps the camera button and grants the camera permission that it asks for. */
    private Intent tapCameraAndAllow() {
        mCamera.findViewById(R.id.camera_button).performClick();
        // The first requested permission must be CAMERA. It is granted on the shadow application,
        // and the grant is fed back by calling onRequestPermissionsResult with the same request
        // code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(mCamera).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mCamera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Intent chooser = startedForResult(Intent.ACTION_CHOOSER);
        assertNotNull("no camera or gallery was offered", chooser);
        return chooser;
    }

    /** The intent with the given action among those that the screen started for a result. */
    private Intent startedForResult(String action) {
        ShadowActivity.IntentForResult started;
        // Drains the queue of intents that were started for a result. Intents with other actions
        // are consumed and dropped, and null comes back when none matches.
        while ((started = shadowOf(mCamera).getNextStartedActivityForResult()) != null) {
            if (action.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    /** The camera app: writes the photo to the output URI and reports success without data. */
    private void takePhoto(Intent chooser) throws IOException {
        // The chooser's first initial intent must be the capture intent, and its output URI must
        // be on the app's file provider authority.
        Intent capture = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("se.jalnobex.espressolog.android.provider.File", output.getAuthority());
        // The JPEG is written at quality 95 through the content resolver to that URI. RESULT_OK
        // with null data is then delivered for the chooser request, because the picture already
        // sits at the output URI.
        try (OutputStream out = mCamera.getContentResolver().openOutputStream(output)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(mCamera).receiveResult(chooser, Activity.RESULT_OK, null);
        AppHost.idle(100);
    }

    private void assertPhotoShown() {
        assertEquals(View.GONE, mCamera.findViewById(R.id.camera_button).getVisibility());
        assertEquals(View.VISIBLE, mCamera.findViewById(R.id.share_button).getVisibility());
        assertTrue(toolbarMenu().findItem(R.id.action_delete).isVisible());
        // The thumbnail must be square, 162 by 162, although the source is 640 by 480.
        Bitmap thumbnail = BitmapFactory.decodeFile(image("TN_1.jpg").getPath());
        assertEquals(162, thumbnail.getWidth());
        assertEquals(162, thumbnail.getHeight());
    }

    @Test
    public void takesAPhotoWithTheCamera() throws IOException {
        takePhoto(tapCameraAndAllow());

        Bitmap saved = BitmapFactory.decodeFile(image("1.jpg").getPath());
        assertEquals(640, saved.getWidth());
        assertPhotoShown();
    }

    @Test
    public void picksAPhotoFromTheGallery() throws IOException {
        // An empty row is inserted into the external images table and filled with the JPEG, which
        // gives the gallery an image to hand back.
        Uri picked = mCamera.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = mCamera.getContentResolver().openOutputStream(picked)) {
            photo().compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent chooser = tapCameraAndAllow();
        // The chooser's main intent must be the gallery pick. The result carries the picked URI as
        // its data, and the screen must copy that image to 1.jpg.
        assertEquals(Intent.ACTION_PICK,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        shadowOf(mCamera).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        AppHost.idle(100);

        assertTrue(image("1.jpg").exists());
        assertPhotoShown();
    }

    @Test
    public void startsNoCameraWhenThePermissionIsDenied() {
        mCamera.findViewById(R.id.camera_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(mCamera).getLastRequestedPermission();
        mCamera.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});

        // With the permission denied, no chooser may be started and the camera button stays
        // visible.
        assertNull(startedForResult(Intent.ACTION_CHOOSER));
        assertEquals(View.VISIBLE, mCamera.findViewById(R.id.camera_button).getVisibility());
    }

    @Test
    public void rotatesSharesAndDeletesThePhoto() throws IOException {
        takePhoto(tapCameraAndAllow());

        // Rotate: a quarter turn clockwise brings the red left half to the top.
        AppHost.clickMenuItem(mCamera, R.id.action_rotate);
        Bitmap rotated = BitmapFactory.decodeFile(image("1.jpg").getPath());
        // After a quarter turn the saved file must be square. In its middle column the pixel 10 px
        // from the top must be red and the one 10 px from the bottom blue.
        assertEquals(rotated.getWidth(), rotated.getHeight());
        int middle = rotated.getWidth() / 2;
        assertEquals(Color.RED, nearest(rotated.getPixel(middle, 10)));
        assertEquals(Color.BLUE, nearest(rotated.getPixel(middle, rotated.getHeight() - 10)));

        // Share: the photo with its overlay goes to the media store and into a share chooser.
        mCamera.findViewById(R.id.share_button).performClick();
        // The share writes the IG_1.jpg copy and starts a chooser from the application. The SEND
        // intent inside carries the age text and a media store stream.
        assertTrue(image("IG_1.jpg").exists());
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("Age: 12 days\n"));
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(MediaStore.AUTHORITY, shared.getAuthority());
        // The shared row must lie in Pictures/Espresso Log and no longer be pending, and its
        // stream must decode to a bitmap.
        try (Cursor row = mCamera.getContentResolver().query(shared,
                new String[] {"relative_path", MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            row.moveToFirst();
            assertEquals("Pictures/Espresso Log", row.getString(0));
            assertEquals(0, row.getInt(1));
        }
        assertNotNull(BitmapFactory.decodeStream(mCamera.getContentResolver().openInputStream(shared)));
        // Back from the chooser, the shared copy leaves the media store.
        mController.pause().resume();
        // After the pause and resume, a query on the shared URI must find no row.
        try (Cursor row = mCamera.getContentResolver().query(shared,
                new String[] {MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertEquals(0, row.getCount());
        }

        // Delete, after the question.
        AppHost.clickMenuItem(mCamera, R.id.action_delete);
        // Passing null accepts any dialog that shows. The positive button confirms the delete,
        // after which all three files must be gone, the camera button back and the delete item
        // hidden.
        AlertDialog dialog = (AlertDialog) AppHost.awaitDialogAfter(null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);
        assertFalse(image("1.jpg").exists());
        assertFalse(image("IG_1.jpg").exists());
        assertFalse(image("TN_1.jpg").exists());
        assertEquals(View.VISIBLE, mCamera.findViewById(R.id.camera_button).getVisibility());
        assertFalse(toolbarMenu().findItem(R.id.action_delete).isVisible());
    }

    @Test
    public void rotatingTwiceTurnsThePhotoHalfWay() throws IOException {
        takePhoto(tapCameraAndAllow());

        // Two quarter turns clockwise bring the red left half to the right.
        AppHost.clickMenuItem(mCamera, R.id.action_rotate);
        AppHost.clickMenuItem(mCamera, R.id.action_rotate);
        Bitmap rotated = BitmapFactory.decodeFile(image("1.jpg").getPath());
        // After a half turn the row a quarter of the way down is sampled 10 px from each side:
        // blue at the left, red at the right.
        int upper = rotated.getHeight() / 4;
        assertEquals(Color.BLUE, nearest(rotated.getPixel(10, upper)));
        assertEquals(Color.RED, nearest(rotated.getPixel(rotated.getWidth() - 10, upper)));
    }

    @Test
    public void aDeletedPhotoIsNotShared() throws IOException {
        takePhoto(tapCameraAndAllow());
        AppHost.clickMenuItem(mCamera, R.id.action_delete);
        AlertDialog dialog = (AlertDialog) AppHost.awaitDialogAfter(null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle(100);

        // The toolbar's share, after the photo is gone: no share copy of it is written.
        AppHost.clickMenuItem(mCamera, R.id.action_share);
        // The toolbar's share, tapped after the delete, must not write IG_1.jpg.
        assertFalse(image("IG_1.jpg").exists());
    }

    private android.view.Menu toolbarMenu() {
        return ((androidx.appcompat.widget.Toolbar) mCamera.findViewById(R.id.toolbar)).getMenu();
    }

    /** Red or blue, whichever the JPEG's pixel is nearer to. */
    private static int nearest(int pixel) {
        // JPEG compression shifts the exact colours, so a pixel counts as red when its red channel
        // exceeds its blue one, and otherwise as blue. Ties count as blue.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }
}
