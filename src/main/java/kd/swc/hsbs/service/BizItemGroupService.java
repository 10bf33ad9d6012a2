/*
 * Validates submitted values and dates against configured ranges, and reads the maximum number of
 * items allowed in an item group. The check methods are independent and share no state. Each one
 * treats a missing bound as no limit and lets a missing submitted value pass. Both ends of every
 * range are inclusive. getBizItemMaxSize reads a system parameter and falls back to
 * BIZITEM_MAX_SIZE.
 */
package kd.swc.hsbs.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class BizItemGroupService {
    
    private static final Log logger = LogFactory.getLog(BizItemGroupService.class);
    
    /**
     * Fallback limit returned when the system parameter is absent or empty, or when reading or
     * parsing it throws.
     */
    public static final int BIZITEM_MAX_SIZE = 100;

    /**
     * 最小值、最大值比较
     * 
     * @param minVal
     *            （最小值）
     * @param maxVal
     *            （最大值）
     * @return
     */
    public boolean checkSubmitMaxAndMinVal(BigDecimal minVal, BigDecimal maxVal) {
        // The check applies only when both bounds are present. Equal values pass, so min 5 and max
        // 5 is accepted.
        if (minVal != null && maxVal != null) {
            return maxVal.compareTo(minVal) >= 0; // 值范围终止值大于或等于起始值
        }
        return true;
    }

    /**
     * 申报值是否在项目配置值范围内
     * 
     * @param bizItemMinVal
     *            （配置起始值）
     * @param bizItemMaxVal
     *            （配置终止值）
     * @param submitVal
     *            （申报值）
     * @return
     */
    public boolean checkSubmitValueRange(BigDecimal bizItemMinVal, BigDecimal bizItemMaxVal, BigDecimal submitVal) {
        // A null submitted value always passes, whatever bounds are configured.
        if (submitVal == null) {
            return true;
        }

        if (bizItemMinVal == null && bizItemMaxVal == null) { // 组件项目的 起始值和终止值都为空
            return true;
        } else if (bizItemMinVal == null && bizItemMaxVal != null) { // 项目的 终止值
            // Only an upper bound is set. With max 10, a submitted 10 passes and 10.5 fails.
            // BigDecimal.compareTo ignores scale, so 10.00 counts as equal to 10.
            return bizItemMaxVal.compareTo(submitVal) >= 0;
        } else if (bizItemMinVal != null && bizItemMaxVal == null) { // 项目的 起始值
            return submitVal.compareTo(bizItemMinVal) >= 0;
        } else { // 项目的 终止值 和 起始值
            // Both bounds are inclusive. With a range of 1 to 10, both 1 and 10 pass and 0.99
            // fails.
            return bizItemMaxVal.compareTo(submitVal) >= 0 && submitVal.compareTo(bizItemMinVal) >= 0;
        }
    }

    /**
     * 申报日期是否在项目配置日期范围内
     * 
     * @param startDate
     *            （开始日期）
     * @param endDate
     *            （结束日期）
     * @param submitDate
     *            （申报日期）
     * @return
     */
    public boolean checkSubmitDateRange(Date startDate, Date endDate, Date submitDate) {
        if (submitDate == null) {
            return true;
        }
        if (startDate == null && endDate == null) { // 组件项目的 开始日期和结束日期都为空
            return true;
        } else if (startDate != null && endDate == null) { // 项目的 开始日期
            return submitDate.compareTo(startDate) >= 0;
        } else if (startDate == null && endDate != null) { // 项目的 结束日期
            return endDate.compareTo(submitDate) >= 0;
        } else { // 项目的 开始日期 和 结束日期
            // Date.compareTo compares full millisecond timestamps. A submitted date later on the
            // same day than endDate's time therefore fails.
            return submitDate.compareTo(startDate) >= 0 && endDate.compareTo(submitDate) >= 0;
        }
    }

    /**
     * 起迄日期比较
     * 
     * @param startDate（起始日期）
     * @param endDate（终止日期）
     * @return
     */
    public boolean checkSubmitStartAndEndDate(Date startDate, Date endDate) {
        if (startDate != null && endDate != null) { // 起始日期 和 终止日期都不为空
            return endDate.compareTo(startDate) >= 0; // 终止日期大于或等于起始日期
        }
        return true;
    }

    /**
     * @Description 获取项目组组件项目最大数量 {@link BizItemGroupService#BIZITEM_MAX_SIZE}
     * @return int
     */
    public static int getBizItemMaxSize() {
        try {
            String systemParamKey = "SWC_HSBS_BIZITEMGROUP_MAX_SIZE";
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add(systemParamKey);
            // Only the single key added to the search set is requested from the parameter service.
            Map<String, String> systemParam = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            String maxSizeStr = systemParam.get(systemParamKey);
            if (SWCStringUtils.isEmpty(maxSizeStr)) {
                return BIZITEM_MAX_SIZE;
            }
            // The parameter text is returned as parsed, with no range applied. Non-numeric text
            // makes parseInt throw, and the catch below handles it.
            return Integer.parseInt(maxSizeStr);
        } catch (Exception e) {
            // Any failure, including a null map or a NumberFormatException, is logged and the
            // method falls through to the default.
            logger.error("BizItemGroupService.getBizItemMaxSize.error. ", e);
        }
        return BIZITEM_MAX_SIZE;
    }

}
