// Stand-in for the host platform's form data model base: one in-memory data object of an entity,
// with bulk entry-row creation.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject dataEntity;

    protected AbstractFormDataModel(String entityNumber) {
        this.dataEntity = new DynamicObject(EntityMetadataCache.getDataEntityType(entityNumber));
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public void setValue(String key, Object value) {
        dataEntity.set(key, value);
    }

    /** The stand-in model raises no change events, so there is nothing to hold back. */
    public void beginInit() {
    }

    public void endInit() {
    }

    /** Appends one entry row per row of the setter and returns the new rows' indexes. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entryKey);
        List<String> fields = setter.getFields();
        int[] indexes = new int[setter.getCount()];
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.addNew();
            for (String field : fields) {
                row.set(field, setter.getValue(field, i));
            }
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }
}
