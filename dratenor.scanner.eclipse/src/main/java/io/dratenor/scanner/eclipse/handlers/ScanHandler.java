/*
 * Turns the workbench selection or the active editor into one or more ABAP objects, gets their
 * source, submits it to the scanning backend and shows the returned findings in the findings view.
 * execute picks one of two paths. The single-object path prefers the editor's own text and
 * otherwise downloads the source through ADT. The group path walks the selection's tree viewer to
 * collect leaf objects and downloads them all in parallel. Network work runs inside Eclipse Jobs,
 * while view updates and the confirmation dialog are posted to the SWT UI thread. ADT classes are
 * loaded from their bundles by name and called reflectively, so every ADT lookup may yield null
 * and callers fall back.
 */
package io.dratenor.scanner.eclipse.handlers;

import io.dratenor.scanner.eclipse.Activator;
import io.dratenor.scanner.eclipse.api.ScannerApiClient;
import io.dratenor.scanner.eclipse.dialogs.ScanConfirmDialog;
import io.dratenor.scanner.eclipse.model.Finding;
import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;
import io.dratenor.scanner.eclipse.update.UpdateChecker;
import io.dratenor.scanner.eclipse.views.FindingsView;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpTimeoutException;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.Adapters;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.handlers.HandlerUtil;
import org.eclipse.ui.part.MultiPageEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;
import org.osgi.framework.Bundle;

/** Reads selected ABAP object + editor source, submits to scanner, shows findings. */
public class ScanHandler extends AbstractHandler {

	// Tree walking bounds - defensive limits for a scan action.
	private static final int MAX_GROUP_OBJECTS = 200;       // cap on collected leaves
	/**
	 * collectFrom gives up only when depth exceeds 12, so nodes at depths 0 through 12 are walked,
	 * which is 13 levels counting the selected element itself.
	 */
	private static final int MAX_WALK_DEPTH = 12;           // max recursion depth of the tree walk

	/**
	 * Upper bound on the fixed thread pool for group downloads; the pool gets max(1, min(total,
	 * 16)) threads, e.g. 5 targets give 5 threads and 40 targets give 16.
	 */
	private static final int MAX_CONCURRENT_SCANS = 16;     // parallel source downloads in a group scan

	/** How many container levels to expand before collecting. */
	private static final int EXPAND_LEVELS = 5;
	/** Bound for waiting on the tree to finish asynchronously loading containers. */
	private static final long EXPAND_WAIT_MS = 6000;
	/** Re-drive the expansion at this interval while waiting for children to appear. */
	private static final long EXPAND_REDRIVE_MS = 250;
	/** Safety caps for the readiness probe - keep it bounded. */
	private static final int VIS_MAX_VISIT = 400;
	/**
	 * Depth limit shared by hasScannableLeaf and hasScannableDescendant, which return false once
	 * depth exceeds 5; their shared visit counter is capped separately by VIS_MAX_VISIT.
	 */
	private static final int VIS_MAX_DEPTH = 5;

	/** A resolved ADT object: its name and its ADT uri. */
	public record AdtRef(String name, String uri) {}

	/**
	 * Runs on the UI thread and always returns null. Checks run in order: window present, update
	 * checker, configuration. Only then is the selection classified, and the real work is handed
	 * to a background Job.
	 */
	@Override
	public Object execute( ExecutionEvent event ) throws ExecutionException {
		IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindow( event );
		// Without an active window there is no shell to parent dialogs, so nothing is done.
		if( win == null ) return null;

		// The update checker may veto the scan.
		if( !UpdateChecker.allowScan( win.getShell() ) ) return null;

		// Checked before any selection walking or ADT access, so an unconfigured plugin never
		// downloads source or opens the confirmation dialog.
		if( !ScannerPreferences.isConfigured() ) {
			boolean openPrefs = MessageDialog.openConfirm( win.getShell(), "DrateNor Scanner not configured",
					"Missing: " + ScannerPreferences.whatIsMissing()
					+ ".\n\nOpen the Preferences page now? Mint an API token in the scanner web UI → Team → My API Tokens." );
			if( openPrefs ) {
				// The single-element id array limits the preference dialog to that one page; the
				// scan is not resumed afterwards and must be started again.
				PreferencesUtil.createPreferenceDialogOn( win.getShell(),
						"dratenor.scanner.preferences.main", new String[] { "dratenor.scanner.preferences.main" }, null ).open();
			}
			return null;
		}

		// Collect scannable targets from the selection. More than one target, or a single target
		// reached through a container rather than a directly selected leaf, goes down the group path.
		List<AdtRef> targets = collectScanTargets( event );
		// Computed apart from targets so the two cases can be told apart. One program selected
		// gives 1 target and singleLeaf true, so the single path runs. One package holding one
		// class gives 1 target and singleLeaf false, so the group path runs. Two programs always
		// take the group path.
		boolean singleLeaf = isSingleLeafSelection( event );
		// Read once and passed into scanGroup; the single path reads the preference again below.
		boolean grpDratenor = ScannerPreferences.isDrateNorMode();
		boolean groupFires = targets.size() > 1 || ( targets.size() == 1 && !singleLeaf );
		dbg( "dispatch: mode=" + ( grpDratenor ? "DRATENOR" : "BTP" ) + " targets=" + targets.size() + " singleLeaf="
				+ singleLeaf + " -> " + ( groupFires ? "GROUP" : "SINGLE" ) );
		// An empty target list (for example no structured selection, only an open editor) never
		// fires the group path; the single path then resolves the object from the editor.
		if( groupFires ) {
			// A group scan needs a logged-on ABAP project to download sources; abort before launching a job otherwise.
			IProject groupProject = resolveProject( event );
			if( groupProject == null ) {
				dbg( "group ABORTED: no ABAP project resolved for selection" );
				MessageDialog.openWarning( win.getShell(), "DrateNor Scanner",
						"Could not resolve the ABAP project for this selection, so the group source can't be downloaded from SAP. Make sure the objects are under a logged-on ABAP project in the Project Explorer." );
				return null;
			}
			dbg( "group FIRED: targets=" + targets.size() + " mode=" + ( grpDratenor ? "DRATENOR" : "BTP" ) + " project="
					+ groupProject.getName() );
			return scanGroup( win, targets, grpDratenor, groupProject );
		}

		// Single object: resolve the selected ABAP object and its ADT URI.
		AdtRef adtRef = adtRefViaAdapters( event );
		// adtRefViaAdapters only knows one bundle; adtCanonicalRef tries the others and logs why
		// it failed.
		if( adtRef == null ) adtRef = adtCanonicalRef( event );
		// Prefer the name ADT itself reports; fall back to the selection / editor guess.
		String objectName = adtRef != null && adtRef.name() != null && !adtRef.name().isBlank()
				? adtRef.name().toUpperCase() : resolveObjectName( event );
		// A null URI means a SAP download is impossible, so only editor text can be scanned in
		// that case.
		String objectUri = adtRef != null ? adtRef.uri() : null;
		if( objectName == null || objectName.isBlank() ) {
			MessageDialog.openWarning( win.getShell(), "DrateNor Scanner",
					"Could not determine the ABAP object name. Open the object in the ABAP editor or select it in Project Explorer first." );
			return null;
		}

		boolean dratenor = ScannerPreferences.isDrateNorMode();

		// A tree-selected object is not necessarily the one open in the editor. Only use the editor's
		// content when it holds the selected object (its name matches); otherwise download via ADT.
		ISelection currentSelection = HandlerUtil.getCurrentSelection( event );
		// Any non-empty structured selection counts as a tree selection, even when the editor also
		// has focus-related text selected.
		boolean treeSelected = currentSelection instanceof IStructuredSelection ss && !ss.isEmpty();
		String editorObjectName = editorObjectName( event );
		// Example: the tree selects ZPROG_A while the editor shows ZPROG_B, so the names differ
		// and the source is downloaded instead. With no tree selection the editor is always
		// trusted.
		boolean editorHoldsTarget = !treeSelected
				|| ( editorObjectName != null
				&& editorObjectName.equalsIgnoreCase( objectName ) );
		// The skipped-editor notice is logged only when dratenor is true.
		if( dratenor && treeSelected && !editorHoldsTarget ) {
			Activator.getDefault().getLog().info( "[DrateNor] Tree scan of '" + objectName
					+ "' - ignoring open editor '" + editorObjectName
					+ "', will download source from SAP via ADT." );
		}
		// May hold just the highlighted part of the editor, so a partial selection scans only that
		// text.
		String editorSource = editorHoldsTarget ? readEditorSource( event ) : null;

		// Resolve the project up front (needed for download, reused by the findings view), but only
		// error if SAP actually has to be asked for the source (no editor source).
		IProject adtProject = resolveProject( event );
		boolean haveEditorSource = editorSource != null && !editorSource.isBlank();
		boolean canFetchFromSap = objectUri != null && !objectUri.isBlank() && adtProject != null;
		if( !haveEditorSource && !canFetchFromSap ) {
			String diag = describeSelection( event );
			// Picks the diagnostic reason: a URI present means only the project is missing,
			// otherwise the project decides between the two remaining messages.
			String why = ( objectUri != null && !objectUri.isBlank() )
					? "no project"
					: ( adtProject == null ? "no object URI and no project" : "no object URI" );
			Activator.getDefault().getLog().info( "[DrateNor] Cannot scan tree object - " + why + ". " + diag );
			MessageDialog.openWarning( win.getShell(), "DrateNor Scanner",
					"No ABAP source to scan. Open the object in an editor and select the code, or select the object in the Project Explorer (ADT) so the plugin can download it from SAP." + "\n\nDiagnostics (" + why + "):\n" + diag );
			return null;
		}

		// Background job so the IDE stays responsive.
		// objType is a string guess from the URI and name.
		final String profile = ScannerPreferences.scanProfile();
		String objType = guessObjectType( objectUri, objectName );
		// Mark the panel as scanning while the source is fetched and uploaded.
		Display.getDefault().asyncExec( () -> {
			try {
				IWorkbenchPage page = win.getActivePage();
				if( page != null ) {
					FindingsView view = findingsView( page );
					view.markScanning( objectName, profile );
				}
			} catch( Exception ignore ) { /* panel paint is best-effort; scan below still runs */ }
		} );
		// The body runs on a Job worker thread. Each failure is returned as an ERROR status from
		// error(), which the Job framework reports to the user, instead of being thrown.
		Job job = Job.create( "Scanning " + objectName + " with DrateNor", monitor -> {
			// IProgressMonitor.UNKNOWN gives an indeterminate progress bar.
			monitor.beginTask( "Submitting scan", IProgressMonitor.UNKNOWN );
			ScannerApiClient api = new ScannerApiClient();
			// Source downloaded from SAP needs confirmation; the user's own editor content doesn't.
			boolean fromSap = ( editorSource == null || editorSource.isBlank() );
			String source = editorSource;
			if( source == null || source.isBlank() ) {
				monitor.subTask( "Downloading " + objectName + " source from SAP via ADT..." );
				try {
					// fetchAdtSource returns null when the ADT bundles or destination are missing
					// and throws on communication errors; both end the job with an error.
					source = fetchAdtSource( adtProject, objectUri );
				} catch( Exception e ) {
					return error( friendly( "Could not download source from SAP", e ), e );
				}
				if( source == null || source.isBlank() )
					return error( "Could not download the source from SAP via ADT - is ABAP Development Tools installed and the project logged on?", null );
			}
			// Confirm only when the source was SAP-downloaded. Built from the in-hand source so the
			// dialog shows the real size.
			if( fromSap ) {
				// The preview is built from the downloaded text so the dialog reports its real
				// size.
				ScannerApiClient.BatchProgram preview =
						new ScannerApiClient.BatchProgram( objectName, objType, source );
				// confirmSend blocks this worker thread through syncExec until the dialog closes;
				// the hint is raised only when the URI is a function group itself.
				if( !confirmSend( win, List.of( preview ), isFunctionGroupUri( objectUri ) ) ) {
					dbg( "single scan: user cancelled at confirm dialog (" + objectName + ")" );
					return Status.CANCEL_STATUS;
				}
			}
			String scanId;
			try {
				// The mode flag was captured before the Job started; the BTP submit takes no
				// object type.
				scanId = dratenor
						? api.submitScanSource( objectName, objType, source )
						: api.submitScanSourceBtp( objectName, source );
			} catch( Exception e ) {
				return error( friendly( "Submit failed", e ), e );
			}
			// Poll with an adaptive interval and a hard timeout; a user cancel also cancels server-side.
			monitor.worked( 10 );
			// Example: a 15 minute cap gives a deadline 900,000 ms after start; the 60_000L
			// literal keeps the product in long arithmetic.
			int capMinutes = ScannerPreferences.pollTimeoutMinutes();
			long startedAt = System.currentTimeMillis();
			long deadline = startedAt + ( capMinutes * 60_000L );
			boolean completed = false;
			int pollFailures = 0; // consecutive transient failures - tolerate a blip, bail on persistent
			while( System.currentTimeMillis() < deadline ) {
				// Cancel is checked at the top of every poll and again in each sleep slice below.
				if( monitor.isCanceled() ) {
					cancelServerSide( api, scanId, dratenor );
					return Status.CANCEL_STATUS;
				}
				ScannerApiClient.StatusInfo st = null;
				try {
					st = api.pollStatusDetailed( scanId );
					pollFailures = 0;   // any success resets the failure counter
				} catch( Exception e ) {
					// Permanent failures (revoked key / 404 / 403) won't heal - bail immediately.
					// Only a transient blip gets a few retries.
					boolean permanent = e instanceof ScannerApiClient.ApiException ae
							&& ( ae.status == 401 || ae.status == 403 || ae.status == 404 );
					// 401, 403 and 404 end the job on the first occurrence. Other errors end it on
					// the third consecutive failure: fail, fail, success resets to 0, then a later
					// fail counts as 1 again.
					if( permanent || ++pollFailures >= 3 ) {
						return error( friendly( "Poll failed", e ), e );
					}
				}
				// Whole seconds since submission, used both for the label and to pick the next
				// sleep interval.
				long elapsedS = ( System.currentTimeMillis() - startedAt ) / 1000L;
				if( st != null ) {
					// Any status other than COMPLETED or FAILED, such as PENDING, keeps the loop
					// polling until the deadline.
					if( "COMPLETED".equalsIgnoreCase( st.status() ) ) { completed = true; break; }
					if( "FAILED".equalsIgnoreCase( st.status() ) ) {
						return error( "Scan FAILED on server (id=" + scanId + ")", null );
					}
					monitor.subTask( statusLabel( st, elapsedS ) );
				} else {
					// Transient failure - show a retry note, keep counting elapsed.
					monitor.subTask( "Scanning... (retrying poll, " + elapsedS + "s elapsed)" );
				}
				// Adaptive: first ~30s every 2s, then every 5s, after 2 min every 10s.
				long sleepMs = elapsedS < 30 ? 2000 : elapsedS < 120 ? 5000 : 10_000;
				// The wait is split into 500 ms slices so a user cancel is noticed within about
				// half a second instead of after up to 10 s.
				long sleepUntil = System.currentTimeMillis() + sleepMs;
				while( System.currentTimeMillis() < sleepUntil ) {
					if( monitor.isCanceled() ) {
						cancelServerSide( api, scanId, dratenor );
						return Status.CANCEL_STATUS;
					}
					// An interrupt restores the thread's flag and is handled exactly like a user
					// cancel, including the server-side cancel.
					try { Thread.sleep( 500 ); } catch( InterruptedException e ) {
						Thread.currentThread().interrupt();
						cancelServerSide( api, scanId, dratenor );
						return Status.CANCEL_STATUS;
					}
				}
			}
			// Leaving the loop without completed means the deadline passed; no server-side cancel
			// is sent in this case.
			if( !completed ) {
				// Timeout: the server may still be running the scan; stop polling rather than hang.
				return error( "Scan is still running on the server after " + capMinutes + " min (id=" + scanId
						+ "). It continues in the Management Console - see the \"Developer Scans\" project for results, or raise the poll timeout in Preferences.", null );
			}
			try {
				// Findings are fetched on the worker thread and only the view update is posted to
				// the UI thread.
				List<Finding> findings = api.findings( scanId );
				Display.getDefault().asyncExec( () -> showFindings( objectName, scanId, findings, adtProject, objectUri ) );
			} catch( Exception e ) {
				return error( friendly( "Findings fetch failed", e ), e );
			}
			monitor.done();
			return Status.OK_STATUS;
		} );
		// A user job shows a progress dialog that can be sent to the background.
		job.setUser( true );
		job.schedule();
		// Returns at once; results arrive later through asyncExec.
		return null;
	}

