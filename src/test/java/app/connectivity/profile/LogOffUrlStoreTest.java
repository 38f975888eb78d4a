/*
 * Stores a log-off URL for one SSID through one LogOffUrlStore, loads a second store from the same
 * application context, and checks that the URL is read back and that an unknown SSID yields an
 * empty string rather than null.
 */
package app.connectivity.profile;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogOffUrlStoreTest {
    @Test
    public void storedLogOffUrlIsReadBackAfterReloadAndMissingOneIsEmpty() {
        LogOffUrlStore store = new LogOffUrlStore();
        store.load(RuntimeEnvironment.getApplication());
        store.add("Hotel_WiFi", "http://127.0.0.1/logoff");

        LogOffUrlStore reloaded = new LogOffUrlStore();
        reloaded.load(RuntimeEnvironment.getApplication());
        assertEquals("http://127.0.0.1/logoff", reloaded.getLogOffUrl("Hotel_WiFi"));
        assertEquals("", reloaded.getLogOffUrl("Other"));
    }
}
