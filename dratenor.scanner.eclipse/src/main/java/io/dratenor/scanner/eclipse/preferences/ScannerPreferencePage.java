package io.dratenor.scanner.eclipse.preferences;

import io.dratenor.scanner.eclipse.Activator;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.RadioGroupFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.osgi.framework.FrameworkUtil;

/** Preference page: Working mode / backend URL / BTP API token / DrateNor URL
 * / DrateNor key / scan profile / timeout / auto-show / "About" block. */
public class ScannerPreferencePage extends FieldEditorPreferencePage
        implements IWorkbenchPreferencePage {

    /** Where to obtain a DrateNor API key. Opened from the "Get API key" button. */
    private static final String GET_API_KEY_URL = "https://demo.vendor.example:8443/api/public/demo";

    /**
     * Kept so propertyChange can tell mode-radio events apart from other editors' events.
     */
    private RadioGroupFieldEditor modeEditor;
    private StringFieldEditor backendUrlEditor;   // BTP mode: the API host
    private StringFieldEditor dratenorUrlEditor;   // DrateNor (MC) mode: the public MC host
    /**
     * Kept because FieldEditor.setEnabled needs the same parent composite the editor was created
     * in.
     */
    private Composite backendUrlParent;
    private Composite dratenorUrlParent;
    private org.eclipse.swt.widgets.Text apiTokenText;     // BTP-mode secret field (rrk_*)
    private org.eclipse.swt.widgets.Text dratenorKeyText;   // DrateNor-mode secret field
    private org.eclipse.swt.widgets.Button testConnectionButton;

    /** Scan profile editor: a combo showing the fixed profile names.
     *  {@link #profileEntries} ([label, id] pairs) drives both the
     *  combo items AND the id written to the preference store. */
    private static final String[][] PROFILES = {
            {"Quick", "QUICK"}, {"Critical only", "CRITICAL"},
            {"Critical + High", "CRITICAL_HIGH"}, {"Full (all severities)", "FULL"}
    };
    private org.eclipse.swt.widgets.Combo profileCombo;
    /**
     * Combo indices map into this array, so its order must match the items set on the combo.
     */
    private String[][] profileEntries = PROFILES;
    /** Profile id currently selected in the combo; written to the store on OK. */
    private String currentProfileValue;
    /** The currently effective "scan.mode" — set on initialize()/defaults and on every mode-radio change. */
    private String currentMode;

    public ScannerPreferencePage() {
        super(FieldEditorPreferencePage.GRID);
        setPreferenceStore(Activator.getDefault().getPreferenceStore());
        setDescription("Connection settings for the DrateNor ABAP Scanner backend.");
    }

    @Override public void init(IWorkbench workbench) { /* no-op */ }

    @Override
    protected void createFieldEditors() {
        // Working mode: BTP first, DrateNor second.
        modeEditor = new RadioGroupFieldEditor(ScannerPreferences.KEY_SCAN_MODE,
                "Working mode", 1,
                new String[][] {
                        { "BTP (send source to your scanner tenant)", ScannerPreferences.MODE_BTP },
                        { "DrateNor (send source to Management Console)", ScannerPreferences.MODE_DRATENOR }
                },
                getFieldEditorParent(), true);
        // Registered as a field so the store loads and saves it and its changes reach
        // propertyChange.
        addField(modeEditor);

        // The URL fields — only the one for the current mode is enabled. BTP:
        // the API host. DrateNor: the public MC host. Each field has a label that
        // says which host it expects.
        backendUrlParent = getFieldEditorParent();
        backendUrlEditor = new StringFieldEditor(ScannerPreferences.KEY_BACKEND_URL,
                "Backend &URL:", backendUrlParent);
        addField(backendUrlEditor);
        // The BTP secret field — the value is a BTP API token (rrk_*) minted
        // in the Scanner UI → Team tab.
        this.apiTokenText = secretField("API token (rrk_*):",
                ScannerPreferences.apiToken(),
                "Mint a token in the Scanner UI → Team tab → My API Tokens");

        dratenorUrlParent = getFieldEditorParent();
        dratenorUrlEditor = new StringFieldEditor(ScannerPreferences.KEY_DRATENOR_URL,
                "DrateNor &URL:", dratenorUrlParent);
        dratenorUrlEditor.getTextControl(dratenorUrlParent).setToolTipText(
                "Public host of the DrateNor Management Console front, e.g. https://mc.example.com");
        addField(dratenorUrlEditor);

        // DrateNor key field with a "Get API key" button that opens the key
        // page in the browser. Its value is stored through
        // ScannerPreferences.setDrateNorApiKey in performOk.
        this.dratenorKeyText = secretField("DrateNor API key:",
                ScannerPreferences.dratenorApiKey(),
                "Mint an API key in MC → ABAP Code Security → Developers tab",
                "Get API key", GET_API_KEY_URL);

        // Test-connection button. Probes whatever backend the current mode +
        // URL + secret describe, so the customer can verify their config
        // without leaving Preferences.
        Composite btnParent = getFieldEditorParent();
        // Only sets a layout on a parent that has none, leaving a layout the page has already
        // assigned untouched.
        if (btnParent.getLayout() == null) {
            btnParent.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
            btnParent.setLayoutData(new org.eclipse.swt.layout.GridData(
                    SWT.FILL, SWT.CENTER, true, false));
        }
        testConnectionButton = new org.eclipse.swt.widgets.Button(btnParent, SWT.PUSH);
        testConnectionButton.setText("Test connection");
        testConnectionButton.setLayoutData(new org.eclipse.swt.layout.GridData(
                SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
        testConnectionButton.addSelectionListener(
                new org.eclipse.swt.events.SelectionAdapter() {
                    @Override public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                        runConnectionTest();
                    }
                });

        // The scan-profile row: a label + a read-only combo over PROFILES.
        Composite profileParent = getFieldEditorParent();
        if (profileParent.getLayout() == null) {
            profileParent.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
            profileParent.setLayoutData(new org.eclipse.swt.layout.GridData(
                    SWT.FILL, SWT.CENTER, true, false));
        }
        org.eclipse.swt.widgets.Label profileLabel =
                new org.eclipse.swt.widgets.Label(profileParent, SWT.NONE);
        profileLabel.setText("Scan profile:");
        profileCombo = new org.eclipse.swt.widgets.Combo(profileParent, SWT.DROP_DOWN | SWT.READ_ONLY);
        org.eclipse.swt.layout.GridData profileGd = new org.eclipse.swt.layout.GridData(
                SWT.FILL, SWT.CENTER, true, false);
        profileGd.minimumWidth = 320;
        profileCombo.setLayoutData(profileGd);
        profileCombo.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
            @Override public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                int i = profileCombo.getSelectionIndex();
                // Bounds check guards the listener against a -1 selection or a stale index after
                // the combo is rebuilt.
                if (i >= 0 && i < profileEntries.length) currentProfileValue = profileEntries[i][1];
            }
        });

        IntegerFieldEditor pollTimeout = new IntegerFieldEditor(
                ScannerPreferences.KEY_POLL_TIMEOUT, "Result &wait timeout (minutes):",
                getFieldEditorParent());
        // Values outside 1–240 mark the page invalid, so they cannot be saved.
        pollTimeout.setValidRange(1, 240);
        addField(pollTimeout);

        addField(new BooleanFieldEditor(ScannerPreferences.KEY_AUTO_SHOW_VIEW,
                "&Auto-open Findings view after a scan", getFieldEditorParent()));

        addField(new BooleanFieldEditor(ScannerPreferences.KEY_SCAN_FG_INCLUDES,
                "Scan function group &includes (TOP/UXX/F...) with the modules",
                getFieldEditorParent()));

        addAboutSection();
    }

    /** "About" block showing the installed plugin version + contact info,
     *  rendered at the bottom of the page and separated by a horizontal rule. */
    private void addAboutSection() {
        // Sniff the parent's GridLayout column count so the About block spans
        // the full width instead of being squeezed into one column.
        Composite parent = getFieldEditorParent();
        int cols = 1;
        org.eclipse.swt.widgets.Layout l = parent.getLayout();
        // Falls back to one column when the parent has no GridLayout; max(1, …) guards against a
        // zero column count.
        if (l instanceof org.eclipse.swt.layout.GridLayout gl) cols = Math.max(1, gl.numColumns);

        Composite about = new Composite(parent, SWT.NONE);
        org.eclipse.swt.layout.GridData aboutGd = new org.eclipse.swt.layout.GridData(
                SWT.FILL, SWT.FILL, true, true);
        aboutGd.horizontalSpan = cols;
        aboutGd.verticalIndent = 8;
        about.setLayoutData(aboutGd);
        about.setLayout(new org.eclipse.swt.layout.GridLayout(1, false));

        org.eclipse.swt.widgets.Label sep =
                new org.eclipse.swt.widgets.Label(about, SWT.SEPARATOR | SWT.HORIZONTAL);
        sep.setLayoutData(new org.eclipse.swt.layout.GridData(
                SWT.FILL, SWT.CENTER, true, false));

        org.eclipse.swt.widgets.Label title =
                new org.eclipse.swt.widgets.Label(about, SWT.NONE);
        title.setText("DrateNor ABAP Scanner  -  version " + pluginVersion());

        org.eclipse.swt.widgets.Link links = new org.eclipse.swt.widgets.Link(about, SWT.NONE);
        links.setText("Support: <a href=\"mailto:support@vendor.example\">support@vendor.example</a>   |   "
                + "Contact: <a href=\"mailto:contact@vendor.example\">contact@vendor.example</a>   |   "
                + "Web: <a href=\"https://vendor.example\">vendor.example</a>   |   "
                + "Updates: <a href=\"https://plugin.vendor.example/\">plugin.vendor.example</a>");
        links.setLayoutData(new org.eclipse.swt.layout.GridData(
                SWT.FILL, SWT.CENTER, true, false));
        links.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
            @Override public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                // Each anchor's href arrives in e.text; an empty or blank target is ignored.
                if (e.text == null || e.text.isBlank()) return;
                // Launch failures are swallowed, so a missing handler for mailto or http does
                // nothing silently.
                try { org.eclipse.swt.program.Program.launch(e.text); } catch (Exception ignored) {}
            }
        });

        org.eclipse.swt.widgets.Label copyright =
                new org.eclipse.swt.widgets.Label(about, SWT.NONE);
        copyright.setText("(c) DrateNor - Commercial license. See https://vendor.example/legal/tos");
    }

    /** Resolve the plugin version from the bundle manifest at runtime — keeps
     *  the About block in sync with the released .jar without a hand-edit. */
    private static String pluginVersion() {
        try {
            org.osgi.framework.Bundle b = FrameworkUtil.getBundle(ScannerPreferencePage.class);
            // getBundle returns null outside an OSGi runtime, for example in plain unit tests.
            if (b == null) return "unknown";
            org.osgi.framework.Version v = b.getVersion();
            // Prints major.minor.micro only, dropping the qualifier.
            return v.getMajor() + "." + v.getMinor() + "." + v.getMicro();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** Run a connection probe against whichever backend the current mode
     *  describes, using the URL + secret EXACTLY as the user typed them
     *  (no preference-store roundtrip required — the test reflects what
     *  Apply would commit). Shows a single dialog with the result.
     *
     *  <p>The probe itself runs on the SWT UI thread (via {@code BusyIndicator}),
     *  which avoids marshalling SWT calls out of a worker thread. */
    private void runConnectionTest() {
        // Uses the live mode from the radio, not the stored one, so the probe matches the unsaved
        // selection.
        boolean dratenor = ScannerPreferences.MODE_DRATENOR.equals(currentMode);
        String url = dratenor ? dratenorUrlEditor.getStringValue()
                             : backendUrlEditor.getStringValue();
        String secret = dratenor ? dratenorKeyText.getText()
                                : (apiTokenText == null ? "" : apiTokenText.getText());
        // Blocks the probe without a secret, so no request is ever sent with empty credentials.
        if (secret == null || secret.isBlank()) {
            MessageDialog.openError(getShell(), "DrateNor Scanner",
                    dratenor ? "Enter the DrateNor API key first (mint one in MC → Developers)."
                            : "Enter the BTP API token first (mint one in the Scanner UI → Team tab).");
            return;
        }
        // One-element arrays carry results out of the lambda, because captured locals must be
        // effectively final.
        final String[] who = new String[1];
        final Exception[] failure = new Exception[1];
        // showWhile runs the probe synchronously, so the UI stays blocked until the network call
        // returns or times out.
        org.eclipse.swt.custom.BusyIndicator.showWhile(getShell().getDisplay(), () -> {
            try {
                who[0] = dratenor
                        ? io.dratenor.scanner.eclipse.api.ScannerApiClient.testConnection(url, secret)
                        : io.dratenor.scanner.eclipse.api.ScannerApiClient.testConnectionBtp(url, secret);
            } catch (Exception ex) { failure[0] = ex; }
        });
        // Success is judged only by the absence of an exception; who[0] holds whatever the client
        // returned.
        if (failure[0] == null) {
            MessageDialog.openInformation(getShell(), "DrateNor Scanner",
                    "Connected - " + who[0]);
        } else {
            MessageDialog.openError(getShell(), "DrateNor Scanner",
                    testErrorMessage(failure[0]));
        }
    }

    /** Builtin profile ids — used by {@link #initialize()} to validate a stored
     *  id and fall back to QUICK when it's unknown. */
    private static boolean isKnownProfile(String v) {
        // Case-insensitive; the id is stored in its canonical upper-case form only after a combo
        // selection.
        return v != null && (v.equalsIgnoreCase("QUICK") || v.equalsIgnoreCase("CRITICAL")
                || v.equalsIgnoreCase("CRITICAL_HIGH") || v.equalsIgnoreCase("FULL"));
    }

    private static String testErrorMessage(Exception e) {
        // HTTP status is mapped to user guidance; other statuses show the server's message.
        if (e instanceof io.dratenor.scanner.eclipse.api.ScannerApiClient.ApiException api) {
            return switch (api.status) {
                case 401 -> "Invalid or revoked credentials (API key / token).";
                case 403 -> "Access denied (license or role missing on the server).";
                case 404 -> "Endpoint not found - the URL must be the server host, "
                        + "e.g. https://scanner-api.cloud.example (BTP) "
                        + "or https://mc.example.com (DrateNor).";
                default -> "Server error: " + api.getMessage();
            };
        }
        // Network-level failures get a generic reachability hint instead of the raw exception
        // text.
        if (e instanceof java.net.ConnectException || e instanceof java.nio.channels.UnresolvedAddressException) {
            return "Cannot connect - check the URL and that the server is reachable.";
        }
        if (e instanceof java.net.http.HttpTimeoutException) {
            return "Connection timed out - the server is unreachable or overloaded.";
        }
        // Any other exception shows its raw message, which may be null.
        return e.getMessage();
    }

    /** Render a synthetic field-editor row (Label + secret-mode Text) that
     *  is not a FieldEditor — {@link #performOk()} routes its value through
     *  {@link ScannerPreferences} instead of the preference store. */
    private org.eclipse.swt.widgets.Text secretField(String label, String initialValue, String tooltip) {
        Composite parent = getFieldEditorParent();
        // Only sets a layout on a parent that has none; an existing layout is left untouched.
        if (parent.getLayout() == null) {
            parent.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
            parent.setLayoutData(new org.eclipse.swt.layout.GridData(
                    SWT.FILL, SWT.CENTER, true, false));
        }
        org.eclipse.swt.widgets.Label l = new org.eclipse.swt.widgets.Label(parent, SWT.NONE);
        l.setText(label);
        // PASSWORD style hides the secret from over-the-shoulder readers.
        org.eclipse.swt.widgets.Text text = new org.eclipse.swt.widgets.Text(parent,
                SWT.BORDER | SWT.PASSWORD);
        org.eclipse.swt.layout.GridData gd = new org.eclipse.swt.layout.GridData(
                SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gd.minimumWidth = 320;
        text.setLayoutData(gd);
        // Treats a null stored secret as an empty field.
        text.setText(initialValue == null ? "" : initialValue);
        text.setToolTipText(tooltip);
        return text;
    }

    /** Overload that appends an "Open in browser" button next to the field —
     *  used by the DrateNor-key row so the user can mint a key without alt-
     *  tabbing manually. {@code url} is opened via
     *  {@link org.eclipse.swt.program.Program#launch}. */
    private org.eclipse.swt.widgets.Text secretField(String label,
            String initialValue, String tooltip, String buttonText, String url) {
        Composite parent = getFieldEditorParent();
        if (parent.getLayout() == null) {
            parent.setLayout(new org.eclipse.swt.layout.GridLayout(2, false));
            parent.setLayoutData(new org.eclipse.swt.layout.GridData(
                    SWT.FILL, SWT.CENTER, true, false));
        }
        org.eclipse.swt.widgets.Label l = new org.eclipse.swt.widgets.Label(parent, SWT.NONE);
        l.setText(label);
        // The label spans both columns, so the field and button start on the next row.
        l.setLayoutData(new org.eclipse.swt.layout.GridData(
                org.eclipse.swt.layout.GridData.BEGINNING, SWT.CENTER, false, false, 2, 1));

        // Two cells on the next row: the secret field (FILL) and a button
        // (auto-width). Wrap in a Composite so the GridLayout's column span
        // on the parent doesn't break the alignment with subsequent rows.
        Composite row = new Composite(parent, SWT.NONE);
        row.setLayoutData(new org.eclipse.swt.layout.GridData(
                SWT.FILL, SWT.CENTER, true, false, 2, 1));
        org.eclipse.swt.layout.GridLayout rowLayout = new org.eclipse.swt.layout.GridLayout(2, false);
        // Zero margins keep the nested row aligned with fields that have no wrapper.
        rowLayout.marginWidth = 0; rowLayout.marginHeight = 0;
        row.setLayout(rowLayout);

        org.eclipse.swt.widgets.Text text = new org.eclipse.swt.widgets.Text(row,
                SWT.BORDER | SWT.PASSWORD);
        org.eclipse.swt.layout.GridData gd = new org.eclipse.swt.layout.GridData(
                SWT.FILL, SWT.CENTER, true, false);
        gd.minimumWidth = 320;
        text.setLayoutData(gd);
        text.setText(initialValue == null ? "" : initialValue);
        text.setToolTipText(tooltip);

        org.eclipse.swt.widgets.Button getKey = new org.eclipse.swt.widgets.Button(row, SWT.PUSH);
        getKey.setText(buttonText);
        getKey.setToolTipText("Open " + url + " to obtain an API key");
        getKey.setLayoutData(new org.eclipse.swt.layout.GridData(
                org.eclipse.swt.layout.GridData.BEGINNING, SWT.CENTER, false, false));
        getKey.addSelectionListener(new org.eclipse.swt.events.SelectionAdapter() {
            @Override public void widgetSelected(org.eclipse.swt.events.SelectionEvent e) {
                // The URL is opened by the system handler; failures are ignored.
                try { org.eclipse.swt.program.Program.launch(url); }
                catch (Exception ignored) { /* platform-specific */ }
            }
        });
        return text;
    }

    @Override
    protected void initialize() {
        // Base init loads the field editors; then seed the profile combo and
        // apply the enablement for the stored mode.
        super.initialize();
        // Seed the profile combo with the current saved profile. The stored
        // value may be unknown; fall back to QUICK (also the default set by
        // PreferenceInitializer).
        currentProfileValue = getPreferenceStore().getString(ScannerPreferences.KEY_SCAN_PROFILE);
        if (!isKnownProfile(currentProfileValue)) {
            currentProfileValue = "QUICK";
        }
        // Sets currentMode and builds the combo; before this call the combo has no items.
        updateEnablement(ScannerPreferences.mode());
    }

    @Override
    protected void performDefaults() {
        super.performDefaults();
        // Takes the default profile without validating it against PROFILES; rebuildProfileCombo
        // then falls back to the first entry if it does not match.
        currentProfileValue = getPreferenceStore().getDefaultString(ScannerPreferences.KEY_SCAN_PROFILE);
        // Uses the stored default mode, because the radio's reset value does not reach
        // propertyChange.
        updateEnablement(getPreferenceStore().getDefaultString(ScannerPreferences.KEY_SCAN_MODE));
    }

    @Override
    public void propertyChange(org.eclipse.jface.util.PropertyChangeEvent event) {
        super.propertyChange(event);
        if (event.getSource() == modeEditor) {
            Object nv = event.getNewValue();
            // A null new value falls back to the saved mode.
            updateEnablement(nv == null ? ScannerPreferences.mode() : nv.toString());
        }
    }

    /** Enable ONLY the URL field + secret field for the working mode (the other pair stays visible but disabled) and rebuild the profile combo. The Test-connection button is always enabled. */
    private void updateEnablement(String mode) {
        // Anything other than exactly "DRATENOR", including null, becomes BTP.
        currentMode = ScannerPreferences.MODE_DRATENOR.equals(mode)
                ? ScannerPreferences.MODE_DRATENOR : ScannerPreferences.MODE_BTP;
        boolean dratenor = ScannerPreferences.MODE_DRATENOR.equals(currentMode);
        // Enabled-state follows the mode; the URL LABELS are fixed ("Backend URL" / "DrateNor URL") so the user always sees exactly which host each field expects.
        if (backendUrlEditor != null) backendUrlEditor.setEnabled(!dratenor, backendUrlParent);
        // The disposed checks protect calls that happen after the page's widgets are gone.
        if (apiTokenText != null && !apiTokenText.isDisposed()) apiTokenText.setEnabled(!dratenor);
        if (dratenorUrlEditor != null) dratenorUrlEditor.setEnabled(dratenor, dratenorUrlParent);
        if (dratenorKeyText != null && !dratenorKeyText.isDisposed()) dratenorKeyText.setEnabled(dratenor);
        // Test connection is always enabled — it probes exactly what the user typed (see runConnectionTest), so it works before anything is saved.
        if (testConnectionButton != null && !testConnectionButton.isDisposed()) {
            testConnectionButton.setEnabled(true);
        }
        rebuildProfileCombo(dratenor);
    }

    /**
     * Repopulate the profile combo from {@link #PROFILES} (the same list in both
     * modes) and re-select {@link #currentProfileValue}, falling back to the first entry.
     */
    private void rebuildProfileCombo(boolean dratenor) {
        if (profileCombo == null || profileCombo.isDisposed()) return;
        profileEntries = PROFILES;
        // Re-select the previously chosen profile by its id after swapping entries.
        String desired = currentProfileValue != null
                ? currentProfileValue : "QUICK";
        String[] items = new String[profileEntries.length];
        // If no id matches, the first entry (Quick) is selected.
        int sel = 0;
        for (int i = 0; i < profileEntries.length; i++) {
            items[i] = profileEntries[i][0];
            if (profileEntries[i][1].equalsIgnoreCase(desired)) sel = i;
        }
        profileCombo.setItems(items);
        profileCombo.select(sel);
        // Writes back the canonical id, so a case-mismatched or unknown value is normalized.
        currentProfileValue = profileEntries[sel][1];
    }

    @Override
    public boolean performOk() {
        // Field editors are stored first; their result is returned only if saving the secrets
        // succeeds.
        boolean ok = super.performOk();
        // Persist the scan-profile id chosen in the combo.
        if (currentProfileValue != null) {
            getPreferenceStore().setValue(ScannerPreferences.KEY_SCAN_PROFILE, currentProfileValue);
        }
        // Secret fields aren't FieldEditors — push them through
        // ScannerPreferences.setApiToken / setDrateNorApiKey.
        try {
            if (apiTokenText != null && !apiTokenText.isDisposed()) {
                // Both secrets are always written, including the one for the inactive mode, so its
                // field's current text, even empty, replaces the stored value.
                ScannerPreferences.setApiToken(apiTokenText.getText());
            }
            if (dratenorKeyText != null && !dratenorKeyText.isDisposed()) {
                ScannerPreferences.setDrateNorApiKey(dratenorKeyText.getText());
            }
        } catch (Exception e) {
            // Returning false keeps the dialog open; the profile and field editor values have
            // already been written by this point.
            setErrorMessage("Failed to store API secret securely: " + e.getMessage());
            return false;
        }
        return ok;
    }
}