	/**
	 * Figure out the active ABAP object's name: ADT's object reference first, then the current
	 * selection, then the active editor's input.
	 */
	private String resolveObjectName( ExecutionEvent event ) {
		// 1) ADT's object reference for the selection or the open editor.
		AdtRef ref = adtCanonicalRef( event );
		// ADT's name is upper-cased so it matches the upper-case names that stripExt produces for
		// the fallbacks.
		if( ref != null && ref.name() != null && !ref.name().isBlank() ) return ref.name().toUpperCase();

		// 2) The selected element's file name or string form.
		Object sel = HandlerUtil.getCurrentSelection( event );
		if( sel instanceof IStructuredSelection ss && !ss.isEmpty() ) {
			Object first = ss.getFirstElement();
			// Example: a file named "zreport.abap" yields "ZREPORT".
			if( first instanceof IFile f ) return stripExt( f.getName() );
			String s = first == null ? "" : first.toString();
			// For non-file elements the string form is cut to its last / or \ segment, then
			// stripped and decoded by stripExt.
			if( !s.isBlank() ) return stripExt( lastSegment( s ) );
		}
		// 3) Active editor input - fallback when no selection.
		IEditorPart editor = HandlerUtil.getActiveEditor( event );
		if( editor != null ) {
			IEditorInput in = editor.getEditorInput();
			// The editor is only consulted when the selection gave nothing usable.
			if( in instanceof IFileEditorInput fei ) return stripExt( fei.getFile().getName() );
			if( in != null ) {
				String n = in.getName();
				if( n != null && !n.isBlank() ) return stripExt( n );
			}
		}
		// Null makes execute show the "could not determine the object name" warning.
		return null;
	}

	/** Name of the object the active editor is on (its editor input), or null. */
	private static String editorObjectName( ExecutionEvent event ) {
		// Uses the same input-name rules as the last step of resolveObjectName, so its result can
		// be compared with the resolved object name case-insensitively.
		IEditorPart editor = HandlerUtil.getActiveEditor( event );
		if( editor == null ) return null;
		IEditorInput in = editor.getEditorInput();
		if( in instanceof IFileEditorInput fei ) return stripExt( fei.getFile().getName() );
		if( in != null && in.getName() != null && !in.getName().isBlank() ) return stripExt( in.getName() );
		return null;
	}

	/**
	 * ADT's {@code IAdtObjectReference} for the selected/active object, obtained by reflection so this
	 * plugin has no compile-time dependency on com.sap.adt.*. Reads {@code getName()} + {@code getUri()};
	 * callers must accept null.
	 */
	private AdtRef adtCanonicalRef( ExecutionEvent event ) {
		// Candidate bundle + class pairs, tried in order.
		final String[][] bundleAndClass = new String[][] {
			{ "com.sap.adt.tools.core", "com.sap.adt.tools.core.model.adtcore.IAdtObjectReference" },
			{ "com.sap.adt.tools.core", "com.sap.adt.tools.core.IAdtObjectReference" },
			{ "com.sap.adt.compatibility", "com.sap.adt.compatibility.IAdtObjectReference" }
		};
		// The first pair whose bundle is installed and whose class loads wins; later pairs are not
		// tried even if that class later fails to adapt anything.
		Class<?> refClass = null;
		String loaded = null;
		for( String[] pair : bundleAndClass ) {
			Bundle b = Platform.getBundle( pair[0] );
			if( b == null ) continue;
			try { refClass = b.loadClass( pair[1] ); loaded = pair[0] + " → " + pair[1]; break; }
			catch( ClassNotFoundException ignore ) { /* try next */ }
		}
		// When ADT is absent this message is logged on every call.
		if( refClass == null ) {
			Activator.getDefault().getLog().info( "[DrateNor] No IAdtObjectReference found in any ADT bundle. Bundles tried: com.sap.adt.tools.core, com.sap.adt.compatibility. Is ABAP Development Tools installed in this Eclipse?" );
			return null;
		}
		final Class<?> rc = refClass;
		Activator.getDefault().getLog().info( "[DrateNor] Using ADT class: " + loaded );
		// Each candidate is tried as a direct instance, then through IAdaptable.getAdapter, then
		// through the adapter manager's loadAdapter, which may load the plug-in contributing the
		// adapter.
		Function<Object, AdtRef> refOf = candidate -> {
			if( candidate == null ) return null;
			try {
				Object ref = candidate;
				if( !rc.isInstance( ref ) && ref instanceof IAdaptable a ) {
					Object via = a.getAdapter( rc );
					if( via != null ) ref = via;
				}
				if( !rc.isInstance( ref ) && Platform.getAdapterManager() != null ) {
					// loadAdapter is given the original candidate, not an intermediate adapter
					// result.
					Object via = Platform.getAdapterManager().loadAdapter( candidate, rc.getName() );
					if( via != null ) ref = via;
				}
				if( rc.isInstance( ref ) ) {
					// The getters are looked up on the loaded reference type and invoked
					// reflectively, since the type is unknown at compile time.
					Object nObj = rc.getMethod( "getName" ).invoke( ref );
					Object uObj = rc.getMethod( "getUri" ).invoke( ref );
					String n = nObj == null ? null : nObj.toString();
					String u = uObj == null ? null : uObj.toString();
					Activator.getDefault().getLog().info( "[DrateNor] Resolved via ADT API → name='" + n + "' uri='" + u + "'" );
					// && binds tighter than ||, so a reference is accepted when either the name or
					// the URI is non-blank.
					if( n != null && !n.isBlank() || u != null && !u.isBlank() ) return new AdtRef( n, u );
				} else {
					Activator.getDefault().getLog().info( "[DrateNor] No IAdtObjectReference adapter for: " + candidate.getClass().getName() );
				}
			} catch( Exception ex ) {
				// Any reflective failure is only logged; the candidate counts as unresolved and
				// the next one is tried.
				Activator.getDefault().getLog().info( "[DrateNor] ADT reflection error: " + ex.getClass().getSimpleName() + ": " + ex.getMessage() );
			}
			return null;
		};
		// Prefer the selection, then the active editor and its input.
		Object sel = HandlerUtil.getCurrentSelection( event );
		if( sel instanceof IStructuredSelection ss && !ss.isEmpty() ) {
			// Only the first selected element is considered here.
			AdtRef r = refOf.apply( ss.getFirstElement() );
			if( r != null ) return r;
		}
		IEditorPart editor = HandlerUtil.getActiveEditor( event );
		if( editor != null ) {
			// The editor part is tried before its input because either may carry the adapter.
			AdtRef r = refOf.apply( editor );
			if( r != null ) return r;
			r = refOf.apply( editor.getEditorInput() );
			if( r != null ) return r;
		}
		return null;
	}

	/** Stop the server-side work on a user cancel. DrateNor mode: tell the backend to cancel the scan.
	 * BTP mode: no-op - polling just stops. */
	private static void cancelServerSide( ScannerApiClient api, String scanId, boolean dratenor ) {
		// The BTP single-scan path only stops polling; the BTP batch path cancels through
		// cancelBatchBtp instead.
		if( !dratenor || scanId == null ) return;
		try { api.cancelScan( scanId ); } catch( Exception ignore ) { /* best effort - scan may be done */ }
	}

