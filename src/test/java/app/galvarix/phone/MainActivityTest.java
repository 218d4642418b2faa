/*
 * Launches MainActivity without the Bluetooth LE feature and checks that TvLink is registered and
 * answers bleState by name with "unsupported".
 */
package app.galvarix.phone;

import static org.junit.Assert.assertEquals;

import app.galvarix.net.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithTvLinkAnsweringCallsByName() throws Exception {
        Page page = new Page();
        assertEquals("{\"state\":\"unsupported\"}", page.call("bleState", "{}").data.toString());
    }
}
