package io.dratenor.scanner.eclipse.update;

import io.dratenor.scanner.eclipse.Activator;
import io.dratenor.scanner.eclipse.preferences.ScannerPreferences;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.Version;

/**
 * Version gate + updater for the plugin (see {@link VersionInfo}).
 *
 * <p>After {@link #start()}, a BACKGROUND system job fetches {@code version.json}
 * about 4 s later and then every {@value #PERIOD_MS} ms, caches the result, and
 * shows the appropriate prompt (required/available) once per session.
 * {@link #allowScan(Shell)} is called before a scan: it triggers an asynchronous
 * re-check if the cache is older than {@value #STALE_MS} ms and blocks the scan
 * while a newer version is available.
 *
 * <p>"Installed" version is read from the OSGi bundle. All UI work is routed
 * through {@link Display#asyncExec}; every entry point is defensive (an
 * unreachable update site, offline machine or non-UI caller never breaks a scan).
 */
public final class UpdateChecker {
	/**
	 * 60 s: a scan started within this window of the last successful fetch reuses the cached
	 * result.
	 */
	private static final long STALE_MS = 60_000L;             //how old the cache may be before a scan triggers a refresh
    
    private static final long PERIOD_MS = 10 * 60 * 1000L;   // background re-check
    /**
     * Written by job threads and read by the UI thread, hence volatile.
     */
    private static volatile VersionInfo last = null;         // cache
    /**
     * Stays 0 until the first successful fetch, so the first allowScan always triggers a refresh.
     */
    private static volatile long lastFetchMs = 0L;           // time of the last successful fetch
    /**
     * These flags are never reset, so each prompt appears at most once per Eclipse session.
     */
    private static volatile boolean availableNudged = false; // "update available" asked this session
    private static volatile boolean requiredPrompted = false; // "update required" shown this session
    /**
     * Only read and written inside the synchronized start(), so it needs no volatile.
     */
    private static Job periodic; //periodic fetch job (background)

    private UpdateChecker() {}

	/**
     * Starts the periodic BACKGROUND check in a system job, first run 4 s after the call,
     * then every {@link #PERIOD_MS}. Idempotent. Popups are shown only when the UI is available.
     */
    public static synchronized void start() {
        // A second start() call returns here, so only one periodic job ever exists.
        if (periodic != null) {
            return;
        }
        try {
            Activator.getDefault().getLog().info("[DrateNor] update checker started - installed v"
                    + installed() + ", site " + ScannerPreferences.updateSiteUrl());
        } catch (Throwable ignored) {
            // no log available
        }
        periodic = new Job("DrateNor: checking for updates") {
            @Override
            protected IStatus run(IProgressMonitor m) {
                try {
                    refresh();
                    notifyIfNeeded();
                } catch (Throwable ignored) {
                    // network/GUI hiccup — try again next cycle
                }
                // The job reschedules itself after every run, even a failed one, which keeps the
                // 10-minute cycle going.
                schedule(PERIOD_MS);
                return Status.OK_STATUS;
            }
        };
        // A system job is hidden from the progress UI.
        periodic.setSystem(true);
        periodic.schedule(4_000L);
    }

	/**
     * Refreshes the cache (latest/minRequired/updateSite) from the update site.
     * Meant to run off the UI thread. No-op in case of a network problem.
     */
    public static void refresh() {
        VersionInfo vi = fetch();
        // A failed fetch keeps the previous cache and timestamp, so the last known versions stay
        // in force.
        if (vi != null) {
            last = vi;
            lastFetchMs = System.currentTimeMillis();
        }
    }

    /** Asynchronous refresh (a scheduled system job) — schedules the fetch and returns immediately. */
    private static void refreshAsync() {
        Job j = Job.create("DrateNor: checking for updates", m -> {
            try {
                refresh();
            } catch (Throwable ignored) {
                // best-effort: never raise from the refresh job
            }
            return Status.OK_STATUS;
        });
        j.setSystem(true);
        j.schedule();
    }

