/*
 * Opens the card view of a roast along the same path a user takes: the Timer tab, the coffee card,
 * the extractions screen, then its card-view menu item. The test writes a thumbnail for one of the
 * three shots. It checks the title, the card count and which card shows a photo. A tap must start
 * CameraActivity and a long press must start LogActivity for result, each with the shot's log id.
 * Every controller is stored in start order, and tearDown finishes them newest first.
 */
package se.jalnobex.espressolog.android.ui.cardview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.Brews;
import se.jalnobex.espressolog.android.CameraActivity;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;
import se.jalnobex.espressolog.android.ui.extractions.ExtractionsActivity;
import se.jalnobex.espressolog.android.ui.history.LogActivity;

/**
 * The cards of a roast's extractions, opened from the extractions' menu: a photo card for a
 * shot with a thumbnail, a cup for the others; a tap opens the camera, a long press the log.
 */
@RunWith(NativeLibraryTestRunner.class)
public class CardViewActivityTest {

    /**
     * Controllers in the order they were started. tearDown walks the list backwards so each
     * activity finishes before the one beneath it.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            AppHost.finish(mControllers.get(i));
        }
    }

    @Test
    public void cardsOfTheRoastOpenTheCameraAndTheLog() throws Exception {
        Brews.redBirdWithTwoRoasts();
        // The thumbnail that the camera screen saves for the shot of March 3.
        long photographed = Brews.logId("2026-03-03 08:20:00");
        File images = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Images");
        images.mkdirs();
        Bitmap photo = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Only the presence of a drawable is checked, so the colour and size just need to make a
        // valid JPEG.
        photo.eraseColor(Color.rgb(120, 80, 40));
        try (FileOutputStream out = new FileOutputStream(new File(images, "TN_" + photographed + ".jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        ActivityController<MainActivity> main = AppHost.start();
        mControllers.add(main);
        // Tab 1 is the Timer, and card_value_1 opens the extractions of the selected coffee's
        // roast.
        AppHost.selectTab(main.get(), 1);
        main.get().findViewById(R.id.card_value_1).performClick();
        AppHost.idle(500);
        ActivityController<ExtractionsActivity> extractions = AppHost.launchStarted(ExtractionsActivity.class);
        mControllers.add(extractions);
        AppHost.clickMenuItem(extractions.get(), R.id.action_card_view);
        ActivityController<CardViewActivity> cards = AppHost.launchStarted(CardViewActivity.class);
        mControllers.add(cards);
        CardViewActivity cardView = cards.get();
        AppHost.animate(cardView, 500);

        // 54.0 g is the sum of the three doses 17.5, 18.5 and 18.0 that ExtractionsActivityTest
        // shows as bubble labels.
        assertEquals("Red Bird\nRoasted Feb 20, 2026\n3 shots  \u2022  54.0 g",
                ((TextView) cardView.findViewById(R.id.title_extractions)).getText().toString());
        RecyclerView grid = cardView.findViewById(R.id.cv_extractions);
        assertEquals(3, grid.getAdapter().getItemCount());
        // Newest first: only the second card has a photo, and its title shows dose and yield.
        View photoCard = grid.getChildAt(1);
        TextView title = photoCard.findViewById(R.id.row_title);
        assertEquals(View.VISIBLE, title.getVisibility());
        // 49 % is dose over yield: 18.5 / 38.0 ≈ 0.487, which rounds to 49.
        assertEquals("18.5 \u2192 38.0 g  \u2022  49 %", title.getText().toString());
        assertTrue(((ImageView) photoCard.findViewById(R.id.row_photo)).getDrawable() != null);
        // The newest card has no thumbnail and shows a cup, so its title is hidden.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.row_title).getVisibility());

        // A tap on a card opens the camera for its shot, a long press its log.
        grid.getChildAt(0).performClick();
        Intent camera = shadowOf(cardView).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // EXTRA_LOG_TIMESTAMP carries the log id. The first card belongs to the newest shot, March
        // 4.
        assertEquals(Brews.logId("2026-03-04 08:30:00"), camera.getLongExtra("EXTRA_LOG_TIMESTAMP", -1));
        // The third card may not be laid out yet, so the grid scrolls to it before its view holder
        // is fetched.
        grid.scrollToPosition(2);
        AppHost.animate(cardView, 500);
        grid.findViewHolderForAdapterPosition(2).itemView.performLongClick();
        // The log is started for a result, unlike the camera, so it is read from the result queue.
        Intent log = shadowOf(cardView).getNextStartedActivityForResult().intent;
        assertEquals(LogActivity.class.getName(), log.getComponent().getClassName());
        assertEquals(Brews.logId("2026-03-02 08:10:00"), log.getLongExtra("EXTRA_LOG_TIMESTAMP", -1));
    }
}
