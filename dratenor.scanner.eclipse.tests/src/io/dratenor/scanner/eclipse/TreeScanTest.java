/*
 * Runs scans started from the Project Explorer on the sample ABAP project ZSEC_DEMO, imported into
 * the workspace from the directory named by the sampleProject system property. Tests select a
 * resource in the explorer, run the scan command, and check the confirm dialog text, the submit or
 * batch body and the Findings header. For a single object they also check that double-clicking its
 * finding opens the file at the finding's lines. A single program goes to /api/v1/scans, the
 * Programs folder in BTP mode to /api/v1/batches, and a function group in DrateNor mode to
 * /api/v1/scans/batch. The last test evaluates the plugin's Project Explorer popup visibleWhen
 * expression directly against resources.
 */
package io.dratenor.scanner.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;
import io.dratenor.scanner.eclipse.views.FindingsView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.Expression;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.navigator.CommonNavigator;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;

/** Scans started from the Project Explorer through the ADT stand-in (J3, J4, J5, J9, J10). */
public class TreeScanTest {

    /**
     * Folder prefix inside the project that member() puts before each relative path.
     */
    static final String LIBRARY = "ZSEC_DEMO/Source Code Library/";

    TestBackend backend;
    IProject project;

    @BeforeEach
    void setUp() throws Exception {
        project = ResourcesPlugin.getWorkspace().getRoot().getProject("ZSEC_DEMO");
        // The import runs only when the project is absent, so later tests reuse the same workspace
        // project.
        if (!project.exists()) {
            Path copy = Files.createTempDirectory("abap").resolve("ZSEC_DEMO");
            Path sample = Path.of(System.getProperty("sampleProject"));
            try (Stream<Path> files = Files.walk(sample)) {
                // Files.walk lists a directory before its contents, so each target directory is
                // created, by Files.copy of the directory, before its files. The root relativizes
                // to "" and maps to copy itself.
                for (Path p : files.toList()) Files.copy(p, copy.resolve(sample.relativize(p).toString()));
            }
            // The description comes from the copied .project file, and the project name in it must
            // be ZSEC_DEMO to match getProject above.
            project.create(ResourcesPlugin.getWorkspace().loadProjectDescription(
                    IPath.fromOSString(copy.resolve(".project").toString())), null);
        }
        project.open(null);
        backend = new TestBackend();
        // Function-group includes are off by default. Only the function-group test turns them on.
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_SCAN_FG_INCLUDES, false);
    }

    @AfterEach
    void tearDown() {
        backend.close();
        Ui.page().closeAllEditors(false);
        Ui.closeDialogs();
    }

    IResource member(String path) {
        return project.findMember(LIBRARY + path);
    }

    /** Selects {@code resource} in the Project Explorer and makes the explorer the active part. */
    static void select(IResource resource) throws Exception {
        CommonNavigator nav = (CommonNavigator) Ui.page().showView(IPageLayout.ID_PROJECT_EXPLORER);
        nav.selectReveal(new StructuredSelection(resource));
        Ui.page().activate(nav);
        Ui.pump(300);
    }

    static String content(IResource r) throws Exception {
        try (var in = ((IFile) r).getContents()) {
            // Decodes with the file's own charset, so the comparison with the submitted source
            // does not depend on encoding.
            return new String(in.readAllBytes(), ((IFile) r).getCharset());
        }
    }

    /**
     * One scan ID whose first poll is already COMPLETED, with the given findings.
     */
    void singleScanAnswers(String findings) {
        backend.answer("POST /api/v1/scans", 200, "{\"scanId\":\"feedface0001\"}")
                .answer("GET /api/v1/scans/feedface0001", 200, "{\"status\":\"COMPLETED\"}")
                .answer("GET /api/v1/scans/feedface0001/findings", 200, findings);
    }

    @Test
    void objectPickedInTheTreeIsDownloadedConfirmedScannedAndItsFindingOpensAtItsLines() throws Exception {
        Ui.configure(ScannerPreferences.MODE_BTP, backend.url(), "tok-1");
        // The finding spans lines "10-11", which opening the row must turn into a two-line
        // selection.
        singleScanAnswers("[{\"objectName\":\"ZSEC_REPORT\",\"severity\":\"HIGH\",\"lineNumber\":\"10-11\",\"issueTitle\":\"t\"}]");
        IResource report = member("Programs/ZSEC_REPORT.abap");
        select(report);
        Ui.Dialog confirm = Ui.answer("Confirm Scan Submission", "Send for Analysis");
        Ui.execute(Ui.SCAN_COMMAND);
        assertEquals(IStatus.OK, Ui.awaitScanResult(30).getSeverity());

        // The confirm text shows the object name and the start of its source, ending in an
        // ellipsis, plus the backend URL it will go to.
        assertTrue(confirm.text.contains("ZSEC_REPORT | REPORT zsec_report. * Reads flights for a carrier …"), confirm.text);
        assertTrue(confirm.text.contains("will be sent to " + backend.url() + " for scanning"), confirm.text);
        var submit = backend.requests("POST /api/v1/scans").get(0).json();
        assertEquals("ZSEC_REPORT", submit.get("objectName").getAsString());
        // With no editor open, the submitted source equals the file's stored content.
        assertEquals(content(report), submit.get("source").getAsString());
        FindingsView view = (FindingsView) Ui.page().findView(FindingsView.ID);
        EditorScanTest.awaitHeader("ZSEC_REPORT · scan feedface · 1 findings");

        openFirstRow(view);
        // The wait ends when the active editor is a text editor with a non-empty selection, which
        // shows the finding was applied.
        Ui.waitUntil("the object's editor", () -> Ui.page().getActiveEditor() instanceof ITextEditor te
                && te.getSelectionProvider().getSelection() instanceof ITextSelection s && s.getLength() > 0, 10);
        ITextEditor editor = (ITextEditor) Ui.page().getActiveEditor();
        assertEquals(report, editor.getEditorInput().getAdapter(IFile.class));
        ITextSelection sel = (ITextSelection) editor.getSelectionProvider().getSelection();
        assertEquals(9, sel.getStartLine());
        assertEquals(10, sel.getEndLine());
    }

    /** Double-clicks the first row of the Findings view. */
    static void openFirstRow(FindingsView view) throws Exception {
        var f = FindingsView.class.getDeclaredField("viewer");
        f.setAccessible(true);
        Table table = ((org.eclipse.jface.viewers.TableViewer) f.get(view)).getTable();
        table.setSelection(0);
        // setSelection sends no event. DefaultSelection is fired by hand, as a double-click or
        // Enter would do, so the view opens the finding.
        table.notifyListeners(SWT.DefaultSelection, new Event());
    }

    @Test
    void cancelAtTheConfirmDialogSendsNothingAndAnOpenEditorsTextNeedsNoConfirm() throws Exception {
        Ui.configure(ScannerPreferences.MODE_BTP, backend.url(), "tok-1");
        singleScanAnswers("[]");
        IResource clean = member("Programs/ZSEC_CLEAN.abap");
        select(clean);
        Ui.Dialog confirm = Ui.answer("Confirm Scan Submission", "Cancel");
        Ui.execute(Ui.SCAN_COMMAND);
        // Cancel at the confirm dialog ends the job with CANCEL, and no submit reaches the
        // backend.
        assertEquals(IStatus.CANCEL, Ui.awaitScanResult(30).getSeverity());
        assertTrue(confirm.seen);
        assertTrue(backend.requests("POST /api/v1/scans").isEmpty());

        ITextEditor editor = (ITextEditor) org.eclipse.ui.ide.IDE.openEditor(Ui.page(), (IFile) clean);
        // Edits the document without saving. No confirm answer is set up for this second scan, and
        // the submitted source must be the edited, unsaved text.
        editor.getDocumentProvider().getDocument(editor.getEditorInput()).set("REPORT zsec_clean. \" edited, not saved");
        select(clean);
        Ui.execute(Ui.SCAN_COMMAND);
        assertEquals(IStatus.OK, Ui.awaitScanResult(30).getSeverity());
        assertEquals("REPORT zsec_clean. \" edited, not saved",
                backend.requests("POST /api/v1/scans").get(0).json().get("source").getAsString());
    }

    @Test
    void btpGroupScanSendsEveryProgramOfTheFolderAsOneBatch() throws Exception {
        Ui.configure(ScannerPreferences.MODE_BTP, backend.url(), "tok-1");
        // terminal true, with 3 of 3 completed, ends the batch polling after one status request.
        backend.answer("POST /api/v1/batches", 200, "{\"batchId\":\"b-1\"}")
                .answer("GET /api/v1/batches/b-1", 200, "{\"terminal\":true,\"completed\":3,\"total\":3,\"failed\":0}")
                .answer("GET /api/v1/batches/b-1/findings", 200, "[" + EditorScanTest.finding("CRITICAL", "13") + "]");
        select(member("Programs"));
        Ui.Dialog confirm = Ui.answer("Confirm Scan Submission", "Send for Analysis");
        Ui.execute(Ui.SCAN_COMMAND);
        assertEquals(IStatus.OK, Ui.awaitScanResult(30).getSeverity());

        // The Programs folder holds three programs, and the confirm text names that count.
        assertTrue(confirm.text.contains("Send 3 objects for analysis?"), confirm.text);
        var body = backend.requests("POST /api/v1/batches").get(0).json();
        // Names are compared as a set, so the order of the programs is not checked.
        assertEquals(Set.of("ZSEC_REPORT", "ZSEC_NATIVE", "ZSEC_CLEAN"), names(body.getAsJsonArray("programs")));
        for (JsonElement p : body.getAsJsonArray("programs")) {
            assertEquals("PROGRAM", p.getAsJsonObject().get("type").getAsString());
            // Each entry's source must equal the content of the file named by its "name".
            assertEquals(content(member("Programs/" + p.getAsJsonObject().get("name").getAsString() + ".abap")),
                    p.getAsJsonObject().get("source").getAsString());
        }
        assertEquals("Group scan - 3 objects - complete · 1 findings (1 CRITICAL, 0 HIGH)", EditorScanTest.awaitHeader("Group scan"));
    }

    @Test
    void drateNorGroupScanOfAFunctionGroupTakesIncludesOnlyWhenAsked() throws Exception {
        Ui.configure(ScannerPreferences.MODE_DRATENOR, backend.url(), "key-1");
        // With includes on, the group's include LZSEC_FGTOP is sent alongside the two function
        // modules.
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_SCAN_FG_INCLUDES, true);
        backend.answer("POST /api/v1/scans/batch", 200, "{\"scanId\":\"bbbb0002\"}")
                .answer("GET /api/v1/scans/bbbb0002", 200, "{\"status\":\"COMPLETED\"}")
                .answer("GET /api/v1/scans/bbbb0002/findings", 200, "[]");
        select(member("Function Groups/ZSEC_FG"));
        Ui.answer("Confirm Scan Submission", "Send for Analysis");
        Ui.execute(Ui.SCAN_COMMAND);
        assertEquals(IStatus.OK, Ui.awaitScanResult(30).getSeverity());
        var body = backend.requests("POST /api/v1/scans/batch").get(0).json();
        assertEquals(Set.of("Z_SEC_EXEC", "Z_SEC_READ", "LZSEC_FGTOP"), names(body.getAsJsonArray("programs")));
        // Only the first program's type is checked.
        assertEquals("FUNCTION", body.getAsJsonArray("programs").get(0).getAsJsonObject().get("type").getAsString());
        assertEquals("Group scan - 3 objects - complete · 0 findings (0 CRITICAL, 0 HIGH)", EditorScanTest.awaitHeader("Group scan"));

        ScannerPreferences.store().setValue(ScannerPreferences.KEY_SCAN_FG_INCLUDES, false);
        select(member("Function Groups/ZSEC_FG"));
        Ui.answer("Confirm Scan Submission", "Send for Analysis");
        Ui.execute(Ui.SCAN_COMMAND);
        assertEquals(IStatus.OK, Ui.awaitScanResult(30).getSeverity());
        // The second batch request (index 1) is made with includes off and carries only the two
        // function modules.
        assertEquals(Set.of("Z_SEC_EXEC", "Z_SEC_READ"), names(backend.requests("POST /api/v1/scans/batch").get(1).json().getAsJsonArray("programs")));
    }

    static Set<String> names(com.google.gson.JsonArray programs) {
        // Collects the "name" of each program into a set, so duplicate names would collapse.
        return programs.asList().stream().map(p -> p.getAsJsonObject().get("name").getAsString()).collect(Collectors.toSet());
    }

    @Test
    void menuIsOfferedOnScannableNodesOnly() throws Exception {
        Expression visibleWhen = null;
        // Finds this plugin's popup contribution for the Project Explorer and converts the first
        // child of its first command's visibleWhen into an Expression. If several match, the last
        // one wins.
        for (IConfigurationElement contribution : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.menus")) {
            if (contribution.getAttribute("locationURI").startsWith("popup:org.eclipse.ui.navigator.ProjectExplorer")
                    && contribution.getNamespaceIdentifier().equals("dratenor.scanner.eclipse")) {
                visibleWhen = ExpressionConverter.getDefault().perform(
                        contribution.getChildren("command")[0].getChildren("visibleWhen")[0].getChildren()[0]);
            }
        }
        IFile readme = Ui.file("Plain/notes/readme.txt", "text");
        IResource plainFolder = readme.getParent();
        select(member("Programs/ZSEC_REPORT.abap"));
        select(readme);
        // The expression must be true for a program file, the Programs folder, a function group
        // and its Function Modules folder.
        for (var c : List.of("Programs/ZSEC_REPORT.abap", "Programs", "Function Groups/ZSEC_FG", "Function Groups/ZSEC_FG/Function Modules")) {
            assertTrue(offered(visibleWhen, member(c)), c);
        }
        assertTrue(offered(visibleWhen, project.findMember("ZSEC_DEMO")), "expanded package");
        // It must be false for the .project file and for a folder that holds only a text file.
        assertFalse(offered(visibleWhen, project.findMember(".project")), ".project");
        assertFalse(offered(visibleWhen, plainFolder), "folder without ABAP objects");
    }

    static boolean offered(Expression visibleWhen, IResource element) throws Exception {
        // The context has no default variable. Only activeMenuSelection is set, holding the single
        // resource.
        EvaluationContext ctx = new EvaluationContext(null, List.of());
        ctx.addVariable("activeMenuSelection", new StructuredSelection(element));
        // Allows activating plugins, so property testers of plugins that are not yet active can be
        // evaluated.
        ctx.setAllowPluginActivation(true);
        // Only TRUE counts. FALSE and NOT_LOADED both mean the menu is not offered.
        return visibleWhen.evaluate(ctx) == EvaluationResult.TRUE;
    }
}
