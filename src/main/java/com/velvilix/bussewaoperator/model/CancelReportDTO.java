/*
 * Holds a message, a status string and a list of ReportBean rows, each describing one cancelled
 * ticket through eleven fields such as who booked and cancelled it, the reason, the seat and the
 * amount. All dates are kept as plain strings, so no parsing or format check happens in this class
 * and readers must interpret them themselves.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class CancelReportDTO {

    private String message;
    private String status;
    /**
     * Null until setReport is called; the setter keeps the caller's list reference rather than a
     * copy, so later changes to that list are seen through getReport.
     */
    private List<ReportBean> report;

    public String getMessage() {
        return message;
    }

    public List<ReportBean> getReport() {
        return report;
    }

    public String getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReport(List<ReportBean> report) {
        this.report = report;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * ticketId and ticketNo are two separate string fields and nothing here keeps them consistent;
     * cancelDate, issuedDate and tripDate are also independent strings with no ordering check
     * between them.
     */
    public static class ReportBean {

        private String bookedBy;
        private String cancelDate;
        private String canceledBy;
        private String canceledReason;
        private String issuedDate;
        private String passenger;
        private String seat;
        private String ticketId;
        private String ticketNo;
        /**
         * Whole-number int, so a fractional amount cannot be held, and a row whose amount was
         * never set reads 0.
         */
        private int totalAmt;
        private String tripDate;

        public String getBookedBy() {
            return bookedBy;
        }

        public String getCancelDate() {
            return cancelDate;
        }

        public String getCanceledBy() {
            return canceledBy;
        }

        public String getCanceledReason() {
            return canceledReason;
        }

        public String getIssuedDate() {
            return issuedDate;
        }

        public String getPassenger() {
            return passenger;
        }

        public String getSeat() {
            return seat;
        }

        public String getTicketId() {
            return ticketId;
        }

        public String getTicketNo() {
            return ticketNo;
        }

        public int getTotalAmt() {
            return totalAmt;
        }

        public String getTripDate() {
            return tripDate;
        }

        public void setBookedBy(String bookedBy) {
            this.bookedBy = bookedBy;
        }

        public void setCancelDate(String cancelDate) {
            this.cancelDate = cancelDate;
        }

        public void setCanceledBy(String canceledBy) {
            this.canceledBy = canceledBy;
        }

        public void setCanceledReason(String canceledReason) {
            this.canceledReason = canceledReason;
        }

        public void setIssuedDate(String issuedDate) {
            this.issuedDate = issuedDate;
        }

        public void setPassenger(String passenger) {
            this.passenger = passenger;
        }

        public void setSeat(String seat) {
            this.seat = seat;
        }

        public void setTicketId(String ticketId) {
            this.ticketId = ticketId;
        }

        public void setTicketNo(String ticketNo) {
            this.ticketNo = ticketNo;
        }

        public void setTotalAmt(int totalAmt) {
            this.totalAmt = totalAmt;
        }

        public void setTripDate(String tripDate) {
            this.tripDate = tripDate;
        }
    }
}
