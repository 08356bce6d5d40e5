/*
 * Stand-in for SAP ADT's REST layer. The SAP system is replaced by the Eclipse workspace: the
 * destination is an ABAP project of the workspace, and a GET of "<object uri>/source/main" answers
 * the text of the file that the URI maps to (com.sap.adt.tools.core.internal.WorkspaceObjects).
 */
package com.sap.adt.communication.resources;

import com.sap.adt.communication.content.IContentHandler;
import com.sap.adt.communication.message.IHeaders;
import com.sap.adt.tools.core.internal.WorkspaceObjects;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** Creates the REST resource factory. */
public final class AdtRestResourceFactory {

    private AdtRestResourceFactory() {
    }

    public static IRestResourceFactory createRestResourceFactory() {
        return WorkspaceResource::new;
    }

    /** A resource served from the destination project's files. */
    private static final class WorkspaceResource implements IRestResource {
        private final URI uri;
        private final String destinationId;
        private final List<IContentHandler> handlers = new ArrayList<>();

        WorkspaceResource(URI uri, String destinationId) {
            this.uri = uri;
            this.destinationId = destinationId;
        }

        @Override
        public void addContentHandler(IContentHandler handler) {
            handlers.add(handler);
        }

        /**
         * In this stub the progress monitor and the query parameters are ignored, unlike SAP ADT,
         * which sends the parameters with the request to the SAP system.
         */
        @Override
        public <T> T get(IProgressMonitor monitor, IHeaders headers, Class<T> dataType, IQueryParameter... parameters) {
            IHeaders.IField accept = headers == null ? null : headers.getField("Accept");
            if (accept != null && Arrays.stream(accept.getValues()).noneMatch(v -> v.startsWith("text/") || v.equals("*/*"))) {
                throw new IllegalStateException("406 Not Acceptable: " + uri.getPath() + " is text/plain");
            }
            IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(destinationId);
            if (!project.isAccessible()) {
                throw new IllegalStateException("Destination " + destinationId + " is not logged on");
            }
            try {
                // Only an object's "/source/main" URI is answered here and every other path gives
                // 404, whereas the ADT backend serves many other resources.
                IFile file = uri.getPath().endsWith("/source/main") ? WorkspaceObjects.fileOf(project, uri.getPath()) : null;
                if (file == null) {
                    throw new IllegalStateException("404 Not Found: " + uri.getPath());
                }
                String body;
                try (InputStream in = file.getContents()) {
                    body = new String(in.readAllBytes(), file.getCharset());
                }
                for (IContentHandler h : handlers) {
                    T value = h.deserialize(body, dataType);
                    if (value != null) return value;
                }
                throw new IllegalStateException("No content handler for " + dataType.getName());
            } catch (CoreException | java.io.IOException e) {
                throw new IllegalStateException("500 Internal Server Error: " + e.getMessage(), e);
            }
        }
    }
}
