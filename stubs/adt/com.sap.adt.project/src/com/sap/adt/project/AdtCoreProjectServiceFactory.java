/* Stand-in for SAP ADT's core project service factory. */
package com.sap.adt.project;

/** Creates the core project service. */
public final class AdtCoreProjectServiceFactory {

    private AdtCoreProjectServiceFactory() {
    }

    public static AdtCoreProjectService createCoreProjectService() {
        return new AdtCoreProjectService();
    }
}
