/* Stand-in for SAP ADT's REST resource factory. */
package com.sap.adt.communication.resources;

import java.net.URI;

/** Creates REST resources on a destination. */
public interface IRestResourceFactory {

    IRestResource createResourceWithStatelessSession(URI uri, String destinationId);
}
