/* Stand-in for SAP ADT's request headers. */
package com.sap.adt.communication.message;

/** The header fields of a request. */
public interface IHeaders {

    void setField(IField field);

    /** The field of that name (case-insensitive), or null. */
    IField getField(String name);

    /** One header field and its values. */
    interface IField {

        String getName();

        String[] getValues();
    }
}
