/*
 * Opens the preference dialog on the DrateNor page without blocking and drives its widgets: the
 * mode radio buttons, text fields, profile combo and integer timeout field. It reaches the page's
 * private fields by reflection. The /api/v1/me route answers 200 only for the Bearer token "good"
 * or the x-api-key "good", and 401 otherwise. That lets Test connection be checked for success,
 * bad credentials, a wrong path and an unreachable host, in both modes. The first test also checks
 * that Apply and Close puts the DrateNor key in encrypted secure storage and not in the preference
 * store.
 */
package io.dratenor.scanner.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dratenor.scanner.eclipse.preferences.ScannerPreferencePage;
import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;

import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The DrateNor Scanner preference page (J7). */
public class PreferencePageTest {

    static final String PAGE = "dratenor.scanner.preferences.main";

    TestBackend backend;
    PreferenceDialog dialog;
    ScannerPreferencePage page;

    @BeforeEach
    void setUp() throws Exception {
        // Either header is accepted, so one route serves both BTP and DrateNor mode.
        backend = new TestBackend().answer("GET /api/v1/me", r -> "Bearer good".equals(r.headers().get("authorization"))
                || "good".equals(r.headers().get("x-api-key"))
                ? new TestBackend.Answer(200, "{\"user\":\"dev\",\"tenant\":\"t1\"}")
                : new TestBackend.Answer(401, "{\"message\":\"bad secret\"}"));
        // The token is empty so the page opens without a secret. The profile is QUICK, so choosing
        // index 3 later visibly changes it, to FULL.
        Ui.configure(ScannerPreferences.MODE_BTP, backend.url(), "");
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_SCAN_PROFILE, "QUICK");
        dialog = PreferencesUtil.createPreferenceDialogOn(Ui.window().getShell(), PAGE, new String[] { PAGE }, null);
        // With blocking off, open() returns at once, so the test keeps driving the dialog on the
        // same thread.
        dialog.setBlockOnOpen(false);
        dialog.open();
        page = (ScannerPreferencePage) dialog.getSelectedPage();
    }

    @AfterEach
    void tearDown() {
        backend.close();
        Ui.closeDialogs();
    }

    @SuppressWarnings("unchecked")
    <T> T field(String name) throws Exception {
        var f = ScannerPreferencePage.class.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(page);
    }

    Text text(String editorField) throws Exception {
        // A StringFieldEditor returns its text control for a given parent composite. The parent
        // field is found by name, for example backendUrlEditor → backendUrlParent.
        return ((StringFieldEditor) field(editorField)).getTextControl(field(editorField.replace("Editor", "Parent")));
    }

    static Control find(Composite parent, String label) {
        for (Control c : parent.getChildren()) {
            // Matches the button text exactly and returns the first match, depth first.
            if (c instanceof Button b && b.getText().equals(label)) return c;
            if (c instanceof Composite k && find(k, label) != null) return find(k, label);
        }
        return null;
    }

    void chooseMode(String radioLabel) {
        Button radio = (Button) find(dialog.getShell(), radioLabel);
        // Every sibling of the radio button is cast to Button. setSelection sends no event, so
        // Selection is fired by hand for the page to react to the mode change.
        for (Control sibling : radio.getParent().getChildren()) ((Button) sibling).setSelection(sibling == radio);
        radio.notifyListeners(SWT.Selection, new Event());
    }

    String testConnection() {
        // The result dialog's answer is set up before the button is pressed.
        Ui.Dialog result = Ui.answer("DrateNor Scanner", "OK");
        Ui.press(dialog.getShell(), "Test connection");
        Ui.waitUntil("the connection result", () -> result.seen, 20);
        return result.text;
    }

    @Test
    void modeEnablesOnlyItsFieldsAndOkKeepsSecretsInSecureStorage() throws Exception {
        assertTrue(text("backendUrlEditor").isEnabled());
        assertTrue(this.<Text>field("apiTokenText").isEnabled());
        assertFalse(text("dratenorUrlEditor").isEnabled());
        assertFalse(this.<Text>field("dratenorKeyText").isEnabled());

        chooseMode("DrateNor (send source to Management Console)");
        assertFalse(text("backendUrlEditor").isEnabled());
        assertFalse(this.<Text>field("apiTokenText").isEnabled());
        assertTrue(text("dratenorUrlEditor").isEnabled());
        assertTrue(this.<Text>field("dratenorKeyText").isEnabled());

        text("dratenorUrlEditor").setText("http://localhost:9/");
        this.<Text>field("dratenorKeyText").setText("k-7");
        Combo profile = field("profileCombo");
        // Index 3 is the entry saved as "FULL", as the assertion after Apply and Close shows.
        profile.select(3);
        profile.notifyListeners(SWT.Selection, new Event());
        Text timeout = timeoutText();
        // Shows that 241 and 0 are rejected and 240 is accepted.
        type(timeout, "241");
        assertFalse(page.isValid());
        type(timeout, "0");
        assertFalse(page.isValid());
        type(timeout, "240");
        assertTrue(page.isValid());
        Ui.press(dialog.getShell(), "Apply and Close");

        assertEquals(ScannerPreferences.MODE_DRATENOR, ScannerPreferences.mode());
        assertEquals("http://localhost:9", ScannerPreferences.dratenorUrl());
        assertEquals("k-7", ScannerPreferences.dratenorApiKey());
        // The key is encrypted under the secure-storage node /dratenor/scanner, and the plain
        // preference store holds no copy.
        assertTrue(SecurePreferencesFactory.getDefault().node("/dratenor/scanner").isEncrypted("dratenor.api.key"));
        assertFalse(ScannerPreferences.store().contains("dratenor.api.key"));
        assertEquals("FULL", ScannerPreferences.scanProfile());
        assertEquals(240, ScannerPreferences.pollTimeoutMinutes());
    }

    /** Types into a field as a user does: the text, then a key release (field editors validate on it). */
    static void type(Text text, String value) {
        text.setText(value);
        text.notifyListeners(SWT.KeyUp, new Event());
    }

    Text timeoutText() throws Exception {
        // The timeout field is not a named field of the page. It is taken from the inherited
        // private "fields" list as the first IntegerFieldEditor. Its text control is requested
        // with backendUrlParent as parent, so it must live on that composite.
        for (var f : org.eclipse.jface.preference.FieldEditorPreferencePage.class.getDeclaredFields()) {
            if (f.getName().equals("fields")) {
                f.setAccessible(true);
                for (Object e : (java.util.List<?>) f.get(page)) {
                    if (e instanceof org.eclipse.jface.preference.IntegerFieldEditor i) return i.getTextControl(field("backendUrlParent"));
                }
            }
        }
        throw new AssertionError("no timeout field");
    }

    @Test
    void testConnectionShowsTheBackendAnswerOrItsOwnErrorInBothModes() throws Exception {
        this.<Text>field("apiTokenText").setText("good");
        // The success text is built from the /me answer: user "dev" and tenant "t1".
        assertEquals("Connected - dev @ t1", testConnection());
        this.<Text>field("apiTokenText").setText("bad");
        assertEquals("Invalid or revoked credentials (API key / token).", testConnection());
        // The appended path has no route, so TestBackend answers 404 "no route".
        text("backendUrlEditor").setText(backend.url() + "/wrong");
        assertTrue(testConnection().startsWith("Endpoint not found"));
        // Nothing listens on port 1 here, so the connection fails.
        text("backendUrlEditor").setText("http://localhost:1");
        assertEquals("Cannot connect - check the URL and that the server is reachable.", testConnection());

        chooseMode("DrateNor (send source to Management Console)");
        text("dratenorUrlEditor").setText(backend.url());
        this.<Text>field("dratenorKeyText").setText("good");
        assertEquals("Connected - dev @ t1", testConnection());
        // The latest /me request carried the DrateNor key in x-api-key.
        assertEquals("good", backend.requests("GET /api/v1/me").get(backend.requests("GET /api/v1/me").size() - 1).headers().get("x-api-key"));
    }
}
