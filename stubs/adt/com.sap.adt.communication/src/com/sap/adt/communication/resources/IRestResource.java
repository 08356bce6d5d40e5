/* Stand-in for SAP ADT's REST resource. */
package com.sap.adt.communication.resources;

import com.sap.adt.communication.content.IContentHandler;
import com.sap.adt.communication.message.IHeaders;

import org.eclipse.core.runtime.IProgressMonitor;

/** One REST resource of the SAP system. */
public interface IRestResource {

    void addContentHandler(IContentHandler handler);

    <T> T get(IProgressMonitor monitor, IHeaders headers, Class<T> dataType, IQueryParameter... parameters);
}
