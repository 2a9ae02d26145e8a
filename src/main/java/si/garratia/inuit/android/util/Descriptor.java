/*
 * Pairs a value with a map of string headers, in a holder that never changes after construction
 * and keeps the header map exactly as passed in.
 */
package si.garratia.inuit.android.util;

import java.util.Collections;
import java.util.Map;

public class Descriptor<ValueType> {
    private final ValueType mValue;
    private final Map<String, String> mHeaders;

    public Descriptor(final ValueType value) {
        mValue = value;
        // An empty immutable map, so getHeader returns null instead of failing.
        mHeaders = Collections.emptyMap();
    }

    public Descriptor(final Map<String, String> headers, final ValueType value) {
        mValue = value;
        mHeaders = headers;
    }

    public String getHeader(final String header) {
        return mHeaders.get(header);
    }

    public ValueType getValue() {
        return mValue;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }
}
