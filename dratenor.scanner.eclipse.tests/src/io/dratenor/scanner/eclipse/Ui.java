package io.dratenor.scanner.eclipse;

import static org.junit.jupiter.api.Assertions.fail;

import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;

/** UI helpers for plug-in tests that run on the workbench's UI thread. */
public final class Ui {

    public static final String SCAN_COMMAND = "dratenor.scanner.commands.scan";

    /** A dialog that a test answers: its texts once it has been seen. */
    public static final class Dialog {
        public volatile boolean seen;
        public volatile String text = "";
    }

    /** Finished jobs whose name starts with "Scanning", with their results. */
    public static final List<IStatus> scanResults = new CopyOnWriteArrayList<>();

    static {
        Job.getJobManager().addJobChangeListener(new JobChangeAdapter() {
            @Override
            public void done(IJobChangeEvent event) {
                if (event.getJob().getName().startsWith("Scanning")) scanResults.add(event.getResult());
            }
        });
    }

    private Ui() {
    }

    public static IWorkbenchWindow window() {
        return PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
                ? PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                : PlatformUI.getWorkbench().getWorkbenchWindows()[0];
    }

    public static IWorkbenchPage page() {
        return window().getActivePage();
    }

    /** Runs the command through the workbench's handler service, as the menus do. */
    public static void execute(String commandId) throws Exception {
        window().getService(IHandlerService.class).executeCommand(commandId, null);
    }

    /** Pumps the UI until {@code condition} holds; fails after {@code seconds}. */
    public static void waitUntil(String what, BooleanSupplier condition, int seconds) {
        Display d = Display.getCurrent();
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            if (!d.readAndDispatch()) d.sleep();
        }
    }

    /** Pumps the UI for a while. */
    public static void pump(long ms) {
        Display d = Display.getCurrent();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (!d.readAndDispatch()) {
                try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            }
        }
    }

    /** Waits for the next finished scan job and returns its result. */
    public static IStatus awaitScanResult(int seconds) {
        int before = scanResults.size();
        waitUntil("the scan job to finish", () -> scanResults.size() > before, seconds);
        return scanResults.get(scanResults.size() - 1);
    }

    /**
     * Watches for a shell (or a MessageBox) whose title starts with {@code title}; when it opens, records its texts and
     * presses the button labelled {@code button} (null: leaves it open; a MessageBox is closed instead).
     */
    public static Dialog answer(String title, String button) {
        return answer(title, button, s -> { });
    }

    /** As {@link #answer(String, String)}, running {@code before} on the dialog's shell before pressing. */
    public static Dialog answer(String title, String button, java.util.function.Consumer<Shell> before) {
        Dialog dialog = new Dialog();
        Display d = Display.getCurrent();
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell s : d.getShells()) {
                if (!s.isDisposed() && s.isVisible() && s.getText().startsWith(title)) {
                    List<String> texts = new ArrayList<>();
                    collect(s, texts);
                    dialog.text = String.join("\n", texts);
                    dialog.seen = true;
                    before.accept(s);
                    if (button != null) press(s, button);
                    return;
                }
            }
            // A MessageBox is a native GTK dialog with no Shell: it is found as the display's modal dialog and closed.
            if (d.getData("org.eclipse.swt.internal.gtk.getModalDialog") instanceof MessageBox mb && mb.getText().startsWith(title)) {
                dialog.text = mb.getMessage();
                dialog.seen = true;
                if (button != null) closeNative(mb);
                return;
            }
            d.timerExec(100, poll[0]);
        };
        d.timerExec(100, poll[0]);
        return dialog;
    }

    /** Closes a MessageBox that is open, as its Escape key does (the "close" signal of its GtkDialog). */
    private static void closeNative(MessageBox mb) {
        try {
            var handle = MessageBox.class.getDeclaredField("handle");
            handle.setAccessible(true);
            Class.forName("org.eclipse.swt.internal.gtk.OS", true, MessageBox.class.getClassLoader())
                    .getMethod("g_signal_emit_by_name", long.class, byte[].class)
                    .invoke(null, handle.getLong(mb), "close\0".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        } catch (ReflectiveOperationException e) {
            fail(e);
        }
    }

    /** Presses the button labelled {@code label} in {@code parent}. */
    public static void press(Composite parent, String label) {
        Button b = find(parent, label);
        if (b == null) fail("No button " + label);
        b.notifyListeners(SWT.Selection, new org.eclipse.swt.widgets.Event());
    }

    private static Button find(Composite parent, String label) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Button b && b.getText().replace("&", "").equals(label)) return b;
            if (c instanceof Composite k) {
                Button b = find(k, label);
                if (b != null) return b;
            }
        }
        return null;
    }

    private static void collect(Composite parent, List<String> texts) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Label l && !l.getText().isEmpty()) texts.add(l.getText());
            if (c instanceof Text t) texts.add(t.getText());
            if (c instanceof Table t) for (TableItem i : t.getItems()) texts.add(i.getText(0) + " | " + i.getText(1));
            if (c instanceof Composite k) collect(k, texts);
        }
    }

    /** Closes every shell but the workbench windows (dialogs left by a test). */
    public static void closeDialogs() {
        pump(200);
        for (Shell s : Display.getCurrent().getShells()) {
            boolean workbench = false;
            for (IWorkbenchWindow w : PlatformUI.getWorkbench().getWorkbenchWindows()) workbench |= w.getShell() == s;
            if (!workbench && !s.isDisposed()) s.close();
        }
    }

    /** Creates (or rewrites) a workspace file, with its project and folders. */
    public static org.eclipse.core.resources.IFile file(String path, String content) throws Exception {
        org.eclipse.core.runtime.IPath p = org.eclipse.core.runtime.IPath.fromPortableString(path);
        var root = org.eclipse.core.resources.ResourcesPlugin.getWorkspace().getRoot();
        var project = root.getProject(p.segment(0));
        if (!project.exists()) project.create(null);
        project.open(null);
        for (int i = 2; i < p.segmentCount(); i++) {
            var folder = root.getFolder(p.uptoSegment(i));
            if (!folder.exists()) folder.create(true, true, null);
        }
        var file = root.getFile(p);
        var in = new java.io.ByteArrayInputStream(content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        if (file.exists()) file.setContents(in, true, false, null); else file.create(in, true, null);
        return file;
    }

    /** Sets the mode, URL and secret of one backend; clears the other secret. */
    public static void configure(String mode, String url, String secret) throws Exception {
        boolean dratenor = ScannerPreferences.MODE_DRATENOR.equals(mode);
        ScannerPreferences.store().setValue(ScannerPreferences.KEY_SCAN_MODE, mode);
        ScannerPreferences.store().setValue(dratenor ? ScannerPreferences.KEY_DRATENOR_URL : ScannerPreferences.KEY_BACKEND_URL, url);
        ScannerPreferences.setApiToken(dratenor ? "" : secret);
        ScannerPreferences.setDrateNorApiKey(dratenor ? secret : "");
    }
}
