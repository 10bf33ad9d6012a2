// Stand-in for the host platform's data object: the values of one row of an entity type, read and
// written by property name. Dotted paths run through references, "x_id" reads the id of
// reference x, and a reference held as an id is loaded from the stand-in store when it is read.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import standin.data.Values;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (DynamicProperty property : type.propertyMap().values()) {
            Object initial = Values.initial(property);
            if (initial != null) {
                values.put(property.getName(), initial);
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set(type.getPrimaryKeyName(), pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getPkValue() {
        return type.getProperty(type.getPrimaryKeyName()) == null ? null : values.get(type.getPrimaryKeyName());
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return read(property);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head != null && "id".equals(rest) && !(head instanceof DynamicObjectCollection) ? head : null;
        }
        throw new IllegalArgumentException("No property " + name + " in " + type.getName());
    }

    private Object read(DynamicProperty property) {
        String name = property.getName();
        switch (property.getKind()) {
            case "refid":
                return Values.refId(values.get(name.substring(0, name.length() - 3)),
                        (BasedataProp) type.getProperty(name.substring(0, name.length() - 3)));
            case "ref":
            case "hisref":
                Object value = values.get(name);
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                DynamicObject target = Values.loadReference((BasedataProp) property, value);
                if (target != null) {
                    values.put(name, target);
                }
                return target;
            case "entry":
            case "mref":
                return getDynamicObjectCollection(name);
            default:
                return values.get(name);
        }
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        if ("refid".equals(property.getKind())) {
            name = name.substring(0, name.length() - 3);
            property = type.getProperty(name);
        }
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
            return;
        }
        values.put(name, Values.convert(property, value));
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? BigDecimal.ZERO : Values.toDecimal(value);
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        DynamicProperty property = type.getProperty(name);
        if (!(property instanceof EntryProp)) {
            Object value = get(name);
            return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : null;
        }
        return (DynamicObjectCollection) values.computeIfAbsent(name,
                key -> new DynamicObjectCollection(((EntryProp) property).getItemType(), this));
    }

    /** The stored value of a property as it is held: a reference may still be an id. */
    public Object getRaw(String name) {
        return values.get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
