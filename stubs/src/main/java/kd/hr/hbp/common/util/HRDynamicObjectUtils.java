// Stand-in for the HR platform's data object helpers: copy by property name, and a data object
// as a map.
package kd.hr.hbp.common.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import standin.data.Values;

public class HRDynamicObjectUtils {
    public static void copy(DynamicObject src, DynamicObject dest) {
        copy(src, dest, java.util.Collections.emptySet(), true);
    }

    /** Copies every property that both have, except the ignored ones; entries when copyEntries. */
    public static void copy(DynamicObject src, DynamicObject dest, Set<String> ignoreFields, boolean copyEntries) {
        for (DynamicProperty property : src.getDataEntityType().propertyMap().values()) {
            String name = property.getName();
            DynamicProperty target = dest.getDataEntityType().getProperty(name);
            if (target == null || "refid".equals(property.getKind()) || ignoreFields.contains(name)) {
                continue;
            }
            if (property instanceof EntryProp) {
                if (copyEntries && target instanceof EntryProp) {
                    DynamicObjectCollection rows = dest.getDynamicObjectCollection(name);
                    rows.clear();
                    for (DynamicObject row : src.getDynamicObjectCollection(name)) {
                        DynamicObject copied = rows.addNew();
                        copy(row, copied, java.util.Collections.singleton(row.getDataEntityType().getPrimaryKeyName()), true);
                    }
                }
            } else {
                dest.set(name, property instanceof BasedataProp ? src.getRaw(name) : src.get(name));
            }
        }
    }

    public static Map<String, Object> convertDynamicObjectToMap(DynamicObject object) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (DynamicProperty property : object.getDataEntityType().propertyMap().values()) {
            String name = property.getName();
            if (property instanceof EntryProp) {
                java.util.List<Map<String, Object>> rows = new java.util.ArrayList<>();
                object.getDynamicObjectCollection(name).forEach(row -> rows.add(convertDynamicObjectToMap(row)));
                map.put(name, rows);
            } else if (property instanceof BasedataProp) {
                map.put(name, Values.refId(object.getRaw(name), (BasedataProp) property));
            } else if (!"refid".equals(property.getKind())) {
                map.put(name, object.get(name));
            }
        }
        return map;
    }
}
