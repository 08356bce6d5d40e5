/*
 * Stand-in for SAP ADT's core project service: the destination (the connection to the SAP system)
 * of an ABAP project is the workspace project itself, named by the project's name.
 */
package com.sap.adt.project;

import org.eclipse.core.resources.IProject;

/** Project-level ADT services. */
public class AdtCoreProjectService {

    /** The destination id of the project's connection: its name, or null for a closed project. */
    public String getDestinationId(IProject project) {
        return project != null && project.isAccessible() ? project.getName() : null;
    }
}