	/** Turns a scan failure into an actionable message for the job's error status. */
	private static String friendly( String prefix, Exception e ) {
		// Known HTTP statuses become fixed hints; any other status uses the exception's own
		// message.
		if( e instanceof ScannerApiClient.ApiException api ) {
			String hint = switch( api.status ) {
				case 401 -> "invalid or revoked API key - check Preferences → DrateNor Scanner.";
				case 403 -> "access denied (license or permissions on the server).";
				case 404 -> "endpoint not found - the URL in Preferences must be the server host, e.g. https://mc.example.com.";
				case 413 -> "the source is too large for the server.";
				default  -> api.getMessage();
			};
			return prefix + ": " + hint;
		}
		// Only the exception's own type is tested, not its cause, so a connection error wrapped by
		// fetchAdtSource gets the generic prefix-plus-message form.
		if( e instanceof ConnectException
				|| e instanceof UnresolvedAddressException ) {
			return prefix + ": cannot connect - check the URL in Preferences and that the server is reachable.";
		}
		if( e instanceof HttpTimeoutException ) {
			return prefix + ": request timed out - the server is unreachable or overloaded.";
		}
		// Example: prefix "Submit failed" and message "boom" give "Submit failed: boom".
		return prefix + ": " + e.getMessage();
	}

	/**
	 * Source from the active editor: the selected text if there is a non-empty selection, else the
	 * full document. Falls back to the workbench's current text selection when no text editor can
	 * be resolved. Returns null when nothing is available.
	 */
	private static String readEditorSource( ExecutionEvent event ) {
		// Used only on the single-object path when the editor holds the target object.
		IEditorPart editor = HandlerUtil.getActiveEditor( event );

		ITextEditor te = resolveTextEditor( editor );
		if( te != null ) {
			try {
				// A non-empty selection means "scan only this bit".
				ISelection sel = te.getSelectionProvider() != null ? te.getSelectionProvider().getSelection() : null;
				// The length check keeps a bare caret, which is a zero-length selection, from
				// scanning an empty string.
				if( sel instanceof ITextSelection ts && ts.getLength() > 0 && ts.getText() != null ) return ts.getText();
				// No selection - read the full document.
				IDocument doc = te.getDocumentProvider().getDocument( te.getEditorInput() );
				if( doc != null ) return doc.get();
			} catch( Exception ignore ) {
			}
		}

		// No text editor resolved - try the workbench's current selection.
		ISelection sel = HandlerUtil.getCurrentSelection( event );
		// Same non-empty rule as the editor selection; a structured selection yields nothing here.
		if( sel instanceof ITextSelection ts && ts.getLength() > 0 && ts.getText() != null ) {
			return ts.getText();
		}
		return null;
	}

	/**
	 * Tries, in order: the editor itself, its ITextEditor adapter, a multi-page editor's selected
	 * page and that page's adapter, then the multi-page editor's active nested editor reached by
	 * reflection. Returns null when none is a text editor.
	 */
	private static ITextEditor resolveTextEditor( IEditorPart editor ) {
		if( editor == null ) return null;
		if( editor instanceof ITextEditor te ) return te;
		ITextEditor adapted = editor.getAdapter( ITextEditor.class );
		if( adapted != null ) return adapted;

		if( editor instanceof MultiPageEditorPart mp ) {
			Object page = mp.getSelectedPage();
			if( page instanceof ITextEditor te ) return te;
			if( page instanceof IAdaptable a ) {
				ITextEditor t = a.getAdapter( ITextEditor.class );
				if( t != null ) return t;
			}
			// MultiPageEditorPart.getActiveEditor is protected - reach it via reflection.
			try {
				// getDeclaredMethod is called on MultiPageEditorPart itself, where the protected
				// method is declared, and setAccessible lifts the access check.
				Method m = MultiPageEditorPart.class.getDeclaredMethod( "getActiveEditor" );
				m.setAccessible( true );
				Object inner = m.invoke( mp );
				if( inner instanceof ITextEditor te ) return te;
				// The identity check stops the outer editor from being adapted a second time.
				if( inner instanceof IEditorPart innerPart && innerPart != editor ) {
					ITextEditor t = innerPart.getAdapter( ITextEditor.class );
					if( t != null ) return t;
				}
			} catch( Exception ignore ) { /* fall through → null */ }
		}
		return null;
	}

	/**
	 * ADT source download via {@code com.sap.adt.communication}: build a stateless resource on the
	 * project's ADT destination with a plain-text content handler, GET, return the source. All ADT
	 * classes are loaded by name and called via reflection. Throws on communication failure;
	 * returns null if the ADT bundles are absent or no destination is found.
	 */
	private static String fetchAdtSource( IProject project, String objectUri ) throws Exception {
		// Returns null rather than throwing when there is nothing to fetch, so callers treat it
		// like absent ADT.
		if( project == null || objectUri == null || objectUri.isBlank() ) return null;
		Bundle bProj = Platform.getBundle( "com.sap.adt.project" );
		Bundle bComm = Platform.getBundle( "com.sap.adt.communication" );
		// Both the project and communication bundles must be installed.
		if( bProj == null || bComm == null ) {
			Activator.getDefault().getLog().info( "[DrateNor] ADT communication bundles not present - cannot download source from SAP." );
			return null;
		}
		try {
			// destination id of the project's ADT connection
			Class<?> coreFac = bProj.loadClass( "com.sap.adt.project.AdtCoreProjectServiceFactory" );
			Object coreSvc = coreFac.getMethod( "createCoreProjectService" ).invoke( null );
			// Asks ADT's core project service for the destination id of the project's connection;
			// without one no request can be addressed.
			Object destObj = coreSvc.getClass().getMethod( "getDestinationId", IProject.class ).invoke( coreSvc, project );
			String destId = destObj == null ? null : destObj.toString();
			if( destId == null || destId.isBlank() ) return null;

			// stateless resource factory + resource for the object's source
			Class<?> resFac = bComm.loadClass( "com.sap.adt.communication.resources.AdtRestResourceFactory" );
			Object factory = resFac.getMethod( "createRestResourceFactory" ).invoke( null );
			Class<?> iFactory = bComm.loadClass( "com.sap.adt.communication.resources.IRestResourceFactory" );
			// Example: "x/zfoo" becomes "x/zfoo/source/main"; a URI that already ends with the
			// suffix is used unchanged.
			String path = objectUri.endsWith( "/source/main" ) ? objectUri : objectUri + "/source/main";
			// A malformed URI throws URISyntaxException here, outside the reflective wrapper, so
			// it reaches the caller unchanged.
			URI uri = new URI( path );
			// A stateless session is requested on the project's destination for the resource.
			Object resource = iFactory.getMethod( "createResourceWithStatelessSession", URI.class, String.class ).invoke( factory, uri, destId );

			// content handler: plain text in, String out
			Class<?> iRes = bComm.loadClass( "com.sap.adt.communication.resources.IRestResource" );
			Class<?> iCH = bComm.loadClass( "com.sap.adt.communication.content.IContentHandler" );
			Class<?> phC = bComm.loadClass( "com.sap.adt.communication.internal.content.plaintext.PlainTextContentHandler" );
			// The plain-text handler is created through its no-argument constructor so the
			// response body can be read as a String.
			Object handler = phC.getDeclaredConstructor().newInstance();
			iRes.getMethod( "addContentHandler", iCH ).invoke( resource, handler );

			// Accept + Accept-Language headers
			Class<?> headersFac = bComm.loadClass( "com.sap.adt.communication.message.HeadersFactory" );
			Class<?> iHeaders = bComm.loadClass( "com.sap.adt.communication.message.IHeaders" );
			Class<?> iField = bComm.loadClass( "com.sap.adt.communication.message.IHeaders$IField" );
			// The headers request plain text with English language.
			Object headers = headersFac.getMethod( "newHeaders" ).invoke( null );
			Method newField = headersFac.getMethod( "newField", String.class, String[].class );
			Method setField = iHeaders.getMethod( "setField", iField );
			setField.invoke( headers, newField.invoke( null, "Accept", new String[] { "text/plain" } ) );
			setField.invoke( headers, newField.invoke( null, "Accept-Language", new String[] { "en-US" } ) );

			// get(IProgressMonitor, headers, String.class, IQueryParameter[])
			Class<?> iQP = bComm.loadClass( "com.sap.adt.communication.resources.IQueryParameter" );
			// A zero-length typed array makes getMethod match the IQueryParameter[] parameter
			// exactly and is passed as the empty query list.
			Object emptyQP = Array.newInstance( iQP, 0 );
			Object src = iRes.getMethod( "get", IProgressMonitor.class, iHeaders, Class.class, emptyQP.getClass() )
					.invoke( resource, new NullProgressMonitor(), headers, String.class, emptyQP );
			// Any non-null response body is returned through toString.
			return src == null ? null : src.toString();
		} catch( InvocationTargetException ite ) {
			// Only InvocationTargetException is unwrapped; class-loading or lookup exceptions
			// propagate as they are.
			Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
			Activator.getDefault().getLog().info( "[DrateNor] ADT source download failed: " + cause.getClass().getSimpleName() + ": " + cause.getMessage() );
			// surface the underlying communication failure, not the reflection wrapper
			throw new Exception( cause.getMessage(), cause );
		}
	}

	/**
	 * One-line diagnostic for the current selection - shown in the warning dialog and logged,
	 * so when a selection fails to resolve we can see what it actually is.
	 */
	private static String describeSelection( ExecutionEvent event ) {
		// Builds one line from several lookups. collectScanTargets runs again here and may expand
		// containers under a busy cursor before the dialog appears.
		Object sel = HandlerUtil.getCurrentSelection( event );
		Object el = sel instanceof IStructuredSelection ss && !ss.isEmpty() ? ss.getFirstElement() : null;
		AdtRef ref = adtRefViaAdapters( event );
		IProject p = resolveProject( event );
		AbstractTreeViewer tv = el == null ? null : findTreeViewer( event, el );
		// Children count comes from the viewer found for the first selected element; zero is
		// reported when no viewer or children exist.
		Object[] kids = tv != null && el != null ? childrenFromViewer( tv, el ) : null;
		return "plugin=" + pluginVersion()
				+ "; selection=" + ( el == null ? "none" : el.getClass().getName() )
				+ "; adtUri=" + ( ref == null ? "null" : ref.uri() )
				+ "; project=" + ( p == null ? "null" : p.getName() )
				+ "; viewer=" + ( tv == null ? "none" : tv.getClass().getSimpleName() )
				+ "; groupChildren=" + ( kids == null ? "0" : String.valueOf( kids.length ) )
				+ "; groupTargets=" + collectScanTargets( event ).size();
	}

	/**
	 * Returns "?" on any failure so building the diagnostic line never throws.
	 */
	private static String pluginVersion() {
		try {
			return Activator.getDefault().getBundle().getVersion().toString();
		} catch( Exception e ) { return "?"; }
	}

	/**
	 * Candidate objects to resolve an ADT object reference from: the selection first, then the
	 * active editor and its input.
	 */
	private static List<Object> adtCandidates( ExecutionEvent event ) {
		// Order matters: callers take the first candidate that resolves, so the selection wins
		// over the editor. A null editor input may be added, and every caller skips nulls.
		List<Object> out = new ArrayList<>();
		Object sel = HandlerUtil.getCurrentSelection( event );
		if( sel instanceof IStructuredSelection ss && !ss.isEmpty() ) out.add( ss.getFirstElement() );
		IEditorPart editor = HandlerUtil.getActiveEditor( event );
		if( editor != null ) {
			out.add( editor );                 // the editor part itself
			out.add( editor.getEditorInput() ); // its input (may implement the ADT ref)
		}
		return out;
	}

