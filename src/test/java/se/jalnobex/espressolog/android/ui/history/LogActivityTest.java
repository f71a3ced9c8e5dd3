package se.jalnobex.espressolog.android.ui.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import se.jalnobex.espressolog.android.AppHost;
import se.jalnobex.espressolog.android.MainActivity;
import se.jalnobex.espressolog.android.NativeLibraryTestRunner;
import se.jalnobex.espressolog.android.R;

/**
 * The log form's checks: a dose must lie between 0 and 71 g and a yield between 0 and 801 g
 * (both ends excluded); a value outside, or none, puts the field back and is not saved.
 */
@RunWith(NativeLibraryTestRunner.class)
public class LogActivityTest {

    @Test
    public void putsBackADoseOrYieldOutOfRangeAndSavesNeither() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        long timestamp = HistoryFragmentTest.seedLog(context,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 18.0f);
        LogActivity log = openTheLog();
        TextView dose = log.findViewById(R.id.input_log_brew_dose);
        TextView yield = log.findViewById(R.id.input_log_brew_yield);

        // The field gets its old value back (the put-back text, checked again as the field
        // loses focus, shows with one decimal)
        AppHost.typeText(log.findViewById(R.id.input_log_brew_dose), "71");
        AppHost.typeText(log.findViewById(R.id.input_log_brew_yield), "");
        assertEquals("18.0 g", dose.getText().toString());
        assertEquals("36.0 g", yield.getText().toString());

        AppHost.clickMenuItem(log, R.id.action_save);
        assertTrue(log.isFinishing());
        Object[] saved = new LogsDatabase(context).getLog(timestamp);
        assertEquals(18f, Float.parseFloat(saved[LogsDatabase.BREW_DOSE].toString()), 0f);
        assertEquals(36f, Float.parseFloat(saved[LogsDatabase.BREW_YIELD].toString()), 0f);
    }

    @Test
    public void takesTheKeyboardsNextKeyOnDoseAndYield() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HistoryFragmentTest.seedLog(context,
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), 18.0f);
        LogActivity log = openTheLog();
        TextView dose = log.findViewById(R.id.input_log_brew_dose);
        TextView yield = log.findViewById(R.id.input_log_brew_yield);

        // Next comes with no key event
        dose.requestFocus();
        dose.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        yield.requestFocus();
        yield.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("18.0 g", dose.getText().toString());
        assertEquals("36.0 g", yield.getText().toString());
    }

    private static LogActivity openTheLog() {
        MainActivity main = AppHost.start().get();
        ((RecyclerView) main.findViewById(R.id.rv_logs)).getChildAt(0).performClick();
        return AppHost.launchStarted(LogActivity.class).get();
    }
}
