/*
 * Packs one int under the key "capabilities" into a new Bundle. The setter returns the builder for
 * chaining, and the value is 0 until it is set.
 */
package ads.mediation;

import android.os.Bundle;

public final class CapabilitiesBuilder {

    private int capabilities = 0;

    public CapabilitiesBuilder() {
        super();
    }

    public final CapabilitiesBuilder setCapabilities(int capabilities) {
        this.capabilities = capabilities;
        return this;
    }

    public final Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("capabilities", this.capabilities);
        return bundle;
    }
}
