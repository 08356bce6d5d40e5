/* Stand-in for SAP ADT's headers factory. */
package com.sap.adt.communication.message;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Creates request headers and header fields. */
public final class HeadersFactory {

    private HeadersFactory() {
    }

    public static IHeaders newHeaders() {
        Map<String, IHeaders.IField> fields = new LinkedHashMap<>();
        return new IHeaders() {
            @Override
            public void setField(IField field) {
                fields.put(field.getName().toLowerCase(Locale.ROOT), field);
            }

            @Override
            public IField getField(String name) {
                return fields.get(name.toLowerCase(Locale.ROOT));
            }
        };
    }

    public static IHeaders.IField newField(String name, String... values) {
        String[] copy = values.clone();
        return new IHeaders.IField() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String[] getValues() {
                return copy.clone();
            }
        };
    }
}
