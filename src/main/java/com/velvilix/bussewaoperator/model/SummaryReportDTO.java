/*
 * Holds a message, an int status and a list of DetailBean rows. Each row gives a bus number,
 * issuer, route and trip date, with a total amount and ticket count. Fields are only stored and
 * read.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class SummaryReportDTO {

    private String message;
    private int status;
    /**
     * Null until set; the setter stores the caller's list without copying.
     */
    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public String getMessage() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    public void setDetail(List<DetailBean> detail) {
        this.detail = detail;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The underscore field names carry into the accessors, such as getTotal_amt and setTrip_date;
     * trip_date is a String with no parsing here.
     */
    public static class DetailBean {

        private String busNo;
        private String issued_by;
        private String route;
        /**
         * total_amt and total_tkt are ints: they read 0 when unset and cannot exceed
         * 2,147,483,647, and adding them across rows in int arithmetic wraps to a negative value
         * past that limit.
         */
        private int total_amt;
        private int total_tkt;
        private String trip_date;

        public String getBusNo() {
            return busNo;
        }

        public String getIssued_by() {
            return issued_by;
        }

        public String getRoute() {
            return route;
        }

        public int getTotal_amt() {
            return total_amt;
        }

        public int getTotal_tkt() {
            return total_tkt;
        }

        public String getTrip_date() {
            return trip_date;
        }

        public void setBusNo(String busNo) {
            this.busNo = busNo;
        }

        public void setIssued_by(String issued_by) {
            this.issued_by = issued_by;
        }

        public void setRoute(String route) {
            this.route = route;
        }

        public void setTotal_amt(int total_amt) {
            this.total_amt = total_amt;
        }

        public void setTotal_tkt(int total_tkt) {
            this.total_tkt = total_tkt;
        }

        public void setTrip_date(String trip_date) {
            this.trip_date = trip_date;
        }
    }
}
