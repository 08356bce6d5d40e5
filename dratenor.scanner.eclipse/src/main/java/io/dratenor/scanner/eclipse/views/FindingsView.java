package io.dratenor.scanner.eclipse.views;

import io.dratenor.scanner.eclipse.Activator;
import io.dratenor.scanner.eclipse.api.ScannerApiClient;
import io.dratenor.scanner.eclipse.model.Finding;
import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class FindingsView extends ViewPart {

    public static final String ID = "dratenor.scanner.views.FindingsView";

    private Label header;
    private TableViewer viewer;

    /** Inline "not configured" banner shown when the scanner preferences are incomplete. */
    private Composite configBanner;
    private Color bannerBg;
    private Color bannerFg;

    /** Live listener so the banner updates as soon as Preferences are saved. */
    private IPropertyChangeListener prefsListener;

    /** Navigation context: the scanned ABAP project plus
     *  a (uppercased objectName → ADT URI) map. */
    private IProject scanProject;
    private Map<String, String> objectUris = Collections.emptyMap();

    @Override
    public void createPartControl(Composite parent) {
        parent.setLayout(new GridLayout(1, false));

        // --- Inline "not configured" banner (hidden when prefs are valid) ---
        bannerBg = new Color(parent.getDisplay(), new RGB(0xFF, 0xE6, 0xE6));
        bannerFg = new Color(parent.getDisplay(), new RGB(0xB0, 0x00, 0x00));
        configBanner = new Composite(parent, SWT.NONE);
        configBanner.setBackground(bannerBg);
        GridLayout bLayout = new GridLayout(3, false);
        bLayout.marginWidth = 8;
        bLayout.marginHeight = 6;
        configBanner.setLayout(bLayout);
        GridData bGd = new GridData(SWT.FILL, SWT.TOP, true, false);
        configBanner.setLayoutData(bGd);

        Label bIcon = new Label(configBanner, SWT.NONE);
        bIcon.setText("⚠");
        bIcon.setBackground(bannerBg);
        bIcon.setForeground(bannerFg);

        Label bMsg = new Label(configBanner, SWT.WRAP);
        bMsg.setBackground(bannerBg);
        bMsg.setForeground(bannerFg);
        bMsg.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        Button bBtn = new Button(configBanner, SWT.PUSH);
        bBtn.setText("Open Preferences");
        bBtn.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                PreferenceDialog d = PreferencesUtil.createPreferenceDialogOn(
                        getSite().getShell(),
                        "dratenor.scanner.preferences.main",
                        new String[]{ "dratenor.scanner.preferences.main" },
                        null);
                d.open();
                // Banner will refresh via the prefs listener; call anyway for instant feedback.
                refreshConfigBanner();
            }
        });

        // Stash the msg label so we can update its text without recreating the banner.
        configBanner.setData("msgLabel", bMsg);
        refreshConfigBanner();

        // Re-check the banner whenever any DrateNor preference changes.
        prefsListener = e -> parent.getDisplay().asyncExec(this::refreshConfigBanner);
        // The listener is registered on the plugin-wide store and must be removed in dispose, or
        // it keeps this disposed view reachable.
        Activator.getDefault().getPreferenceStore().addPropertyChangeListener(prefsListener);

        header = new Label(parent, SWT.NONE);
        header.setText("No scan yet. Right-click an ABAP object → Scan with DrateNor.");
        GridDataFactory.fillDefaults().grab(true, false).applyTo(header);

        viewer = new TableViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
        viewer.setContentProvider(ArrayContentProvider.getInstance());

        column("Severity", 80, f -> f.severity);
        column("Line", 60, f -> f.lineNumber == null ? "" : f.lineNumber);
        column("Object", 140, f -> f.objectName);
        column("Issue", 320, f -> f.issueTitle);
        column("Type", 140, f -> f.issueType);
        column("Status", 100, f -> f.status);

        Table t = viewer.getTable();
        t.setHeaderVisible(true);
        t.setLinesVisible(true);
        GridDataFactory.fillDefaults().grab(true, true).applyTo(t);

        viewer.setComparator(new ViewerComparator() {
            @Override
            public int compare(Viewer v, Object a, Object b) {
                Finding fa = (Finding) a, fb = (Finding) b;
                // Severity ranks run from CRITICAL (0) to INFO (4), unknown values are 5 and null
                // is 99, so known severities sort first and missing ones last.
                int s = sevOrder(fa.severity) - sevOrder(fb.severity);
                if (s != 0) return s;
                // Within the same severity, rows are ordered by line number; subtraction is used
                // because the line values are assumed small.
                return fa.lineAsInt() - fb.lineAsInt();
            }
            private int sevOrder(String s) {
                if (s == null) return 99;
                switch (s.toUpperCase()) {
                    case "CRITICAL": return 0;
                    case "HIGH": return 1;
                    case "MEDIUM": return 2;
                    case "LOW": return 3;
                    case "INFO": return 4;
                    default: return 5;
                }
            }
        });

        // Double-click a finding → open the scanned object in the ABAP editor and
        // reveal the finding's line(s).
        viewer.addDoubleClickListener(this::onDoubleClick);

        viewer.setInput(Collections.emptyList());

        Action historyAction = new Action("History") {
            @Override public void run() { openHistory(); }
        };
        historyAction.setToolTipText("Load a previous scan's findings (DrateNor scan history)");
        getViewSite().getActionBars().getToolBarManager().add(historyAction);
    }

    private void column(String title, int width, java.util.function.Function<Finding, String> getter) {
        TableViewerColumn col = new TableViewerColumn(viewer, SWT.NONE);
        col.getColumn().setText(title);
        col.getColumn().setWidth(width);
        col.setLabelProvider(new ColumnLabelProvider() {
            @Override public String getText(Object element) {
                String v = getter.apply((Finding) element);
                return v == null ? "" : v;
            }
        });
    }

    /** Captures the project and the objectName → ADT URI lookup used for navigation. */
    public void setNavigationContext(IProject project, Map<String, String> nameToUri) {
        this.scanProject = project;
        // A null map becomes an empty map so that lookups never need a null check.
        this.objectUris = (nameToUri == null) ? Collections.emptyMap() : nameToUri;
    }

    public void setFindings(String objectName, String scanId, List<Finding> findings) {
        // findings must not be null; an empty list shows zero counts and the hint about the Full
        // profile.
        // A history load can end after the view is closed, so a disposed header ends the update.
        if (header == null || header.isDisposed()) return;
        long crit = findings.stream().filter(f -> "CRITICAL".equalsIgnoreCase(f.severity)).count();
        long high = findings.stream().filter(f -> "HIGH".equalsIgnoreCase(f.severity)).count();
        String summary = String.format("%s · scan %s · %d findings (%d CRITICAL, %d HIGH)",
                objectName == null ? "(unknown)" : objectName,
                scanId == null ? "" : scanId.substring(0, Math.min(8, scanId.length())),
                findings.size(), crit, high);
        if (findings.isEmpty()) {
            summary += "  - try the Full profile in Preferences for deeper coverage";
        }
        header.setText(summary);
        viewer.setInput(findings);
        viewer.refresh();
    }

    /** Set findings for a multi-object group scan. Table replaces previous results. */
    public void setGroupFindings(String label, List<Finding> findings) {
        // Results can arrive after the view is closed, so a disposed header ends the update early.
        if (header == null || header.isDisposed()) return;
        long crit = findings.stream().filter(f -> "CRITICAL".equalsIgnoreCase(f.severity)).count();
        long high = findings.stream().filter(f -> "HIGH".equalsIgnoreCase(f.severity)).count();
        header.setText(String.format("%s · %d findings (%d CRITICAL, %d HIGH)",
                label == null ? "Group scan" : label, findings.size(), crit, high));
        viewer.setInput(findings);
        viewer.refresh();
    }

    /** Show a placeholder text while the scan is in progress. Table rows stay so
     *  the user can still see previous findings during a rescan. */
    public void markScanning(String objectName, String profile) {
        // objectName and profile are concatenated as given, so a null value shows up as the text
        // "null".
        if (header == null || header.isDisposed()) return;
        header.setText("Scanning " + objectName + " (profile: " + profile + ")...  " +
                "previous results shown below until new ones arrive");
    }

    @Override
    public void setFocus() {
        if (viewer != null) viewer.getControl().setFocus();
    }

    @Override
    public void dispose() {
        // Detach listeners + dispose custom colors before SWT tears the view down.
        if (prefsListener != null) {
            // The activator may already be stopped while the workbench shuts down, so failures
            // here are ignored.
            try { Activator.getDefault().getPreferenceStore().removePropertyChangeListener(prefsListener); }
            catch (Exception ignore) {}
        }
        if (bannerBg != null && !bannerBg.isDisposed()) bannerBg.dispose();
        if (bannerFg != null && !bannerFg.isDisposed()) bannerFg.dispose();
        // super.dispose() runs last, after the listener is detached and the colors are freed.
        super.dispose();
    }

    /** Show or hide the inline config banner based on whether the scanner is configured. */
    private void refreshConfigBanner() {
        if (configBanner == null || configBanner.isDisposed()) return;
        boolean configured = ScannerPreferences.isConfigured();
        boolean show = !configured;
        GridData gd = (GridData) configBanner.getLayoutData();
        // setVisible alone still reserves the banner's space; exclude removes it from the layout.
        gd.exclude = configured;
        configBanner.setVisible(show);
        Label msg = (Label) configBanner.getData("msgLabel");
        if (show) {
            msg.setText("DrateNor Scanner is not configured. "
                + "Missing: " + ScannerPreferences.whatIsMissing() + ". "
                + "Open Preferences to set the Backend URL and API token.");
        }
        // layout(true, true) recomputes the whole subtree so the table grows or shrinks when the
        // banner appears or disappears.
        configBanner.getParent().layout(true, true);
    }

    // --- scan history (DrateNor mode only) -------------------------------------

    /** Fetch the user's recent scans from DrateNor and let them load one's findings. */
    private void openHistory() {
        if (!ScannerPreferences.isDrateNorMode()) {
            infoBox("Scan history is available in DrateNor mode (Preferences → Working mode).");
            return;
        }
        Job.create("Loading DrateNor scan history", (IProgressMonitor m) -> {
            List<ScannerApiClient.ScanSummary> scans;
            try {
                // The network call runs in a background Job; the results and any error are passed
                // back to the UI thread through asyncExec.
                scans = new ScannerApiClient().listScans(100);
            } catch (Exception ex) {
                String msg = ex.getMessage();
                Display.getDefault().asyncExec(() -> infoBox("Could not load scan history: " + msg));
                // OK_STATUS is returned even on failure, because the error is already shown in a
                // dialog and an error status would report it a second time.
                return Status.OK_STATUS;
            }
            Display.getDefault().asyncExec(() -> showHistoryDialog(scans));
            return Status.OK_STATUS;
        }).schedule();
    }

    private void showHistoryDialog(List<ScannerApiClient.ScanSummary> scans) {
        if (scans.isEmpty()) { infoBox("No scans yet for this developer."); return; }
        org.eclipse.ui.dialogs.ListDialog dlg = new org.eclipse.ui.dialogs.ListDialog(getSite().getShell());
        dlg.setTitle("DrateNor - recent scans");
        dlg.setMessage("Pick a scan to load its findings:");
        dlg.setContentProvider(ArrayContentProvider.getInstance());
        dlg.setLabelProvider(new LabelProvider() {
            @Override public String getText(Object element) {
                ScannerApiClient.ScanSummary s = (ScannerApiClient.ScanSummary) element;
                return String.format("%-30s  %s  ·  C%d/H%d/M%d/L%d  ·  %s",
                        s.objectName() == null ? "(unknown)" : s.objectName(),
                        s.status() == null ? "" : s.status(),
                        s.critical(), s.high(), s.medium(), s.low(),
                        s.createdAt() == null ? "" : s.createdAt());
            }
        });
        dlg.setInput(scans);
        // A cancelled or empty selection leaves the current table unchanged.
        if (dlg.open() == org.eclipse.jface.window.Window.OK && dlg.getResult() != null && dlg.getResult().length > 0) {
            loadScan((ScannerApiClient.ScanSummary) dlg.getResult()[0]);
        }
    }

    private void loadScan(ScannerApiClient.ScanSummary s) {
        // The header shows "history" as the profile while the findings load, and the old rows stay
        // visible until then.
        markScanning(s.objectName(), "history");
        Job.create("Loading findings for " + s.objectName(), (IProgressMonitor m) -> {
            List<Finding> findings;
            try {
                findings = new ScannerApiClient().findings(s.scanId());
            } catch (Exception ex) {
                String msg = ex.getMessage();
                Display.getDefault().asyncExec(() -> infoBox("Could not load findings: " + msg));
                return Status.OK_STATUS;
            }
            Display.getDefault().asyncExec(() -> {
                // reset navigation context: old objectName→URI map no longer applies
                setNavigationContext(null, Collections.emptyMap());
                setFindings(s.objectName(), s.scanId(), findings);
            });
            return Status.OK_STATUS;
        }).schedule();
    }

    private void infoBox(String message) {
        MessageBox mb =
                new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
        mb.setText("DrateNor Scanner");
        mb.setMessage(message);
        mb.open();
    }

    /** Open the double-clicked finding's object in the ABAP editor and reveal its line(s). */
    private void onDoubleClick(org.eclipse.jface.viewers.DoubleClickEvent e) {
        IStructuredSelection sel = (IStructuredSelection) e.getSelection();
        Finding f = (Finding) sel.getFirstElement();
        if (f == null) return;

        // 1a) Fast path: ADT navigation service opens the object in its editor.
        String uri = (f.objectName == null) ? null : objectUris.get(f.objectName.toUpperCase());
        // adtOpen returning true only means navigate() was called; the editor may not exist yet,
        // which is why the line is revealed by polling.
        if (uri != null && scanProject != null && adtOpen(scanProject, uri)) {
            revealLineDeferred(f, 8); // ADT opens async -> poll until the editor is live
            return;
        }

        // 1b) The object happens to already be open as the active editor.
        IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null ? null
            : PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        IEditorPart editor = page == null ? null : page.getActiveEditor();
        ITextEditor te = resolveTextEditor(editor);
        if (te != null && revealLine(te, f, page, editor)) {
            return;
        }

        // 2) Nothing to open - tell the developer how to get there.
        MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
        mb.setText("DrateNor Scanner");
        mb.setMessage("Could not open " + (f.objectName == null ? "the object" : f.objectName)
                + " in ADT (is ABAP Development Tools installed and the project logged on?). "
                + "Open it in the ABAP editor, then double-click the finding to jump to its line(s).");
        mb.open();
    }

    /** ADT opens the object asynchronously after navigate() returns, so poll until
     *  the active editor can reveal the line. */
    private void revealLineDeferred(Finding f, int attemptsLeft) {
        // With the default of 8 attempts at 150 ms each, the editor gets about 1.2 seconds to
        // appear before polling gives up without telling the user.
        if (attemptsLeft <= 0 || viewer == null || viewer.getControl().isDisposed()) return;
        Display display = viewer.getControl().getDisplay();
        // timerExec runs on the UI thread, so the workbench and the editor can be touched directly
        // in this callback.
        display.timerExec(150, () -> {
            if (viewer == null || viewer.getControl().isDisposed()) return;
            IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
            IWorkbenchPage page = win == null ? null : win.getActivePage();
            IEditorPart editor = page == null ? null : page.getActiveEditor();
            ITextEditor te = resolveTextEditor(editor);
            boolean done = te != null && revealLine(te, f, page, editor);
            // Each retry schedules a new timer rather than looping, which keeps the UI thread free
            // while ADT opens the editor.
            if (!done) revealLineDeferred(f, attemptsLeft - 1);
        });
    }

    /** Select + scroll the finding's line range in the given editor and bring it forward. */
    private boolean revealLine(ITextEditor te, Finding f, IWorkbenchPage page, IEditorPart editor) {
        int start = f.lineStart();
        int end = f.lineEnd();
        // Only an editor on the finding's object will do (its input name without the extension), not
        // another object's editor, nor the one still active while ADT opens the object.
        String shown = editor == null || editor.getEditorInput() == null ? null : editor.getEditorInput().getName();
        if (f.objectName != null && (shown == null
                || !shown.replaceFirst("(?<=.)\\.[^.]*$", "").equalsIgnoreCase(f.objectName))) return false;
        // A non-positive start means the finding has no line; returning true stops the polling in
        // revealLineDeferred, since the object editor is already open.
        if (start <= 0) return true; // object-level finding with no line: the object is open, good enough
        try {
            IDocumentProvider dp = te.getDocumentProvider();
            IDocument doc = dp == null ? null : dp.getDocument(te.getEditorInput());
            // An empty or missing document counts as not yet loaded, so the deferred poll retries
            // instead of treating it as done.
            if (doc == null || doc.getLength() == 0) return false; // not loaded yet
            int lastLine = doc.getNumberOfLines();
            // Both ends are clamped into 1..lastLine, and end is never before start. For example,
            // start 120 and end 90 in a 100-line document become lines 100..100.
            int startLine = Math.min(Math.max(1, start), lastLine);
            int endLine = Math.min(Math.max(startLine, end), lastLine);
            // IDocument lines are zero-based while finding lines are one-based, hence the minus
            // one.
            IRegion startRegion = doc.getLineInformation(startLine - 1);
            IRegion endRegion = doc.getLineInformation(endLine - 1);
            int offset = startRegion.getOffset();
            // The length runs from the start of the first line to the end of the last line, so a
            // multi-line finding is selected whole. For example, lines at offsets 40 and 90, with
            // the last 12 characters long, give a length of 62.
            int length = (endRegion.getOffset() + endRegion.getLength()) - offset;
            te.selectAndReveal(offset, Math.max(0, length));
            if (page != null && editor != null) page.activate(editor);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /** Open an ADT object via the com.sap.adt.tools.core.ui navigation service.
     *  Uses reflection so the plugin still works without ADT installed (the caller
     *  falls back to a hint dialog). Returns true only when the navigate() call
     *  returned cleanly. */
    private static boolean adtOpen(IProject project, String adtUri) {
        // isBlank needs Java 11 or later, and the instanceof pattern below needs Java 16 or later.
        if (project == null || adtUri == null || adtUri.isBlank()) return false;
        try {
            org.osgi.framework.Bundle coreUi = Platform.getBundle("com.sap.adt.tools.core.ui");
            if (coreUi == null) return false;
            Class<?> navFactory = coreUi.loadClass("com.sap.adt.tools.core.ui.navigation.AdtNavigationServiceFactory");
            Class<?> navService = coreUi.loadClass("com.sap.adt.tools.core.ui.navigation.IAdtNavigationService");

            // Find IAdtCoreFactory + IAdtObjectReference in either of the possible bundles.
            Class<?> coreFactory = null, objRefIface = null;
            // Both candidate bundles are tried because the ADT core model classes may live in
            // either one; a bundle lacking them resets both classes so no half-found pair is kept.
            for (String bn : new String[]{ "com.sap.adt.tools.core", "com.sap.adt.tools.core.base" }) {
                org.osgi.framework.Bundle b = Platform.getBundle(bn);
                if (b == null) continue;
                try {
                    coreFactory = b.loadClass("com.sap.adt.tools.core.model.adtcore.IAdtCoreFactory");
                    objRefIface = b.loadClass("com.sap.adt.tools.core.model.adtcore.IAdtObjectReference");
                    break;
                } catch (ClassNotFoundException ignore) {
                    // try next bundle
                    coreFactory = null;
                    objRefIface = null;
                }
            }
            if (coreFactory == null || objRefIface == null) return false;

            // createNavigationService is static, so invoke gets a null target; eINSTANCE is
            // likewise a static field.
            Object nav = navFactory.getMethod("createNavigationService").invoke(null);
            Object factory = coreFactory.getField("eINSTANCE").get(null);
            Object ref = coreFactory.getMethod("createAdtObjectReference").invoke(factory);
            // IAdtObjectReference.setUri(String)
            objRefIface.getMethod("setUri", String.class).invoke(ref, adtUri);

            // Look up navigate(IProject, IAdtObjectReference, boolean), falling back
            // to a search by compatible signature.
            Method navigate = findNavigate(navService, objRefIface);
            if (navigate == null) return false;
            // Boolean.TRUE is unboxed by reflection when the parameter is the primitive boolean,
            // so it fits both signatures accepted by findNavigate.
            navigate.invoke(nav, project, ref, Boolean.TRUE);
            return true;
        } catch (Throwable t) {
            // Reflection wraps exceptions thrown inside navigate() in InvocationTargetException;
            // the cause is unwrapped so the log shows the real error.
            Throwable c = (t instanceof java.lang.reflect.InvocationTargetException ite && ite.getCause() != null)
                    ? ite.getCause() : t;
            Activator.getDefault().getLog().info("[DrateNor] ADT open failed for " + adtUri + ": "
                    + c.getClass().getSimpleName() + ": " + c.getMessage());
            return false;
        }
    }

    /**
     * The exact signature is tried first. The scan then accepts any navigate whose first parameter
     * is an IProject subtype and whose second is a supertype of the reference interface, with a
     * boolean or Boolean flag.
     */
    private static Method findNavigate(Class<?> navService, Class<?> objRefIface) {
        try {
            return navService.getMethod("navigate", IProject.class, objRefIface, boolean.class);
        } catch (NoSuchMethodException ignore) { /* fall back to scan */ }
        for (Method m : navService.getMethods()) {
            if (!"navigate".equals(m.getName())) continue;
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 3
                    && IProject.class.isAssignableFrom(p[0])
                    && p[1].isAssignableFrom(objRefIface)
                    && (p[2] == boolean.class || p[2] == Boolean.class)) return m;
        }
        return null;
    }

    /** The active editor may be a single-part editor or a multi-page editor.
     *  Return the inner ITextEditor when present. */
    private static ITextEditor resolveTextEditor(IEditorPart editor) {
        // The checks run from cheapest to most involved: a direct cast, then the adapter, then
        // multi-page inspection.
        if (editor == null) return null;
        if (editor instanceof ITextEditor) return (ITextEditor) editor;
        // Adapt first (covers editors that advertise ITextEditor via IAdaptable)
        ITextEditor adapted = editor.getAdapter(ITextEditor.class);
        if (adapted != null) return adapted;
        // Multi-page editors: prefer the selected page if it is a text editor,
        // otherwise ask for the active nested editor (protected, so via reflection).
        if (editor instanceof MultiPageEditorPart) {
            MultiPageEditorPart mp = (MultiPageEditorPart) editor;
            Object sel = mp.getSelectedPage();
            if (sel instanceof ITextEditor) return (ITextEditor) sel;
            if (sel instanceof org.eclipse.core.runtime.IAdaptable) {
                ITextEditor t = ((org.eclipse.core.runtime.IAdaptable) sel).getAdapter(ITextEditor.class);
                if (t != null) return t;
            }
            try {
                // getActiveEditor is protected in MultiPageEditorPart, so it is reached through
                // reflection; any failure just yields no text editor.
                Method m = MultiPageEditorPart.class.getDeclaredMethod("getActiveEditor");
                m.setAccessible(true);
                Object inner = m.invoke(mp);
                if (inner instanceof ITextEditor) return (ITextEditor) inner;
                // A result equal to the outer editor is skipped, since adapting it again would
                // repeat the check that already failed above.
                if (!(inner instanceof IEditorPart) || inner == editor) return null;
                return ((IEditorPart) inner).getAdapter(ITextEditor.class);
            } catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}
