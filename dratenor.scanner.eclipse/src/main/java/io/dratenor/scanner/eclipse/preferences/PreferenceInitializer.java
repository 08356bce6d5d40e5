package io.dratenor.scanner.eclipse.preferences;

import io.dratenor.scanner.eclipse.Activator;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {

    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // The mode must be "BTP" or "DRATENOR"; the preference page treats any other value as BTP.
        store.setDefault(ScannerPreferences.KEY_SCAN_MODE, ScannerPreferences.MODE_BTP);
        store.setDefault(ScannerPreferences.KEY_BACKEND_URL, "http://localhost:8080");
        store.setDefault(ScannerPreferences.KEY_SCAN_PROFILE, "QUICK");
        // Defaults only apply where no user value is stored; setDefault never overwrites a saved
        // setting.
        store.setDefault(ScannerPreferences.KEY_AUTO_SHOW_VIEW, true);
        // Opt-in (default off): scan a function group's includes (TOP/UXX/F...) with the modules.
        store.setDefault(ScannerPreferences.KEY_SCAN_FG_INCLUDES, false);
        // Keep this inside the preference page's valid range of 1–240 minutes.
        store.setDefault(ScannerPreferences.KEY_POLL_TIMEOUT, 30);
    }
}
