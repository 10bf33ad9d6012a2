/*
 * Checks that HSBSBaseValidatorService.loadDataFromDb reads the stored rows for the ids of the
 * entities being validated, keyed by id. The entity key comes from the validator, duplicate ids
 * give one entry, and id 0 is left out.
 */
package kd.swc.hsbs.business.basedata.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import standin.data.Loader;
import standin.data.Store;

class HSBSBaseValidatorServiceTest {
    @Test
    void storedCopiesOfSavedEntitiesById() {
        Loader.fresh("""
                {"hsbs_employee": [{"id": 42, "empnumber": "N1", "name": "Stored"}, {"id": 43, "empnumber": "N2"}]}
                """);
        // The validate body is empty because the service only needs the validator's entity key.
        AbstractValidator validator = new AbstractValidator() {
            @Override
            public void validate() {
            }
        };
        validator.setEntityKey("hsbs_employee");
        HSBSBaseValidatorService service = new HSBSBaseValidatorService(validator);

        // Every entity carries empnumber "changed", so "N1" proves the value is read from the
        // stored row; ids 42, 42 and 0 give one entry.
        Map<Long, DynamicObject> stored = service.loadDataFromDb(entities(42L, 42L, 0L), "id,empnumber");
        assertEquals(Map.of(42L, "N1"), Map.of(42L, stored.get(42L).getString("empnumber")));
        assertEquals(1, stored.size());
        // With only zero ids there is nothing to read, and an empty map comes back.
        assertEquals(Map.of(), service.loadDataFromDb(entities(0L, 0L), "id,empnumber"));
    }

    /**
     * Builds unsaved hsbs_employee objects with the given ids and a changed empnumber, each
     * wrapped as an ExtendedDataEntity.
     */
    private static ExtendedDataEntity[] entities(Long... ids) {
        return Stream.of(ids).map(id -> {
            DynamicObject entity = new DynamicObject(Store.type("hsbs_employee"));
            entity.set("id", id);
            entity.set("empnumber", "changed");
            return new ExtendedDataEntity(entity);
        }).toArray(ExtendedDataEntity[]::new);
    }
}
