package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import se.jalnobex.espressolog.android.servers.BrewingServiceServer;
import se.jalnobex.espressolog.android.ui.hardware.HardwareActivity;
import se.jalnobex.espressolog.android.ui.history.LogActivity;
import se.jalnobex.espressolog.android.ui.history.LogsDatabase;
import se.jalnobex.espressolog.android.ui.machine.MachineActivity;
import se.jalnobex.espressolog.android.ui.machine.MachinesDatabase;

/**
 * The brewing web service, against its stand-in: the account type that Settings refreshes,
 * the upload of a saved log (with the user's coffee in it) and of a user's machine, and the app
 * while the service is down. Nothing in the app uploads a coffee on its own (no caller of
 * WebService.upload with COFFEE): a user's coffee goes up inside the upload of a log.
 */
@RunWith(NativeLibraryTestRunner.class)
public class WebServiceTest {
    private static final int HARDWARE = 7;
    private static final int SETTINGS = 14;

    /** Hears the app's HTTP events. */
    public static class HttpEvents {
        final List<ApplicationEvent.OnHttpEvent> mEvents = new ArrayList<>();

        @Subscribe
        public void onEvent(ApplicationEvent.OnHttpEvent event) {
            mEvents.add(event);
        }
    }

    @Test
    public void settingsShowsTheAccountTypeThatTheServiceGives() throws Exception {
        MainActivity activity = AppHost.start().get();
        String userId = new PreferenceHelper(activity).getUserId();
        try (BrewingServiceServer service = BrewingServiceServer.start()) {
            service.setAccountType(userId, 3);
            AppHost.openDrawerItem(activity, SETTINGS);
            assertEquals("Basic", accountTypeShown(activity));

            ApplicationEvent.OnHttpEvent event = updateAccountStatus(activity);

            assertEquals(Arrays.asList("GET /api?op=info&id=" + userId), service.getRequests());
            assertEquals(userId + ";0;0;0;0;3", event.getResponse());
            assertEquals(3, new PreferenceHelper(activity).getUserAccountType());
            assertEquals("Developer", accountTypeShown(activity));
        }
    }

    @Test
    public void savingALogUploadsItWithTheUsersCoffeeAndStoresTheUuid() throws Exception {
        int coffeeId = Brews.addCoffee("Red Bird", "Hill Roasters", "2026-02-20", 36f, true);
        MainActivity main = AppHost.start().get();
        String userId = new PreferenceHelper(main).getUserId();
        AppHost.selectTab(main, 1);
        LogsDatabase logs = new LogsDatabase(main);
        HttpEvents http = new HttpEvents();
        try (BrewingServiceServer service = BrewingServiceServer.start()) {
            service.setAccountType(userId, 2);
            EventBus.getDefault().register(http);

            // A shot as timed (under a second) is saved, and not uploaded: the service takes
            // brew times of 10 to 90 s.
            long quick = saveShot(main, 0);
            // One of 27 s goes up.
            long shot = saveShot(main, 27);
            AppHost.idleUntil(() -> !http.mEvents.isEmpty(), 10000);

            assertEquals(Arrays.asList("POST /api?op=upload&d=0"), service.getRequests());
            assertEquals(1, http.mEvents.size());
            BrewingServiceServer.Upload upload = service.getUploads().get(0);
            assertEquals(WebService.LOG, upload.type);
            // device info;coffee details;grinder details (the shipped grinder: "-");log fields
            String[] parts = upload.payload.split(";");
            assertEquals(4, parts.length);
            String[] device = parts[0].split("\\|");
            assertEquals(userId, device[0]);
            assertEquals(main.getPackageName(), device[5]);
            String[] coffee = parts[1].split("\\|");
            assertEquals(String.valueOf(coffeeId), coffee[0]);
            assertEquals("Red Bird", coffee[1]);
            assertEquals("-", parts[2]);
            String[] fields = parts[3].split("\\|");
            assertEquals(34, fields.length);
            assertEquals(String.valueOf(shot), fields[LogsDatabase.LOG_ID]);
            assertEquals("27000", fields[LogsDatabase.BREW_EXTRACTION_TIME]);
            assertEquals(String.valueOf(coffeeId), fields[LogsDatabase.COFFEE_ID]);

            assertEquals(userId + ";2;" + upload.uuid, http.mEvents.get(0).getResponse());
            assertEquals(upload.uuid, logs.getLog(shot)[LogsDatabase.LOG_UUID]);
            assertEquals(2, new PreferenceHelper(main).getUserAccountType());
            assertEquals("-", logs.getLog(quick)[LogsDatabase.LOG_UUID]);
        } finally {
            EventBus.getDefault().unregister(http);
        }
    }

