/*
 * Drives CoffeeActivity through its share menu and through the import of a beans file. seedCoffee
 * saves coffee 8000 with fixed fields. openCoffee reaches that coffee's screen from the Beans tab
 * of MainActivity. openFile first checks that exactly one screen answers a view intent of the
 * beans type, then opens that screen with the intent. One test sends the beans and opens the sent
 * content URI in a second screen, which imports them as a new coffee. Two more write their own
 * file into the cache directory: one holds no coffee, the other holds beans whose dose is then
 * typed. The last test checks the exported taste-profile image against a stored thumbnail.
 */
package se.jalnobex.espressolog.android.ui.beans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.CachedFileProvider;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;

/**
 * Sharing a coffee from its screen (CoffeeActivity, opened from the cellar): the taste profile
 * image and the beans file, and the import of a beans file that another app opens with the
 * application/elog type.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoffeeShareTest {

    /**
     * The same MIME type is used to find the handling activity and to start it, so both checks in
     * openFile match the manifest filter for this type.
     */
    private static final String ELOG_TYPE = "application/elog";

    /** A coffee of the cellar, as the app stores it. */
    private static void seedCoffee() {
        // Clones the template so the shared array keeps its values. The origin and cupping strings
        // are stored as given and compared verbatim after the import.
        Object[] coffee = CoffeeDatabase.TEMPLATE.clone();
        coffee[CoffeeDatabase.COFFEE_ID] = 8000;
        coffee[CoffeeDatabase.COFFEE_NAME] = "Finca Ruiz";
        coffee[CoffeeDatabase.COFFEE_PRODUCER] = "Lofbergs";
        coffee[CoffeeDatabase.COFFEE_ORIGIN] = "3,7";
        coffee[CoffeeDatabase.COFFEE_ROAST_DATE] = "2024-05-01";
        coffee[CoffeeDatabase.COFFEE_CUPPING_PROTOCOL] = "3,4,3,2,5,3,4";
        coffee[CoffeeDatabase.COFFEE_EDITED] = "2024-05-02";
        new CoffeeDatabase(RuntimeEnvironment.getApplication()).saveCoffee(coffee);
    }

    /** Starts the app, opens the Beans tab and taps the coffee's row in the cellar. */
    private static CoffeeActivity openCoffee() {
        // Tab 2 is the Beans tab that holds the cellar list.
        MainActivity main = AppHost.start().get();
        AppHost.selectTab(main, 2);
        RecyclerView cellar = main.findViewById(R.id.rv_coffee);
        // getChildCount covers only rows that are laid out, so the seeded coffee must be visible
        // without scrolling.
        for (int i = 0; i < cellar.getChildCount(); i++) {
            View row = cellar.getChildAt(i);
            if (AppHost.visibleTexts(row).toString().contains("Finca Ruiz")) {
                row.performClick();
                // The row click only starts an intent; launchStarted builds the activity that the
                // intent names.
                return AppHost.launchStarted(CoffeeActivity.class).get();
            }
        }
        throw new AssertionError("the cellar shows no Finca Ruiz");
    }

    /** Opens a file with the beans type, as a mail app does: the system picks the app's screen. */
    private static CoffeeActivity openFile(Uri file) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(file, ELOG_TYPE)
                .addCategory(Intent.CATEGORY_DEFAULT);
        // Exactly one resolving activity proves the manifest filter picks CoffeeActivity alone for
        // the type, as a mail app would find.
        List<ResolveInfo> handlers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(view, 0);
        assertEquals(1, handlers.size());
        assertEquals(CoffeeActivity.class.getName(), handlers.get(0).activityInfo.name);
        // setup takes the activity through create, start and resume with the view intent. The idle
        // then lets posted work, such as the import dialog, run.
        CoffeeActivity activity = Robolectric.buildActivity(CoffeeActivity.class, view).setup().get();
        AppHost.idle(500);
        return activity;
    }

    /**
     * An empty name field means the form holds a new coffee and nothing was imported.
     */
    private static String coffeeName(CoffeeActivity activity) {
        return ((TextView) activity.findViewById(R.id.input_coffee_name)).getText().toString();
    }

    @Test
    public void sendsTheBeansAndTheReceiverImportsThemAsANewCoffee() {
        seedCoffee();
        CoffeeActivity sender = openCoffee();

        AppHost.clickMenuItem(sender, R.id.action_share);
        AppHost.clickPopupButton("Send beans");
        // The send intent is read from the application's shadow, which records each activity
        // started.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The subject is built as name, a comma, the producer and a full stop.
        assertEquals("Finca Ruiz, Lofbergs.", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri beans = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI of CachedFileProvider, which the receiver opens through
        // openFile below.
        assertEquals(CachedFileProvider.AUTHORITY, beans.getAuthority());

        // The receiver opens the attachment.
        CoffeeActivity receiver = openFile(beans);
        Dialog dialog = AppHost.awaitDialogAfter(null);
        List<String> texts = AppHost.visibleTexts(dialog.getWindow().getDecorView());
        assertEquals("Received coffee beans", texts.get(0));
        assertEquals("Finca Ruiz from Lofbergs.", texts.get(1));
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Finca Ruiz", coffeeName(receiver));

        AppHost.clickMenuItem(receiver, R.id.action_save);

        // The import is saved under the next free id, 8001, instead of overwriting coffee 8000,
        // and keeps every shared field.
        Object[] imported = new CoffeeDatabase(receiver).getCoffee(8001);
        assertEquals("Finca Ruiz", imported[CoffeeDatabase.COFFEE_NAME]);
        assertEquals("Lofbergs", imported[CoffeeDatabase.COFFEE_PRODUCER]);
        assertEquals("3,7", imported[CoffeeDatabase.COFFEE_ORIGIN]);
        assertEquals("2024-05-01", imported[CoffeeDatabase.COFFEE_ROAST_DATE]);
        assertEquals("3,4,3,2,5,3,4", imported[CoffeeDatabase.COFFEE_CUPPING_PROTOCOL]);
    }

    @Test
    public void ignoresFilesThatHoldNoCoffee() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // A note, and a coffee line whose roast type (field 4) is no roast type.
        String[] files = {"Bring beans on Friday.",
                "8000|Finca Ruiz|0|0|99|0|Lofbergs|0|3,3,3,3,3,3,3|0|-|-|-|18.0|0|36.0|93.0|0|25|-|2024-05-02|0|1|"};
        for (String contents : files) {
            // Each pass overwrites the same file, and the URI below names that file.
            Files.write(new File(app.getCacheDir(), "Other.elog").toPath(),
                    contents.getBytes(StandardCharsets.UTF_8));
            // Shown dialogs build up across passes, so the count taken before opening is what each
            // pass compares against.
            int dialogs = ShadowDialog.getShownDialogs().size();

            CoffeeActivity activity = openFile(
                    Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/Other.elog"));
            AppHost.idle(1000);

            // The form is a new, empty coffee, and no coffee was received.
            assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
            assertEquals("", coffeeName(activity));
        }
    }

    @Test
    public void takesATypedDoseForImportedBeans() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // With roast type 5 this line is accepted, so the received-coffee dialog appears.
        Files.write(new File(app.getCacheDir(), "Other.elog").toPath(),
                "8000|Finca Ruiz|0|0|5|0|Lofbergs|0|3,3,3,3,3,3,3|0|-|-|-|18.0|0|36.0|93.0|0|25|-|2024-05-02|0|1|"
                        .getBytes(StandardCharsets.UTF_8));
        CoffeeActivity activity = openFile(
                Uri.parse("content://" + CachedFileProvider.AUTHORITY + "/Other.elog"));
        ((android.app.AlertDialog) AppHost.awaitDialogAfter(null)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Finca Ruiz", coffeeName(activity));

        TextView dose = activity.findViewById(R.id.input_coffee_brew_dose);
        // Focus, new text and the Done action come in the order a keyboard would send them. The
        // field then shows the value with a " g" unit added.
        dose.requestFocus();
        dose.setText("19.5");
        dose.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("19.5 g", dose.getText().toString());
    }

    @Test
    public void sharesTheTasteProfileWithTheCoffeesPhoto() throws IOException {
        seedCoffee();
        // The coffee's photo thumbnail, as the photo screen saves it: plain green.
        Application app = RuntimeEnvironment.getApplication();
        File images = new File(app.getExternalFilesDir(null), "Images");
        images.mkdirs();
        // A plain green square survives JPEG compression at quality 100 almost unchanged, so the
        // pixel check below uses thresholds instead of an exact colour.
        Bitmap green = Bitmap.createBitmap(162, 162, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // The name TN_8000 ties the thumbnail to the seeded coffee's id.
        try (FileOutputStream out = new FileOutputStream(new File(images, "TN_8000.jpg"))) {
            green.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        CoffeeActivity activity = openCoffee();

        AppHost.clickMenuItem(activity, R.id.action_share);
        AppHost.clickPopupButton("Taste profile");
        // Lets the image be drawn and written before the file is read.
        AppHost.animate(activity, 200);

        File image = new File(app.getExternalFilesDir(null), "Exports/EL_TC_1080_0.jpeg");
        Bitmap shared = BitmapFactory.decodeFile(image.getPath());
        assertNotNull(shared);
        assertEquals(1080, shared.getWidth());
        // The round photo sits in the header's top-left corner.
        int pixel = shared.getPixel(121, 121);
        // On failure, the message shows the pixel's colour in hex.
        assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The share goes through a chooser, which wraps the actual send intent in EXTRA_INTENT.
        // That intent's text is the exported file's name.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("EL_TC_1080_0.jpeg", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
