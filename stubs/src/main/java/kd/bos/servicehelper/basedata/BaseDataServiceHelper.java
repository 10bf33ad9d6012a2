// Stand-in for the host platform's base-data helper: preset data gets its create org as user in the <table>_u use table.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import standin.data.Store;
import standin.data.Values;

public class BaseDataServiceHelper {
    /**
     * Writes (fdataid, fuseorgid = create org) into tableName + "_u" on route dbKey for each record
     * that has no use row yet. The stand-in keeps no tree: isTreeType changes nothing.
     */
    public static void presetCtrlOrgUseRangData(String dbKey, String entityId, String tableName, Map<Long, Long> idToCreateOrg,
            boolean isTreeType) {
        String useTable = tableName + "_u";
        Set<Long> present = new HashSet<>();
        Store.get().rows(dbKey, "SELECT fdataid FROM " + useTable).forEach(row -> present.add(Values.toLong(row.get("fdataid"))));
        List<Object[]> rows = new ArrayList<>();
        idToCreateOrg.forEach((id, org) -> {
            if (!present.contains(id)) {
                rows.add(new Object[]{id, org});
            }
        });
        DB.executeBatch(DBRoute.of(dbKey), "INSERT INTO " + useTable + " (fdataid, fuseorgid) VALUES (?, ?)", rows);
    }
}
