/* Stand-in for SAP ADT's IProjectProvider: the ABAP project that a tree node belongs to. */
package com.sap.adt.project;

import org.eclipse.core.resources.IProject;

/** Gives the ABAP project of an element. */
public interface IProjectProvider {

    IProject getProject();
}
