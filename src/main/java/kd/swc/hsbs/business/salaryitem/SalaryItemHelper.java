/*
 * Loads salary item fields and reports which salary items are in use.
 * checkIsUsedByCalRuleOrFormula checks three sources in turn: calculation rule entries, formulas
 * bound to an item, and the formula cache searched by unique code. Each pass removes the items it
 * found from the caller's map, so later passes only look at the remaining items. The method
 * returns as soon as that map is empty.
 */
package kd.swc.hsbs.business.salaryitem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.formula.utils.FormulaCacheUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryItemHelper {

    /**
     * 批量获取薪资项目数据
     *
     * @param itemIdSet 薪资项目id集合
     * @return 薪资项目数据
     */
    public DynamicObject[] getSalaryItemData(Set<Long> itemIdSet) {
        // Queries hsbs_salaryitem for the given ids and returns only the listed fields.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_salaryitem");
        QFilter filter = new QFilter("id", "in", itemIdSet);
        return helper.query("id,number,status,enable,taxtag,calblock,salaryitemtype,uniquecode,datatype,taxcategory,isadditionaldecuction", new QFilter[]{filter});
    }

    /**
     * 校验给定的薪资项目是否被计算规则或薪资计算公式使用
     *
     * @param salaryItemMap 薪资项目Map集合
     * @return 被计算规则或薪资计算公式使用的薪资项目id
     */
    public Set<Long> checkIsUsedByCalRuleOrFormula(Map<Long, String> salaryItemMap) {
        // The caller's map is changed in place. On return it no longer holds items found by the
        // rule or formula passes, but it still holds items found only through the formula cache.
        Set<Long> usedItemIdSet = new HashSet<>(salaryItemMap.size());
        SWCDataServiceHelper calRuleHelper = new SWCDataServiceHelper("hsas_calrule");
        String fields = "id,number,calruleitementry.salaryitem.id";
        QFilter ruleFilter = new QFilter("calruleitementry.salaryitem.id", "in", salaryItemMap.keySet());
        DynamicObjectCollection ruleCollection = calRuleHelper.queryOriginalCollection(fields, new QFilter[]{ruleFilter});
        for (DynamicObject rule : ruleCollection) {
            // The set removes duplicates when several rule rows point at the same item.
            usedItemIdSet.add(rule.getLong("calruleitementry.salaryitem.id"));
            salaryItemMap.remove(rule.getLong("calruleitementry.salaryitem.id"));
        }
        if (salaryItemMap.size() == 0) {
            return usedItemIdSet;
        }
        SWCDataServiceHelper formulaHelper = new SWCDataServiceHelper("hsas_formula");
        QFilter filter = new QFilter("salaryitem.id", "in", salaryItemMap.keySet());
        DynamicObjectCollection formulaList = formulaHelper.queryOriginalCollection("id,salaryitem.id", new QFilter[]{filter});
        for (DynamicObject formula : formulaList) {
            usedItemIdSet.add(formula.getLong("salaryitem.id"));
            salaryItemMap.remove(formula.getLong("salaryitem.id"));
        }
        if (salaryItemMap.size() == 0) {
            return usedItemIdSet;
        }
        // Reverses the map from id to unique code. If two ids share a code, the later one
        // overwrites the earlier one and only that id can be reported.
        Map<String, Long> uniqueCodeMap = new HashMap<>(salaryItemMap.size());
        List<String> itemUniqueCodeList = new ArrayList<>(salaryItemMap.size());
        for (Map.Entry<Long, String> entry : salaryItemMap.entrySet()) {
            uniqueCodeMap.put(entry.getValue(), entry.getKey());
            itemUniqueCodeList.add(entry.getValue());
        }
        // Each key of the returned map is taken as the unique code of an item that a formula uses;
        // "SL" is passed unchanged.
        Map<String, Set<String>> itemRelMap = FormulaCacheUtils.checkItemIsUsedForFormula(itemUniqueCodeList, "SL");
        for (String uniqueCode : itemRelMap.keySet()) {
            usedItemIdSet.add(uniqueCodeMap.get(uniqueCode));
        }
        return usedItemIdSet;
    }
}
