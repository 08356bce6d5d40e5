/*
 * Runs scans of the open editor through the workbench scan command against a local TestBackend,
 * then checks what the backend received and what the Findings view shows. setUp registers the
 * routes every test starts from: a submit that returns SCAN_ID, a status poll that reports RUNNING
 * once and COMPLETED after that, a findings list, and a cancel route. Each test replaces single
 * routes, because answer overwrites the entry for the same key. The view's private header label
 * and table are read by reflection. awaitHeader waits until the header starts with a prefix,
 * because the view changes after the scan job ends.
 */
package io.dratenor.scanner.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;
import io.dratenor.scanner.eclipse.views.FindingsView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Scans of the open editor (J1, J2) and how a scan job ends on errors (J12). */
public class EditorScanTest {

    /**
     * Four ABAP lines. The selection test sends only the part that starts at "CALL".
     */
    static final String SOURCE = "REPORT zj1_demo.\nDATA lv_cmd TYPE c LENGTH 80.\nCALL 'SYSTEM' ID 'COMMAND' FIELD lv_cmd.\nBREAK-POINT.\n";
    static final String SCAN_ID = "abcdef1234567890";
    /**
     * The four findings are listed out of order (LOW 9, CRITICAL 5, HIGH 3, CRITICAL 2), so
     * sorting by severity and then line is visible in the view: CRITICAL 2, CRITICAL 5, HIGH 3,
     * LOW 9.
     */
    static final String FINDINGS = "[" + finding("LOW", "9") + "," + finding("CRITICAL", "5") + ","
            + finding("HIGH", "3") + "," + finding("CRITICAL", "2") + "]";

    TestBackend backend;
    IFile file;

    /**
     * Builds one finding as JSON, with lineNumber sent as a string and the title set to the
     * severity plus " issue". HistoryTest and TreeScanTest reuse it.
     */
    static String finding(String severity, String line) {
        return "{\"objectName\":\"ZJ1_DEMO\",\"severity\":\"" + severity + "\",\"lineNumber\":\"" + line
                + "\",\"issueTitle\":\"" + severity + " issue\",\"issueType\":\"T\",\"status\":\"OPEN\"}";
    }

