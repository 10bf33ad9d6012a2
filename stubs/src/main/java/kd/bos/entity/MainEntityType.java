// Stand-in for the host platform's main entity type, built from the JSON metadata files.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {
    private String appId;
    private String displayName;
    private String dbRouteKey;
    private final List<String> endOperationTransaction = new ArrayList<>();

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? null : new LocaleString(displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    /** "Class.method" of each static method that the entity's operation plug-ins call at the end of
     *  an operation's transaction, with its EndOperationTransactionArgs. */
    public List<String> getEndOperationTransaction() {
        return endOperationTransaction;
    }

    /** Every field by name: the header's and, where the name is free, those of its entries. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty property : propertyMap().values()) {
            if (!"refid".equals(property.getKind())) {
                fields.put(property.getName(), property);
            }
        }
        for (DynamicProperty property : propertyMap().values()) {
            if (property instanceof EntryProp) {
                for (DynamicProperty field : ((EntryProp) property).getItemType().propertyMap().values()) {
                    if (!"refid".equals(field.getKind())) {
                        fields.putIfAbsent(field.getName(), field);
                    }
                }
            }
        }
        return fields;
    }
}
