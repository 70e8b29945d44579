/*
 * Holds a message, an int status and a list of DetailBean rows, each naming a passenger with
 * contact number, route, seat count and an int id. It is a plain container without validation.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class OpenDateReportDTO {

    private String message;
    /**
     * Primitive int, so it reads 0 when not set.
     */
    private int status;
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
     * noOfSeat is only a count, with no seat identifiers, and like id it defaults to 0 when unset;
     * route and contactNumber are free strings.
     */
    public static class DetailBean {

        private String contactNumber;
        private int id;
        private int noOfSeat;
        private String passengerName;
        private String route;

        public String getContactNumber() {
            return contactNumber;
        }

        public int getId() {
            return id;
        }

        public int getNoOfSeat() {
            return noOfSeat;
        }

        public String getPassengerName() {
            return passengerName;
        }

        public String getRoute() {
            return route;
        }

        public void setContactNumber(String contactNumber) {
            this.contactNumber = contactNumber;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setNoOfSeat(int noOfSeat) {
            this.noOfSeat = noOfSeat;
        }

        public void setPassengerName(String passengerName) {
            this.passengerName = passengerName;
        }

        public void setRoute(String route) {
            this.route = route;
        }
    }
}
