/*
 * Deletes snapshot rows flagged for deletion for every source listed in the snapshot settings. For
 * each source, both the relation entity and the detail entity must be configured. Each entity is
 * queried for rows with issnapdelete "1" and usestatus "0"; relation rows must also have latest
 * "0". The matching ids are then deleted through SWCDataServiceHelper. Sources are handled one
 * after another and share no state.
 */
package kd.swc.hsbs.business.task;

import com.google.common.collect.Table;

import java.util.Arrays;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbs.business.snapshot.DataSnapshotHelper;

import org.apache.commons.collections.MapUtils;

public class DeleteSnapshotTask extends AbstractTask{
    @Override
    public void execute(RequestContext context, Map<String, Object> param) throws KDException {

        // Each row key of the settings table is a source number, and its columns hold the entity
        // names relEntity and detEntity.
        Table<String, String, String> settings = DataSnapshotHelper.snapshotSettings();
        Map<String, Map<String, String>> rowMap = settings.rowMap();
        // Empty settings mean there is nothing to clean.
        if (CollectionUtils.isEmpty(rowMap)) {
            return;
        }

        for (Map.Entry<String, Map<String, String>> entry : rowMap.entrySet()) {
            String sourceNumber = entry.getKey();
            Map<String, String> dataMap = entry.getValue();
            String relEntity = MapUtils.getString(dataMap, "relEntity");
            String detEntity = MapUtils.getString(dataMap, "detEntity");
            // A source is skipped entirely when either entity name is missing, even if the other
            // one is set.
            if (SWCStringUtils.isEmpty(relEntity) || SWCStringUtils.isEmpty(detEntity)) {
                continue;
            }
            SWCDataServiceHelper relHelper = new SWCDataServiceHelper(relEntity);
            SWCDataServiceHelper detHelper = new SWCDataServiceHelper(detEntity);

            // The filters are combined with AND, so a relation row is kept unless all three
            // conditions hold.
            DynamicObject[] deleteRelObjects = relHelper.queryOriginalArray("id,issnapdelete,usestatus", new QFilter[] {
                    new QFilter("issnapdelete", "=", "1"),
                    new QFilter("usestatus", "=", "0"),
                    new QFilter("latest", "=", "0"),
            });
            // The detail query has no latest condition, so every flagged detail row with usestatus
            // "0" is removed.
            DynamicObject[] deleteDetObjects = detHelper.queryOriginalArray("id,issnapdelete,usestatus", new QFilter[]{
                    new QFilter("issnapdelete", "=", "1"),
                    new QFilter("usestatus", "=", "0")
            });
            // Ids are taken from the query results, and delete is called only when at least one
            // row matched.
            if (deleteRelObjects.length > 0) {
                //删除
                relHelper.delete(Arrays.stream(deleteRelObjects).map(item -> item.getLong("id")).toArray());
            }
            if (deleteDetObjects.length > 0) {
                //删除
                detHelper.delete(Arrays.stream(deleteDetObjects).map(item -> item.getLong("id")).toArray());
            }
        }
    }
}
