/*
 * One calculation-period frequency (day, half month, month) as a strategy of the calculation-period
 * form: the form's layout for it, its parameter and button checks, and the batch generation of
 * period rows.
 */
package kd.swc.hsbs.business.calperiod;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.swc.hsbp.common.enums.CalFrequencyEnum;
import kd.swc.hsbs.common.vo.BatchGenerateReturnInfo;

/**
 * 期间频度服务
 */
public interface CalPeriodFrequencyService {
    /**
     * 频度是否在给定的频度中
     */
    boolean checkAllowOrNot(CalFrequencyEnum[] notBatchGenerate, String dateFrequency);

    /**
     * 频度为空时返回true
     */
    boolean frequencyNotNull(String dateFrequency);

    /**
     * 必填参数缺失时返回true
     */
    boolean parametersMandatory();

    /**
     * 设置字段可见性与必录性
     */
    void setVisible(IDataModel model);

    /**
     * 校验按钮是否可用
     */
    boolean checkButtonEnable(BeforeDoOperationEventArgs args, Map<String, Object> map);

    /**
     * 批量生成期间
     */
    int[] batchGenerateCalPeriod(BatchGenerateReturnInfo batchGenerateReturnInfo);
}
