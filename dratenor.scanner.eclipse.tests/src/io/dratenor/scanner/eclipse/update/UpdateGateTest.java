/*
 * Tests the update gate that reads version.json from the update site. Before each test a
 * TestBackend serves both the update site and the BTP scan API, the preferences point at it, and
 * an editor is opened on a one-line ABAP report. Each test calls publish to set the version
 * document and refresh UpdateChecker, then checks what the checker reports or what the scan
 * command does. Teardown publishes the installed version again before closing the server.
 */
package io.dratenor.scanner.eclipse.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dratenor.scanner.eclipse.TestBackend;
import io.dratenor.scanner.eclipse.Ui;
import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Version;

/** The version gate read from the update site's version.json (J11). */
public class UpdateGateTest {

    TestBackend site;

    @BeforeEach
    void setUp() throws Exception {
        // The scan answers let a scan run to the end: submit returns id 0123456789, the first poll
        // already reports COMPLETED, and the findings list is empty.
        site = new TestBackend()
                .answer("POST /api/v1/scans", 200, "{\"scanId\":\"0123456789\"}")
                .answer("GET /api/v1/scans/0123456789", 200, "{\"status\":\"COMPLETED\"}")
                .answer("GET /api/v1/scans/0123456789/findings", 200, "[]");
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_UPDATE_SITE, site.url() + "/");
        Ui.configure(ScannerPreferences.MODE_BTP, site.url(), "tok-1");
        IDE.openEditor(Ui.page(), Ui.file("J11/ZJ11.abap", "REPORT zj11.\n"));
    }

    @AfterEach
    void tearDown() {
        // A failed refresh keeps the last known versions, so the installed version is published
        // first; otherwise 99.0.0 would stay in force.
        publish("{\"latest\":\"" + UpdateChecker.installed() + "\"}");
        site.close();
        ScannerPreferences.store().setToDefault(ScannerPreferences.KEY_UPDATE_SITE);
        Ui.page().closeAllEditors(false);
        Ui.closeDialogs();
    }

    /**
     * The answer is set before refresh, so the assertions that follow see the new document.
     */
    void publish(String versionJson) {
        site.answer("GET /version.json", 200, versionJson);
        UpdateChecker.refresh();
    }

    @Test
    void versionDocumentKeepsWhatItCanReadAndDropsQualifiers() {
        // The ".beta" qualifier is dropped to give 1.2.0, and the unreadable minRequired becomes
        // null while the other fields are kept; a numeric latest or non-JSON text makes the whole
        // result null.
        VersionInfo vi = VersionInfo.parse("{ \"latest\": \"1.2.0.beta\", \"minRequired\": \"x.y\", \"updateSite\": \"https://u/\" }");
        assertEquals(new Version(1, 2, 0), vi.latest());
        assertNull(vi.minRequired());
        assertEquals("https://u/", vi.updateSite());
        assertEquals(new Version(1, 0, 0), VersionInfo.parse("{\"minRequired\":\"1.0\"}").minRequired());
        assertNull(VersionInfo.parse("{\"latest\": 2}"));
        assertNull(VersionInfo.parse("not json"));
        assertNull(VersionInfo.parse(null));
    }

    @Test
    void installedVersionIsComparedWithLatestAndMinRequired() {
        Version installed = UpdateChecker.installed();
        assertEquals("", installed.getQualifier());
        publish("{\"latest\":\"" + installed + "\",\"minRequired\":\"" + installed + "\"}");
        assertFalse(UpdateChecker.isUpdateAvailable());
        assertFalse(UpdateChecker.isUpdateRequired());
        // One micro above the installed version with no minRequired: an update is available but
        // not required.
        publish("{\"latest\":\"" + new Version(installed.getMajor(), installed.getMinor(), installed.getMicro() + 1) + "\"}");
        assertTrue(UpdateChecker.isUpdateAvailable());
        assertFalse(UpdateChecker.isUpdateRequired());
        publish("{\"latest\":\"99.0.0\",\"minRequired\":\"99.0.0\"}");
        assertTrue(UpdateChecker.isUpdateRequired());
        site.answer("GET /version.json", 404, "");
        UpdateChecker.refresh();
        assertTrue(UpdateChecker.isUpdateRequired(), "an unreachable site keeps the last known versions");
    }

    @Test
    void aNewerVersionBlocksTheScanAndUpdateNowHandsOverToP2() throws Exception {
        publish("{\"latest\":\"99.0.0\"}");
        // The watchers are set before execute, since display timers poll for each dialog while the
        // command runs; p2 then answers with either its update dialog or a no-update message.
        Ui.Dialog gate = Ui.answer("Update required to scan", "Update now");
        Ui.Dialog fallback = Ui.answer("Update DrateNor ABAP Scanner", "Cancel");
        Ui.Dialog noUpdate = Ui.answer("DrateNor ABAP Scanner", "OK");
        Ui.execute(Ui.SCAN_COMMAND);
        assertTrue(gate.text.contains("update to v99.0.0"), gate.text);
        Ui.waitUntil("p2's answer", () -> fallback.seen || noUpdate.seen, 60);
        // A blocked scan never reaches the backend.
        assertTrue(site.requests("POST /api/v1/scans").isEmpty());

        // With only the installed version published, the gate lets the scan through and exactly
        // one scan is posted.
        publish("{\"latest\":\"" + UpdateChecker.installed() + "\"}");
        Ui.execute(Ui.SCAN_COMMAND);
        assertEquals(IStatus.OK, Ui.awaitScanResult(30).getSeverity());
        assertEquals(1, site.requests("POST /api/v1/scans").size());
    }
}
