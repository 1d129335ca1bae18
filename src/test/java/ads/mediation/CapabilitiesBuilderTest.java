/*
 * Checks that CapabilitiesBuilder writes its value into a Bundle under "capabilities", both when
 * left unset and after setCapabilities.
 */
package ads.mediation;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapabilitiesBuilderTest {
    @Test
    public void bundleCarriesTheValueSet() {
        // The -1 default tells a missing key apart from 0, so this proves the key is written even
        // when nothing was set.
        assertEquals(0, new CapabilitiesBuilder().toBundle().getInt("capabilities", -1));
        assertEquals(7, new CapabilitiesBuilder().setCapabilities(7).toBundle().getInt("capabilities", -1));
    }
}
