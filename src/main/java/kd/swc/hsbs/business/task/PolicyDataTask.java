/*
 * Syncs policy wage data according to the domain parameter hsbs_policydataparam. It stops with a
 * log line unless the parameter exists, isenablesync is true, and at least one administrative
 * division id parses. It then builds a SyncPolicyWageDataVo from the parameter values, calls
 * PolicyDataSyncHelper.syncWageData, and logs whether the result carries error details.
 */
package kd.swc.hsbs.business.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbs.business.policy.PolicyDataSyncHelper;
import kd.swc.hsbs.common.constants.PolicyDataConstants;
import kd.swc.hsbs.common.vo.SyncPolicyWageDataResult;
import kd.swc.hsbs.common.vo.SyncPolicyWageDataVo;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 按领域参数 hsbs_policydataparam 的配置同步政策工资数据。
 */
public class PolicyDataTask extends AbstractTask implements PolicyDataConstants {

    private static final Log LOG = LogFactory.getLog(PolicyDataTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOG.info("PolicyDataTask.execute start...");
        Map<String, Object> salaryParamMap = SWCSalaryParameterServiceHelper.getSalaryParam("hsbs_policydataparam");
        if (salaryParamMap == null || salaryParamMap.isEmpty()) {
            LOG.warn("[SBT][Task] 领域参数 hsbs_policydataparam 未配置，跳过同步");
            return;
        }
        // Boolean.TRUE.equals treats a missing value or a non-Boolean value, such as the string
        // "true", as disabled.
        boolean isEnableSync = Boolean.TRUE.equals(salaryParamMap.get("isenablesync"));
        if (!isEnableSync) {
            LOG.info("[SBT][Task] 自动同步未启用，跳过");
            return;
        }

        List<Long> specifiedDivIds = parseAdminDivisionIds(salaryParamMap);
        if (specifiedDivIds.isEmpty()) {
            LOG.warn("[SBT][Task] 行政区划ID未配置或解析为空，跳过同步");
            return;
        }

        SyncPolicyWageDataVo vo = new SyncPolicyWageDataVo();
        vo.setSyncRange(getSyncRange(salaryParamMap));
        // The strategy is always "0" here; it is not read from the parameter.
        vo.setSyncStrategy("0");
        // This flag follows the same rule: only a real Boolean true enables it.
        vo.setCoverHandwork(Boolean.TRUE.equals(salaryParamMap.get("iscoverhandwork")));
        vo.setSpecifiedDivIds(specifiedDivIds);

        SyncPolicyWageDataResult result = PolicyDataSyncHelper.syncWageData(vo);
        // Success is judged by whether detail messages exist, not by the fail count that is
        // logged.
        if (result.getDetailMsg() != null && !result.getDetailMsg().isEmpty()) {
            LOG.warn("[SBT][Task] 同步完成，存在 {} 条错误信息: {}", result.getFail(), result.getDetailMsg());
        } else {
            LOG.info("[SBT][Task] 同步完成，无错误");
        }
        LOG.info("PolicyDataTask.execute end...");
    }

    private String getSyncRange(Map<String, Object> salaryParamMap) {
        // The value is checked with contains, not parsed, so "1,2" gives "0", "1" gives "1" and
        // "2" gives "2". An empty or missing value also gives "0", and "12" counts as holding both
        // digits.
        String syncRangeStr = MapUtils.getString(salaryParamMap, "syncrange", "");
        if (syncRangeStr.contains("1") && syncRangeStr.contains("2")) {
            return "0";
        }
        if (syncRangeStr.contains("1")) {
            return "1";
        }
        if (syncRangeStr.contains("2")) {
            return "2";
        }
        return "0";
    }

    private List<Long> parseAdminDivisionIds(Map<String, Object> salaryParamMap) {
        // The ids are comma separated and each piece is trimmed. For example, "110000, abc,120000"
        // yields [110000, 120000], and "abc" is logged and skipped; an empty piece such as the one
        // in "1,,2" is skipped the same way.
        String divIdStr = MapUtils.getString(salaryParamMap, "admindivisionid", "");
        if (StringUtils.isBlank(divIdStr)) {
            // An empty list makes execute stop before any sync.
            return new ArrayList<>(0);
        }
        List<Long> ids = new ArrayList<>();
        for (String idStr : divIdStr.split(",")) {
            try {
                ids.add(Long.parseLong(idStr.trim()));
            } catch (NumberFormatException e) {
                LOG.warn("[SBT][Task] 行政区划ID解析失败，跳过: {}", idStr);
            }
        }
        return ids;
    }
}
