/*
 * Updates installed software in place through p2, inside a user-visible job. doUpdate looks up the
 * provisioning agent service and registers the given site with the metadata and artifact
 * repository managers. It then resolves an UpdateOperation over everything installed and runs the
 * resulting provisioning job. Except for cancellation, each outcome ends in a dialog: a restart
 * question after a successful install, an information note when nothing applies, an error when the
 * install fails, or the browser fallback when p2 is missing or throws. All dialogs go through
 * onUi, which posts to the workbench display asynchronously, so the job thread never waits on the
 * user.
 */
package io.dratenor.scanner.eclipse.update;

import io.dratenor.scanner.eclipse.Activator;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.eclipse.equinox.p2.operations.ProvisioningJob;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.operations.UpdateOperation;
import org.eclipse.equinox.p2.repository.artifact.IArtifactRepositoryManager;
import org.eclipse.equinox.p2.repository.metadata.IMetadataRepositoryManager;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Shell;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

/**
 * Updates the plugin in-place through Eclipse's embedded P2 engine — the same
 * mechanism behind Help → Check for Updates.
 *
 * <p>If P2 is not usable in this Eclipse, {@link #fallback(String)} offers to
 * open the update site in the browser instead.
 */
public final class P2Updater {

    private P2Updater() {
    }

