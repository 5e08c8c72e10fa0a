/*
 * Stand-in for the host platform's business-data service (kd.bos.servicehelper): the stored objects
 * of EntityStore, with their references, keyed by id.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        EntityStore.find(entity, filters).forEach(object -> objects.put(object.get("id"), object));
        return objects;
    }
}
