/*
 * Holds one ticket report row as strings plus a boolean flag, and implements Android Parcelable so
 * it can be written to a Parcel and rebuilt from one. Parcel reads are positional, so the Parcel
 * constructor and writeToParcel must handle the fields in exactly the same order. The only
 * constructor takes a Parcel, and CREATOR calls it.
 */
package com.velvilix.bussewaoperator.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ReportDTO implements Parcelable {
    private String seat;
    private String bookedBy;
    private String passenger;
    private String pickupPoint;
    private String passengerType;
    private String ticketId;
    private String remark;
    private String issuedDate;
    /**
     * Kept as a String, so no numeric parsing or checking happens; null strings survive a round
     * trip because writeString and readString both handle null.
     */
    private String totalAmt;
    private boolean esewaFlg;


    /**
     * Reads fields in the same order writeToParcel writes them; adding a field means inserting its
     * read and write at the same position in both methods, or every later field receives a shifted
     * value.
     */
    protected ReportDTO(Parcel in) {
        seat = in.readString();
        bookedBy = in.readString();
        passenger = in.readString();
        pickupPoint = in.readString();
        passengerType = in.readString();
        ticketId = in.readString();
        remark = in.readString();
        issuedDate = in.readString();
        totalAmt = in.readString();
        // Any non-zero byte reads as true, while writeToParcel only ever emits 1 or 0.
        esewaFlg = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(seat);
        dest.writeString(bookedBy);
        dest.writeString(passenger);
        dest.writeString(pickupPoint);
        dest.writeString(passengerType);
        dest.writeString(ticketId);
        dest.writeString(remark);
        dest.writeString(issuedDate);
        dest.writeString(totalAmt);
        // A boolean is written as one byte, 1 for true and 0 for false, since it is stored here
        // with writeByte.
        dest.writeByte((byte) (esewaFlg ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // Returns 0 to report that no special objects such as file descriptors are in the
        // parcelled data.
        return 0;
    }

    /**
     * Android unparceling looks this field up by name, so it has to stay a public static final
     * field called CREATOR.
     */
    public static final Creator<ReportDTO> CREATOR = new Creator<ReportDTO>() {
        @Override
        public ReportDTO createFromParcel(Parcel in) {
            return new ReportDTO(in);
        }

        @Override
        public ReportDTO[] newArray(int size) {
            // Returns an array of the requested size whose slots are all null.
            return new ReportDTO[size];
        }
    };

    public String getBookedBy() {
        return bookedBy;
    }

    public String getIssuedDate() {
        return issuedDate;
    }

    public String getPassenger() {
        return passenger;
    }

    public String getPassengerType() {
        return passengerType;
    }

    public String getPickupPoint() {
        return pickupPoint;
    }

    public String getRemark() {
        return remark;
    }

    public String getSeat() {
        return seat;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getTotalAmt() {
        return totalAmt;
    }

    public boolean isEsewaFlg() {
        return esewaFlg;
    }

    public void setBookedBy(String bookedBy) {
        this.bookedBy = bookedBy;
    }

    public void setEsewaFlg(boolean esewaFlg) {
        this.esewaFlg = esewaFlg;
    }

    public void setIssuedDate(String issuedDate) {
        this.issuedDate = issuedDate;
    }

    public void setPassenger(String passenger) {
        this.passenger = passenger;
    }

    public void setPassengerType(String passengerType) {
        this.passengerType = passengerType;
    }

    public void setPickupPoint(String pickupPoint) {
        this.pickupPoint = pickupPoint;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSeat(String seat) {
        this.seat = seat;
    }

    public void setTicketId(String ticketId) {
        this.ticketId = ticketId;
    }

    public void setTotalAmt(String totalAmt) {
        this.totalAmt = totalAmt;
    }

}
