// Stand-in for the salary platform's table manager: the HR data (origin) is on route "hr", the
// salary data (objective) on "swc", two databases; target tables get the source columns they lack.
package kd.swc.hsbp.business.servicehelper;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import standin.data.Store;

public class SWCTableManageHelper {
    public static DBRoute getOriginRoute() {
        return DBRoute.of("hr");
    }

    public static DBRoute getObjectiveRoute() {
        return DBRoute.of("swc");
    }

    /** Every route key of the store is a database of its own. */
    public static boolean isSameDB(DBRoute one, DBRoute other) {
        return one.equals(other);
    }

    /** Adds to the target entity's table a column for each header field of the source it lacks. */
    public static void createObjectiveEntityName(String sourceEntity, String targetEntity) {
        MainEntityType source = Store.type(sourceEntity);
        MainEntityType target = Store.type(targetEntity);
        Set<Object> columns = Store.get().rows(target.getDBRouteKey(),
                "SELECT column_name FROM information_schema.columns WHERE table_name = ?", target.getAlias().toUpperCase())
                .stream().map(row -> row.get("column_name")).collect(Collectors.toSet());
        for (DynamicProperty property : source.propertyMap().values()) {
            if (!(property instanceof EntryProp) && !"refid".equals(property.getKind())
                    && !columns.contains(property.getColumn().toUpperCase())) {
                Store.get().execute(target.getDBRouteKey(), "ALTER TABLE " + target.getAlias() + " ADD COLUMN "
                        + property.getColumn() + " " + Store.sqlType(property), new Object[0]);
            }
        }
    }
}