    /** The installed plugin version (major.minor.micro, no qualifier). */
    public static Version installed() {
        try {
            Version v = FrameworkUtil.getBundle(UpdateChecker.class).getVersion();
            // The qualifier is dropped so that a build such as 1.2.0.qualifier compares equal to
            // 1.2.0 from version.json.
            return new Version(v.getMajor(), v.getMinor(), v.getMicro());
        } catch (Throwable t) {
            // If the bundle version cannot be read, 0.0.0 is used, which makes any published
            // version count as newer.
            return Version.emptyVersion;
        }
    }

    /** True when the installed version is below the {@code minRequired} version. */
    public static boolean isUpdateRequired() {
        VersionInfo vi = last;
        return vi != null && vi.minRequired() != null
                && installed().compareTo(vi.minRequired()) < 0;
    }

    /** True when a newer version than the installed one is available on the update site. */
    public static boolean isUpdateAvailable() {
        VersionInfo vi = last;
        return vi != null && vi.latest() != null
                && installed().compareTo(vi.latest()) < 0;
    }

    /** The latest known version info, or null when none has been fetched yet. */
    public static VersionInfo info() {
        return last;
    }

    /**
     * Call-time gate used at the start of a scan: scanning may proceed unless a newer
     * version is available — then a modal dialog asks for an update and this returns
     * {@code false}. Also schedules a background refresh when the cache is older than
     * {@link #STALE_MS} ms.
     */
    public static boolean allowScan(Shell shell) {
        // The refresh runs asynchronously, so this call still decides from the current cache; a
        // fresh result only affects later calls.
        if (System.currentTimeMillis() - lastFetchMs > STALE_MS) {
            refreshAsync();                                    // fresh cache for next call
        }
        // Any newer version blocks the scan, not just one below minRequired; with no cache yet,
        // scanning is allowed.
        if (isUpdateAvailable()) {
            promptOutdated(shell);
            return false;
        }
        return true;
    }

    // ── periodic notification ────────────────────────────────────────────────

    private static void notifyIfNeeded() {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        // A required update takes precedence; the available nudge is only shown when no required
        // prompt is due.
        if (isUpdateRequired() && !requiredPrompted) {
            // The flag is set before the async dialog is queued, so the next cycle cannot queue a
            // second one.
            requiredPrompted = true;
            onUi(UpdateChecker::promptRequired);
        } else if (isUpdateAvailable() && !availableNudged) {
            availableNudged = true;
            onUi(UpdateChecker::promptAvailable);
        }
    }

    private static void promptRequired(Shell shell) {
        VersionInfo vi = last;
        String latest = vi != null && vi.latest() != null ? vi.latest().toString() : "the latest version";
        String min = vi != null && vi.minRequired() != null ? vi.minRequired().toString() : "?";
        org.eclipse.jface.dialogs.MessageDialog d = new org.eclipse.jface.dialogs.MessageDialog(shell,
                "Update required", null,
                "Your DrateNor ABAP Scanner (v" + installed() + ") is below the minimum supported version (v"
                        + min + ") and can no longer run scans.\n\nUpdate to v" + latest + " now?",
                org.eclipse.jface.dialogs.MessageDialog.WARNING,
                new String[] { "Update now", "Later" }, 0);
        // Button index 0 is "Update now"; closing the dialog returns -1, which counts as "Later".
        if (d.open() == 0) {
            update();
        }
    }

    private static void promptAvailable(Shell shell) {
        VersionInfo vi = last;
        String latest = vi != null && vi.latest() != null ? vi.latest().toString() : "A new version";
        // A newer version blocks scanning until updated (see allowScan()).
        org.eclipse.jface.dialogs.MessageDialog d = new org.eclipse.jface.dialogs.MessageDialog(shell,
                "Update available", null,
                "DrateNor ABAP Scanner v" + latest + " is available (you have v" + installed() + ").\n\n"
                        + "Scanning is disabled until you update - no source is sent from an out-of-date plugin.\n\n"
                        + "Update now?",
                org.eclipse.jface.dialogs.MessageDialog.INFORMATION,
                new String[] { "Update now", "Later" }, 0);
        if (d.open() == 0) {
            update();
        }
    }

