/*
 * Describes one booking request. Top-level fields hold ids, amounts and serial numbers, plus a
 * list of seat strings and one PassengerBasicDetailBean with contact and ticket fields. A list of
 * PassengerTypeDetailBean entries each ties a seat string to its own list of detail/id pairs.
 * Every numeric field is boxed, so any of them can be null to mean "not set", unlike the primitive
 * fields in the other model classes. Nothing here checks that the top-level seat list and the
 * per-type seats match.
 */
package com.velvilix.bussewaoperator.model;

import java.util.List;

public class OPBookRequestDTO {

    /**
     * Boxed Integer, like the other id and status fields here; assigning any of them to an int
     * auto-unboxes and throws NullPointerException when the field was never set, so null must be
     * checked first.
     */
    private Integer bookStatus;
    private Integer detailStatus;
    /**
     * Double, as is priceDefined, so values carry binary floating-point rounding: for example 0.1
     * + 0.2 evaluates to 0.30000000000000004, not exactly 0.3.
     */
    private Double discount;
    private Integer dropPointId;
    /**
     * id, mobileSrlNo and ticketSrlNo are free strings with no format check.
     */
    private String id;
    private Integer inputTypeCode;
    private Integer midPointId;
    private String mobileSrlNo;
    /**
     * A single nested object, null until set; the getter hands back that same instance, so editing
     * it afterwards changes this request.
     */
    private PassengerBasicDetailBean passengerBasicDetail;
    private Integer pickupPointId;
    private Double priceDefined;
    private String ticketSrlNo;
    private List<PassengerTypeDetailBean> passengerTypeDetail;
    /**
     * Stored by reference like passengerTypeDetail; an empty list and a null field are both
     * possible and are not told apart by this class.
     */
    private List<String> seat;

    public Integer getBookStatus() {
        return bookStatus;
    }

    public Integer getDetailStatus() {
        return detailStatus;
    }

    public Double getDiscount() {
        return discount;
    }

    public Integer getDropPointId() {
        return dropPointId;
    }

    public String getId() {
        return id;
    }

    public Integer getInputTypeCode() {
        return inputTypeCode;
    }

    public Integer getMidPointId() {
        return midPointId;
    }

    public String getMobileSrlNo() {
        return mobileSrlNo;
    }

    public PassengerBasicDetailBean getPassengerBasicDetail() {
        return passengerBasicDetail;
    }

    public List<PassengerTypeDetailBean> getPassengerTypeDetail() {
        return passengerTypeDetail;
    }

    public Integer getPickupPointId() {
        return pickupPointId;
    }

    public Double getPriceDefined() {
        return priceDefined;
    }

    public List<String> getSeat() {
        return seat;
    }

    public String getTicketSrlNo() {
        return ticketSrlNo;
    }

    public void setBookStatus(Integer bookStatus) {
        this.bookStatus = bookStatus;
    }

    public void setDetailStatus(Integer detailStatus) {
        this.detailStatus = detailStatus;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public void setDropPointId(Integer dropPointId) {
        this.dropPointId = dropPointId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInputTypeCode(Integer inputTypeCode) {
        this.inputTypeCode = inputTypeCode;
    }

    public void setMidPointId(Integer midPointId) {
        this.midPointId = midPointId;
    }

    public void setMobileSrlNo(String mobileSrlNo) {
        this.mobileSrlNo = mobileSrlNo;
    }

    public void setPassengerBasicDetail(PassengerBasicDetailBean passengerBasicDetail) {
        this.passengerBasicDetail = passengerBasicDetail;
    }

    public void setPassengerTypeDetail(List<PassengerTypeDetailBean> passengerTypeDetail) {
        this.passengerTypeDetail = passengerTypeDetail;
    }

    public void setPickupPointId(Integer pickupPointId) {
        this.pickupPointId = pickupPointId;
    }

    public void setPriceDefined(Double priceDefined) {
        this.priceDefined = priceDefined;
    }

    public void setSeat(List<String> seat) {
        this.seat = seat;
    }

    public void setTicketSrlNo(String ticketSrlNo) {
        this.ticketSrlNo = ticketSrlNo;
    }

    /**
     * Five free-text fields with no validation; phoneNo is a String, so a leading zero or plus
     * sign is kept as entered.
     */
    public static class PassengerBasicDetailBean {

        private String agent;
        private String phoneNo;
        private String passengerName;
        private String remark;
        private String ticketNo;

        public String getAgent() {
            return agent;
        }

        public String getPassengerName() {
            return passengerName;
        }

        public String getPhoneNo() {
            return phoneNo;
        }

        public String getRemark() {
            return remark;
        }

        public String getTicketNo() {
            return ticketNo;
        }

        public void setAgent(String agent) {
            this.agent = agent;
        }

        public void setPassengerName(String passengerName) {
            this.passengerName = passengerName;
        }

        public void setPhoneNo(String phoneNo) {
            this.phoneNo = phoneNo;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }

        public void setTicketNo(String ticketNo) {
            this.ticketNo = ticketNo;
        }
    }

    /**
     * Links one seat string to a list of detail entries; nothing enforces that the seat also
     * appears in the outer seat list or that the list is non-empty.
     */
    public static class PassengerTypeDetailBean {

        private String seat;
        private List<PassengerDetailBean> passengerDetail;

        public List<PassengerDetailBean> getPassengerDetail() {
            return passengerDetail;
        }

        public String getSeat() {
            return seat;
        }

        public void setPassengerDetail(List<PassengerDetailBean> passengerDetail) {
            this.passengerDetail = passengerDetail;
        }

        public void setSeat(String seat) {
            this.seat = seat;
        }

        /**
         * Its id is a boxed Long, so it may be null, unlike the primitive long id in
         * MultiDetailDTO's class of the same simple name.
         */
        public static class PassengerDetailBean {

            private String detail;
            private Long id;

            public String getDetail() {
                return detail;
            }

            public Long getId() {
                return id;
            }

            public void setDetail(String detail) {
                this.detail = detail;
            }

            public void setId(Long id) {
                this.id = id;
            }
        }
    }
}
