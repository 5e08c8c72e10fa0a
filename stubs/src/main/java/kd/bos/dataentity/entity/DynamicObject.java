/*
 * Stand-in for the host platform's entity object (kd.bos.dataentity.entity): a bag of named
 * properties. A property may hold another DynamicObject (a reference) or a DynamicObjectCollection
 * (entries, or a multi-select base-data field); a dotted name walks the references.
 */
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final Map<String, Object> properties = new LinkedHashMap<>();

    /** The value at a name such as "amount" or "bankacct.inneracct.id"; null where the walk finds nothing. */
    public Object get(String name) {
        if (properties.containsKey(name)) {
            return properties.get(name);
        }
        Object value = this;
        for (String part : name.split("\\.")) {
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            value = ((DynamicObject) value).properties.get(part);
        }
        return value;
    }

    public void set(String name, Object value) {
        properties.put(name, value);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** 0 where the value is null. */
    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value : "1".equals(value) || "true".equals(value);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }
}
