/*
 * Runs as a one-off scheduled task that registers business item groups for use. It first gives the
 * HR root organization a user row for each group whose use, create and admin organizations are all
 * the root and whose control strategy is '5'. It then copies every group's organization and
 * strategy columns into the registration table. Finally it disables its own job and schedule. Both
 * inserts skip ids already in their target table, so a rerun adds only missing rows. If an insert
 * throws, disableTask is never reached and the task stays scheduled.
 */
package kd.swc.hsbs.business.task;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.swc.hsbp.common.constants.SWCConstants;

/**
 * @Description: 系统运行后默认把业务项目组加入使用方注册表和使用方表中，使用方表的使用方为HR根组织。
 *
 */
public class BizItemGroupCreateUTask extends AbstractTask {

	@Override
	public void execute(RequestContext context, Map<String, Object> param) throws KDException {
		// The root id is fetched once and serves both as the filter value and as the fuseorgid
		// written by insertUTable.
		Long rootOrgId = OrgServiceUtil.getHRRootOrgId();
		//插入使用方表
		insertUTable(rootOrgId);
		//插入使用方注册表
		insertUseregTable();
		//设置定时任务状态为禁用
		disableTask();
	}
	
	/**
	 * @Description: 插入使用方注册表
	 */
	private void insertUseregTable() {
		// No filter is applied, so every group is a candidate for registration, whatever its
		// organizations or strategy.
		String querySql = "select fid,fuseorgid,fcreateorgid,forgid,fctrlstrategy from t_hsbs_bizitemgroup";
		Map<Long, Map<String, Object>> bizItemGroupMap = DB.query(SWCConstants.SWC_ROUETE, querySql, new Object[0],
				new ResultSetHandler<Map<Long, Map<String, Object>>>() {

					@Override
					public Map<Long, Map<String, Object>> handle(ResultSet rs) throws Exception {
						// Rows are keyed by fid; a repeated fid would keep only the last row read.
						Map<Long, Map<String, Object>> queryMap = new HashMap<>(16);
						while (rs.next()) {
							// JDBC getLong returns 0 for a SQL NULL, so a group with an empty
							// organization column is registered with 0 there.
							long id = rs.getLong(1);
							long useOrgId = rs.getLong(2);
							long createOrgId = rs.getLong(3);
							long orgId = rs.getLong(4);
							String ctrlStrategy = rs.getString(5);
							Map<String, Object> dataMap = new HashMap<>(16);
							dataMap.put("useOrgId", useOrgId);
							dataMap.put("createOrgId", createOrgId);
							dataMap.put("orgId", orgId);
							dataMap.put("ctrlStrategy", ctrlStrategy);
							queryMap.put(id, dataMap);
						}
						return queryMap;
					}
				});
		// With no groups there is nothing to register, and the second query is not run.
		if (bizItemGroupMap == null || bizItemGroupMap.size() == 0) {
			return;
		}
		// The fdataid values already registered are loaded so that those groups can be skipped,
		// which keeps the task repeatable.
		querySql = "select fdataid from t_hsbs_bizitemgroupusereg";
		Set<Long> groupUseregIdSet = DB.query(SWCConstants.SWC_ROUETE, querySql, new Object[0],
				new ResultSetHandler<Set<Long>>() {

					@Override
					public Set<Long> handle(ResultSet rs) throws Exception {
						Set<Long> idSet = new HashSet<>(16);
						while (rs.next()) {
							long id = rs.getLong(1);
							idSet.add(id);
						}
						return idSet;
					}
				});
		// The null guard keeps the contains check below from failing.
		if (groupUseregIdSet == null) {
			groupUseregIdSet = new HashSet<>(16);
		}
		// Capacity is the number of all groups, an upper bound on the rows that are inserted.
		List<Object[]> saveList = new ArrayList<>(bizItemGroupMap.size());
		for (Map.Entry<Long, Map<String, Object>> entry : bizItemGroupMap.entrySet()) {
			long dataId = entry.getKey();
			if (groupUseregIdSet.contains(dataId)) {
				continue;
			}
			Map<String, Object> dataMap = entry.getValue();
			if (dataMap == null || dataMap.size() == 0) {
				continue;
			}
			// The element order must match the insert column list: forgid is written to
			// fadminorgid, and fisassign is always the char '0'. For example, group 100 with
			// organizations 1, 1, 1 and strategy '5' becomes (100, 1, 1, 1, '5', '0').
			Object[] obj = new Object[] {
				dataId, dataMap.get("useOrgId"), dataMap.get("createOrgId"), dataMap.get("orgId"), dataMap.get("ctrlStrategy"), '0'
			};
			saveList.add(obj);
		}
		// Returning here avoids sending an empty batch when every group is already registered.
		if (saveList.size() == 0) {
			return;
		}
		String insertSql = "insert into t_hsbs_bizitemgroupusereg(fdataid, fuseorgid, fcreateorgid, fadminorgid, fctrlstrategy, fisassign) values(?,?,?,?,?,?)";
		DB.executeBatch(SWCConstants.SWC_ROUETE, insertSql, saveList);
	}

