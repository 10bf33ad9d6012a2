/*
 * Error messages of the salary base service, with {0}, {1}... filled from getInfo's arguments.
 */
package kd.swc.hsbs.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 薪酬基础服务错误信息
 */
public enum HSBSErrorInfoEnum {
    BASE_FETCH_CFG_FOR_ITEM_CFG_REPETITIVE("基数取数项目“{0}”已在社保基数取数配置“{1}”中配置，同一国家/地区下不能重复配置。",
            "HSBSErrorInfoEnum_0");

    private final String info;
    private final String resId;

    HSBSErrorInfoEnum(String info, String resId) {
        this.info = info;
        this.resId = resId;
    }

    public String getInfo(Object... args) {
        return ResManager.loadKDString(info, resId, "swc-hsbs-common", args);
    }
}
