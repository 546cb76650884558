package app.quarara.core;

import co.solvonix.quarara.SolvonixQuarara;

import java.util.HashMap;

/** Request parameters carrying the configured license key */
public final class LicenseParams extends HashMap<String, String> {
    public LicenseParams() {
        // The key is read once here. Later config changes need a new instance.
        put("licensekey", SolvonixQuarara.getInstance().config.getLicense());
    }
}
