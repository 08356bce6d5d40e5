/* Stand-in for SAP ADT's plain-text content handler. */
package com.sap.adt.communication.internal.content.plaintext;

import com.sap.adt.communication.content.IContentHandler;

/** A plain-text body as a String. */
public class PlainTextContentHandler implements IContentHandler {

    @Override
    public <T> T deserialize(String body, Class<T> dataType) {
        return dataType == String.class ? dataType.cast(body) : null;
    }
}