    /** Call-time dialog when a scan is blocked because a newer version is available. */
    private static void promptOutdated(Shell shell) {
        VersionInfo vi = last;
        String latest = vi != null && vi.latest() != null ? vi.latest().toString() : "the latest version";
        org.eclipse.jface.dialogs.MessageDialog d = new org.eclipse.jface.dialogs.MessageDialog(shell,
                "Update required to scan", null,
                "Your DrateNor ABAP Scanner (v" + installed() + ") is out of date. Scanning is disabled until you "
                        + "update to v" + latest + ", so no source is sent to the server from an out-of-date plugin.\n\n"
                        + "Update now?",
                org.eclipse.jface.dialogs.MessageDialog.WARNING,
                new String[] { "Update now", "Later" }, 0);
        if (d.open() == 0) {
            update();
        }
    }

    /** Runs the P2 self-update against the plugin's p2 site. */
    private static void update() {
        // Always uses the configured site, not the updateSite field from version.json.
        String site = ScannerPreferences.updateSiteUrl();
        try {
            P2Updater.runUpdate(site);
        } catch (Throwable t) {
            // P2 updater unavailable on this Eclipse build — degrade to a pointer.
            onUi(shell -> org.eclipse.jface.dialogs.MessageDialog.openInformation(shell,
                    "Update DrateNor ABAP Scanner",
                    "Please update via Help → Check for Updates, or the Eclipse Marketplace.\n\nUpdate site: " + site));
        }
    }

    // ── network ─────────────────────────────────────────────────────────────

    /**
     * GET {@code <updateSite>/version.json} over HTTP/1.1. Returns {@code null} in case of any error.
     */
    private static VersionInfo fetch() {
        try {
            HttpClient http = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .connectTimeout(Duration.ofSeconds(8))
                    .build();
            HttpRequest req = HttpRequest.newBuilder()
                    .uri(URI.create(versionUrl()))
                    .timeout(Duration.ofSeconds(10))
                    .header("X-DrateNor-Source", "ECLIPSE")
                    .GET()
                    .build();
            HttpResponse<String> res = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            // Any status outside 2xx, redirects included, yields null.
            if (res.statusCode() / 100 != 2) {
                return null;
            }
            return VersionInfo.parse(res.body());
        } catch (Throwable t) {
            // Catching Throwable means that even a malformed site URL in URI.create only results
            // in no update info.
            return null;                                    // never block on a fetch failure
        }
    }

	/** {@code <updateSite>/version.json}, normalizing a missing trailing slash. */
	private static String versionUrl() {
		String s = ScannerPreferences.updateSiteUrl();
		if (s == null || s.isBlank())
			s = "https://updates.example/";
		if (!s.endsWith("/"))
			s += "/";                                      
		return s + "version.json";
	}	

    private static void onUi(ShellTask task) {
        if (!PlatformUI.isWorkbenchRunning()) {
            return;
        }
        Display d = PlatformUI.getWorkbench().getDisplay();
        if (d == null || d.isDisposed()) {
            return;
        }
        d.asyncExec(() -> {
            try {
                // activeShell() is resolved inside the UI runnable, because the workbench window
                // is only reliable on the display thread.
                task.run(activeShell());
            } catch (Throwable ignored) {
                // no UI — skip silently
            }
        });
    }

    private static Shell activeShell() {
        try {
            if (PlatformUI.getWorkbench().getActiveWorkbenchWindow() == null) {
                return null;
            }
            return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        } catch (Throwable ignored) {
            return null;
        }
    }

    private interface ShellTask {
        void run(Shell shell);
    }
}