	/**
	 * ADT object reference via {@code Adapters.adapt} with the ADT bundle's own
	 * {@code IAdtObjectReference} class. Returns the first candidate that yields a name or uri.
	 */
	private static AdtRef adtRefViaAdapters( ExecutionEvent event ) {
		// Only one bundle and class are tried; adtCanonicalRef and adtRefClasses cover the others.
		Bundle b = Platform.getBundle( "com.sap.adt.tools.core.base" );
		if( b == null ) return null;
		Class<?> refCls;
		try { refCls = b.loadClass( "com.sap.adt.tools.core.IAdtObjectReference" ); }
		catch( ClassNotFoundException e ) { return null; }
		for( Object c : adtCandidates( event ) ) {
			if( c == null ) continue;
			// Adapters.adapt covers direct instances, IAdaptable and registered adapter factories
			// in one call.
			Object ref = Adapters.adapt( c, refCls );
			if( ref == null ) continue;
			try {
				Object u = refCls.getMethod( "getUri" ).invoke( ref );
				Object n = refCls.getMethod( "getName" ).invoke( ref );
				String uri = u == null ? null : u.toString();
				String name = n == null ? null : n.toString();
				// A reference with both name and URI blank is skipped, and so is one whose getters
				// throw.
				if( ( uri == null || uri.isBlank() ) && ( name == null || name.isBlank() ) ) continue;
				Activator.getDefault().getLog().info( "[DrateNor] ADT ref via Adapters: name='" + name + "' uri='" + uri + "'" );
				return new AdtRef( name, uri );
			} catch( Exception ignore ) { /* try next candidate */ }
		}
		return null;
	}

	/**
	 * Collect the set of individual ABAP objects to scan from the current selection. A single object
	 * yields a 1-element list; a package / set of packages yields every scannable leaf object beneath
	 * it. De-duplicated, capped at {@link #MAX_GROUP_OBJECTS}. Containers are expanded first
	 * (see {@link #materializeContainers}).
	 */
	private static List<AdtRef> collectScanTargets( ExecutionEvent event ) {
		// Keyed by upper-cased URI, or name when the URI is blank, which keeps selection order and
		// drops duplicates. For example, a program selected both directly and under its package is
		// scanned once.
		LinkedHashMap<String, AdtRef> out = new LinkedHashMap<>();
		Object sel = HandlerUtil.getCurrentSelection( event );
		if( sel instanceof IStructuredSelection ss && !ss.isEmpty() ) {
			// The viewer is found from the first element only and then reused for every selected
			// element.
			AbstractTreeViewer tv = findTreeViewer( event, ss.getFirstElement() );
			// With no viewer this does nothing, and the walk falls back to reflective child
			// lookup.
			materializeContainers( tv, ss.toList() );
			for( Object element : ss.toList() ) {
				collectFrom( element, tv, out, 0 );
				// The cap is checked between elements here as well as inside collectFrom, so at
				// most 200 targets are returned.
				if( out.size() >= MAX_GROUP_OBJECTS ) break;
			}
		}
		return new ArrayList<>( out.values() );
	}

	/**
	 * Expand the selected containers so their descendants are rendered before the walk. The tree may
	 * load children asynchronously, so expansion is re-driven and events are pumped (under a busy
	 * cursor) until every container shows a scannable leaf or {@link #EXPAND_WAIT_MS} elapses.
	 */
	private static void materializeContainers( AbstractTreeViewer tv, List<?> elements ) {
		// Must run on the UI thread, because it touches the tree widget and pumps the display's
		// event queue.
		if( tv == null || elements == null || elements.isEmpty() ) return;
		List<Object> containers = new ArrayList<>();
		for( Object el : elements ) {
			if( el == null ) continue;
			// Directly scannable selections need no expansion; only containers are expanded and
			// watched.
			if( isScannableRef( adtRefForElement( el ) ) ) continue; // a leaf scans directly; only containers need materializing
			containers.add( el );
		}
		if( containers.isEmpty() ) return;
		// A disposed tree cannot be expanded, so the walk proceeds with whatever it can reach.
		Control ctrl = tv.getControl();
		if( ctrl == null || ctrl.isDisposed() ) return;
		Display d = ctrl.getDisplay();
		List<Object> pending = new ArrayList<>( containers );
		// BusyIndicator.showWhile runs the runnable synchronously on this thread with a busy
		// cursor, so the loop below must dispatch UI events itself for asynchronous loads to land.
		BusyIndicator.showWhile( d, () -> {
			try {
				// First drive kicks off the loads; the loop below re-drives for containers still empty.
				for( Object c : pending ) { try { tv.expandToLevel( c, EXPAND_LEVELS ); } catch( Exception ignore ) { } }
				long deadline = System.currentTimeMillis() + EXPAND_WAIT_MS;
				long nextDrive = System.currentTimeMillis() + EXPAND_REDRIVE_MS;
				while( System.currentTimeMillis() < deadline ) {
					if( ctrl.isDisposed() ) return;
					// Each container gets a fresh visit counter; a container leaves pending once a
					// scannable leaf is rendered under it.
					pending.removeIf( c -> hasScannableLeaf( c, tv, 0, new int[] { 0 } ) );
					if( pending.isEmpty() ) return; // every container has a visible leaf - ready
					long now = System.currentTimeMillis();
					// Expansion is retried every 250 ms for containers still empty, so up to about
					// 24 retries fit in the 6000 ms budget.
					if( now >= nextDrive ) {
						for( Object c : pending ) { try { tv.expandToLevel( c, EXPAND_LEVELS ); } catch( Exception ignore ) { } }
						nextDrive = now + EXPAND_REDRIVE_MS;
					}
					// readAndDispatch returns false when the queue is empty; the 25 ms sleep then
					// keeps the loop from spinning.
					if( !d.readAndDispatch() ) {
						// An interrupt restores the flag and ends waiting early; the walk then
						// uses whatever has rendered.
						try { Thread.sleep( 25 ); } catch( InterruptedException ie ) { Thread.currentThread().interrupt(); return; }
					}
				}
			} catch( Exception ignore ) { /* best-effort - collectFrom tolerates unmaterialized containers */ }
		} );
	}

	/**
	 * Readiness probe: true if a scannable ABAP leaf is reachable under {@code node} via the rendered
	 * tree (bounded walk). Used to decide when to stop waiting for the async load.
	 */
	private static boolean hasScannableLeaf( Object node, AbstractTreeViewer tv, int depth, int[] visited ) {
		// The single-element array is shared by every recursive call, so the 400-visit budget
		// covers the whole subtree, not each level.
		if( depth > VIS_MAX_DEPTH || visited[0] >= VIS_MAX_VISIT ) return false;
		// Only rendered items are inspected; the content provider is not asked, so this probe
		// never starts loads itself.
		Object[] children = renderedChildren( tv, node );
		if( children == null ) return false;
		for( Object c : children ) {
			// The counter is incremented before the test, so at most 399 children are examined
			// before the probe gives up.
			if( ++visited[0] >= VIS_MAX_VISIT ) return false;
			if( isScannableRef( adtRefForElement( c ) ) ) return true;
			if( hasScannableLeaf( c, tv, depth + 1, visited ) ) return true;
		}
		return false;
	}

	/**
	 * Bounded walk - collect scannable ABAP objects, descending only through container nodes. A node
	 * that resolves to a scannable object is recorded and not recursed into.
	 */
	private static void collectFrom( Object element, AbstractTreeViewer tv,
			Map<String, AdtRef> out, int depth ) {
		// The cap check here also stops deeper recursion once 200 objects have been collected by
		// other branches.
		if( element == null || depth > MAX_WALK_DEPTH || out.size() >= MAX_GROUP_OBJECTS ) return;
		AdtRef ref = adtRefForElement( element );
		if( isScannableRef( ref ) ) {
			// Respect the "scan includes of function groups" preference.
			if( !ScannerPreferences.scanFunctionGroupIncludes() && isFunctionGroupInclude( ref.uri() ) ) return;
			String key = ( ref.uri() != null && !ref.uri().isBlank() ) ? ref.uri() : ref.name();
			// putIfAbsent keeps the first occurrence; the name is upper-cased while the URI keeps
			// its case for the later download.
			if( key != null ) out.putIfAbsent( key.toUpperCase(), new AdtRef( ref.name() == null ? null : ref.name().toUpperCase(), ref.uri() ) );
			return; // resolved object - never recursed
		}
		// A container. Walk its children.
		int before = out.size();
		// childrenOf asks the viewer first and then tries reflective getters on the node itself.
		Object[] children = childrenOf( element, tv );
		// Returning on the cap also skips the function-group fallback below.
		if( children != null ) for( Object c : children ) { collectFrom( c, tv, out, depth + 1 ); if( out.size() >= MAX_GROUP_OBJECTS ) return; }
		// Fallback for function groups: if the walk collected nothing beneath this node and the node
		// is a function group (by its URI), record the group itself as the scan target.
		if( out.size() == before && ref != null && isFunctionGroupUri( ref.uri() ) ) {
			logFunctionGroupDiag( element, tv, ref );   // log why the walk collected nothing
			String key = ( ref.uri() != null && !ref.uri().isBlank() ) ? ref.uri() : ref.name();
			if( key != null ) out.putIfAbsent( key.toUpperCase(), new AdtRef( ref.name() == null ? null : ref.name().toUpperCase(), ref.uri() ) );
		}
	}

	/** Diagnostic for the function-group fallback: dump the rendered subtree under this group plus
	 * each rendered node's class and ADT ref resolution. */
	private static void logFunctionGroupDiag( Object fgElement, AbstractTreeViewer tv, AdtRef fgRef ) {
		try {
			// Header for the debug line; a null group reference prints "?".
			StringBuilder sb = new StringBuilder( "FG-diag: group '" ).append( fgRef == null ? "?" : fgRef.name() )
					.append( "' (uri=" ).append( fgRef == null ? "?" : fgRef.uri() )
					.append( ") collected 0 modules. Rendered subtree + ref resolution:" );
			// Starts at depth 0 with a fresh budget; everything is collected into one log entry.
			logFunctionGroupNode( sb, fgElement, tv, 0, new int[] { 0 } );
			dbg( sb.toString() );
		} catch( Exception ignore ) { /* diag only */ }
	}

	/**
	 * Appends an indented line per rendered child, showing its label, class and resolved
	 * reference. It stops past depth 4 or after 80 nodes in total, because the budget array is
	 * shared across the recursion.
	 */
	private static void logFunctionGroupNode( StringBuilder sb, Object node, AbstractTreeViewer tv, int depth, int[] budget ) {
		if( depth > 4 || budget[0] >= 80 ) return;
		Object[] kids = renderedChildren( tv, node );
		// An unrendered or childless node is noted once at the next indentation level.
		if( kids == null ) { sb.append( "\n" ).append( "  ".repeat( depth + 1 ) ).append( "(no rendered children)" ); return; }
		for( Object k : kids ) {
			// The truncation marker is printed when the 80th node is reached, and that node itself
			// is not printed.
			if( ++budget[0] >= 80 ) { sb.append( "\n  ...(truncated)" ); return; }
			AdtRef r = adtRefForElement( k );
			sb.append( "\n" ).append( "  ".repeat( depth + 1 ) )
					.append( "- label='" ).append( treeItemLabel( tv, k ) ).append( "'" )
					.append( " class=" ).append( k == null ? "null" : k.getClass().getSimpleName() )
					.append( " ref=" ).append( r == null ? "NULL" : ( r.name() + " | " + r.uri() ) );
			logFunctionGroupNode( sb, k, tv, depth + 1, budget );
		}
	}

	/**
	 * True only when exactly one element is selected and it maps to a scannable ABAP object.
	 */
	private static boolean isSingleLeafSelection( ExecutionEvent event ) {
		Object sel = HandlerUtil.getCurrentSelection( event );
		// Exactly one element is required; selecting two programs returns false even though both
		// are leaves.
		if( sel instanceof IStructuredSelection ss && ss.size() == 1 ) {
			return isScannableRef( adtRefForElement( ss.getFirstElement() ) );
		}
		return false;
	}

