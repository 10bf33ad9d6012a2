/*
 * One enabled policy region as found for an administrative division: its id, its number (the
 * area id of the remote policy API), its name and all division ids it is linked to.
 */
package kd.swc.hsbs.common.vo;

import java.util.List;

/**
 * 政策地区
 */
public class PolicyRegionVo {
    private Long id;
    private String number;
    private String name;
    private List<Long> adminDivisionList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Long> getAdminDivisionList() {
        return adminDivisionList;
    }

    public void setAdminDivisionList(List<Long> adminDivisionList) {
        this.adminDivisionList = adminDivisionList;
    }
}
