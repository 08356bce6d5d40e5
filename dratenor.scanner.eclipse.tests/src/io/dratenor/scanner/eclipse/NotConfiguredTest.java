/*
 * Checks that plugin.xml registers the scan command with ScanHandler as its handler, the
 * preference page, and the Findings view. It also checks that a scan without credentials prompts
 * with what is missing and then opens the preference dialog. The view's private configBanner is
 * read by reflection. It follows the scan-mode preference: BTP mode lacks only the token here,
 * while DrateNor mode lacks both URL and key.
 */
package io.dratenor.scanner.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dratenor.scanner.eclipse.handlers.ScanHandler;
import io.dratenor.scanner.eclipse.preferences.ScannerPreferencePage;
import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;
import io.dratenor.scanner.eclipse.views.FindingsView;

import org.eclipse.core.commands.Command;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The contributions of plugin.xml, reached through the workbench, and the not-configured gate (J6). */
public class NotConfiguredTest {

    @AfterEach
    void tearDown() {
        Ui.closeDialogs();
    }

    @Test
    void contributionsAreRegistered() throws Exception {
        Command command = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(Ui.SCAN_COMMAND);
        assertEquals("Scan with DrateNor", command.getName());
        // isHandled must be true, so a handler is bound to the command.
        assertTrue(command.isHandled());
        // The handler class comes from the extension registry, not from a handler instance.
        assertEquals(ScanHandler.class.getName(), handlerClass());
        IPreferenceNode node = PlatformUI.getWorkbench().getPreferenceManager().find("dratenor.scanner.preferences.main");
        assertEquals("DrateNor Scanner", node.getLabelText());
        // createPage must run before getPage, which returns the page the node built.
        node.createPage();
        assertInstanceOf(ScannerPreferencePage.class, node.getPage());
        assertInstanceOf(FindingsView.class, Ui.page().showView(FindingsView.ID));
    }

    private static String handlerClass() {
        for (var e : org.eclipse.core.runtime.Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.handlers")) {
            // The first org.eclipse.ui.handlers element for the command id wins. Returns null when
            // there is none, which fails the assertEquals.
            if (Ui.SCAN_COMMAND.equals(e.getAttribute("commandId"))) return e.getAttribute("class");
        }
        return null;
    }

    @Test
    void scanWithoutTokenAsksToConfigureAndBannerNamesWhatIsMissing() throws Exception {
        // A BTP URL is set and the token is empty, so the API token is the only missing item.
        Ui.configure(ScannerPreferences.MODE_BTP, "http://localhost:1", "");
        // Both dialog answers are set up before the command runs. The prompt is confirmed with OK
        // and the preference dialog that follows is cancelled.
        Ui.Dialog prompt = Ui.answer("DrateNor Scanner not configured", "OK");
        Ui.Dialog prefs = Ui.answer("Preferences", "Cancel");
        Ui.execute(Ui.SCAN_COMMAND);
        Ui.waitUntil("the preference dialog", () -> prefs.seen, 10);
        assertTrue(prompt.text.contains("Missing: API token."), prompt.text);
        assertTrue(prefs.text.contains("Connection settings for the DrateNor ABAP Scanner backend."), prefs.text);

        FindingsView view = (FindingsView) Ui.page().showView(FindingsView.ID);
        Ui.pump(300);
        String banner = bannerText(view);
        assertTrue(banner.contains("DrateNor Scanner is not configured. Missing: API token."), banner);

        // Switching the mode without setting a DrateNor URL or key must change the banner to name
        // both.
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_SCAN_MODE, ScannerPreferences.MODE_DRATENOR);
        Ui.pump(300);
        assertTrue(bannerText(view).contains("Missing: DrateNor URL + DrateNor API key."), bannerText(view));
    }

    private static String bannerText(FindingsView view) throws Exception {
        var f = FindingsView.class.getDeclaredField("configBanner");
        f.setAccessible(true);
        Composite banner = (Composite) f.get(view);
        StringBuilder sb = new StringBuilder();
        // Only a visible banner contributes its Label texts. A hidden banner yields "", which
        // fails the contains checks.
        if (banner.isVisible()) for (Control c : banner.getChildren()) if (c instanceof Label l) sb.append(l.getText());
        return sb.toString();
    }
}
