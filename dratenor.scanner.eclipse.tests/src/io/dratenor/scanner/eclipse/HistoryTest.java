/*
 * Checks the History toolbar action of the Findings view. It asks the backend for recent scans
 * with limit=100, lists them in a dialog, and loading the picked entry fills the header and rows
 * from that scan's findings. It then checks how a finding of a loaded scan opens. The finding
 * names ZJ1_DEMO, so while only another object's editor is open, a hint appears and that editor's
 * selection stays empty. Once a ZJ1_DEMO editor exists, the same row opens there at its line.
 */
package io.dratenor.scanner.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;
import io.dratenor.scanner.eclipse.views.FindingsView;

import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The scan history of the Findings view's toolbar (J8). */
public class HistoryTest {

    TestBackend backend;

    @AfterEach
    void tearDown() {
        backend.close();
        Ui.page().closeAllEditors(false);
        Ui.closeDialogs();
    }

    @Test
    void historyListsRecentScansAndLoadsThePickedOne() throws Exception {
        // The entry's counts critical 1, high 0, medium 2, low 0 must show as "C1/H0/M2/L0". The
        // findings route uses the same scanId as the list entry.
        backend = new TestBackend()
                .answer("GET /api/v1/scans", 200, "[{\"scanId\":\"5ca11ab1e-old\",\"objectName\":\"ZOLD\",\"status\":\"COMPLETED\","
                        + "\"critical\":1,\"high\":0,\"medium\":2,\"low\":0,\"createdAt\":\"2026-12-01T10:00:00Z\"}]")
                .answer("GET /api/v1/scans/5ca11ab1e-old/findings", 200, "[" + EditorScanTest.finding("CRITICAL", "7") + "]");
        Ui.configure(ScannerPreferences.MODE_DRATENOR, backend.url(), "key-1");
        FindingsView view = (FindingsView) Ui.page().showView(FindingsView.ID);

        // The callback selects row 0 of the first Table in the dialog shell before OK is chosen,
        // so that entry is the one loaded.
        Ui.Dialog list = Ui.answer("DrateNor - recent scans", "OK", shell -> {
            Table t = (Table) find(shell);
            t.setSelection(0);
        });
        for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
            // The action is found among the toolbar items by its text "History" and run directly,
            // without a click.
            if (item instanceof ActionContributionItem a && "History".equals(a.getAction().getText())) a.getAction().run();
        }
        Ui.waitUntil("the history dialog", () -> list.seen, 20);
        assertTrue(list.text.contains("ZOLD") && list.text.contains("COMPLETED  ·  C1/H0/M2/L0  ·  2026-12-01T10:00:00Z"), list.text);
        // The query string must be exactly "limit=100"; requests() matches on the path only.
        assertEquals("limit=100", backend.requests("GET /api/v1/scans").get(0).query());

        // The header uses the first eight characters of the scanId ("5ca11ab1") and keeps
        // "findings" unchanged for a count of 1.
        assertEquals("ZOLD · scan 5ca11ab1 · 1 findings (1 CRITICAL, 0 HIGH)", EditorScanTest.awaitHeader("ZOLD · scan"));
        assertEquals(List.of("CRITICAL 7"), EditorScanTest.rows(view));

        // A loaded scan has no ADT URIs: its finding (of ZJ1_DEMO) opens in that object's editor only, not in another's.
        ITextEditor other = (ITextEditor) IDE.openEditor(Ui.page(), Ui.file("J8/ZOTHER.abap", "REPORT zother.\nWRITE 'x'.\n"));
        Ui.Dialog hint = Ui.answer("DrateNor Scanner", "OK");
        TreeScanTest.openFirstRow(view);
        Ui.waitUntil("the hint", () -> hint.seen, 10);
        assertTrue(hint.text.startsWith("Could not open ZJ1_DEMO in ADT"), hint.text);
        // A selection of length zero shows that the other object's editor was not used for the
        // finding.
        assertEquals(0, ((ITextSelection) other.getSelectionProvider().getSelection()).getLength());
        ITextEditor own = (ITextEditor) IDE.openEditor(Ui.page(), Ui.file("J8/ZJ1_DEMO.abap", "REPORT zj1_demo.\n\n\n\n\n\nBREAK-POINT.\n"));
        TreeScanTest.openFirstRow(view);
        assertEquals(6, ((ITextSelection) own.getSelectionProvider().getSelection()).getStartLine());
    }

    /**
     * Depth-first search that returns the first Table found, or null. On a hit inside a child it
     * calls find(k) a second time to return it.
     */
    private static org.eclipse.swt.widgets.Control find(org.eclipse.swt.widgets.Composite parent) {
        for (var c : parent.getChildren()) {
            if (c instanceof Table) return c;
            if (c instanceof org.eclipse.swt.widgets.Composite k && find(k) != null) return find(k);
        }
        return null;
    }
}
