/*
 * Launches the app and checks that it loads the portal origin in its web view, exposes both named
 * JavaScript interfaces, and creates every notification channel NuvioNotify lists.
 */
package in.evvivia.nuvioive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import in.evvivia.nuvioive.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsThePortalPageWithTheBridge() throws Exception {
        Host host = Host.launch();
        assertEquals("https://localhost:8443/", host.page().getLastLoadedUrl());
        assertTrue(host.page().getJavascriptInterface("NuvioAndroid") instanceof NuvioBridge);
        assertTrue(host.page().getJavascriptInterface("ipc") instanceof Ipc);
        NotificationManager nm = host.app.getSystemService(NotificationManager.class);
        // Host.launch only waits for the channel count to reach this list's size; here each id is
        // checked by name.
        for (String id : NuvioNotify.channelIds) {
            assertNotNull(id, nm.getNotificationChannel(id));
        }
    }
}
