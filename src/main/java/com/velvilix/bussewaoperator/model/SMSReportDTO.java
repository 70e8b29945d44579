/*
 * Holds a message, an int status and a list of DetailBean rows, each recording a sent SMS by
 * message type, recipient, sent date and text. Every row field is a plain string, stored and
 * returned without checks.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class SMSReportDTO {

    private String message;
    private int status;
    /**
     * Null until set, and kept by the reference passed to the setter.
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
     * sentDate is a String, so ordering or filtering by date needs parsing outside this class; all
     * four fields are null when unset.
     */
    public static class DetailBean {

        private String messageType;
        private String receipent;
        private String sentDate;
        private String sentMessage;

        public String getMessageType() {
            return messageType;
        }

        public String getReceipent() {
            return receipent;
        }

        public String getSentDate() {
            return sentDate;
        }

        public String getSentMessage() {
            return sentMessage;
        }

        public void setMessageType(String messageType) {
            this.messageType = messageType;
        }

        public void setReceipent(String receipent) {
            this.receipent = receipent;
        }

        public void setSentDate(String sentDate) {
            this.sentDate = sentDate;
        }

        public void setSentMessage(String sentMessage) {
            this.sentMessage = sentMessage;
        }
    }
}
