/*
 * Wraps an AdvertisingIdBinder holding a fixed ID and a true limit flag in AdIdServiceProxy, and
 * checks that both values come back through the AdIdService interface.
 */
package app.adid;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import playhost.AdvertisingIdBinder;

@RunWith(RobolectricTestRunner.class)
public class AdIdServiceProxyTest {
    @Test
    public void idAndLimitFlagComeBackThroughTheProxy() throws Exception {
        AdIdService service = new AdIdServiceProxy(new AdvertisingIdBinder("38400000-8cf0-11bd-b23e-10b96e40000d", true));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", service.getId());
        assertTrue(service.isLimitAdTrackingEnabled(false));
    }
}
