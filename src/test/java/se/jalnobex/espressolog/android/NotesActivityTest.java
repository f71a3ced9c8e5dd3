package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import se.jalnobex.espressolog.android.ui.extractions.ExtractionsActivity;
import se.jalnobex.espressolog.android.ui.history.LogActivity;

/**
 * The tasting notes of a roast, opened from the extractions' menu: every shot of the roast
 * under the bar of its day, its notes or "No notes.", and a tap on a note opens its log.
 */
@RunWith(NativeLibraryTestRunner.class)
public class NotesActivityTest {

    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @After
    public void tearDown() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            AppHost.finish(mControllers.get(i));
        }
    }

    @Test
    public void notesOfTheRoastOpenTheirLogs() {
        Brews.redBirdWithTwoRoasts();
        ActivityController<MainActivity> main = AppHost.start();
        mControllers.add(main);
        AppHost.selectTab(main.get(), 1);
        main.get().findViewById(R.id.card_value_1).performClick();
        AppHost.idle(500);
        ActivityController<ExtractionsActivity> extractions = AppHost.launchStarted(ExtractionsActivity.class);
        mControllers.add(extractions);
        AppHost.clickMenuItem(extractions.get(), R.id.action_notes);
        ActivityController<NotesActivity> notesController = AppHost.launchStarted(NotesActivity.class);
        mControllers.add(notesController);
        NotesActivity notes = notesController.get();

        assertEquals("Red Bird\nRoasted Feb 20, 2026\n3 shots  \u2022  54.0 g",
                ((TextView) notes.findViewById(R.id.title_notes)).getText().toString());
        TextView content = notes.findViewById(R.id.content_notes);
        String text = content.getText().toString();
        // Newest first, each day under its own bar (with the coffee's age), then the note, the
        // dose and yield, and the grind setting.
        assertTrue(text, text.startsWith("   Wednesday, Mar 4 (+"));
        int march3 = text.indexOf("   Tuesday, Mar 3 (+");
        int march2 = text.indexOf("   Monday, Mar 2 (+");
        assertTrue(text, march3 > 0 && march2 > march3);
        assertTrue(text, text.substring(0, march3).contains("08:30\nNo notes.\n17.5 \u2192 35.0 g  |  "));
        assertTrue(text, text.substring(march3, march2).contains("08:20\nSweet, cherry\n18.5 \u2192 38.0 g  |  "));
        assertTrue(text, text.substring(march3, march2).contains("12 \u2022 4  "));
        assertEquals(-1, text.indexOf("Feb 10"));

        // A tap on a note opens the log of that shot.
        Spanned spanned = (Spanned) content.getText();
        int note = text.indexOf("Sweet, cherry");
        ClickableSpan[] spans = spanned.getSpans(note, note + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(content);
        Intent log = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (log != null && !LogActivity.class.getName().equals(log.getComponent().getClassName())) {
            log = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Brews.logId("2026-03-03 08:20:00"), log.getLongExtra("EXTRA_LOG_TIMESTAMP", -1));
    }
}
