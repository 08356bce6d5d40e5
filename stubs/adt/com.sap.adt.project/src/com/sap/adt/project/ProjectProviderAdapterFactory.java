/* Stand-in for SAP ADT: adapts workspace resources to the project provider of their project. */
package com.sap.adt.project;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;

/** IResource to IProjectProvider. */
public class ProjectProviderAdapterFactory implements IAdapterFactory {

    @Override
    public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
        if (!(adaptable instanceof IResource r) || r.getProject() == null || adapterType != IProjectProvider.class) {
            return null;
        }
        IProjectProvider provider = r::getProject;
        return adapterType.cast(provider);
    }

    @Override
    public Class<?>[] getAdapterList() {
        return new Class<?>[] { IProjectProvider.class };
    }
}
