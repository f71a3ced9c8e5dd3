/*
 * Opens Help from the drawer while the Timer tab is showing and checks that it starts on the Timer
 * section, then walks every section of the help menu. Each step reads the toolbar's first visible
 * text as the title and the page's text, and assertPicturesFound checks that every image span on
 * the page has a drawable.
 */
package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

/**
 * The drawer's Help row (row 15), which opens on the section of the screen in use and switches
 * sections from its menu.
 */
@RunWith(NativeLibraryTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

    private static String title(HelpActivity help) {
        // The toolbar's first visible text is its title.
        return AppHost.visibleTexts((Toolbar) help.findViewById(R.id.toolbar)).get(0);
    }

    private static String page(HelpActivity help) {
        return ((TextView) help.findViewById(R.id.message_help)).getText().toString();
    }

    /** Every picture of the page is one of the app's drawables, found by its name. */
    private static void assertPicturesFound(HelpActivity help) {
        Spanned page = (Spanned) ((TextView) help.findViewById(R.id.message_help)).getText();
        for (ImageSpan image : page.getSpans(0, page.length(), ImageSpan.class)) {
            // The span's source is the failure message, so a missing picture names itself.
            assertNotNull(image.getSource(), image.getDrawable());
        }
    }

    @Test
    public void readsTheHelpOfTheTimerAndSwitchesSections() {
        MainActivity main = AppHost.start().get();
        // Tab 1 is the Timer, so Help must open on the Timer section.
        AppHost.selectTab(main, 1);
        AppHost.openDrawerItem(main, 15);

        // Help is a separate activity, launched from the intent the drawer row started.
        HelpActivity help = AppHost.launchStarted(HelpActivity.class).get();
        assertEquals("Timer", title(help));
        assertTrue(page(help).contains("Timer"));
        assertPicturesFound(help);

        AppHost.clickMenuItem(help, R.id.help_section_drinks);
        assertEquals("Drinks", title(help));
        assertTrue(page(help).contains("Espresso"));
        assertTrue(page(help).contains("Cappuccino"));

        // Titles and menu items pair by index, so both arrays must keep the same order and length.
        String[] titles = {"History", "Timer", "Beans", "Sensors", "FAQ", "Profiling", "Drinks",
                "Processing", "Terms and Privacy"};
        int[] items = {R.id.help_section_history, R.id.help_section_timer, R.id.help_section_beans,
                R.id.help_section_sensors, R.id.help_section_faq, R.id.help_section_profiling,
                R.id.help_section_drinks, R.id.help_section_processing, R.id.help_section_terms};
        for (int i = 0; i < items.length; i++) {
            AppHost.clickMenuItem(help, items[i]);
            assertEquals(titles[i], title(help));
            assertPicturesFound(help);
        }
        // The full cupping page has no title of its own.
        AppHost.clickMenuItem(help, R.id.help_section_cupping);
        // Checked by its page text alone, since there is no title to compare.
        assertTrue(page(help).contains("Aroma"));
        assertPicturesFound(help);
    }
}
