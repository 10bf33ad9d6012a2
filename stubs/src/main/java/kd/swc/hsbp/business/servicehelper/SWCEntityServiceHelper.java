// Stand-in for the salary platform's entity field helper over the metadata.
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

public class SWCEntityServiceHelper {
    /** The header's fields, references as "x.id". */
    public static List<String> getEntityFieldsOnlyId(MainEntityType type, String entity) {
        List<String> fields = new ArrayList<>();
        for (DynamicProperty property : type.propertyMap().values()) {
            if (!"refid".equals(property.getKind()) && !(property instanceof EntryProp)) {
                fields.add(property instanceof BasedataProp ? property.getName() + ".id" : property.getName());
            }
        }
        return fields;
    }

    /** The names of the header's fields. */
    public static List<String> getFields(MainEntityType type) {
        List<String> fields = new ArrayList<>();
        for (DynamicProperty property : type.propertyMap().values()) {
            if (!"refid".equals(property.getKind())) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /** The selectable fields of an entity, comma separated. */
    public static String getSelectProperties(String entity) {
        return String.join(",", getFields(EntityMetadataCache.getDataEntityType(entity)));
    }
}
