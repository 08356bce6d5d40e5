/* Stand-in for SAP ADT's IAdtObjectReference: the name and ADT URI of one ABAP object. */
package com.sap.adt.tools.core.model.adtcore;

/** Reference to an ABAP object: its name and its ADT URI. */
public interface IAdtObjectReference {

    String getName();

    String getUri();

    void setUri(String uri);
}
