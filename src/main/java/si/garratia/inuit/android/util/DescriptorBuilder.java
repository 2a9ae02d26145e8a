package si.garratia.inuit.android.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a {@link Descriptor}: a value with its headers.
 */
public class DescriptorBuilder<ValueType> {
    private ValueType value;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public DescriptorBuilder() {
    }

    public DescriptorBuilder(final ValueType value) {
        this.value = value;
    }

    public DescriptorBuilder<ValueType> setValue(final ValueType value) {
        this.value = value;
        return this;
    }

    public DescriptorBuilder<ValueType> addHeader(final String name, final String value) {
        headers.put(name, value);
        return this;
    }

    /**
     * Copies the headers of another descriptor.
     */
    public DescriptorBuilder<ValueType> addHeaders(final Descriptor<?> descriptor) {
        if (descriptor != null) {
            headers.putAll(descriptor.getHeaders());
        }
        return this;
    }

    /**
     * Adds HTTP response headers; a header with several values keeps the last one; the status line (null key) is
     * left out.
     */
    public DescriptorBuilder<ValueType> addHttpHeaders(final Map<String, List<String>> httpHeaders) {
        if (httpHeaders != null) {
            for (Map.Entry<String, List<String>> entry : httpHeaders.entrySet()) {
                List<String> values = entry.getValue();
                if (entry.getKey() != null && values != null && !values.isEmpty()) {
                    headers.put(entry.getKey(), values.get(values.size() - 1));
                }
            }
        }
        return this;
    }

    public Descriptor<ValueType> build() {
        return new Descriptor<ValueType>(new LinkedHashMap<String, String>(headers), value);
    }
}
