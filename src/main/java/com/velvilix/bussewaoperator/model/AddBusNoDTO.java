/*
 * Holds a status string plus three lists: lotList, vTypeList and zoneList. All three reuse the
 * nested ListBean shape of name, numeric id and code. Values are only stored and returned, with no
 * validation or copying.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class AddBusNoDTO {

    private String status;
    /**
     * Each list is null until its setter runs, and the getter returns the same list reference, so
     * changes a caller makes to it show up here.
     */
    private List<ListBean> lotList;
    private List<ListBean> vTypeList;
    private List<ListBean> zoneList;

    public List<ListBean> getLotList() {
        return lotList;
    }

    public String getStatus() {
        return status;
    }

    public List<ListBean> getVTypeList() {
        return vTypeList;
    }

    public List<ListBean> getZoneList() {
        return zoneList;
    }

    public void setLotList(List<ListBean> lotList) {
        this.lotList = lotList;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setVTypeList(List<ListBean> vTypeList) {
        this.vTypeList = vTypeList;
    }

    public void setZoneList(List<ListBean> zoneList) {
        this.zoneList = zoneList;
    }

    /**
     * One entry of any of the three lists; id is a primitive int, so an entry whose id was never
     * set reads 0, indistinguishable from a real id of 0.
     */
    public static class ListBean {

        private String name;
        private int id;
        private String code;

        public String getCode() {
            return code;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
