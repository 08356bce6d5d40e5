package io.dratenor.scanner.eclipse.preferences;

import io.dratenor.scanner.eclipse.Activator;
import io.dratenor.scanner.eclipse.api.ScannerApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Single access point for the plugin's settings, backed by the Eclipse
 * preference store of {@link Activator}. Keeping the keys here avoids typos
 * scattered across pages/handlers, and gives one place that knows which
 * preferences are secret (the API tokens, kept in the encrypted secure store
 * rather than the plain .prefs file).
 */
public final class ScannerPreferences {

    // ---- keys (used by the preference pages, the page/field editors, and all readers) ----
    /** Override the backend base URL. Empty -> http://localhost:8080. */
    public static final String KEY_BACKEND_URL        = "backend.url";
    /** Default scan profile (QUICK when unset). */
    public static final String KEY_SCAN_PROFILE       = "scan.profile";
    /** Open/bring-to-front the findings view automatically. */
    public static final String KEY_AUTO_SHOW_VIEW     = "ui.autoShowFindingsView";
    /** If true, scan a function group's include programs individually instead of its function modules. */
    public static final String KEY_SCAN_FG_INCLUDES   = "scan.functionGroupIncludes";
    /** Scan mode: BTP or DRATENOR. */
    public static final String KEY_SCAN_MODE          = "scan.mode";
    /** DrateNor backend URL (DRATENOR mode). */
    public static final String KEY_DRATENOR_URL        = "dratenor.url";
    /** P2 update site URL; the update checker also reads version.json from here. */
    public static final String KEY_UPDATE_SITE        = "update.site.url";
    /** Default for the update site, used when none has been set. */
    private static final String DEFAULT_UPDATE_SITE   = "https://updates.example/";
    /** Max minutes to wait for a scan before giving up. */
    public static final String KEY_POLL_TIMEOUT       = "scan.poll.timeout.minutes";

    /** Scan mode values stored for {@link #KEY_SCAN_MODE} (defaults to BTP). */
    public static final String MODE_BTP    = "BTP";
    public static final String MODE_DRATENOR = "DRATENOR";

    // ---- secure storage for tokens (encrypted at rest in Eclipse's secure store) ----
    private static final String SECURE_NODE = "/dratenor/scanner";
    private static final String TOKEN_KEY = "api.token";
    private static final String DRATENOR_TOKEN_KEY = "dratenor.api.key";

    /** Enables verbose diagnostic logging. */
    public static final String KEY_DEBUG_LOG = "debug.verbose";

    private ScannerPreferences() {
    }

    public static IPreferenceStore store() {
        return Activator.getDefault().getPreferenceStore();
    }

    /** The configured backend URL, normalized. Falls back to the default if unset. */
    public static String backendUrl() {
        // getString returns an empty string for an unset key, so the blank check is what selects
        // the localhost default.
        String v = store().getString(KEY_BACKEND_URL);
        if (v == null || v.isBlank()) {
            return "http://localhost:8080";
        }
        try {
            return ScannerApiClient.normalizeBaseUrl(v);
        } catch (Exception e) {
            return v.trim().replaceAll("/+$", "");
        }
    }

    public static String scanProfile() {
        String v = store().getString(KEY_SCAN_PROFILE);
        return v == null || v.isBlank() ? "QUICK" : v;
    }

    public static int pollTimeoutMinutes() {
        int v = store().getInt(KEY_POLL_TIMEOUT);
        // Both an unset key (getInt gives 0) and a negative value fall back to 30 minutes.
        return v <= 0 ? 30 : v;
    }

    /** Configured scan mode (BTP or DRATENOR); defaults to BTP. */
    public static String mode() {
        String v = store().getString(KEY_SCAN_MODE);
        // Only a case-insensitive "DRATENOR" selects DrateNor mode; any other value, including a
        // typo, quietly means BTP.
        return MODE_DRATENOR.equalsIgnoreCase(v) ? MODE_DRATENOR : MODE_BTP;
    }

    /** True when scans should go to the user's own DrateNor backend. */
    public static boolean isDrateNorMode() {
        // mode() always returns one of the two constants, so an exact equals is enough here.
        return MODE_DRATENOR.equals(mode());
    }