	/**
	 * Is this ADT object URI one of the concrete scannable kinds (program, class, interface,
	 * function module, include)? Packages and function groups themselves are containers.
	 */
	private static boolean isScannableObject( String uri ) {
		// Matching is by lower-cased substring, so both absolute and relative ADT URIs are
		// recognised.
		if( uri == null || uri.isBlank() ) return false;
		String u = uri.toLowerCase();
		if( u.contains( "/packages/" ) ) return false;   // packages are containers, not leaves
		// Example: ".../functions/groups/zfg" is false, while
		// ".../functions/groups/zfg/fmodules/zfm" is true.
		if( u.contains( "/functions/groups/" ) ) {
			// Inside a function group only its modules and includes are leaves; the group itself is not.
			return u.contains( "/fmodules/" ) || u.contains( "/includes/" );
		}
		// URIs of any other kind, matching none of these fragments, are not scan targets.
		return u.contains( "/programs/" ) || u.contains( "/oo/classes/" ) || u.contains( "/oo/interfaces/" )
				|| u.contains( "/functions/function" ) || u.contains( "/includes/" );
	}

	/** The function group itself - a URI under /functions/groups/ with no /fmodules/ or /includes/ part. */
	private static boolean isFunctionGroupUri( String uri ) {
		// Unlike the other URI checks, a blank string is not tested specially; it simply contains
		// no group fragment and returns false.
		if( uri == null ) return false;
		String u = uri.toLowerCase();
		if( !u.contains( "/functions/groups/" ) ) return false;
		// Example: ".../functions/groups/zfg" is true; adding "/includes/x" makes it false.
		return !u.contains( "/fmodules/" ) && !u.contains( "/includes/" );
	}

	/** Function-group include URI (…/functions/groups/<grp>/includes/<name>) - what the
	 * "scan includes of function groups" preference guards. */
	private static boolean isFunctionGroupInclude( String uri ) {
		if( uri == null ) return false;
		String u = uri.toLowerCase();
		// Both fragments must appear; a top-level include outside a function group is not matched.
		return u.contains( "/functions/groups/" ) && u.contains( "/includes/" );
	}

	/** A tree element is a scan target when it resolves to a scannable object, is a function group,
	 * is a code-category folder (by its label, see {@link #SCANNABLE_CODE_LABELS}), or has a scannable
	 * descendant in the rendered tree. */
	static boolean isScannableNode( Object element ) {
		// Checks run from cheapest to most expensive: reference resolution first, then the label
		// lookup, then the bounded subtree probe.
		if( element == null ) return false;
		AdtRef ref = adtRefForElement( element );
		if( isScannableRef( ref ) ) return true;                                 // leaf object
		if( ref != null && isFunctionGroupUri( ref.uri() ) ) return true;       // function group
		// The viewer is found through PlatformUI instead of a handler event, so this can be called
		// without an ExecutionEvent.
		AbstractTreeViewer tv = activeTreeViewer( element );
		if( tv == null ) return false;
		// Code-category folders are identified by their tree label.
		if( isCodeFolderByLabel( tv, element ) ) return true;
		// Fall through probe: look at the rendered subtree.
		return hasScannableDescendant( element, tv, 0, new int[] { 0 } );
	}

	/**
	 * Code-category folder labels that are always offered for scanning. Compared case-insensitively,
	 * after stripping a trailing {@code "(N)"} count suffix.
	 */
	private static final java.util.Set<String> SCANNABLE_CODE_LABELS = java.util.Set.of(
			"program", "programs",
			"class", "classes",
			"interface", "interfaces",
			"include", "includes",
			"function group", "function groups",
			"function module", "function modules",
			"function group includes", "source code library"
	);

	/**
	 * Example: the label "Classes (12)" is trimmed to "classes", which is in the set, so the
	 * folder counts as code.
	 */
	private static boolean isCodeFolderByLabel( AbstractTreeViewer tv, Object node ) {
		String label = treeItemLabel( tv, node );
		if( label == null ) return false;
		// strip the "(N)" count suffix before matching the label set.
		String name = label.replaceAll( "\\s*\\(\\d+\\)\\s*$", "" ).trim().toLowerCase();
		return SCANNABLE_CODE_LABELS.contains( name );
	}

	/** Visible tree-item label for {@code node}, or null when the node isn't rendered. */
	private static String treeItemLabel( AbstractTreeViewer tv, Object node ) {
		if( tv == null || node == null ) return null;
		try {
			// testFindItem returns null for elements that are not rendered, and only a TreeItem is
			// accepted.
			Widget w = tv.testFindItem( node );
			if( !( w instanceof TreeItem item ) ) return null;
			return item.getText();
		} catch( Exception e ) { return null; }
	}

	/** Bounded walk of the rendered tree - true if a scannable object or a function group is
	 * anywhere beneath {@code node}. */
	private static boolean hasScannableDescendant( Object node, AbstractTreeViewer tv, int depth, int[] visited ) {
		// Same bounded walk as hasScannableLeaf, but a function group also counts as a hit.
		if( depth > VIS_MAX_DEPTH || visited[0] >= VIS_MAX_VISIT ) return false;
		Object[] children = renderedChildren( tv, node );
		if( children == null ) return false;
		for( Object c : children ) {
			if( ++visited[0] >= VIS_MAX_VISIT ) return false;
			AdtRef ref = adtRefForElement( c );
			if( isScannableRef( ref ) ) return true;
			if( ref != null && isFunctionGroupUri( ref.uri() ) ) return true;
			if( hasScannableDescendant( c, tv, depth + 1, visited ) ) return true;
		}
		return false;
	}

	/** Rendered children of {@code node} (data of its TreeItem's items). Unmaterialized subtrees show
	 * as empty; null when the node isn't rendered or has no rendered children. */
	private static Object[] renderedChildren( AbstractTreeViewer tv, Object node ) {
		// Reads only rendered TreeItems, so a collapsed or still-loading subtree appears empty.
		if( tv == null || node == null ) return null;
		try {
			Widget w = tv.testFindItem( node );
			if( !( w instanceof TreeItem item ) ) return null;
			List<Object> out = new ArrayList<>();
			// Items whose data is null are skipped.
			for( TreeItem k : item.getItems() ) {
				Object d = k.getData();
				if( d != null ) out.add( d );
			}
			// Empty and unrendered both map to null, so callers cannot tell a childless node from
			// an unrendered one.
			return out.isEmpty() ? null : out.toArray();
		} catch( Exception e ) { return null; }
	}

	/** Tree viewer in the active workbench page that renders {@code sample}; otherwise the first
	 * tree viewer found among the active part and the open views. */
	private static AbstractTreeViewer activeTreeViewer( Object sample ) {
		try {
			// Starts from the active workbench window rather than a handler event.
			IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if( win == null ) return null;
			IWorkbenchPage page = win.getActivePage();
			if( page == null ) return null;
			List<IWorkbenchPart> parts = new ArrayList<>();
			// The active part is checked first. getPart(false) does not restore views and may give
			// null, which treeViewerOf ignores.
			parts.add( page.getActivePart() );
			for( IViewReference vr : page.getViewReferences() ) parts.add( vr.getPart( false ) );
			AbstractTreeViewer best = null;
			for( IWorkbenchPart part : parts ) {
				AbstractTreeViewer tv = treeViewerOf( part );
				if( tv == null ) continue;
				// A viewer that renders the sample is returned at once; otherwise the first viewer
				// found is used.
				if( tv.testFindItem( sample ) != null ) return tv;     // definite owner - done
				if( best == null ) best = tv;
			}
			return best;
		} catch( final Exception e ) { return null; }
	}

	/**
	 * The ADT object reference for a tree element, resolved via the {@code IAdtObjectReference}
	 * adapter of each available ADT bundle in turn (see {@link #adtRefClasses}).
	 */
	private static AdtRef adtRefForElement( Object element ) {
		// Tries each installed reference class in the order adtRefClasses gives.
		if( element == null ) return null;
		for( Class<?> rc : adtRefClasses() ) {
			try {
				Object ref = element;
				// Three adaptation routes are tried in sequence: Adapters.adapt,
				// IAdaptable.getAdapter, then the adapter manager's loadAdapter.
				if( !rc.isInstance( ref ) ) {
					Object via = Adapters.adapt( element, rc );
					if( via != null ) ref = via;
				}
				if( !rc.isInstance( ref ) && element instanceof IAdaptable a ) {
					Object via = a.getAdapter( rc );
					if( via != null ) ref = via;
				}
				if( !rc.isInstance( ref ) && Platform.getAdapterManager() != null ) {
					Object via = Platform.getAdapterManager().loadAdapter( element, rc.getName() );
					if( via != null ) ref = via;
				}
				// A class that cannot adapt this element moves on to the next bundle's class.
				if( !rc.isInstance( ref ) ) continue;
				Object u = rc.getMethod( "getUri" ).invoke( ref );
				Object n = rc.getMethod( "getName" ).invoke( ref );
				String uri = u == null ? null : u.toString();
				String name = n == null ? null : n.toString();
				// Both values blank counts as no reference, so the next class gets a chance.
				if( ( uri == null || uri.isBlank() ) && ( name == null || name.isBlank() ) ) continue;
				return new AdtRef( name, uri );
			} catch( Exception ignore ) { /* try the next bundle/path */ }
		}
		return null;
	}

	/** Candidate {@code IAdtObjectReference} classes in try-order, from whichever ADT bundles are installed. */
	private static List<Class<?>> adtRefClasses() {
		// Rebuilt on every call; bundles or classes that are missing are simply left out, so the
		// list may be empty.
		List<Class<?>> out = new ArrayList<>();
		String[][] pairs = new String[][] {
			{ "com.sap.adt.tools.core.base", "com.sap.adt.tools.core.IAdtObjectReference" },
			{ "com.sap.adt.tools.core",      "com.sap.adt.tools.core.IAdtObjectReference" },
			{ "com.sap.adt.tools.core",      "com.sap.adt.tools.core.model.adtcore.IAdtObjectReference" },
			{ "com.sap.adt.compatibility",   "com.sap.adt.compatibility.IAdtObjectReference" }
		};
		// Order matters: adtRefForElement returns the first class that gives a usable reference.
		for( String[] p : pairs ) {
			Bundle b = Platform.getBundle( p[0] );
			if( b == null ) continue;
			try { out.add( b.loadClass( p[1] ) ); }
			catch( ClassNotFoundException ignore ) { /* try next */ }
		}
		return out;
	}

	/** Same scannable gate as {@link #isScannableObject}, accepting a blank URI with a non-blank name.
	 * Packages are excluded. */
	private static boolean isScannableRef( AdtRef ref ) {
		// Null or empty references are never scannable.
		if( ref == null ) return false;
		String uri = ref.uri();
		// The package check runs before anything else, so any URI containing "/packages/" is
		// rejected.
		if( uri != null && uri.toLowerCase().contains( "/packages/" ) ) return false;
		if( uri != null && !uri.isBlank() ) return isScannableObject( uri );
		// Example: AdtRef("ZFOO", null) counts as scannable. collectFrom then keys it by name, and
		// fetchAdtSource returns null for its blank URI, so a group scan counts it as skipped.
		return ref.name() != null && !ref.name().isBlank();
	}

	/**
	 * The tree viewer holding the selection. Search the active part and every open view for one whose
	 * tree has children for {@code sampleNode}; fall back to the first viewer found.
	 */
	private static AbstractTreeViewer findTreeViewer( ExecutionEvent event, Object sampleNode ) {
		// The first viewer seen is kept as a fallback in case no viewer claims the sample node.
		AbstractTreeViewer best = null;
		List<IWorkbenchPart> parts = new ArrayList<>();
		// The handler's active part is checked before the views of the active page.
		parts.add( HandlerUtil.getActivePart( event ) );
		IWorkbenchWindow win = HandlerUtil.getActiveWorkbenchWindow( event );
		IWorkbenchPage page = win == null ? null : win.getActivePage();
		if( page != null ) for( IViewReference vr : page.getViewReferences() ) parts.add( vr.getPart( false ) );
		for( IWorkbenchPart part : parts ) {
			AbstractTreeViewer tv = treeViewerOf( part );
			if( tv == null ) continue;
			// Ownership is proven by the node having children in that viewer, so a leaf with no
			// children never matches and the fallback viewer is used.
			if( childrenFromViewer( tv, sampleNode ) != null ) return tv; // definite owner - done
			if( best == null ) best = tv;
		}
		return best;
	}