	/**
	 * @Description:插入使用方表
	 */
	private void insertUTable(Long rootOrgId) {
		// The root id is placed directly into the SQL text, so only groups with all three
		// organization columns equal to the root and fctrlstrategy '5' are selected.
		String querySql = "select fid from t_hsbs_bizitemgroup where fuseorgid = "+ rootOrgId +" and fcreateorgid = "+ rootOrgId +" and forgid = "+ rootOrgId +" and fctrlstrategy = '5'";
		Set<Long> bizItemGroupIdSet = DB.query(SWCConstants.SWC_ROUETE, querySql, new Object[0],
				new ResultSetHandler<Set<Long>>() {

					@Override
					public Set<Long> handle(ResultSet rs) throws Exception {
						Set<Long> idSet = new HashSet<>(16);
						while (rs.next()) {
							long id = rs.getLong(1);
							idSet.add(id);
						}
						return idSet;
					}
				});
		if (bizItemGroupIdSet == null || bizItemGroupIdSet.size() == 0) {
			return;
		}
		// Existing user rows are read for all groups, not only the root ones, and any group
		// already present is skipped.
		querySql = "select fdataid from t_hsbs_bizitemgroup_u";
		Set<Long> groupUIdSet = DB.query(SWCConstants.SWC_ROUETE, querySql, new Object[0],
				new ResultSetHandler<Set<Long>>() {

					@Override
					public Set<Long> handle(ResultSet rs) throws Exception {
						Set<Long> idSet = new HashSet<>(16);
						while (rs.next()) {
							long id = rs.getLong(1);
							idSet.add(id);
						}
						return idSet;
					}
				});
		if (groupUIdSet == null) {
			groupUIdSet = new HashSet<>(16);
		}
		List<Object[]> saveList = new ArrayList<>(bizItemGroupIdSet.size());
		for (Long groupId : bizItemGroupIdSet) {
			if (groupUIdSet.contains(groupId)) {
				continue;
			}
			// Each new row pairs the group with the root organization, for example (100,
			// rootOrgId).
			Object[] saveObj = new Object[] {
					groupId, rootOrgId
			};
			saveList.add(saveObj);
		}
		if (saveList.size() == 0) {
			return;
		}
		String insertSql = "insert into t_hsbs_bizitemgroup_u(fdataid, fuseorgid) values(?,?)";
		DB.executeBatch(SWCConstants.SWC_ROUETE, insertSql, saveList);
	}

	/**
	 * @Description 设置定时任务状态为禁用
	 */
	private void disableTask() {
		// taskId is inherited from AbstractTask; disabling both the job and the schedule keeps the
		// platform from firing this task again.
		ScheduleManager service = ServiceFactory.getService(ScheduleManager.class);
		TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
		service.disableJob(taskInfo.getJobId());
		service.disableSchedule(taskInfo.getScheduleId());
	}
}
