package io.dratenor.scanner.eclipse;

import io.dratenor.scanner.eclipse.update.UpdateChecker;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: the shared instance behind {@link #getDefault()}, whose
 * preference store and log the other classes use. Starting the plug-in starts the
 * {@link UpdateChecker}.
 */
public class Activator extends AbstractUIPlugin {

    private static Activator plugin;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
        UpdateChecker.start();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /** The shared instance, or null before the plug-in has started. */
    public static Activator getDefault() {
        return plugin;
    }
}