	/**
	 * Tries the part's selection provider first, then a public getCommonViewer method found by
	 * reflection. Any failure yields null.
	 */
	private static AbstractTreeViewer treeViewerOf( IWorkbenchPart part ) {
		if( part == null ) return null;
		try {
			if( part.getSite() != null ) {
				ISelectionProvider sp = part.getSite().getSelectionProvider();
				// Only a tree-based selection provider is accepted; table or list viewers are
				// ignored.
				if( sp instanceof AbstractTreeViewer tv ) return tv;
			}
		} catch( Exception ignore ) {}
		try { // a CommonNavigator exposes its viewer via getCommonViewer
			// A common navigator exposes getCommonViewer as a public method, so getMethod can find
			// it.
			Method m = part.getClass().getMethod( "getCommonViewer" );
			Object v = m.invoke( part );
			if( v instanceof AbstractTreeViewer tv ) return tv;
		} catch( Exception ignore ) {}
		return null;
	}

	/** Children of {@code node} as the viewer knows them: the rendered TreeItem children first, then
	 * the viewer's tree content provider. Null when neither yields any. */
	private static Object[] childrenFromViewer( AbstractTreeViewer tv, Object node ) {
		// Null input never reaches the content provider.
		if( tv == null || node == null ) return null;
		// Prefer the rendered tree.
		try {
			// Rendered items are preferred because their data objects are what the tree shows.
			Widget w = tv.testFindItem( node );
			if( w instanceof TreeItem item ) {
				List<Object> out = new ArrayList<>();
				for( TreeItem k : item.getItems() ) {
					Object d = k.getData();
					if( d != null ) out.add( d );
				}
				// An item without rendered children falls through to the content provider instead
				// of returning empty.
				if( !out.isEmpty() ) return out.toArray();
			}
		} catch( Exception ignore ) {}
		// Fallback - ask the content provider directly.
		try {
			IContentProvider cp = tv.getContentProvider();
			// Only a tree content provider can list children; other providers give null.
			if( !( cp instanceof ITreeContentProvider tcp ) ) return null;
			Object[] ch = tcp.getChildren( node );
			// An empty array is reported as null, matching the rendered branch above.
			return ( ch != null && ch.length > 0 ) ? ch : null;
		} catch( Exception e ) { return null; }
	}

	/**
	 * Children of a tree node: via the viewer first, then via duck-typed reflective methods.
	 * Returns the first non-empty hit.
	 */
	private static Object[] childrenOf( Object node, AbstractTreeViewer tv ) {
		// The viewer is asked first; reflection is only the fallback for nodes the viewer knows
		// nothing about.
		Object[] viaViewer = childrenFromViewer( tv, node );
		if( viaViewer != null ) return viaViewer;
		if( node == null ) return null;
		// Method names are tried in order; the first one giving a non-empty array or collection
		// wins.
		for( String method : new String[] { "getChildren", "getChildNodes", "getElements" } ) {
			try {
				Method m = node.getClass().getMethod( method );
				Object r = m.invoke( node );
				if( r instanceof Object[] arr && arr.length > 0 ) return arr;
				// Collections are converted to arrays so callers handle one shape.
				if( r instanceof Collection<?> col && !col.isEmpty() ) return col.toArray();
			} catch( Exception ignore ) {
				// method not available on this node; try the next
			}
		}
		return null;
	}

	/**
	 * Two-argument form without the function-group hint.
	 */
	private static boolean confirmSend( IWorkbenchWindow win, List<ScannerApiClient.BatchProgram> items ) {
		return confirmSend( win, items, false );
	}

	/** Ask the user to confirm sending {@code items} to the scanner. True when confirmed (or nothing to send). */
	private static boolean confirmSend( IWorkbenchWindow win,
			List<ScannerApiClient.BatchProgram> items, boolean functionGroupHint ) {
		// An empty list returns true at once, so no dialog is shown; both callers refuse empty
		// lists before getting here.
		if( items.isEmpty() ) return true;
		// The dialog must be opened on the SWT UI thread; syncExec runs inline on the UI thread and
		// blocks a job thread until the dialog returns.
		final boolean[] confirmed = new boolean[ 1 ];
		// Without a live display no dialog can be shown, and false stops the upload.
		Display display = Display.getDefault();
		if( display == null || display.isDisposed() ) return false; // no UI - don't send
		// syncExec blocks the calling Job thread until the dialog closes; on the UI thread itself
		// it runs inline.
		display.syncExec( () -> {
			try {
				Shell shell = win != null ? win.getShell() : null;
				// A missing or disposed shell leaves confirmed false, which callers treat as a
				// cancel.
				if( shell == null || shell.isDisposed() ) return;
				// The dialog shows the backend URL of the active mode so the user can see where
				// the source will go.
				String url = ScannerPreferences.isDrateNorMode() ? ScannerPreferences.dratenorUrl() : ScannerPreferences.backendUrl();
				ScanConfirmDialog dlg = new ScanConfirmDialog( shell, items, url, functionGroupHint );
				// Only the OK button confirms; closing the dialog any other way cancels.
				confirmed[ 0 ] = dlg.open() == org.eclipse.jface.window.Window.OK;
			} catch( Exception e ) {
				// Treat any dialog failure as cancel; log so it's diagnosable from the Eclipse error log.
				Activator.getDefault().getLog().info( "[DrateNor] confirm dialog failed, aborting scan: " + e.getMessage() );
				confirmed[ 0 ] = false;
			}
		} );
		// Read after syncExec returns, so the array holds the dialog's result.
		return confirmed[ 0 ];
	}

	/**
	 * Group scan: mark the panel as scanning, then hand off to the batch path of the active backend.
	 */
	private Object scanGroup( IWorkbenchWindow win, List<AdtRef> targets, boolean dratenor, IProject adtProject ) {
		// Profile and cap are read on the UI thread before the Job starts, so later preference
		// changes do not affect this scan.
		String profile = ScannerPreferences.scanProfile();
		int total = targets.size();
		final int capMinutes = ScannerPreferences.pollTimeoutMinutes();
		Display.getDefault().asyncExec( () -> {
			try {
				IWorkbenchPage page = win.getActivePage();
				if( page == null ) return;
				FindingsView view = findingsView( page );
				// The panel label is the object count, e.g. "12 objects".
				view.markScanning( total + " objects", profile );
			} catch( Exception ignore ) { /* panel paint is best-effort - the batch still runs */ }
		} );
		dbg( "group start: total=" + total + " mode=" + ( dratenor ? "DRATENOR" : "BTP" ) );
		// Both branches schedule a Job and return null.
		return dratenor
				? scanGroupBatchDratenor( win, targets, adtProject, profile, total, capMinutes )
				: scanGroupBatchBtp( win, targets, adtProject, profile, total, capMinutes );
	}

	/**
	 * Group scan, DrateNor mode: download all sources in parallel, confirm, submit them as one batch,
	 * poll until completed, then show the findings.
	 */
	private Object scanGroupBatchDratenor( IWorkbenchWindow win, List<AdtRef> targets,
			IProject adtProject, String profile, int total, int capMinutes ) {
		// Flow: parallel downloads, snapshot, confirm, one batch submit, poll, then findings. Each
		// step can end the Job with a cancel or error status.
		Job job = Job.create( "Scanning " + total + " objects with DrateNor (batch)", monitor -> {
			monitor.beginTask( "Scanning " + total + " ABAP objects", IProgressMonitor.UNKNOWN );
			ScannerApiClient api = new ScannerApiClient();
			// A synchronized list, because pool threads append to it concurrently.
			List<ScannerApiClient.BatchProgram> programs =
					Collections.synchronizedList( new ArrayList<>() );
			// skipped counts blank sources and thrown downloads; downloaded counts every finished
			// task, including skipped or cancelled ones, so progress reaches total.
			AtomicInteger skipped = new AtomicInteger();
			AtomicInteger downloaded = new AtomicInteger();
			// Bounded parallel source downloads.
			int threads = Math.max( 1, Math.min( total, MAX_CONCURRENT_SCANS ) );
			ExecutorService pool = Executors.newFixedThreadPool( threads );
			for( AdtRef t : targets ) {
				pool.submit( () -> {
					// Tasks that start after a cancel download nothing but still count as
					// finished.
					if( !monitor.isCanceled() ) {
						try {
							// Each task makes its own reflective ADT call with a new stateless
							// resource.
							String src = fetchAdtSource( adtProject, t.uri() );
							if( src == null || src.isBlank() ) skipped.incrementAndGet();
							else programs.add( new ScannerApiClient.BatchProgram( t.name(), guessObjectType( t.uri(), t.name() ), src ) );
						} catch( Exception e ) { skipped.incrementAndGet(); }
					}
					downloaded.incrementAndGet();
				} );
			}
			// shutdown lets already-queued tasks run; no new tasks are accepted.
			pool.shutdown();
			try {
				// Waiting in 500 ms steps lets the subtask show "n/total" and lets a cancel be
				// noticed.
				while( !pool.awaitTermination( 500, TimeUnit.MILLISECONDS ) ) {
					monitor.subTask( "Downloading sources... " + downloaded.get() + "/" + total );
					// shutdownNow interrupts running downloads and drops queued ones.
					if( monitor.isCanceled() ) { pool.shutdownNow(); break; }
				}
			} catch( InterruptedException e ) {
				Thread.currentThread().interrupt();
				pool.shutdownNow();
			}
			// A cancel during downloads returns before anything is uploaded or confirmed.
			if( monitor.isCanceled() ) return Status.CANCEL_STATUS;

			List<ScannerApiClient.BatchProgram> toSubmit;
			// The snapshot is taken under the list's own lock, so no late append from a pool
			// thread can interleave with the copy.
			synchronized( programs ) { toSubmit = new ArrayList<>( programs ); }
			// Programs are in download-completion order, not target order; an empty snapshot means
			// every object was skipped.
			if( toSubmit.isEmpty() )
				return error( "No source could be downloaded for any of the " + total + " objects - is ABAP Development Tools installed and the project logged on?", null );
			// Skipped objects are later shown as failed in the group status line.
			int skip = skipped.get();

			// Confirm before upload; hint when a function group is among the targets.
			boolean fgHint = targets.stream()
					.anyMatch( t -> isFunctionGroupUri( t.uri() ) );
			// The dialog lists only objects whose source was actually downloaded.
			if( !confirmSend( win, toSubmit, fgHint ) ) {
				dbg( "group DRATENOR: user cancelled at confirm dialog (" + toSubmit.size() + " objects)" );
				return Status.CANCEL_STATUS;
			}

			String scanId;
			// All programs go in one request and come back under one scan id.
			try { scanId = api.submitBatchDratenor( toSubmit ); }
			catch( Exception e ) { return error( friendly( "Batch submit failed", e ), e ); }
			monitor.worked( 10 );

			// Poll - same adaptive cadence + hard cap as the single-object scan.
			long startedAt = System.currentTimeMillis();
			// Same deadline arithmetic as the single scan, e.g. a 10 minute cap gives 600,000 ms.
			long deadline = startedAt + ( capMinutes * 60_000L );
			boolean completed = false;
			int pollFailures = 0; // transient-failure tolerance - same as single scan
			while( System.currentTimeMillis() < deadline ) {
				// The server-side cancel is sent unconditionally because this path only runs in
				// dratenor mode.
				if( monitor.isCanceled() ) { cancelServerSide( api, scanId, true ); return Status.CANCEL_STATUS; }
				ScannerApiClient.StatusInfo st = null;
				try { st = api.pollStatusDetailed( scanId ); pollFailures = 0; }
				catch( Exception e ) {
					boolean permanent = e instanceof ScannerApiClient.ApiException ae
							&& ( ae.status == 401 || ae.status == 403 || ae.status == 404 );
					// Same rule as the single scan: permanent statuses fail at once, others on the
					// third consecutive failure.
					if( permanent || ++pollFailures >= 3 ) return error( friendly( "Poll failed", e ), e );
				}
				long elapsedS = ( System.currentTimeMillis() - startedAt ) / 1000L;
				if( st != null ) {
					// Batch status uses the same COMPLETED and FAILED strings as a single scan.
					if( "COMPLETED".equalsIgnoreCase( st.status() ) ) { completed = true; break; }
					if( "FAILED".equalsIgnoreCase( st.status() ) ) return error( "Batch scan FAILED on server (id=" + scanId + ")", null );
					monitor.subTask( statusLabel( st, elapsedS ) );
				} else {
					monitor.subTask( "Scanning... (retrying poll, " + elapsedS + "s elapsed)" );
				}
				// Example: at 45 s elapsed the next poll waits 5 s; past 120 s it waits 10 s.
				long sleepMs = elapsedS < 30 ? 2000 : elapsedS < 120 ? 5000 : 10_000;
				long sleepUntil = System.currentTimeMillis() + sleepMs;
				while( System.currentTimeMillis() < sleepUntil ) {
					if( monitor.isCanceled() ) { cancelServerSide( api, scanId, true ); return Status.CANCEL_STATUS; }
					try { Thread.sleep( 500 ); } catch( InterruptedException e ) {
						Thread.currentThread().interrupt();
						cancelServerSide( api, scanId, true );
						return Status.CANCEL_STATUS;
					}
				}
			}
			// The deadline passed; the batch keeps running on the server and no cancel is sent.
			if( !completed ) {
				return error( "Batch scan is still running on the server after " + capMinutes + " min (id=" + scanId + ")." + " It continues in the Management Console.", null );
			}

			try {
				List<Finding> fs = api.findings( scanId );
				// The map is built from all targets, including skipped ones, so navigation covers
				// every name.
				Map<String, String> uris = groupUriMap( targets );
				// Rendering runs later on the UI thread with the captured skip count.
				Display.getDefault().asyncExec( () -> showGroupFindings( total, skip, fs, adtProject, uris ) );
			} catch( Exception e ) { return error( friendly( "Findings fetch failed", e ), e ); }
			monitor.done();
			return Status.OK_STATUS;
		} );
		job.setUser( true );
		job.schedule();
		return null;
	}

