/* Stand-in for SAP ADT's content handler: turns a response body into the requested type. */
package com.sap.adt.communication.content;

/** Reads a response body as one data type. */
public interface IContentHandler {

    /** The body as {@code dataType}, or null when this handler does not produce that type. */
    <T> T deserialize(String body, Class<T> dataType);
}
