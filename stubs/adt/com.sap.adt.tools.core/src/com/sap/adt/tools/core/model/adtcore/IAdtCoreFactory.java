/* Stand-in for SAP ADT's IAdtCoreFactory: creates empty object references. */
package com.sap.adt.tools.core.model.adtcore;

import com.sap.adt.tools.core.internal.AdtObjectReference;

/** Factory of ADT core model objects. */
public interface IAdtCoreFactory {

    IAdtCoreFactory eINSTANCE = () -> new AdtObjectReference(null, null);

    IAdtObjectReference createAdtObjectReference();
}