	/**
	 * Group scan, BTP mode: download all sources in parallel, confirm, submit them as one batch,
	 * poll the batch until terminal, then fetch and show the batch findings.
	 */
	private Object scanGroupBatchBtp( IWorkbenchWindow win, List<AdtRef> targets,
			IProject adtProject, String profile, int total, int capMinutes ) {
		// Same four phases as the other batch path, but it polls a batch status with per-object
		// counters and cancels through the batch endpoint.
		Job job = Job.create( "Scanning " + total + " objects with DrateNor (batch)", monitor -> {
			monitor.beginTask( "Scanning " + total + " ABAP objects", IProgressMonitor.UNKNOWN );
			ScannerApiClient api = new ScannerApiClient();
			// --- Phase 1: download all sources in parallel (one ADT call per object) ---
			List<ScannerApiClient.BatchProgram> programs =
					Collections.synchronizedList( new ArrayList<>() );
			AtomicInteger skipped = new AtomicInteger();
			AtomicInteger downloaded = new AtomicInteger();

			// Bounded parallel source downloads.
			int threads = Math.max( 1, Math.min( total, MAX_CONCURRENT_SCANS ) );
			// Same sizing as the other batch path: min(total, 16) threads, at least one.
			ExecutorService pool = Executors.newFixedThreadPool( threads );
			for( AdtRef t : targets ) {
				pool.submit( () -> {
					if( !monitor.isCanceled() ) {
						try {
							String src = fetchAdtSource( adtProject, t.uri() );
							if( src == null || src.isBlank() ) skipped.incrementAndGet();
							else programs.add( new ScannerApiClient.BatchProgram( t.name(), guessObjectType( t.uri(), t.name() ), src ) );
						} catch( Exception e ) { skipped.incrementAndGet(); }
					}
					downloaded.incrementAndGet();
				} );
			}
			pool.shutdown();
			try {
				while( !pool.awaitTermination( 500, TimeUnit.MILLISECONDS ) ) {
					monitor.subTask( "Downloading sources... " + downloaded.get() + "/" + total );
					if( monitor.isCanceled() ) { pool.shutdownNow(); break; }
				}
			} catch( InterruptedException e ) { Thread.currentThread().interrupt(); pool.shutdownNow(); }
			// Cancelling during downloads returns before confirmation or upload.
			if( monitor.isCanceled() ) return Status.CANCEL_STATUS;

			List<ScannerApiClient.BatchProgram> toSubmit;
			synchronized( programs ) { toSubmit = new ArrayList<>( programs ); }
			if( toSubmit.isEmpty() )
				return error( "No source could be downloaded for any of the " + total + " objects - is ABAP Development Tools installed and the project logged on?", null );
			int skip = skipped.get();

			// Confirm before upload; hint when a function group is among the targets.
			boolean fgHint = targets.stream().anyMatch( t -> isFunctionGroupUri( t.uri() ) );
			if( !confirmSend( win, toSubmit, fgHint ) ) {
				dbg( "group BTP: user cancelled at confirm dialog (" + toSubmit.size() + " objects)" );
				return Status.CANCEL_STATUS;
			}

			// --- Phase 2: submit the whole batch ---
			String batchId;
			// The returned batch id is used for polling, cancel and the findings fetch.
			try { batchId = api.submitBatchBtp( toSubmit ); }
			catch( Exception e ) { return error( friendly( "Batch submit failed", e ), e ); }
			monitor.worked( 10 );
			// Always logged, not gated by the debug preference.
			dbg( "btp batch submitted: id=" + batchId + " objects=" + toSubmit.size() );

			// --- Phase 3: poll batch status until terminal ---
			long startedAt = System.currentTimeMillis();
			long deadline = startedAt + ( capMinutes * 60_000L );
			boolean terminal = false;
			int pollFailures = 0;
			// Polling stops on the server's terminal flag rather than on status strings.
			while( System.currentTimeMillis() < deadline ) {
				if( monitor.isCanceled() ) {
					// A user cancel also asks the server to cancel the batch (best effort).
					try { api.cancelBatchBtp( batchId ); } catch( Exception ignore ) { /* discard */ }
					// Returned after a best-effort batch cancel whose failure is ignored.
					return Status.CANCEL_STATUS;
				}
				ScannerApiClient.BatchStatus st = null;
				// A failed poll leaves st null, so the else branch shows the retry note.
				try { st = api.pollBatchBtp( batchId ); pollFailures = 0; }
				catch( Exception e ) {
					boolean permanent = e instanceof ScannerApiClient.ApiException ae
							&& ( ae.status == 401 || ae.status == 403 || ae.status == 404 );
					if( permanent || ++pollFailures >= 3 ) return error( friendly( "Poll failed", e ), e );
				}
				long elapsedS = ( System.currentTimeMillis() - startedAt ) / 1000L;
				if( st != null ) {
					// There is no separate failure branch; a terminal batch with failed objects
					// still goes on to fetch findings.
					if( st.terminal() ) { terminal = true; break; }
					// Example: "Scanning... 3/10 (1 failed) · 42s"; the failed part is left out
					// when the count is 0.
					monitor.subTask( "Scanning... " + st.completed() + "/" + st.total()
							+ ( st.failed() > 0 ? " (" + st.failed() + " failed)" : "" )
							+ " · " + elapsedS + "s" );
				} else {
					monitor.subTask( "Scanning... (retrying poll, " + elapsedS + "s elapsed)" );
				}
				long sleepMs = elapsedS < 30 ? 2000 : elapsedS < 120 ? 5000 : 10_000;
				long sleepUntil = System.currentTimeMillis() + sleepMs;
				while( System.currentTimeMillis() < sleepUntil ) {
					if( monitor.isCanceled() ) {
						try { api.cancelBatchBtp( batchId ); } catch( Exception ignore ) { /* discard */ }
						return Status.CANCEL_STATUS;
					}
					try { Thread.sleep( 500 ); } catch( InterruptedException e ) {
						Thread.currentThread().interrupt();
						// An interrupt is handled like a cancel, with the interrupt flag restored
						// first.
						try { api.cancelBatchBtp( batchId ); } catch( Exception ignore ) { /* discard */ }
						return Status.CANCEL_STATUS;
					}
				}
			}
			// A non-terminal batch at the deadline keeps running server-side and is not cancelled.
			if( !terminal ) {
				// Hard cap reached; the batch may still be running server-side. Stop polling.
				return error( "Batch scan is still running on the server after " + capMinutes
						+ " min (batch=" + batchId + "). It continues server-side - see Mass-Scan Batches.", null );
			}

			// --- Phase 4: fetch all findings in one call ---
			try {
				// All findings of the batch come from one call.
				List<Finding> fs = api.batchFindingsBtp( batchId );
				Map<String, String> uris = groupUriMap( targets );
				Display.getDefault().asyncExec( () -> showGroupFindings( total, skip, fs, adtProject, uris ) );
			} catch( Exception e ) { return error( friendly( "Findings fetch failed", e ), e ); }
			monitor.done();
			return Status.OK_STATUS;
		} );
		job.setUser( true );
		job.schedule();
		return null;
	}

	/**
	 * Per-object group-scan worker: download the object's source via ADT, submit it as a single scan
	 * to the active backend, poll until done, and add its findings to {@code agg}. Failures are
	 * counted in {@code failed}.
	 */
	private static void scanOneInGroup( AdtRef t, boolean dratenor, IProject adtProject,
			int capMinutes, IProgressMonitor monitor, List<Finding> agg, AtomicInteger failed ) {
		// Each call creates its own client; scanId is assigned only when source download and
		// submit both succeed.
		ScannerApiClient api = new ScannerApiClient();
		String scanId;
		try {
			String src = fetchAdtSource( adtProject, t.uri() );   // SAP via ADT (throws on failure → caught below)
			// A blank source counts as failed without any request being sent.
			if( src == null || src.isBlank() ) { failed.incrementAndGet(); dbg( "group: " + t.name() + " source=null/blank -> skipped" ); return; }
			String objType = guessObjectType( t.uri(), t.name() );   // FUNCTION/PROGRAM
			dbgVerbose( "group: " + t.name() + " source=" + src.length() + " chars type=" + objType );
			// The submit call follows the dratenor flag passed in, not the current preference.
			scanId = dratenor
					? api.submitScanSource( t.name(), objType, src )
					: api.submitScanSourceBtp( t.name(), src );
		} catch( Exception e ) {
			failed.incrementAndGet();
			Activator.getDefault().getLog().info( "[DrateNor] group: submit/source failed for " + t.name() + " (mode=" + ( dratenor ? "DRATENOR" : "BTP" ) + "): " + e.getMessage() );
			return;
		}
		dbgVerbose( "group: submitted " + t.name() + " scanId=" + scanId );
		// The deadline is counted per object from its own submission, not from the start of the
		// group.
		long deadline = System.currentTimeMillis() + ( capMinutes * 60_000L );
		int pollFailures = 0;
		boolean completed = false;
		// A cancel ends polling without a server-side cancel, and the object is then counted as
		// failed because it did not complete.
		while( System.currentTimeMillis() < deadline && !monitor.isCanceled() ) {
			try {
				ScannerApiClient.StatusInfo st = api.pollStatusDetailed( scanId );
				pollFailures = 0;
				// A COMPLETED status leaves the loop so the findings are fetched.
				if( "COMPLETED".equalsIgnoreCase( st.status() ) ) { completed = true; break; }
				// A server-reported failure counts once and adds no findings.
				if( "FAILED".equalsIgnoreCase( st.status() ) ) { failed.incrementAndGet(); return; }
			} catch( Exception e ) {
				boolean permanent = e instanceof ScannerApiClient.ApiException ae && ( ae.status == 401 || ae.status == 403 || ae.status == 404 );
				// Same permanent-versus-transient rule as the Job paths, with three consecutive
				// transient failures allowed.
				if( permanent || ++pollFailures >= 3 ) { failed.incrementAndGet(); return; }
			}
			// Fixed 2 s interval, without the adaptive steps of the Job paths.
			sleepQuiet( 2000 );
		}
		// Both a timeout and a cancel end here as a counted failure.
		if( !completed ) { failed.incrementAndGet(); dbgVerbose( "group: " + t.name() + " timed out (scanId=" + scanId + ")" ); return; }
		try {
			List<Finding> fs = api.findings( scanId );
			// addAll is not locked here, so an agg shared between worker threads must be a
			// synchronized list supplied by the caller.
			agg.addAll( fs );
			dbgVerbose( "group: " + t.name() + " findings=" + fs.size() );
		} catch( Exception e ) {
			// Always logged - otherwise the object would silently read as "0 findings".
			Activator.getDefault().getLog().info( "[DrateNor] group: findings fetch failed for " + t.name() + ": " + e.getMessage() );
		}
	}

