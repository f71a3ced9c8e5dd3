/*
 * Builds share and email intents, and renders views into bitmaps that can be shared. The image
 * paths either write a bitmap into MediaStore as a pending JPEG and clear IS_PENDING once the
 * bytes are written, or take an existing FileProvider content URI. Both then open a chooser after
 * granting read and write on the URI to each activity the chooser query resolves. shareTasteChart
 * resizes the chart view, waits for layout, renders it through getBitmapForTasteChart, writes an
 * export JPEG, shares it through the URI overload of sendImage and then restores the view's size.
 * createCachedFile writes text into the cache dir, and sendCachedFile and sendEmail point a
 * content URI at that name.
 */
package se.jalnobex.espressolog.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

public class ShareHelper {

    private static 	final String 	TAG = "ShareHelper";

    /**
     * Selector values for the type argument of sendMessage.
     */
    public 	static final int TYPE_EMAIL 	= 0;
    @SuppressWarnings("unused")
    public 	static final int TYPE_SMS 		= 1;

    /**
     * Written on every sendMessage call before the switch runs.
     */
    private static Context mContext;


    /**
     * For TYPE_EMAIL, opens a chooser for an RFC 822 message with caption as the chooser title.
     * context is cast to Activity for ShareCompat.IntentBuilder, so any other Context type throws
     * ClassCastException. fileName is attached as a stream only when it is non-null.
     */
    @SuppressWarnings("SameParameterValue")
    public static void sendMessage(Context context, int type, String to, String subject, String text, String caption, String fileName) {
        mContext = context;
        switch (type) {
            case TYPE_EMAIL:

                // Reset the VM policy so that file:// URIs can be shared with other apps
                // ("FileUriExposedException")
                StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
                // Installing a freshly built default policy replaces the VM policy for the whole
                // process, not just for this share.
                StrictMode.setVmPolicy(builder.build());

                ShareCompat.IntentBuilder emailBuilder = new ShareCompat.IntentBuilder((Activity) context);
                emailBuilder.setType("message/rfc822");
                emailBuilder.setChooserTitle(caption);
                emailBuilder.addEmailTo(to);
                emailBuilder.setSubject(subject);
                emailBuilder.setText(text);

                if (fileName != null) {
                    Uri mUri = Uri.parse("file://" + fileName);

                    emailBuilder.addStream(mUri);
                }

                emailBuilder.startChooser();

                break;
            case TYPE_SMS:

                break;
        }
    }

    /**
     * Stores bitmap as a JPEG in MediaStore and offers it in a share chooser. shareText is both
     * the display name and the shared text. Returns the content URI, or null when insert or the
     * write fails, in which case no chooser opens.
     */
    public static Uri sendImage(Context context, String shareText, Bitmap bitmap) {

        final ContentResolver pContentResolver = context.getContentResolver();
        // DATE_ADDED is stored in seconds, hence the division, while DATE_TAKEN below gets
        // milliseconds.
        final long now = System.currentTimeMillis() / 1000L;

        final String APP_FOLDER =  "Espresso Log";

        final ContentValues values = new ContentValues();

        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, shareText);
        final String path = Environment.DIRECTORY_PICTURES + "/" + APP_FOLDER;
        // The literal "relative_path" is the MediaStore RELATIVE_PATH column, so the image lands
        // in Pictures/<app folder>.
        values.put("relative_path", path);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        // IS_PENDING 1 keeps the row hidden from other apps until the JPEG is fully written; the
        // update after compress sets it back to 0.
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

        // VOLUME_EXTERNAL_PRIMARY targets primary shared storage and exists from API 29.
        final Uri imageUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        final Uri uri = pContentResolver.insert(imageUri, values);

