/* Stand-in for SAP ADT: a plain object reference (name + ADT URI). */
package com.sap.adt.tools.core.internal;

import com.sap.adt.tools.core.model.adtcore.IAdtObjectReference;

/** A plain name and URI pair. */
public class AdtObjectReference implements IAdtObjectReference {

    private final String name;
    private String uri;

    public AdtObjectReference(String name, String uri) {
        this.name = name;
        this.uri = uri;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUri() {
        return uri;
    }

    @Override
    public void setUri(String uri) {
        this.uri = uri;
    }
}