	/**
	 * Operational trace to the Eclipse Error Log. Always on; verbose detail goes through
	 * {@link #dbgVerbose}, gated by the debug-log preference.
	 */
	private static void dbg( String msg ) {
		// Logging failures are swallowed so a missing activator or log cannot abort a scan.
		try { Activator.getDefault().getLog().info( "[DrateNor][scan] " + msg ); } catch( Exception ignore ) { /* never break a scan over logging */ }
	}
	/**
	 * Verbose messages are dropped unless the debug-log preference is on.
	 */
	private static void dbgVerbose( String msg ) {
		if( ScannerPreferences.debugLog() ) dbg( msg );
	}

	/**
	 * An interrupt restores the thread's flag and returns early, leaving the caller to see it.
	 */
	private static void sleepQuiet( long ms ) {
		try { Thread.sleep( ms ); } catch( InterruptedException e ) { Thread.currentThread().interrupt(); }
	}

	/** Update the panel with the group's progress and the findings collected so far. */
	private void pushGroupProgress( int done, int total, int failed, List<Finding> agg ) {
		List<Finding> copy;
		// Locking on agg uses the same monitor as Collections.synchronizedList, so the copy is
		// consistent with concurrent appends.
		synchronized( agg ) { copy = new ArrayList<>( agg ); }
		// The copy is what reaches the UI thread, so later appends do not change what is rendered.
		Display.getDefault().asyncExec( () -> {
			IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
			if( win == null ) return;
			IWorkbenchPage page = win.getActivePage();
			if( page == null ) return;
			try {
				FindingsView view = findingsView( page );
				// Example: 7 done of 20 with 2 failed gives "Group scan - 7/20 done (2 failed)".
				String status = "Group scan - " + done + "/" + total + " done"
						+ ( failed > 0 ? " (" + failed + " failed)" : "" );
				view.setGroupFindings( status, copy );
			} catch( Exception ignore ) { /* panel updates are best-effort */ }
		} );
	}

	/**
	 * Runs on the UI thread through asyncExec. The navigation context is set before the findings,
	 * so rows are clickable as soon as they are shown.
	 */
	private void showGroupFindings( int total, int failed, List<Finding> findings, IProject project, Map<String, String> uris ) {
		IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if( win == null ) return;
		IWorkbenchPage page = win.getActivePage();
		if( page == null ) return;
		try {
			// showView brings the view up even if it is closed.
			FindingsView view = findingsView( page );
			// Per-object navigation: URIs captured at scan time.
			view.setNavigationContext( project, uris );
			// Example: 20 objects with 3 skipped gives "Group scan - 20 objects, 3 failed -
			// complete".
			String status = "Group scan - " + total + " objects"
					+ ( failed > 0 ? ", " + failed + " failed" : "" ) + " - complete";
			view.setGroupFindings( status, findings );
		} catch( Exception ignore ) { /* panel render is best-effort */ }
	}

	/** The project owning the current selection / active editor - needed for the ADT connection used
	 * by source downloads. Tries ADT's {@code IProjectProvider} adapter first, then plain
	 * project/resource adaptation. */
	private static IProject resolveProject( ExecutionEvent event ) {
		// The ADT project provider is preferred because ADT tree nodes may not adapt to plain
		// resources.
		Bundle b = Platform.getBundle( "com.sap.adt.project" );
		if( b != null ) {
			try {
				// Every candidate is tried in adtCandidates order; the first provider returning an
				// IProject wins.
				Class<?> pp = b.loadClass( "com.sap.adt.project.IProjectProvider" );
				for( Object c : adtCandidates( event ) ) {
					if( c == null ) continue;
					Object prov = Adapters.adapt( c, pp );
					if( prov != null ) {
						Object p = pp.getMethod( "getProject" ).invoke( prov );
						if( p instanceof IProject pr ) return pr;
					}
				}
			} catch( Exception ignore ) { /* fall through to resource adaptation */ }
		}
		// Same candidate order, now using plain Eclipse resource types.
		for( Object c : adtCandidates( event ) ) {   // fallback: plain IProject / IResource
			IProject p = toProject( c );
			if( p != null ) return p;
		}
		return null;
	}

	/**
	 * Checks direct project and resource types, then file editor input, then IProject and
	 * IResource adapters, in that order.
	 */
	private static IProject toProject( Object o ) {
		if( o == null ) return null;
		if( o instanceof IProject pr ) return pr;
		if( o instanceof IResource r ) return r.getProject();
		// File editor inputs are not resources themselves, so the project is taken from their
		// file.
		if( o instanceof IFileEditorInput fei ) return fei.getFile().getProject();
		if( o instanceof IAdaptable a ) {
			IProject p = a.getAdapter( IProject.class );
			if( p != null ) return p;
			IResource res = a.getAdapter( IResource.class );
			if( res != null ) return res.getProject();
		}
		return null;
	}

	/** Human status line from the server's progress fields: phase, percent and done/total when known. */
	private static String statusLabel( ScannerApiClient.StatusInfo st, long elapsedS ) {
		// A queued scan shows only the wait time, since no phase or progress exists yet.
		if( "PENDING".equalsIgnoreCase( st.status() ) ) return "Queued on the server... (" + elapsedS + "s)";
		StringBuilder sb = new StringBuilder( "Scanning" );
		String ph = phaseLabel( st.phase() );
		if( ph != null ) sb.append( " - " ).append( ph );
		// Percent and counts appear only when the server sent progress of 0 or more and a positive
		// total. Example: "Scanning - High checks · 40% (4/10 objects) · 12s elapsed".
		if( st.progress() >= 0 && st.total() > 0 )
			sb.append( " · " ).append( st.progress() ).append( "% (" )
					.append( st.completed() ).append( '/' ).append( st.total() ).append( " objects)" );
		sb.append( " · " ).append( elapsedS ).append( "s elapsed" );
		return sb.toString();
	}

	/** Friendly name for the phase the server reports. */
	private static String phaseLabel( String phase ) {
		if( phase == null || phase.isBlank() ) return null;
		// Phases are matched after trimming and upper-casing.
		return switch( phase.trim().toUpperCase() ) {
			case "STARTING" -> "starting";
			case "CRITICAL" -> "Critical checks";
			case "HIGH" -> "High checks";
			case "MEDIUM" -> "Medium checks";
			case "LOW" -> "Low checks";
			case "DIFF" -> "diff (cached source)";
			// Unknown phases keep their original text, e.g. "Xyz" becomes "Xyz checks".
			default -> phase + " checks";
		};
	}

	/** Infer the object type from URI / name hints: FUNCTION for function modules, else PROGRAM. */
	private static String guessObjectType( String objectUri, String objectName ) {
		// URI and name are joined into one lower-case string so one substring test covers both.
		String hay = ( ( objectUri == null ? "" : objectUri ) + " " + ( objectName == null ? "" : objectName ) ).toLowerCase();
		// Any "function" text matches, so function groups and their includes also become FUNCTION,
		// and so does a name containing that word; everything else is PROGRAM.
		if( hay.contains( "/functions/" ) || hay.contains( "fmodules" ) || hay.contains( "function" ) ) return "FUNCTION";
		return "PROGRAM";
	}

	/**
	 * Returns null for null. Otherwise it cuts the last extension, decodes %-escapes and
	 * upper-cases the result.
	 */
	private static String stripExt( String name ) {
		if( name == null ) return null;
		// dot > 0 keeps names that only start with a dot whole; "zfoo.prog" becomes "zfoo".
		int dot = name.lastIndexOf( '.' );
		String stripped = ( dot > 0 ) ? name.substring( 0, dot ) : name;
		// Names may arrive URL-encoded (e.g. '%2F'); decode before normalizing.
		if( stripped.indexOf( '%' ) >= 0 ) {
			// Malformed escapes make decode throw; the undecoded text is kept in that case.
			try { stripped = URLDecoder.decode( stripped, StandardCharsets.UTF_8 ); } catch( Exception ignore ) { }
		}
		// Upper-cased so the name compares equal to ADT's upper-cased object names.
		return stripped.toUpperCase();
	}

	private static String lastSegment( String s ) {
		// Both separators are considered; a string without either is returned whole.
		int slash = Math.max( s.lastIndexOf( '/' ), s.lastIndexOf( '\\' ) );
		return slash >= 0 ? s.substring( slash + 1 ) : s;
	}

	/**
	 * Runs on the UI thread through asyncExec from the single-scan Job.
	 */
	private void showFindings( String objectName, String scanId, List<Finding> findings, IProject project, String objectUri ) {
		IWorkbenchWindow win = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if( win == null ) return;
		IWorkbenchPage page = win.getActivePage();
		try {
			FindingsView view = findingsView( page );
			// Capture the object-name→URI map + project so a Findings click navigates to the
			// scanned object.
			Map<String, String> uris = ( objectName != null && objectUri != null && !objectUri.isBlank() )
					? Map.of( objectName.toUpperCase(), objectUri ) : Map.of();
			// The map holds only the scanned object, keyed by its upper-cased name; without a URI
			// it is empty and rows don't navigate.
			view.setNavigationContext( project, uris );
			// The scan id is passed along with the findings so the view can identify the scan.
			view.setFindings( objectName, scanId, findings );
		} catch( Exception e ) {
			MessageDialog.openError( win.getShell(), "DrateNor Scanner", "Failed to open Findings view: " + e.getMessage() );
		}
	}

	/** Build the objectName→URI map for a group scan from the resolved targets, so a Findings click can
	 * navigate to its object. Targets without a URI are skipped. */
	private static Map<String, String> groupUriMap( List<AdtRef> targets ) {
		// A null list gives an empty map rather than null.
		Map<String, String> m = new LinkedHashMap<>();
		if( targets == null ) return m;
		for( AdtRef t : targets )
			if( t != null && t.name() != null && t.uri() != null && !t.uri().isBlank() )
				m.putIfAbsent( t.name().toUpperCase(), t.uri() );
		return m;
	}

	/** The Findings view, brought to front only when "Auto-open Findings view after a scan" is on. */
	private static FindingsView findingsView( IWorkbenchPage page ) throws org.eclipse.ui.PartInitException {
		return (FindingsView) page.showView( FindingsView.ID, null,
				ScannerPreferences.autoShowView() ? IWorkbenchPage.VIEW_ACTIVATE : IWorkbenchPage.VIEW_CREATE );
	}

	/**
	 * Every failing Job return uses this helper; cause may be null for errors the code raises
	 * itself.
	 */
	private static IStatus error( String msg, Throwable cause ) {
		return new Status( IStatus.ERROR, "dratenor.scanner.eclipse", msg, cause );
	}
}
