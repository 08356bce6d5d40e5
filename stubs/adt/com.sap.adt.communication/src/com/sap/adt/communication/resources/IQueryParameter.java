/* Stand-in for SAP ADT's query parameter of a REST request (the plug-in passes none). */
package com.sap.adt.communication.resources;

/** One query parameter of a request. */
public interface IQueryParameter {
}