    /** DrateNor backend base URL (DRATENOR mode), normalized, or empty if unset. */
    public static String dratenorUrl() {
        // Unlike backendUrl(), no default is given; the empty result is what makes isConfigured()
        // report the URL as missing.
        String v = store().getString(KEY_DRATENOR_URL);
        if (v == null || v.isBlank()) {
            return "";
        }
        try {
            return ScannerApiClient.normalizeBaseUrl(v);
        } catch (Exception e) {
            return v.trim().replaceAll("/+$", "");
        }
    }

    /** The P2 update site URL, or the default if unset. */
    public static String updateSiteUrl() {
        String v = store().getString(KEY_UPDATE_SITE);
        return v == null || v.isBlank() ? DEFAULT_UPDATE_SITE : v.trim();
    }

    /** True when enough is configured to start a scan for the current mode (API token in BTP mode, DrateNor URL and key in DRATENOR mode). */
    public static boolean isConfigured() {
        if (isDrateNorMode()) {
            // Both the URL and the key must be present; the BTP token is not consulted in this
            // mode.
            return !dratenorUrl().isBlank() && !dratenorApiKey().isBlank();
        }
        String tok = apiToken();
        return tok != null && !tok.isBlank();
    }

    /** Human description of what is missing for the current mode (for the prompt), or empty when configured. */
    public static String whatIsMissing() {
        List<String> missing = new ArrayList<>();
        if (isDrateNorMode()) {
            if (dratenorUrl().isBlank()) missing.add("DrateNor URL");
            if (dratenorApiKey().isBlank()) missing.add("DrateNor API key");
        } else if (apiToken() == null || apiToken().isBlank()) {
            missing.add("API token");
        }
        // Items are joined with " + ", e.g. "DrateNor URL + DrateNor API key" when both are missing.
        return missing.isEmpty() ? "" : String.join(" + ", missing);
    }

    public static boolean autoShowView() {
        // contains() is checked first because getBoolean on an unset key returns false, while this
        // setting should be on by default.
        return store().contains(KEY_AUTO_SHOW_VIEW) ? store().getBoolean(KEY_AUTO_SHOW_VIEW) : true;
    }

    /**
     * True if a function group's INCLUDE programs should be scanned individually
     * instead of its FUNCTION MODULES. Unset means false, so the function modules
     * are scanned.
     */
    public static boolean scanFunctionGroupIncludes() {
        return store().contains(KEY_SCAN_FG_INCLUDES)
                ? store().getBoolean(KEY_SCAN_FG_INCLUDES)
                : false;
    }

    /** True when verbose diagnostic logging is enabled. */
    public static boolean debugLog() {
        // Unset reads as false, so verbose logging is off by default.
        return store().getBoolean(KEY_DEBUG_LOG);
    }

    /** The API token, read from the encrypted secure store. Empty string when unset. */
    public static String apiToken() {
        // Any failure of the secure store, such as a cancelled password prompt or a locked store,
        // is treated as no token.
        try {
            ISecurePreferences node = SecurePreferencesFactory.getDefault().node(SECURE_NODE);
            return node.get(TOKEN_KEY, "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Persist the API token to the encrypted secure store. Empty/null clears it. */
    public static void setApiToken(String token)
            throws StorageException, IOException {
        ISecurePreferences node = SecurePreferencesFactory.getDefault().node(SECURE_NODE);
        // A blank token removes the entry rather than storing whitespace, so a later read returns
        // "".
        if (token == null || token.isBlank()) {
            node.remove(TOKEN_KEY);
        } else {
            node.put(TOKEN_KEY, token, true); // encrypted
        }
        // flush writes the change to disk; without it the change stays in memory only and is lost
        // at shutdown.
        node.flush();
    }

    /** The DrateNor API key (DRATENOR mode), encrypted at rest. Empty when unset. */
    public static String dratenorApiKey() {
        try {
            ISecurePreferences node = SecurePreferencesFactory.getDefault().node(SECURE_NODE);
            return node.get(DRATENOR_TOKEN_KEY, "");
        } catch (Exception e) {
            return "";
        }
    }

    /** Persist the DrateNor API key to the encrypted secure store. Empty/null clears it. */
    public static void setDrateNorApiKey(String token) throws StorageException, IOException {
        // Uses the same node as the BTP token, but under a separate key, so the two secrets never
        // overwrite each other.
        ISecurePreferences node = SecurePreferencesFactory.getDefault().node(SECURE_NODE);
        if (token == null || token.isBlank()) {
            node.remove(DRATENOR_TOKEN_KEY);
        } else {
            node.put(DRATENOR_TOKEN_KEY, token, true); // encrypted
        }
        node.flush();
    }
}
