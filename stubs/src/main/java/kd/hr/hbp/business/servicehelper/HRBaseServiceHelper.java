// Stand-in for the HR platform's data helper of one entity: queries and writes over the stand-in
// store. query, load and queryOne give whole, saveable objects; queryOriginal* gives flat rows
// keyed by the select items.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithDistinctable;
import standin.data.Query;
import standin.data.Store;

public class HRBaseServiceHelper {
    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(Store.type(entityName));
    }

    public DynamicObjectCollection generateEmptyEntryCollection(DynamicObject parent, String entryName) {
        return parent.getDynamicObjectCollection(entryName);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters, null, 0);
    }

    public DynamicObject[] query(String select, QFilter[] filters) {
        return query(select, filters, null, 0);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy) {
        return query(select, filters, orderBy, 0);
    }

    public DynamicObject[] query(String select, QFilter[] filters, String orderBy, int top) {
        return Query.objects(entityName, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOne(Object pk) {
        return Store.get().loadById(entityName, pk);
    }

    public DynamicObject queryOne(String select, QFilter[] filters) {
        return queryOne(select, filters, null);
    }

    public DynamicObject queryOne(String select, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = Query.objects(entityName, filters, orderBy, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public DynamicObject[] load(String select, QFilter[] filters) {
        return query(select, filters, null, 0);
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters, null, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters) {
        return Query.flat(entityName, select, filters, null, 0);
    }

    public DynamicObjectCollection queryOriginalCollection(String select, QFilter[] filters, String orderBy) {
        return Query.flat(entityName, select, filters, orderBy, 0);
    }

    public DynamicObject[] queryOriginalArray(String select, QFilter[] filters) {
        return queryOriginalCollection(select, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String select, QFilter[] filters) {
        DynamicObjectCollection rows = Query.flat(entityName, select, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            Store.get().save(object);
        }
        return objects;
    }

    public Object[] save(DynamicObject[] objects, OperateOption option) {
        return save(objects);
    }

    public Object[] save(DynamicObjectCollection objects) {
        return save(objects.toArray(new DynamicObject[0]));
    }

    public Object saveOne(DynamicObject object) {
        Store.get().save(object);
        return object;
    }

    public Object[] update(DynamicObject[] objects) {
        return save(objects);
    }

    public void delete(Object[] pks) {
        Store.get().delete(entityName, Arrays.asList(pks));
    }

    public int deleteByFilter(QFilter[] filters) {
        return Store.get().delete(entityName, Query.ids(Query.objects(entityName, filters, null, 0)));
    }

    public int count(QFilter[] filters) {
        return Query.objects(entityName, filters, null, 0).size();
    }

    /**
     * This stub ignores the distinct argument and always counts distinct values, reading the
     * entity passed in rather than this helper's own; the platform counts distinct values only
     * when that marker is given.
     */
    public int count(String entity, String field, QFilter[] filters, WithDistinctable distinct) {
        return (int) Query.objects(entity, filters, null, 0).stream()
                .flatMap(row -> Query.values(row, field, java.util.Collections.emptyMap()).stream())
                .collect(Collectors.toSet()).size();
    }

    public boolean isExists(QFilter[] filters) {
        return !Query.objects(entityName, filters, null, 1).isEmpty();
    }

}
