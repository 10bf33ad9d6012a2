/*
 * Carries one policy area of the remote policy API (area id, name, province and province id) as
 * plain properties with no validation or conversion.
 */
package kd.swc.hsbs.business.policy.dto;

/**
 * 政策地区 DTO
 */
public class PolicyAreaDTO {
    /** 地区ID */
    private String id;
    /** 地区名称 */
    private String name;
    /** 省份 */
    private String province;
    /** 省份ID */
    private String provinceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    @Override
    public String toString() {
        return "PolicyAreaDTO{id=" + id + ", name=" + name + ", province=" + province + ", provinceId=" + provinceId + "}";
    }
}
