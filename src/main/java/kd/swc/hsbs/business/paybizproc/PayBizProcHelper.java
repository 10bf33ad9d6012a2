/*
 * Turns pay-task entries into graph maps and opens a modal, full-screen flow chart form with them.
 * Each entry links to a pay business action and holds a multi-select list of predecessor actions.
 * viewFlowChart builds a successor map and an id-to-name/number map from the same collection and
 * hands both to the form as custom parameters. getEntryPreMap gives the reverse, predecessor view.
 * setNodeLengthDoLoop walks the successor map recursively and records, for each node, the greatest
 * depth at which it is reached, keeping the maximum across repeated visits.
 */
package kd.swc.hsbs.business.paybizproc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class PayBizProcHelper {

    /**
     * 查看流程图
     */
    public static void viewFlowChart(IFormView view, DynamicObjectCollection dyColl, String name) {
        // A null name becomes empty so the caption reads "title - " instead of containing "null".
        name = name == null ? "" : name;
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsbs_paybizflowchart");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        String title = ResManager.loadKDString("作业流程", "PayBizProcHelper_0", "swc-hsbs-business", new Object[0]);
        parameter.setCaption(title + " - " + name);
        // The successor map is keyed by the id as a string, while the info map is keyed by the
        // Long id.
        parameter.setCustomParam("entry_node_next_map", getEntryNextMap(dyColl));
        parameter.setCustomParam("entry_node_info_map", getEntryInfo(dyColl));
        parameter.setClientParam("billId", "hsbs_paybizflowchart");
        parameter.setShowTitle(true);
        parameter.setShowFullScreen(true);
        view.showForm(parameter);
    }

    public static Map<String, List<Long>> getEntryNextMap(DynamicObjectCollection dyColl) {
        // Successors are found by a nested scan: for each entry, every entry whose predecessor
        // list contains this entry's action id is collected. For example, A with no predecessors,
        // B with predecessor A and C with predecessor A give "A" -> [B, C], "B" -> [] and "C" ->
        // [].
        Map<String, List<Long>> entryNextMap = new HashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            List<Long> nextPayTasks = new ArrayList<>(10);
            long payTaskId = dyObj.getLong("paybizaction.id");
            for (DynamicObject otherDyObj : dyColl) {
                DynamicObjectCollection mulBaseData = otherDyObj.getDynamicObjectCollection("prepaybizaction");
                for (DynamicObject prepaybizaction : mulBaseData) {
                    if (prepaybizaction.getLong("fbasedataid_id") == payTaskId) {
                        nextPayTasks.add(otherDyObj.getLong("paybizaction.id"));
                        // Stops at the first matching predecessor, so an entry that lists the same
                        // predecessor twice is added once for that outer entry.
                        break;
                    }
                }
            }
            // Every entry gets a key, even one with an empty list, and setNodeLengthDoLoop looks
            // these keys up with String.valueOf.
            entryNextMap.put(String.valueOf(payTaskId), nextPayTasks);
        }
        return entryNextMap;
    }

    /**
     * Keyed by Long action id; predecessor ids keep their stored order and duplicates are kept.
     */
    public static Map<Long, List<Long>> getEntryPreMap(DynamicObjectCollection dyColl) {
        Map<Long, List<Long>> nodeMap = new HashMap<>(dyColl.size());
        for (DynamicObject dyObj : dyColl) {
            List<Long> prePayTasks = new ArrayList<>(10);
            DynamicObjectCollection mulBaseData = dyObj.getDynamicObjectCollection("prepaybizaction");
            for (DynamicObject prepaybizaction : mulBaseData) {
                prePayTasks.add(prepaybizaction.getLong("fbasedataid_id"));
            }
            nodeMap.put(dyObj.getLong("paybizaction.id"), prePayTasks);
        }
        return nodeMap;
    }

    /**
     * If two entries share an action id, the later entry's name and number replace the earlier
     * ones.
     */
    public static Map<Long, Map<String, Object>> getEntryInfo(DynamicObjectCollection dyColl) {
        Map<Long, Map<String, Object>> result = new HashMap<>(dyColl.size());
        for (DynamicObject entry : dyColl) {
            long payTaskId = entry.getLong("paybizaction.id");
            String payTaskName = entry.getString("paybizaction.name");
            String payTaskNumber = entry.getString("paybizaction.number");
            Map<String, Object> value = new HashMap<>(2);
            value.put("payTaskName", payTaskName);
            value.put("payTaskNumber", payTaskNumber);
            result.put(payTaskId, value);
        }
        return result;
    }

    /**
     * 递归计算作业点入度最大的数值
     * 
     * @param currentNode
     * @param nextPayTasks：currentNode的后继列表
     * @param entryNextMap
     * @param nodeLengthMap
     * @param startLength
     */
    public static void setNodeLengthDoLoop(Long currentNode, List<Long> nextPayTasks, Map<String, List<Long>> entryNextMap,
        Map<Long, Integer> nodeLengthMap, Integer startLength) {

        //计算当前节点的长度值
        Integer currNodeLength = nodeLengthMap.get(currentNode);
        // On the first visit startLength is stored; on later visits the larger value wins. A node
        // reached at depths 1 and then 3 ends at 3, and a later visit at depth 2 leaves it at 3.
        if (currNodeLength == null) {
            nodeLengthMap.put(currentNode, startLength);
        } else {
            currNodeLength = startLength > currNodeLength ? startLength : currNodeLength;
            nodeLengthMap.put(currentNode, currNodeLength);
        }

        //计算当前节点的后继节点的长度值
        for (Long payTaskId : nextPayTasks) {
            // A successor's own successors are read through the string key. When that list is
            // non-empty, recursion continues one level deeper with a copy of the list.
            List<Long> nextNextPayTasks = entryNextMap.get(String.valueOf(payTaskId));
            if (!nextNextPayTasks.isEmpty()) {
                //若payTask有后继，则执行递归
                setNodeLengthDoLoop(payTaskId, new ArrayList<>(nextNextPayTasks), entryNextMap, nodeLengthMap, startLength + 1);
            } else {
                //payTask没有后继，则直接更新长度
                Integer endNodeLength = nodeLengthMap.get(payTaskId);
                // A successor with no successors of its own is not recursed into; its length is
                // set here directly.
                if (endNodeLength == null) {
                    nodeLengthMap.put(payTaskId, startLength + 1);

                } else {
                    endNodeLength = startLength + 1 > endNodeLength ? startLength + 1 : endNodeLength;
                    nodeLengthMap.put(payTaskId, endNodeLength);
                }
            }
        }
    }
}
