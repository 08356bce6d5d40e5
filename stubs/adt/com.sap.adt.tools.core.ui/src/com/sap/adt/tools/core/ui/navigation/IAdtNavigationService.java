/* Stand-in for SAP ADT's navigation service. */
package com.sap.adt.tools.core.ui.navigation;

import com.sap.adt.tools.core.model.adtcore.IAdtObjectReference;

import org.eclipse.core.resources.IProject;

/** Opens ABAP objects in their editor. */
public interface IAdtNavigationService {

    void navigate(IProject project, IAdtObjectReference reference, boolean activate);
}
