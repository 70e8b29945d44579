/*
 * Pairs an id, name and seat string with a list of PassengerDetailBean items, each a detail string
 * keyed by a long id; everything is a plain stored value with no checks.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class MultiDetailDTO {

    private String id;
    private String name;
    private String seat;
    /**
     * Null until set; the setter stores the given list reference as is.
     */
    private List<PassengerDetailBean> passengerDetail;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<PassengerDetailBean> getPassengerDetail() {
        return passengerDetail;
    }

    public String getSeat() {
        return seat;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPassengerDetail(List<PassengerDetailBean> passengerDetail) {
        this.passengerDetail = passengerDetail;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    /**
     * Uses a primitive long id that reads 0 when unset; OPBookRequestDTO has a nested class of the
     * same simple name with a boxed Long id, and the two are distinct, non-interchangeable types.
     */
    public static class PassengerDetailBean {

        private String detail;
        private long id;

        public String getDetail() {
            return detail;
        }

        public long getId() {
            return id;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public void setId(long id) {
            this.id = id;
        }
    }
}
