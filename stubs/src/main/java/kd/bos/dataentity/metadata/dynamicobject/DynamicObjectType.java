// Stand-in for the host platform's entity type: the properties of an entity, an entry row or a
// multi-basedata row, with the table that stores it. Query rows get a type of their select items.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();
    private String tableName;
    private String pkName = "id";
    private String parentColumn;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection collection = new DataEntityPropertyCollection();
        collection.addAll(properties.values());
        return collection;
    }

    public DynamicProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public Map<String, DynamicProperty> propertyMap() {
        return properties;
    }

    public void addProperty(DynamicProperty property) {
        property.setParent(this);
        properties.put(property.getName(), property);
    }

    public Object createInstance() {
        return new DynamicObject(this);
    }

    public String getAlias() {
        return tableName;
    }

    public void setAlias(String tableName) {
        this.tableName = tableName;
    }

    public String getPrimaryKeyName() {
        return pkName;
    }

    public void setPrimaryKeyName(String pkName) {
        this.pkName = pkName;
    }

    /** The column that links the rows of an entry or multi-basedata table to their owner. */
    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    @Override
    public String toString() {
        return name;
    }
}
