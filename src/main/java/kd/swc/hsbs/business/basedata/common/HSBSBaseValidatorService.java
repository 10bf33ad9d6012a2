/*
 * Loads the stored copies of the entities being validated, so that a validator can compare them
 * with the incoming versions. The validator given to the constructor supplies only its entity key,
 * which picks the table to query. loadDataFromDb then fetches the requested properties for all
 * saved rows in one query and indexes them by id.
 */
package kd.swc.hsbs.business.basedata.common;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class HSBSBaseValidatorService {
    private AbstractValidator validator;

    public HSBSBaseValidatorService(AbstractValidator validator){
        this.validator = validator;
    }

    public Map<Long, DynamicObject> loadDataFromDb(ExtendedDataEntity[] dataEntities, String selProps){
        Map<Long,DynamicObject> dbMap = new HashMap<>();
        // Entities with id 0 have not been saved yet, so they are skipped. The set also drops
        // duplicate ids, so two entities with id 42 cause only one lookup.
        Set<Long> ids = Arrays.stream(dataEntities).filter(dataEntity -> {
            return dataEntity.getDataEntity().getLong("id") != 0L;
        }).map(dataEntity -> {
            return dataEntity.getDataEntity().getLong("id");
        }).collect(Collectors.toSet());
        // If there are no saved ids, the query is skipped and an empty map is returned, never
        // null.
        if(!ids.isEmpty()){
            SWCDataServiceHelper helper = new SWCDataServiceHelper(validator.getEntityKey());
            DynamicObject[] dbItemDys = helper.queryOriginalArray(selProps, new QFilter("id", "in", ids).toArray());
            if (dbItemDys != null) {
                for (DynamicObject dbItemDy : dbItemDys) {
                    dbMap.put(dbItemDy.getLong("id"), dbItemDy);
                }
            }
        }
        return dbMap;
    }

}