        if (uri != null) {
            try {
                final OutputStream outputStream =  pContentResolver.openOutputStream(uri);
                // Quality 100 is the highest JPEG setting. Only an IOException from opening or
                // closing the stream reaches the delete path; a false result from compress does
                // not.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();

                // Clearing values first makes the update touch IS_PENDING alone, instead of
                // rewriting the name and dates.
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                pContentResolver.update(uri, values, null, null);

            } catch (IOException e) {
                // Failed to write, delete the entry.
                pContentResolver.delete(uri, null, null);
                return null;
            }

            final Intent intent = new Intent();

            // NEW_TASK lets startActivity work from a non-Activity context; the read grant travels
            // with the intent to the receiver.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK	// Mandatory
                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, shareText);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");

            // Grant permissions
            // Provide access to the URI for all the possible intents
            Intent chooserIntent = Intent.createChooser(intent, "Share with");
            // Every package that can handle the chooser intent gets an explicit read and write
            // grant on uri. Such grants last until they are revoked or the device restarts.
            List<ResolveInfo> resInfoList = context.getPackageManager()
                    .queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                context.grantUriPermission(packageName, uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            context.startActivity(chooserIntent);
        }

        // Logs "null" when insert returned no row.
        Log.v(TAG, "imageURI = " + uri);