    @BeforeEach
    void setUp() throws Exception {
        // The cancel route answers 204 with an empty body, which TestBackend sends with no
        // response body at all.
        backend = new TestBackend()
                .answer("POST /api/v1/scans", 200, "{\"scanId\":\"" + SCAN_ID + "\"}")
                .answer("GET /api/v1/scans/" + SCAN_ID + "/findings", 200, FINDINGS)
                .answer("POST /api/v1/scans/" + SCAN_ID + "/cancel", 204, "");
        // With running = 1, the first poll reads RUNNING and the second reads COMPLETED, so every
        // scan goes through at least one repeat poll.
        completeAfterPolls(1);
        file = Ui.file("J1/ZJ1_DEMO.abap", SOURCE);
        // Auto-show is on by default, so the view becomes the active part. The selection test
        // turns it off.
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_AUTO_SHOW_VIEW, true);
    }

    @AfterEach
    void tearDown() {
        backend.close();
        Ui.page().closeAllEditors(false);
        Ui.closeDialogs();
    }

    /** Answers RUNNING to the first {@code running} polls, COMPLETED after. */
    void completeAfterPolls(int running) {
        // The counter is captured by the route lambda, so it counts across requests. Calling this
        // again replaces the route and starts a fresh counter; with Integer.MAX_VALUE every poll
        // answers RUNNING.
        AtomicInteger polls = new AtomicInteger();
        backend.answer("GET /api/v1/scans/" + SCAN_ID, r -> new TestBackend.Answer(200, polls.getAndIncrement() < running
                ? "{\"status\":\"RUNNING\",\"phase\":\"HIGH\",\"progress\":40,\"completed\":0,\"total\":1}"
                : "{\"status\":\"COMPLETED\",\"progress\":100,\"completed\":1,\"total\":1}"));
    }

    static FindingsView view() {
        return (FindingsView) Ui.page().findView(FindingsView.ID);
    }

    static String header(FindingsView view) throws Exception {
        // Depends on FindingsView keeping a private field named "header". Renaming that field
        // breaks these tests.
        var f = FindingsView.class.getDeclaredField("header");
        f.setAccessible(true);
        return ((Label) f.get(view)).getText();
    }

    static List<String> rows(FindingsView view) throws Exception {
        var f = FindingsView.class.getDeclaredField("viewer");
        f.setAccessible(true);
        Table t = ((org.eclipse.jface.viewers.TableViewer) f.get(view)).getTable();
        List<String> out = new ArrayList<>();
        // Each row becomes column 0, a space, then column 1, for example "CRITICAL 2". This
        // assumes the severity column comes first and the line column second.
        for (TableItem i : t.getItems()) out.add(i.getText(0) + " " + i.getText(1));
        return out;
    }

    /** Waits for the Findings view's header to start with {@code prefix}. */
    static String awaitHeader(String prefix) {
        Ui.waitUntil("the findings header " + prefix, () -> {
            // Any exception while reading the header counts as "not yet", so a view or label that
            // is not ready yet only delays the wait.
            try { return view() != null && header(view()).startsWith(prefix); } catch (Exception e) { return false; }
        }, 20);
        // Reads the header once more after the wait. A reflection failure here becomes an
        // AssertionError.
        try { return header(view()); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    void btpScanSendsTheEditorTextAndShowsFindingsBySeverityThenLine() throws Exception {
        Ui.configure(ScannerPreferences.MODE_BTP, backend.url(), "tok-1");
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_SCAN_PROFILE, "FULL");
        IDE.openEditor(Ui.page(), file);
        Ui.execute(Ui.SCAN_COMMAND);
        assertEquals(IStatus.OK, Ui.awaitScanResult(30).getSeverity());

        TestBackend.Request submit = backend.requests("POST /api/v1/scans").get(0);
        // Header names are lower-case because TestBackend lower-cases keys. In BTP mode the token
        // goes in as a Bearer authorization header.
        assertEquals("Bearer tok-1", submit.headers().get("authorization"));
        assertEquals("ECLIPSE", submit.headers().get("x-dratenor-source"));
        assertEquals("ZJ1_DEMO", submit.json().get("objectName").getAsString());
        assertEquals(SOURCE, submit.json().get("source").getAsString());
        assertEquals("FULL", submit.json().get("profile").getAsString());
        // A BTP submit carries no objectType. The DrateNor-mode test expects one ("PROGRAM").
        assertFalse(submit.json().has("objectType"));

        // Shows how the header is built: object name, the first eight characters of SCAN_ID
        // ("abcdef12"), the total of 4, and counts for CRITICAL (2) and HIGH (1) only. The LOW
        // finding is counted in the total but is not named.
        assertEquals("ZJ1_DEMO · scan abcdef12 · 4 findings (2 CRITICAL, 1 HIGH)", awaitHeader("ZJ1_DEMO · scan"));
        assertEquals(List.of("CRITICAL 2", "CRITICAL 5", "HIGH 3", "LOW 9"), rows(view()));
        // Because auto-show is on, the Findings view ends up as the active part.
        assertSame(view(), Ui.page().getActivePart());
    }

    @Test
    void onlyTheSelectionIsSentAndTheViewStaysBehindWhenAutoOpenIsOff() throws Exception {
        Ui.configure(ScannerPreferences.MODE_BTP, backend.url(), "tok-1");
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_AUTO_SHOW_VIEW, false);
        // Empty findings replace the setUp list, so the header shows "0 findings" and adds the
        // profile hint.
        backend.answer("GET /api/v1/scans/" + SCAN_ID + "/findings", 200, "[]");
        ITextEditor editor = (ITextEditor) IDE.openEditor(Ui.page(), file);
        // The selection starts at "CALL" and spans 13 characters, exactly "CALL 'SYSTEM'". The
        // submitted source must equal that substring, not the whole file.
        editor.selectAndReveal(SOURCE.indexOf("CALL"), "CALL 'SYSTEM'".length());
        Ui.execute(Ui.SCAN_COMMAND);
        assertEquals(IStatus.OK, Ui.awaitScanResult(30).getSeverity());

        assertEquals("CALL 'SYSTEM'", backend.requests("POST /api/v1/scans").get(0).json().get("source").getAsString());
        String header = awaitHeader("ZJ1_DEMO · scan");
        // With no findings, the header ends with a hint that points at the Full profile in
        // Preferences.
        assertTrue(header.endsWith("0 findings (0 CRITICAL, 0 HIGH)  - try the Full profile in Preferences for deeper coverage"), header);
        assertNotSame(view(), Ui.page().getActivePart());
    }

    @Test
    void drateNorScanSendsTheTypeAndCancellingTheJobCancelsTheServerScan() throws Exception {
        Ui.configure(ScannerPreferences.MODE_DRATENOR, backend.url(), "key-1");
        // Every poll answers RUNNING, so the job is still polling when it is cancelled.
        completeAfterPolls(Integer.MAX_VALUE);
        IDE.openEditor(Ui.page(), file);
        Ui.execute(Ui.SCAN_COMMAND);
        // Waits for the first status poll, so the submit has already returned SCAN_ID before the
        // job is cancelled. The cancel route asserted below includes that ID.
        Ui.waitUntil("the first poll", () -> !backend.requests("GET /api/v1/scans/" + SCAN_ID).isEmpty(), 20);
        for (Job j : Job.getJobManager().find(null)) {
            // The job is found by its display name. If the name changes, nothing is cancelled and
            // the CANCEL assertion times out or fails.
            if (j.getName().equals("Scanning ZJ1_DEMO with DrateNor")) j.cancel();
        }
        assertEquals(IStatus.CANCEL, Ui.awaitScanResult(10).getSeverity());

        TestBackend.Request submit = backend.requests("POST /api/v1/scans").get(0);
        assertEquals("key-1", submit.headers().get("x-api-key"));
        assertEquals("PROGRAM", submit.json().get("objectType").getAsString());
        // Exactly one cancel request for this scan ID reaches the backend.
        assertEquals(1, backend.requests("POST /api/v1/scans/" + SCAN_ID + "/cancel").size());
    }

    @Test
    void failuresEndTheJobWithTheirHints() throws Exception {
        Ui.configure(ScannerPreferences.MODE_BTP, backend.url(), "tok-1");
        IDE.openEditor(Ui.page(), file);
        // Each answer call replaces the submit route, so successive failure() calls see 401, 413
        // and 500. Only the 500 case passes the server's message through as is.
        backend.answer("POST /api/v1/scans", 401, "{\"message\":\"revoked\"}");
        assertEquals("Submit failed: invalid or revoked API key - check Preferences → DrateNor Scanner.", failure());
        backend.answer("POST /api/v1/scans", 413, "{\"message\":\"too big\"}");
        assertEquals("Submit failed: the source is too large for the server.", failure());
        backend.answer("POST /api/v1/scans", 500, "{\"message\":\"database down\"}");
        assertEquals("Submit failed: database down", failure());

        // The submit succeeds again, so failures now come from the poll: first a FAILED status,
        // then a 404 on the status path.
        backend.answer("POST /api/v1/scans", 200, "{\"scanId\":\"" + SCAN_ID + "\"}");
        backend.answer("GET /api/v1/scans/" + SCAN_ID, 200, "{\"status\":\"FAILED\"}");
        assertEquals("Scan FAILED on server (id=" + SCAN_ID + ")", failure());
        backend.answer("GET /api/v1/scans/" + SCAN_ID, 404, "");
        assertTrue(failure().startsWith("Poll failed: endpoint not found"));

        // Mode is BTP, so changing the backend URL to a port with no listener turns the next
        // submit into a connection failure.
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_BACKEND_URL, "http://localhost:" + closedPort());
        assertEquals("Submit failed: cannot connect - check the URL in Preferences and that the server is reachable.", failure());
    }

    /**
     * Runs one scan and takes its final status. It closes dialogs so they do not block the next
     * run, and asserts ERROR, with the message shown if the assertion fails. That message is what
     * it returns.
     */
    private String failure() throws Exception {
        Ui.execute(Ui.SCAN_COMMAND);
        IStatus status = Ui.awaitScanResult(30);
        Ui.closeDialogs();
        assertEquals(IStatus.ERROR, status.getSeverity(), status.getMessage());
        return status.getMessage();
    }

    private static int closedPort() throws Exception {
        // Binds a free port and closes the socket when the try block ends, so nothing listens on
        // the returned port afterwards.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