    @Test
    public void savingAUsersMachineUploadsIt() throws Exception {
        MainActivity main = AppHost.start().get();
        String userId = new PreferenceHelper(main).getUserId();
        AppHost.openDrawerItem(main, HARDWARE);
        HardwareActivity hardware = AppHost.launchStarted(HardwareActivity.class).get();
        TabLayout tabs = hardware.findViewById(R.id.tab_layout);
        tabs.getTabAt(1).select();
        AppHost.animate(hardware, 500);
        HttpEvents http = new HttpEvents();
        try (BrewingServiceServer service = BrewingServiceServer.start()) {
            AppHost.clickMenuItem(hardware, R.id.action_add);
            MachineActivity machine = AppHost.launchStarted(MachineActivity.class).get();
            ((EditText) machine.findViewById(R.id.input_machine_manufacturer)).setText("Lelit");
            ((EditText) machine.findViewById(R.id.input_machine_model)).setText("Bianca");
            EventBus.getDefault().register(http);
            AppHost.clickMenuItem(machine, R.id.action_save);
            AppHost.idleUntil(() -> !http.mEvents.isEmpty(), 10000);

            assertEquals(Arrays.asList("POST /api?op=upload&d=2"), service.getRequests());
            BrewingServiceServer.Upload upload = service.getUploads().get(0);
            assertEquals(WebService.MACHINE, upload.type);
            // device info;machine details
            String[] parts = upload.payload.split(";");
            assertEquals(userId, parts[0].split("\\|")[0]);
            String[] details = parts[1].split("\\|");
            assertEquals("8000", details[MachinesDatabase.MACHINE_ID]);
            assertEquals("Lelit", details[MachinesDatabase.MACHINE_MANUFACTURER]);
            assertEquals("Bianca", details[MachinesDatabase.MACHINE_MODEL]);
        } finally {
            EventBus.getDefault().unregister(http);
        }
    }

    /**
     * With the service down the update hears no reply and the account type stays. (A log saved
     * with the service down is kept: TimerFragmentTest; a machine: HardwareTest.)
     */
    @Test
    public void aServiceThatIsDownLeavesTheAccountType() throws Exception {
        MainActivity activity = AppHost.start().get();
        new PreferenceHelper(activity).setUserAccountType(1);
        AppHost.openDrawerItem(activity, SETTINGS);

        ApplicationEvent.OnHttpEvent event = updateAccountStatus(activity);

        assertNull(event.getResponse());
        assertEquals(1, new PreferenceHelper(activity).getUserAccountType());
        assertEquals("Professional", accountTypeShown(activity));
    }

    /** Taps the account type in Settings, then "Update account status"; gives the reply's event. */
    private static ApplicationEvent.OnHttpEvent updateAccountStatus(MainActivity activity) throws Exception {
        HttpEvents http = new HttpEvents();
        EventBus.getDefault().register(http);
        try {
            activity.findViewById(R.id.input_user_account_type).performClick();
            AppHost.clickText("Update account status");
            AppHost.idleUntil(() -> !http.mEvents.isEmpty(), 10000);
        } finally {
            EventBus.getDefault().unregister(http);
        }
        assertEquals(1, http.mEvents.size());
        return http.mEvents.get(0);
    }

    private static String accountTypeShown(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.input_user_account_type)).getText().toString();
    }

    /**
     * Times a shot by hand on the Timer (start, stop), gives it the extraction time (seconds; 0
     * keeps the time as timed) on the log screen, saves it, and hands the log screen's result back
     * to the Timer; gives the log's id.
     */
    private static long saveShot(MainActivity main, int extractionSeconds) {
        View timer = main.getSupportFragmentManager().findFragmentByTag("2").getView();
        View button = timer.findViewById(R.id.timer_seekbar_value_bottom_right);
        button.performClick();
        AppHost.idle(100);
        button.performClick();
        AppHost.idle(100);

        LogActivity log = AppHost.launchStarted(LogActivity.class).get();
        if (extractionSeconds > 0) {
            log.findViewById(R.id.log_extraction_time).performClick();
            AppHost.pickNumber(log, extractionSeconds, 0);
        }
        AppHost.clickMenuItem(log, R.id.action_save);
        assertTrue(log.isFinishing());
        returnResult(main, log);
        return log.getIntent().getLongExtra("EXTRA_LOG_TIMESTAMP", 0);
    }

    /** Hands the result of a finished activity back to the activity that started it. */
    private static void returnResult(Activity caller, Activity finished) {
        ShadowActivity shadow = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        AppHost.idle(1000);
    }
}