        return uri;
    }

    /**
     * Runs the same chooser and grant sequence as the bitmap overload, but for a URI that already
     * exists; nothing is written or returned. shareTasteChart passes a FileProvider URI here.
     */
    public static void sendImage(Context context, String shareText, Uri imageUri) {

        Log.v(TAG, "imageURI = " + imageUri);

        final Intent intent = new Intent();

        intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK						// Mandatory
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        intent.putExtra(Intent.EXTRA_STREAM, imageUri);
        intent.setType("image/*");

        // Grant permissions
        // Provide access to the URI for all the possible intents
        Intent chooserIntent = Intent.createChooser(intent, "Share with");
        List<ResolveInfo> resInfoList = context.getPackageManager()
                .queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, imageUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        context.startActivity(chooserIntent);
    }

    /**
     * filePath is appended unescaped after the CachedFile authority, so "log.txt" becomes
     * .../CachedFile/log.txt. createCachedFile writes such names into the cache dir. Unlike
     * sendImage, no per-package grants are made, so access rests on the read flag set on the
     * intent.
     */
    public static void sendCachedFile(Context context, String shareText, String filePath) {

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK						// Mandatory
                        | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://se.jalnobex.espressolog.android.provider.CachedFile/" + filePath));
        shareIntent.setType("text/plain");

        Intent chooserIntent = Intent.createChooser(shareIntent, "Share with");
        context.startActivity(chooserIntent);
    }

    /**
     * Starts the send intent directly without a chooser. EXTRA_EMAIL takes an array, so the single
     * address is wrapped in a one-element array.
     */
    public static void sendEmail(Context context, String emailTo, String subject, String text, String filePath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        String[] strRecipients = { emailTo };

        shareIntent.putExtra(Intent.EXTRA_EMAIL, strRecipients);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM,
                Uri.parse("content://se.jalnobex.espressolog.android.provider.CachedFile/" + filePath));
        shareIntent.setType("plain/text");

        context.startActivity(shareIntent);
    }

    /**
     * Forces the view's layout params to 1080x1080 and keeps the originals. Two chained 50 ms
     * posts on the main looper follow: the first lets layout run at the new size before drawing,
     * and the second puts the original size back. data and watermark pass through to
     * getBitmapForTasteChart with xOffset 0, yOffset 120 and style 2.
     */
    public static void shareTasteChart(Context context, View tasteProfileChartView, Object[] data, boolean watermark) {

        ViewGroup.LayoutParams params = tasteProfileChartView.getLayoutParams();
        // The saved values may be MATCH_PARENT or WRAP_CONTENT (-1 or -2); they are restored
        // exactly as they were.
        final int width = params.width;
        final int height = params.height;

        params.width=1080;
        params.height=1080;
        tasteProfileChartView.setLayoutParams(params);

        // Wait for the view to be laid out at the new size
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {

                final int mStyleId = 2;

                // The format argument is fixed at 0, so the name is always EL_TC_1080_0, and each
                // export overwrites the previous file.
                @SuppressLint("DefaultLocale") final String mOutLine = String.format("EL_TC_1080_%d", 0);

                try {
                    // Generate image as bitmap
                    Bitmap tasteableImageBitmap =
                            getBitmapForTasteChart(context, tasteProfileChartView, 0, 120, data, mStyleId, watermark);

                    // The Exports folder is not created here. If it is missing, FileOutputStream
                    // throws FileNotFoundException, which is caught below and only printed.
                    // getExternalFilesDir returns null when shared storage is unavailable.
                    File outExportFolder = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Exports" + "/");

                    final String uri = outExportFolder.toString() + "/" + mOutLine + ".jpeg";

                    FileOutputStream out = new FileOutputStream(uri);
                    tasteableImageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.close();

                    File lFile = new File(uri);
                    String packageName = context.getApplicationContext().getPackageName();
                    // The authority must match a FileProvider declared with the suffix
                    // ".provider.File" whose paths cover the Exports folder; otherwise
                    // getUriForFile throws IllegalArgumentException.
                    final Uri uriToFile = FileProvider.getUriForFile(context, packageName + ".provider.File",
                            lFile);

                    ShareHelper.sendImage(context, mOutLine + ".jpeg", uriToFile);

                } catch (IOException ioe) {
                    // When this catch runs, nothing is shared, but the restore below is still
                    // scheduled.
                    ioe.printStackTrace();
                }

                // Scheduled whether or not the share succeeded, so the view always returns to its
                // saved size.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Restore layout target dimensions
                        ViewGroup.LayoutParams layoutParams = tasteProfileChartView.getLayoutParams();
                        layoutParams.width=width;
                        layoutParams.height=height;
                        tasteProfileChartView.setLayoutParams(layoutParams);
                    }
                }, 50);

            }
        }, 50);
    }

    /**
     * Draws the view at its current size over its background, or over white when it has none. When
     * data is present, a header (round thumbnail plus beans and origin text) comes first, then an
     * optional watermark, then the view shifted by the offsets. data[0] must parse as an int id,
     * or NumberFormatException is thrown; data[1] and data[6] hold beans and origin, with "-"
     * meaning unknown. With data present, yOffset is overridden to 216, so the argument only
     * matters when data is null.
     */
    public	static Bitmap getBitmapForTasteChart(Context context, View v, int xOffset, int yOffset, Object[] data,
                                                        int mStyleId, boolean watermark) {

        // On a density-3.0 screen, 16f*mScale gives 48 px text.
        float mScale = context.getResources().getDisplayMetrics().density;

        // Bitmap with the size of the view
        Bitmap tasteableImage = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(tasteableImage);

        Drawable bgDrawable =v.getBackground();
        if (bgDrawable!=null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }

        if (data != null) {

            int		beansId = Integer.parseInt(data[0].toString());
            String	beans	= data[1].toString();
            String	origin	= data[6].toString();

            beans = (beans.equals("-")) ? "Unknown beans" : beans;
            origin = (origin.equals("-")) ? "Unknown producer" : origin;

            String settings = beans + "\n" + origin;

            int textX = 48;
            int textY;

            File imageFolder = new File(context.getExternalFilesDir(null).getAbsolutePath() + "/Images/");

            // The thumbnail is looked up by id, for example Images/TN_12.jpg for beansId 12.
            File tnFile = new File(imageFolder, "TN_" + beansId + ".jpg");
            boolean tnExists = tnFile.exists();

            Bitmap bbBitmap = null;

            if (tnExists) {
                Bitmap bitmap = BitmapFactory.decodeFile(tnFile.getAbsolutePath());
                // Center-crops to 162x162 (54*3).
                bbBitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) (54 * 3), (int) (54 * 3));
            }

            if (bbBitmap != null) {

                final int thumbnailWidth 	= bbBitmap.getWidth();
                final int thumbnailHeight	= bbBitmap.getHeight();

                // Make round pictures
                bbBitmap = getRoundedBitmap(bbBitmap, 27f * 3);

                canvas.drawBitmap(bbBitmap, 40, 40, null);

                // The thumbnail sits at x 40, so text starts 38 px past its right edge: 162 + 78 =
                // 240 = 40 + 162 + 38. Without a thumbnail, text starts at 48 with a baseline of
                // 96.
                textX = thumbnailWidth + 78;
                textY = 111;

            } else {
                // No thumbnail image found
                textY = 96;
            }

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            // Any mStyleId other than 0 to 2 leaves the Paint's default typeface, size and color.
            switch (mStyleId) {

                case 0:
                    paint.setTextSize(16f*mScale);
                    paint.setTypeface(ResourcesCompat.getFont(context, R.font.impact_label));
                    paint.setColor(Color.BLACK);
                    break;

                case 1:
                    paint.setTextSize(16f*mScale);
                    paint.setTypeface(ResourcesCompat.getFont(context, R.font.impact_label_inv));
                    paint.setColor(Color.BLACK);
                    break;

                case 2:
                    paint.setShadowLayer(1f, 0, 1f, Color.WHITE);
                    paint.setTextSize(16f*mScale);
                    paint.setTypeface(ResourcesCompat.getFont(context, R.font.google_sans_medium));
                    paint.setColor(Color.BLACK);
                    break;

            }

            // SRC_OVER is normal alpha blending, so the text composites over the background.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

            String[] lines = settings.split("\n");
            int count = 0;
            for (String line: lines) {
                // From the second line on, styles above 1 switch to the regular weight at the same
                // size, so with style 2 beans is medium and origin is regular.
                if (count>0) {
                    if (mStyleId>1) {
                        paint.setTextSize(16f*mScale);
                        paint.setTypeface(ResourcesCompat.getFont(context, R.font.google_sans_regular));
                    }
                }
                canvas.drawText(line, textX, (float)textY, paint);
                // ascent is negative, so -ascent + descent is the positive line height. The
                // compound assignment truncates the float sum into the int.
                textY += -paint.ascent() + paint.descent() ;
                count++;
            }
            // Pushes the view's drawing below the header area.
            yOffset = 216;
        }

        if (watermark) {

            final int wWidth = canvas.getWidth(); // Get canvas Width & height
            final int wHeight = canvas.getHeight();
            // On a 1080x1080 canvas the margins are 90, giving logo bounds 950 to 1040 on both
            // axes, a 90 px square inset 40 px from the corner.
            final int wMarginRight = wWidth / 12;
            final int wMarginBottom = wHeight / 12;

            final Drawable myDrawable =
                    ContextCompat.getDrawable(context, R.drawable.ic_espresso_log_logo_24dp);
            // 128 of 255 is roughly half opacity.
            myDrawable.setAlpha(128);
            myDrawable.setBounds(wWidth - wMarginRight - 40, wHeight - wMarginBottom - 40, wWidth - 40, wHeight - 40);
            myDrawable.draw(canvas); // draw the drawable to the canvas
        }

        // offset the canvas by the specified amount
        canvas.translate(xOffset, yOffset);

        // Background, header and watermark were drawn before the translate and stay put; only the
        // view moves. With yOffset 216, the bottom 216 px of the view fall outside the bitmap and
        // are clipped.
        v.draw(canvas);

        return tasteableImage;
    }

    /**
     * xOffset and yOffset are the bitmap's width and height, not offsets; the drawable is
     * stretched to fill them. Both must be positive.
     */
    public static Bitmap getBitmapFromDrawable(Context context, int drawableId, int xOffset, int yOffset) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        final Bitmap bmp = Bitmap.createBitmap(xOffset, yOffset, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bmp;
    }

    /**
     * Draws an opaque rounded rectangle as a mask, then SRC_IN keeps the bitmap's pixels only
     * where the mask is opaque, so the corners end up transparent. The input bitmap is left as it
     * was. A radius of at least half the shorter side turns a square into a circle.
     */
    public static Bitmap getRoundedBitmap(@NonNull Bitmap bitmap, float radius) {

        final Bitmap outBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(outBitmap);
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // Starts fully transparent, so pixels outside the mask keep alpha 0.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return outBitmap;
    }

    /**
     * Same drawing as getBitmapForTasteChart with data null: background, optional watermark, then
     * the view shifted by the offsets.
     */
    public static Bitmap getBitmapFromView(Context context, View v, int xOffset, int yOffset, boolean watermark) {

        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);

        Drawable bgDrawable =v.getBackground();
        if (bgDrawable!=null) {
            bgDrawable.draw(canvas);
        } else{
            canvas.drawColor(Color.WHITE);
        }

        if (watermark) {

            final int wWidth = canvas.getWidth(); // Get canvas Width & height
            final int wHeight = canvas.getHeight();
            final int wMarginRight = wWidth / 12;
            final int wMarginBottom = wHeight / 12;

            final Drawable myDrawable =
                    ContextCompat.getDrawable(context, R.drawable.ic_espresso_log_logo_24dp);
            myDrawable.setAlpha(128);
            myDrawable.setBounds(wWidth - wMarginRight - 40, wHeight - wMarginBottom - 40, wWidth - 40, wHeight - 40);
            myDrawable.draw(canvas); // draw the drawable to the canvas
        }

        // offset the canvas by the specified amount
        canvas.translate(xOffset, yOffset);
        v.draw(canvas);
        return b;
    }

    /**
     * Draws the view at the origin with no watermark or offset, then stores it through the same
     * pending-row MediaStore sequence as sendImage without opening a chooser. Returns null when
     * insert or the write fails. The display name becomes outputFile + "_" + six uppercased
     * RandomString characters + ".jpg".
     */
    public static Uri getBitmapFromView(Context context, View v, String outputFile) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);

        Drawable bgDrawable =v.getBackground();
        if (bgDrawable!=null) {
            bgDrawable.draw(canvas);
        } else{
            canvas.drawColor(Color.WHITE);
        }

        v.draw(canvas);

        String unique = new RandomString(6, ThreadLocalRandom.current()).nextString();
        outputFile+="_"+ unique.toUpperCase() +".jpg";

        final ContentResolver pContentResolver = context.getContentResolver();
        final long now = System.currentTimeMillis() / 1000L;
        final ContentValues values = new ContentValues();

        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, outputFile);
        final String APP_FOLDER =  "Espresso Log";
        final String path = Environment.DIRECTORY_PICTURES + "/" + APP_FOLDER;
        values.put("relative_path", path);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.ImageColumns.IS_PENDING, 1);

        // Uses EXTERNAL_CONTENT_URI, whereas the bitmap sendImage uses the primary-volume URI.
        final Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final Uri uri = pContentResolver.insert(imageUri, values);

        if (uri != null) {
            try {
                final OutputStream outputStream =  pContentResolver.openOutputStream(uri);
                b.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();

                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                pContentResolver.update(uri, values, null, null);
            } catch (IOException e) {
                // Failed to write, delete the entry
                pContentResolver.delete(uri, null, null);
                return null;
            }
        }

        return uri;
    }

    /**
     * Writes fileContents plus a line separator as UTF-8 to cacheDir/fileName, truncating any
     * existing file. A fileName naming a missing subdirectory makes the open throw IOException to
     * the caller.
     */
    public static void createCachedFile(Context context, String fileName, String fileContents) throws IOException {
        File cachedFile = new File(context.getCacheDir() + File.separator + fileName);
        cachedFile.createNewFile();

        FileOutputStream fos = new FileOutputStream(cachedFile);
        OutputStreamWriter out = new OutputStreamWriter(fos, "UTF8");
        PrintWriter pw = new PrintWriter(out);
        pw.println(fileContents);
        pw.flush();
        pw.close();
    }
}
