/*
 * Asks the user to confirm before a schedule plan configuration is disabled or unaudited, if
 * business records of its use-object entity still point to it. checkQuoteDataById first loads the
 * configuration and reads the entity key and field key that its use object names. It then queries
 * that entity for rows whose field equals the configuration id and lists their numbers in a
 * confirm dialog. The two public callback ids let the calling plugin tell which operation the user
 * answered for. The method returns true only when nothing references the configuration.
 */
package kd.swc.hsbs.business.basedata.schedule;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SchConfigCheckQuoteData {

    private static final Log log = LogFactory.getLog(SchConfigCheckQuoteData.class);

    public static final String ACTION_DISABLE_CALL_BACK_ID = "disable_schConfig";

    public static final String ACTION_UNAUDIT_CALL_BACK_ID = "unaudit_schConfig";

    /**
     * 根据调度计划配置Id，校验关联的适用对象
     *
     * @param formView   表单视图
     * @param opKey      操作标识
     * @param schConfigId 调度配置Id
     * @param pluginName called plugin name
     * @return 校验成功为true
     */
    public static boolean checkQuoteDataById(IFormView formView, String opKey, Object schConfigId, String pluginName) {
        String disAbleConfirmTips = ResManager.loadKDString("当前调度计划已被适用对象引用，禁用后将无法及时调度，需重新启用或修改适用对象引用的调度计划，确认是否继续？",
                "SchConfigList_1", "swc-hsbs-formplugin");
        String unauditConfirmTips = ResManager.loadKDString("当前调度计划已被适用对象引用，反审核后将无法及时调度，需重新维护并提交审核后自动生效，确认是否继续？",
                "SchConfigList_2", "swc-hsbs-formplugin");
        // Any opKey other than "unaudit" is treated as disable, for both the message and the
        // callback id.
        String tips = "unaudit".equals(opKey) ? unauditConfirmTips : disAbleConfirmTips;
        String callBackId = "unaudit".equals(opKey) ? ACTION_UNAUDIT_CALL_BACK_ID : ACTION_DISABLE_CALL_BACK_ID;
        SWCDataServiceHelper schConfigHelper = new SWCDataServiceHelper("hsbs_schplancfg");
        // The dotted properties read the entity key and field key from the referenced use-object
        // record within the same query.
        String props = "id,schedule,useobj.entity,useobj.fieldkey";
        DynamicObject schCfgDy = schConfigHelper.queryOriginalOne(props, new QFilter("id", "=", schConfigId).toArray());
        if (schCfgDy == null) {
            formView.showTipNotification(ResManager.loadKDString("当前调度计划配置数据已被删除，请重新选择。", "SchConfigList_3", "swc-hsbs-formplugin"));
            return false;
        }
        String entity = schCfgDy.getString("useobj.entity");
        String fieldKey = schCfgDy.getString("useobj.fieldkey");
        if (StringUtils.isEmpty(entity)) {
            formView.showTipNotification(ResManager.loadKDString("当前调度计划配置的适用对象实体为空，请重新选择。", "SchConfigList_4", "swc-hsbs-formplugin"));
            return false;
        }
        SWCDataServiceHelper bizHelper = new SWCDataServiceHelper(entity);
        // fieldKey comes from configuration data and is not checked here. A wrong key shows up as
        // a query failure, which is caught below.
        QFilter qFilter = new QFilter(fieldKey, "=", schConfigId);
        DynamicObjectCollection bizDys;
        try {
            bizDys = bizHelper.queryOriginalCollection("id,number,name", qFilter.toArray());
        } catch (Exception exc) {
            formView.showErrorNotification(ResManager.loadKDString("当前调度计划配置的适用对象实体字段标识维护错误，请联系管理员名称。",
                    "SchConfigList_8", "swc-hsbs-formplugin"));
            log.error("SchConfigCheckQuoteData_checkQuoteDataById_error", exc);
            // The error is shown to the user and also rethrown with the full stack trace, so the
            // operation stops here instead of returning a result.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exc));
        }
        // When no rows reference the configuration, nothing would be left without a schedule. This
        // is the only path that returns true.
        if (bizDys == null || bizDys.isEmpty()) {
            return true;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entity);
        if (mainEntityType == null) {
            formView.showTipNotification(ResManager.loadKDString("当前调度计划配置的适用对象实体对应页面不存在。", "SchConfigList_5", "swc-hsbs-formplugin"));
            return false;
        }
        LocaleString entityCaption = mainEntityType.getDisplayName();
        if (entityCaption == null) {
            formView.showTipNotification(ResManager.loadKDString("当前调度计划配置的适用对象实体对应页面没有显示名称。", "SchConfigList_6", "swc-hsbs-formplugin"));
            return false;
        }
        String entityName = entityCaption.getLocaleValue();
        StringBuilder sb = new StringBuilder();
        // Numbers may repeat across rows. The set keeps only the first occurrence, so each number
        // appears once, in query order.
        Set<String> removeRepeat = new HashSet<>(16);
        for (DynamicObject bizDy : bizDys) {
            String number = bizDy.getString("number");
            if (removeRepeat.add(number)) {
                sb.append(number).append('、');
            }
        }
        // Drops the trailing separator, so "A01、A02、" becomes "A01、A02".
        if (sb.toString().endsWith("、")) { // NOSONAR
            sb.deleteCharAt(sb.lastIndexOf("、")); // NOSONAR
        }
        String detail = ResManager.loadKDString("{0}：{1}。",
                "SchConfigList_7", "swc-hsbs-formplugin", entityName, sb.toString());
        formView.showConfirm(tips, detail, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId, pluginName));
        // Returns false after showing the dialog, so the caller does not go ahead now. The user's
        // answer comes back through the listener built from callBackId and pluginName.
        return false;
    }
}
