/*
 * Stand-in for the SAP system behind ADT: an "ABAP project" is a workspace project whose folders
 * mirror the ADT tree (packages, code-category folders, function groups, <NAME>.abap objects).
 * This class maps workspace resources to ADT object URIs and back.
 */
package com.sap.adt.tools.core.internal;

import java.util.Locale;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/** Maps the workspace tree of an ABAP project to ADT object URIs. */
public final class WorkspaceObjects {

    private static final String EXT = ".abap";
    private static final String FUNCTION_GROUPS = "Function Groups";
    private static final Set<String> CODE_FOLDERS = Set.of("Source Code Library", "Programs", "Classes",
            "Interfaces", "Includes", FUNCTION_GROUPS, "Function Modules");

    private WorkspaceObjects() {
    }

    /** The object name: the file name without ".abap", or the folder name, in upper case. */
    public static String nameOf(IResource r) {
        String n = r.getName();
        return (n.endsWith(EXT) ? n.substring(0, n.length() - EXT.length()) : n).toUpperCase(Locale.ROOT);
    }

    /** The ADT URI of a workspace resource, or null when it is no ABAP object or package. */
    public static String uriOf(IResource r) {
        if (r instanceof IFolder folder) {
            if (CODE_FOLDERS.contains(folder.getName())) {
                return null;
            }
            return isNamed(folder.getParent(), FUNCTION_GROUPS)
                    ? "/sap/bc/adt/functions/groups/" + lower(folder)
                    : "/sap/bc/adt/packages/" + lower(folder);
        }
        if (!(r instanceof IFile file) || !file.getName().endsWith(EXT)) {
            return null;
        }
        IContainer category = file.getParent();
        IContainer group = category.getParent();
        if (isNamed(group.getParent(), FUNCTION_GROUPS)) {
            String groupUri = "/sap/bc/adt/functions/groups/" + lower(group);
            if (isNamed(category, "Function Modules")) return groupUri + "/fmodules/" + lower(file);
            if (isNamed(category, "Includes")) return groupUri + "/includes/" + lower(file);
            return null;
        }
        switch (category.getName()) {
            case "Programs": return "/sap/bc/adt/programs/programs/" + lower(file);
            case "Classes": return "/sap/bc/adt/oo/classes/" + lower(file);
            case "Interfaces": return "/sap/bc/adt/oo/interfaces/" + lower(file);
            case "Includes": return "/sap/bc/adt/programs/includes/" + lower(file);
            default: return null;
        }
    }

    /** The file of {@code project} whose ADT URI is {@code uri} (a "/source/main" suffix is ignored), or null. */
    public static IFile fileOf(IProject project, String uri) throws CoreException {
        String wanted = uri.replaceFirst("/source/main$", "");
        IFile[] found = new IFile[1];
        if (project != null && project.isAccessible()) {
            project.accept(res -> {
                if (found[0] == null && res instanceof IFile f && wanted.equalsIgnoreCase(uriOf(f))) {
                    found[0] = f;
                }
                return found[0] == null;
            });
        }
        return found[0];
    }

    private static boolean isNamed(IContainer c, String name) {
        return c instanceof IFolder && c.getName().equals(name);
    }

    private static String lower(IResource r) {
        return nameOf(r).toLowerCase(Locale.ROOT);
    }
}
