/*
 * Builds the field-source tree used for selection. A fixed root "all" sits above second-level
 * nodes, which are the hsbs_perruleobj rows with parentid 0. The third level holds the remaining
 * rows, grouped under their parent id in the query's index order. When tax calculation is enabled,
 * the second-level node with id 10003 is dropped along with its children. The objects
 * hsas_employee and hsas_pernontsprop are never shown.
 */
package kd.swc.hsbs.business.basedata.callistcfg;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

public class CalListFieldHelper {
    /**
     * 查询并构建字段来源树节点
     */
    public static TreeNode queryAndBuildTreeNode() {
        TreeNode root = new TreeNode();
        root.setId("all");
        root.setParentid("");
        root.setText(ResManager.loadKDString("字段来源", "CalListFieldHelper_0", "swc-hsbs-business", new Object[0]));
        root.setIsOpened(true);
        // 构建子树
        SWCDataServiceHelper fieldObjHelper = new SWCDataServiceHelper("hsbs_perruleobj");
        // Row 0 is excluded, so a parentid of 0 can only mean a top-level row.
        DynamicObject[] objs = fieldObjHelper.query("id,parentid,name,number,table", new QFilter[]{new QFilter("id", "!=", 0L)}, "index asc");
        // 二级节点
        List<DynamicObject> secondNodeObjs = Arrays.stream(objs).filter(obj -> obj.getLong("parentid") == 0L).collect(Collectors.toList());
        // 三级节点
        Map<Long, List<DynamicObject>> thirdNodeMap = Arrays.stream(objs)
            .filter(obj -> obj.getLong("parentid") != 0L)
            .collect(Collectors.groupingBy(dy -> dy.getLong("parentid")));
        if (TaxCalServiceHelper.getTaxCalEnableStatus()) {
            // The id is compared in its string form against "10003".
            secondNodeObjs = secondNodeObjs.stream().filter(o -> !StringUtils.equals(o.getString("id"), "10003")).collect(Collectors.toList());
        }
        for (DynamicObject secondNodeObj : secondNodeObjs) {
            TreeNode secondNode = new TreeNode("all", String.valueOf(secondNodeObj.getLong("id")), secondNodeObj.getString("name"), true);
            root.addChild(secondNode);
            // A second-level node with no children is still added, just with no children under it.
            List<DynamicObject> thirdNodeObjs = thirdNodeMap.get(secondNodeObj.getLong("id"));
            if (thirdNodeObjs == null) {
                continue;
            }
            for (DynamicObject thirdNodeObj : thirdNodeObjs) {
                String objNumber = thirdNodeObj.getString("number");
                if (SWCStringUtils.equals("hsas_employee", objNumber) || SWCStringUtils.equals("hsas_pernontsprop", objNumber)) {
                    continue;
                }
                TreeNode thirdNode = new TreeNode(secondNode.getId(), String.valueOf(thirdNodeObj.getLong("id")), thirdNodeObj.getString("name"));
                // The object number is kept as node data, while the id and name form the node
                // itself.
                thirdNode.setData(objNumber);
                secondNode.addChild(thirdNode);
            }
        }
        return root;
    }
}
