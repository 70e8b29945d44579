/*
 * Groups an id and mobileSrlNo with a list of PassengerDetailBean entries. Each entry holds a
 * passenger's name, contact number, drop point, price, discount and a list of seats. Values are
 * only stored and returned, with no checks.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class OfflineTransactionDTO {

    private String id;
    private String mobileSrlNo;
    /**
     * Null until set, and the given list is kept by reference rather than copied.
     */
    private List<PassengerDetailBean> passengerDetail;

    public String getId() {
        return id;
    }

    public String getMobileSrlNo() {
        return mobileSrlNo;
    }

    public List<PassengerDetailBean> getPassengerDetail() {
        return passengerDetail;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setMobileSrlNo(String mobileSrlNo) {
        this.mobileSrlNo = mobileSrlNo;
    }

    public void setPassengerDetail(List<PassengerDetailBean> passengerDetail) {
        this.passengerDetail = passengerDetail;
    }

    /**
     * One passenger in the transaction; the seat field is a list, so a single entry can cover
     * several seats.
     */
    public static class PassengerDetailBean {

        private String contactNumber;
        /**
         * Primitive double, as is price, so both read 0.0 when never set; nothing here relates
         * discount to price or keeps it below the price.
         */
        private double discount;
        private String dropPoint;
        private String name;
        private double price;
        private List<String> seat;

        public String getContactNumber() {
            return contactNumber;
        }

        public double getDiscount() {
            return discount;
        }

        public String getDropPoint() {
            return dropPoint;
        }

        public String getName() {
            return name;
        }

        public double getPrice() {
            return price;
        }

        public List<String> getSeat() {
            return seat;
        }

        public void setContactNumber(String contactNumber) {
            this.contactNumber = contactNumber;
        }

        public void setDiscount(double discount) {
            this.discount = discount;
        }

        public void setDropPoint(String dropPoint) {
            this.dropPoint = dropPoint;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public void setSeat(List<String> seat) {
            this.seat = seat;
        }
    }
}
