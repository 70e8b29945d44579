/*
 * Carries an int code, a status string and a list of BusNoListBean entries, each pairing a busno
 * string with an int id; fields are set and read directly with no checks.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class BusNoDTO {

    /**
     * Primitive int, so it reads 0 when never set; it is kept apart from the status string and
     * nothing here ties the two together.
     */
    private int code;
    private String status;
    private List<BusNoListBean> busNoList;

    public List<BusNoListBean> getBusNoList() {
        return busNoList;
    }

    public int getCode() {
        return code;
    }

    public String getStatus() {
        return status;
    }

    public void setBusNoList(List<BusNoListBean> busNoList) {
        this.busNoList = busNoList;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Entry of busNoList; busno is a free string and id defaults to 0 when not set.
     */
    public static class BusNoListBean {

        private String busno;
        private int id;

        public String getBusno() {
            return busno;
        }

        public int getId() {
            return id;
        }

        public void setBusno(String busno) {
            this.busno = busno;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
