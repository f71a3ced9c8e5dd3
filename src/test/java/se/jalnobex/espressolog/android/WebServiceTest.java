package se.jalnobex.espressolog.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;

import se.jalnobex.espressolog.android.servers.BrewingServiceServer;

/**
 * The brewing web service (J65). Before it connects, HttpHelper asks TrustKit (1.1.5) for the
 * socket factory of the service's host, and TrustKit refuses the host name
 * brewing-service.example ("Invalid domain supplied": its domain check knows no top-level domain
 * "example"); HttpHelper catches that, so no request leaves the app, although the stand-in runs
 * where the host name points, and the app hears a reply of null.
 */
@RunWith(NativeLibraryTestRunner.class)
public class WebServiceTest {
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
    public void updatingTheAccountStatusReachesNoServer() throws Exception {
        MainActivity activity = AppHost.start().get();
        String userId = new PreferenceHelper(activity).getUserId();
        HttpEvents http = new HttpEvents();
        EventBus.getDefault().register(http);
        try (BrewingServiceServer service = BrewingServiceServer.start()) {
            service.setAccountType(userId, 3);
            AppHost.openDrawerItem(activity, SETTINGS);

            activity.findViewById(R.id.input_user_account_type).performClick();
            AppHost.clickText("Update account status");
            AppHost.idleUntil(() -> !http.mEvents.isEmpty(), 10000);

            assertEquals("https://brewing-service.example/api?op=info&id=" + userId,
                    http.mEvents.get(0).getURL().toString());
            assertNull(http.mEvents.get(0).getResponse());
            assertTrue(service.getRequests().isEmpty());
            assertEquals("Basic", ((TextView) activity.findViewById(R.id.input_user_account_type)).getText().toString());
        } finally {
            EventBus.getDefault().unregister(http);
        }
    }
}