    /**
     * Registers the given update site, resolves and installs available updates,
     * and prompts for a restart.
     *
     * @param updateSiteUrl the plugin's p2 update site (not registered if blank)
     */
    public static void runUpdate(String updateSiteUrl) {
        // Catching Throwable rather than Exception also routes linkage errors from an absent p2 to
        // the fallback; returning OK keeps the job framework from showing an error dialog of its
        // own.
        Job job = Job.create("Updating DrateNor ABAP Scanner", monitor -> {
            try {
                return doUpdate(updateSiteUrl, monitor);
            } catch (Throwable t) {
                // P2 unavailable on this Eclipse build — degrade gracefully.
                Activator.getDefault().getLog().info("[DrateNor] p2 self-update unavailable: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
                fallback(updateSiteUrl);
                return Status.OK_STATUS;
            }
        });
        // Marks the job as user-initiated, so the platform shows its progress to the user instead
        // of running it silently.
        job.setUser(true);
        job.schedule();
    }

    private static IStatus doUpdate(String updateSiteUrl, IProgressMonitor monitor) throws Exception {
        BundleContext ctx = FrameworkUtil.getBundle(P2Updater.class).getBundleContext();
        // A null reference means no provisioning agent is registered in this framework, so the
        // browser offer is all that can be done.
        ServiceReference<IProvisioningAgent> ref = ctx.getServiceReference(IProvisioningAgent.class);
        if (ref == null) {
            fallback(updateSiteUrl);
            return Status.OK_STATUS;
        }
        // From here on, the finally block releases the service reference on every path, including
        // exceptions thrown by p2.
        IProvisioningAgent agent = ctx.getService(ref);
        try {
            // Ensure the site is registered (harmless if it already is).
            if (updateSiteUrl != null && !updateSiteUrl.isBlank()) {
                URI repo = new URI(updateSiteUrl);
                IMetadataRepositoryManager mmgr = (IMetadataRepositoryManager)
                        agent.getService(IMetadataRepositoryManager.SERVICE_NAME);
                IArtifactRepositoryManager amgr = (IArtifactRepositoryManager)
                        agent.getService(IArtifactRepositoryManager.SERVICE_NAME);
                // Registration failures are swallowed, so the resolve still runs against whatever
                // repositories p2 already knows.
                try { if (mmgr != null) mmgr.addRepository(repo); } catch (Exception ignored) { }
                try { if (amgr != null) amgr.addRepository(repo); } catch (Exception ignored) { }
            }

            ProvisioningSession session = new ProvisioningSession(agent);
            UpdateOperation op = new UpdateOperation(session);
            // No roots selected → p2 checks everything installed for updates.
            IStatus result = op.resolveModal(monitor);
            // CANCEL is tested before isOK because a cancelled status is also not OK; otherwise a
            // user cancel would be reported as "no update found".
            if (result.getSeverity() == IStatus.CANCEL) {
                return Status.CANCEL_STATUS;
            }
            // isOK is true only for OK severity, so warnings, info and errors all land here. An
            // empty update set and an unreachable site therefore get the same message.
            if (!result.isOK()) {
                info("DrateNor ABAP Scanner",
                        "No applicable update was found. You may already be on the latest version, "
                                + "or the update site is unreachable.");
                return Status.OK_STATUS;
            }
            ProvisioningJob pj = op.getProvisioningJob(monitor);
            // With no job there is nothing to install, so the browser fallback is offered instead
            // of a silent success.
            if (pj == null) {
                fallback(updateSiteUrl);
                return Status.OK_STATUS;
            }
            // runModal installs synchronously on this job thread; a cancel again returns without
            // any dialog.
            IStatus pr = pj.runModal(monitor);
            if (pr.getSeverity() == IStatus.CANCEL) {
                return Status.CANCEL_STATUS;
            }
            if (pr.isOK()) {
                promptRestart();
            } else {
                error("Update failed",
                        "The update could not be installed: " + pr.getMessage()
                                + "\n\nYou can update manually via Help → Check for Updates.");
            }
            return Status.OK_STATUS;
        } finally {
            ctx.ungetService(ref);
        }
    }

    private static void promptRestart() {
        onUi(shell -> {
            boolean restart = org.eclipse.jface.dialogs.MessageDialog.openQuestion(shell,
                    "Update installed",
                    "DrateNor ABAP Scanner was updated. Restart Eclipse now to apply it?");
            // openQuestion yields true only when the user chooses Yes, so declining leaves Eclipse
            // running.
            if (restart) {
                try {
                    org.eclipse.ui.PlatformUI.getWorkbench().restart();
                } catch (Throwable ignored) {
                    // restart failed — changes apply next launch
                }
            }
        });
    }

    private static void fallback(String updateSiteUrl) {
        // A null or blank URL falls back to the same default address that ScannerPreferences uses
        // for an unset update site.
        String site = updateSiteUrl == null || updateSiteUrl.isBlank()
                ? "https://updates.example/" : updateSiteUrl;
        onUi(shell -> {
            boolean open = org.eclipse.jface.dialogs.MessageDialog.openConfirm(shell,
                    "Update DrateNor ABAP Scanner",
                    "Automatic update isn't available in this Eclipse. Update via Help → Check for Updates, "
                            + "or open the update site now?\n\n" + site);
            if (open) {
                try {
                    // Program.launch hands the URL to the operating system's associated program;
                    // any failure is ignored, since the dialog has already given the address.
                    Program.launch(site);
                } catch (Throwable ignored) {
                    // no browser available
                }
            }
        });
    }

    private static void info(String title, String msg) {
        onUi(s -> org.eclipse.jface.dialogs.MessageDialog.openInformation(s, title, msg));
    }

    private static void error(String title, String msg) {
        onUi(s -> org.eclipse.jface.dialogs.MessageDialog.openError(s, title, msg));
    }

    /**
     * Returns without showing anything when no workbench is running or its display is gone, for
     * example during shutdown. SWT dialogs must run on the UI thread, which asyncExec provides.
     */
    private static void onUi(ShellTask task) {
        if (!org.eclipse.ui.PlatformUI.isWorkbenchRunning()) {
            return;
        }
        org.eclipse.swt.widgets.Display d =
                org.eclipse.ui.PlatformUI.getWorkbench().getDisplay();
        if (d == null || d.isDisposed()) {
            return;
        }
        d.asyncExec(() -> {
            // The shell stays null when there is no active workbench window, and the task then
            // receives null as its parent.
            Shell shell = null;
            try {
                if (org.eclipse.ui.PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null) {
                    shell = org.eclipse.ui.PlatformUI.getWorkbench().
                            getActiveWorkbenchWindow().getShell();
                }
            } catch (Throwable ignored) {
                // no active window
            }
            try {
                task.run(shell);
            } catch (Throwable ignored) {
                // dialog unavailable
            }
        });
    }

    /**
     * Lets each dialog helper be a lambda taking the chosen shell, which may be null.
     */
    private interface ShellTask {
        void run(Shell shell);
    }
}
