// Stand-in for the salary platform's snapshot service. The settings are rows of the stand-in
// entity hsbp_snapshotsetting: for a source entity, its relation entity, detail entity and
// employee field. useSnap marks relation rows as in use (usestatus "1"), so the cleanup keeps them.
package kd.swc.hsbp.business.snapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SWCSnapshotHelper {
    private static final SWCSnapshotHelper INSTANCE = new SWCSnapshotHelper();

    public static SWCSnapshotHelper getInstance() {
        return INSTANCE;
    }

    /** Source entity → {"relEntity", "detEntity", "empField"} → name. */
    public Table<String, String, String> snapshotSettings() {
        Table<String, String, String> settings = HashBasedTable.create();
        for (DynamicObject row : new SWCDataServiceHelper("hsbp_snapshotsetting").query("", new QFilter[0])) {
            String source = row.getString("sourceentity");
            settings.put(source, "relEntity", row.getString("relentity"));
            settings.put(source, "detEntity", row.getString("detentity"));
            settings.put(source, "empField", row.getString("empfield"));
        }
        return settings;
    }

    /**
     * Marks relation rows as in use: source entity → employee id → relation ids. Returns success
     * with the ids marked per relation entity.
     */
    public Map<String, Object> useSnap(Map<String, Map<Long, List<Long>>> dataMap) {
        Map<String, Object> marked = new HashMap<>();
        Table<String, String, String> settings = snapshotSettings();
        dataMap.forEach((source, employees) -> {
            String relEntity = settings.get(source, "relEntity");
            List<Long> ids = new ArrayList<>();
            employees.values().forEach(ids::addAll);
            SWCDataServiceHelper helper = new SWCDataServiceHelper(relEntity);
            DynamicObject[] rows = helper.query("", new QFilter[]{new QFilter("id", "in", ids)});
            for (DynamicObject row : rows) {
                row.set("usestatus", "1");
            }
            helper.save(rows);
            marked.put(relEntity, ids);
        });
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", marked);
        return result;
    }
}
