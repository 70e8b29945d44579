/*
 * Wraps a message, an int status and a list of DetailBean entries, each a sent notification with
 * title, body, sent date string and a success flag. Values are stored and returned without
 * validation.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class NotificationHistoryDTO {

    private List<DetailBean> detail;
    private String message;
    /**
     * Primitive int, so it reads 0 when never set.
     */
    private int status;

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
     * success_status is a primitive boolean that defaults to false, so an entry whose flag was
     * never set reads as unsuccessful; its getter follows the boolean is-prefix form,
     * isSuccess_status.
     */
    public static class DetailBean {

        private String body;
        private String sent_date;
        private boolean success_status;
        private String title;

        public String getBody() {
            return body;
        }

        public String getSent_date() {
            return sent_date;
        }

        public String getTitle() {
            return title;
        }

        public boolean isSuccess_status() {
            return success_status;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setSent_date(String sent_date) {
            this.sent_date = sent_date;
        }

        public void setSuccess_status(boolean success_status) {
            this.success_status = success_status;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
