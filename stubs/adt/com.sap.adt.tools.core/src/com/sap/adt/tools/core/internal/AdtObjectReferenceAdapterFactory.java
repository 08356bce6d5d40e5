/* Stand-in for SAP ADT: adapts workspace resources and file editor inputs to object references. */
package com.sap.adt.tools.core.internal;

import com.sap.adt.tools.core.model.adtcore.IAdtObjectReference;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.ui.IFileEditorInput;

/** IResource / IFileEditorInput to IAdtObjectReference, by {@link WorkspaceObjects}. */
public class AdtObjectReferenceAdapterFactory implements IAdapterFactory {

    @Override
    public <T> T getAdapter(Object adaptable, Class<T> adapterType) {
        IResource resource = adaptable instanceof IFileEditorInput in ? in.getFile()
                : adaptable instanceof IResource r ? r : null;
        String uri = WorkspaceObjects.uriOf(resource);
        if (uri == null || !adapterType.isAssignableFrom(IAdtObjectReference.class)) {
            return null;
        }
        return adapterType.cast(new AdtObjectReference(WorkspaceObjects.nameOf(resource), uri));
    }

    @Override
    public Class<?>[] getAdapterList() {
        return new Class<?>[] { IAdtObjectReference.class };
    }
}
