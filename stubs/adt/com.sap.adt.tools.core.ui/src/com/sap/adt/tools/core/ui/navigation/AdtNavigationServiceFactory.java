/*
 * Stand-in for SAP ADT's navigation: the object that an ADT URI names is the workspace file it
 * maps to in the project (com.sap.adt.tools.core.internal.WorkspaceObjects); it opens in the
 * workbench's editor for *.abap files.
 */
package com.sap.adt.tools.core.ui.navigation;

import com.sap.adt.tools.core.internal.WorkspaceObjects;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/** Creates the navigation service. */
public final class AdtNavigationServiceFactory {

    private AdtNavigationServiceFactory() {
    }

    public static IAdtNavigationService createNavigationService() {
        return (project, reference, activate) -> {
            try {
                IFile file = WorkspaceObjects.fileOf(project, reference.getUri());
                if (file == null) {
                    throw new IllegalArgumentException("No object at " + reference.getUri() + " in " + project.getName());
                }
                IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
                IDE.openEditor(page, file, activate);
            } catch (CoreException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        };
    }
}
