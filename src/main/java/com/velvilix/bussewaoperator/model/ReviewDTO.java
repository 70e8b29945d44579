/*
 * Holds an int status and a list of DetailBean entries, each a review text with an int id and a
 * boolean status; nothing here is validated.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class ReviewDTO {

    private int status;
    private List<DetailBean> detail;

    public List<DetailBean> getDetail() {
        return detail;
    }

    public int getStatus() {
        return status;
    }

    public void setDetail(List<DetailBean> detail) {
        this.detail = detail;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Its status is a boolean, separate from the outer int status; it reads false when unset, and
     * id reads 0.
     */
    public static class DetailBean {

        private int id;
        private String review;
        private boolean status;

        public int getId() {
            return id;
        }

        public String getReview() {
            return review;
        }

        public boolean isStatus() {
            return status;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setReview(String review) {
            this.review = review;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }
    }
}
