package io.dratenor.scanner.eclipse.dialogs;

import io.dratenor.scanner.eclipse.api.ScannerApiClient;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

/**
 * Pre-scan confirmation dialog. Lists each object that will be sent to the
 * backend together with the first 50 characters of its source so the user
 * explicitly confirms which code is about to leave the workspace.
 */
public class ScanConfirmDialog extends TitleAreaDialog {

    /**
     * One row of the object table. {@code name} is the ABAP object display
     * name; {@code preview} is the first 50 chars of the source, with any
     * line-breaks and tabs collapsed to single spaces to keep the preview on one line.
     */
    public record Row(String name, String preview) {}

    /**
     * Table rows built once in the constructor; the viewer renders this list as-is, in the order
     * the programs were passed.
     */
    private final List<Row> rows;
    /** Total-object count displayed in the dialog title. */
    private final int objectCount;
    /**
     * Concrete backend base URL shown in the body message, or null/blank for
     * the generic "the configured server" fallback. Used so the dialog makes
     * clear which server will receive the source.
     */
    private final String targetUrl;
    /**
     * When true, a "Scanning a function group?" hint is rendered below the
     * table, telling the user to expand the group's "Function Modules" node
     * and scan again if the modules are missing from the list.
     */
    private final boolean functionGroupHint;

    public ScanConfirmDialog(Shell parentShell, List<ScannerApiClient.BatchProgram> programs, String targetUrl) {
        this(parentShell, programs, targetUrl, false);
    }

    public ScanConfirmDialog(Shell parentShell, List<ScannerApiClient.BatchProgram> programs,
            String targetUrl, boolean functionGroupHint) {
        super(parentShell);
        // Count taken before mapping, so the title always matches the number of rows shown.
        this.objectCount = programs.size();
        this.targetUrl = targetUrl;
        this.functionGroupHint = functionGroupHint;
        this.rows = programs.stream()
                .map(p -> new Row(p.name(), preview(p.source())))
                .toList();
        // Adds the resize trim to the shell; isResizable() alone only governs JFace's size
        // persistence.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    /**
     * Compute the one-line preview shown in the table: the first 50 characters
     * of {@code source} with embedded CR/LF and tabs normalized to spaces, plus
     * an ellipsis when the source is longer. Empty string when there's no source.
     */
    static String preview(String source) {
        // Null and empty source both give an empty preview cell rather than an exception.
        if (source == null || source.isEmpty()) return "";
        // Cut before normalizing, so a CRLF counts as two characters of the 50 even though it
        // becomes one space.
        int len = Math.min(50, source.length());
        String cut = source.substring(0, len);
        // Replace "\r\n" first; otherwise each CRLF would turn into two spaces. Example: "A\r\nB"
        // becomes "A B".
        String oneLine = cut.replace("\r\n", " ")
                .replace('\n', ' ').replace('\r', ' ').replace('\t', ' ');
        // The ellipsis is added only when the original source exceeds 50 characters, so exactly 50
        // characters show no ellipsis.
        return source.length() > 50 ? oneLine + "\u2026" : oneLine;
    }

    @Override
    protected boolean isResizable() {
        return true;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Confirm Scan Submission");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);

        // Pluralizes on exactly one: "Send 1 object", "Send 0 objects", "Send 3 objects".
        setTitle("Send " + objectCount + " object" + (objectCount == 1 ? "" : "s") + " for analysis?");
        setMessage("The ABAP source below will be sent to " + targetUrlOrFallback()
                + " for scanning. Review the objects and confirm before continuing.");

        // Table of (Object, Source preview). Use a TableColumnLayout so the
        // preview column gets the lion's share of the dialog width.
        Composite tableParent = new Composite(area, SWT.NONE);
        TableColumnLayout tableLayout = new TableColumnLayout();
        tableParent.setLayout(tableLayout);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The width hint fixes the initial dialog width; the weights below split it about 35/65.
        gd.widthHint = 640;
        // Cap the visible height so a large batch doesn't fill the screen;
        // the table scrolls beyond that.
        gd.heightHint = Math.min(360, 26 + rows.size() * 24);
        tableParent.setLayoutData(gd);

        TableViewer viewer = new TableViewer(tableParent,
                SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL);
        Table table = viewer.getTable();
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableViewerColumn nameCol = new TableViewerColumn(viewer, SWT.NONE);
        nameCol.getColumn().setText("Object");
        nameCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((Row) element).name();
            }
        });
        // Minimum 120 px; resizable, so the user can drag the column.
        tableLayout.setColumnData(nameCol.getColumn(), new ColumnWeightData(35, 120, true));

        TableViewerColumn previewCol = new TableViewerColumn(viewer, SWT.NONE);
        previewCol.getColumn().setText("Source preview (first 50 characters)");
        previewCol.setLabelProvider(new ColumnLabelProvider() {
            @Override
            public String getText(Object element) {
                return ((Row) element).preview();
            }
        });
        // Minimum 260 px keeps the preview readable when the dialog is narrowed.
        tableLayout.setColumnData(previewCol.getColumn(), new ColumnWeightData(65, 260, true));

        viewer.setContentProvider(ArrayContentProvider.getInstance());
        // ArrayContentProvider accepts the List directly; each element reaches the label providers
        // as a Row.
        viewer.setInput(rows);

        if (functionGroupHint) {
            // Reminder for function-group scans: the modules are only sent when
            // they are listed above, so point the user at expanding the
            // "Function Modules" node and scanning again.
            Label hint = new Label(area, SWT.WRAP);
            hint.setText(
                "Scanning a function group? If its function modules are NOT listed above, "
                + "expand the group's \"Function Modules\" node in the Project Explorer first, "
                + "then run \"Scan with DrateNor\" on the function group again so the modules "
                + "are scanned too.");
            GridData hintGd = new GridData(SWT.FILL, SWT.CENTER, true, false);
            hintGd.widthHint = 640;
            hintGd.verticalIndent = 8;
            hint.setLayoutData(hintGd);
            hint.setForeground(area.getDisplay().getSystemColor(SWT.COLOR_DARK_YELLOW));
        }

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // OK is the default button, so Enter confirms the submission.
        createButton(parent, Window.OK, "Send for Analysis", true);
        createButton(parent, Window.CANCEL, IDialogConstants.CANCEL_LABEL, false);
    }

    private String targetUrlOrFallback() {
        // Blank as well as null falls back to the generic wording, so an unset URL never produces
        // "sent to  for scanning".
        return (targetUrl == null || targetUrl.isBlank()) ? "the configured server" : targetUrl;
    }
}
