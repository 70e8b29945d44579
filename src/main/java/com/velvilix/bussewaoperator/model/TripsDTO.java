/*
 * Carries one trip, with its seat grid, passenger fields, pickup, drop and mid points and fare
 * lists, between Android components as a Parcel. Each type here writes its fields in writeToParcel
 * and reads them back in a protected Parcel constructor, which its public CREATOR calls. Nested
 * lists are written through each element's own writeToParcel and rebuilt through that element
 * type's CREATOR. Only a few values can change after unparceling: the trip's lock flag, column
 * count and seat list, and each seat's booking status and offline flag.
 */
package com.velvilix.bussewaoperator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One trip of the trips list (tripsUrl "trips" items). Parcelable so that it travels between the
 * screens as an extra; every nested bean is Parcelable for the same reason. Each read in a Parcel
 * constructor follows the order of its writeToParcel.
 */
public class TripsDTO implements Parcelable {

    private String id;
    private String route;
    private String busNo;
    private String operator;
    private String busType;
    private String departureTime;
    private String date;
    /**
     * Comma-separated when the trip has several fares, e.g. "500,700".
     */
    private String ticketPrice;
    private String faceImage;
    /**
     * "true" or "false".
     */
    private String multiDetail;
    /**
     * Sold and total seat counts, parcelled as two plain ints right after multiDetail.
     */
    private int bookedSeat;
    private int totalSeat;
    /**
     * Parcelled as one byte, 1 for true and 0 for false, because the constructor reads a byte
     * rather than a boolean.
     */
    private boolean isLocked;
    /**
     * 2 = passenger detail fields, 3 = passenger type (price) and name, 4 = both.
     */
    private int inputTypeCode;
    /**
     * Unlike the other numbers read from the trip, this can be replaced through setNoOfColumn
     * after the object is built.
     */
    private int noOfColumn;
    /**
     * Each list is parcelled with writeTypedList, so a null list comes back as null and an empty
     * list comes back empty.
     */
    private List<SeatLayoutBean> seatLayout;
    private List<PassengerDetailBean> passengerDetail;
    private List<PickupPointBean> pickupPoint;
    private List<DropPointBean> dropPoint;
    private List<MidPointBean> midPoint;
    private List<PriceListBean> ticketPriceList;

    /**
     * Reads must run in exactly the order of writeToParcel. If one field is added to only one of
     * the two methods, or moved, every later value is read from the wrong position.
     */
    protected TripsDTO(Parcel in) {
        id = in.readString();
        route = in.readString();
        busNo = in.readString();
        operator = in.readString();
        busType = in.readString();
        departureTime = in.readString();
        date = in.readString();
        ticketPrice = in.readString();
        faceImage = in.readString();
        multiDetail = in.readString();
        bookedSeat = in.readInt();
        totalSeat = in.readInt();
        // Any non-zero byte reads as true, so the 1 that writeToParcel writes gives true.
        isLocked = in.readByte() != 0;
        inputTypeCode = in.readInt();
        noOfColumn = in.readInt();
        // Builds an ArrayList by calling SeatLayoutBean.CREATOR once per element, so the nested
        // type's own read order must match too.
        seatLayout = in.createTypedArrayList(SeatLayoutBean.CREATOR);
        passengerDetail = in.createTypedArrayList(PassengerDetailBean.CREATOR);
        pickupPoint = in.createTypedArrayList(PickupPointBean.CREATOR);
        dropPoint = in.createTypedArrayList(DropPointBean.CREATOR);
        midPoint = in.createTypedArrayList(MidPointBean.CREATOR);
        ticketPriceList = in.createTypedArrayList(PriceListBean.CREATOR);
    }

    /**
     * The flags are ignored: every field is written the same way whatever the caller passes.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(route);
        dest.writeString(busNo);
        dest.writeString(operator);
        dest.writeString(busType);
        dest.writeString(departureTime);
        dest.writeString(date);
        dest.writeString(ticketPrice);
        dest.writeString(faceImage);
        dest.writeString(multiDetail);
        dest.writeInt(bookedSeat);
        dest.writeInt(totalSeat);
        // The ternary turns the boolean into the 1 or 0 that the constructor compares with zero.
        dest.writeByte((byte) (isLocked ? 1 : 0));
        dest.writeInt(inputTypeCode);
        dest.writeInt(noOfColumn);
        // The six lists follow the scalars, in the same order as the constructor's
        // createTypedArrayList calls.
        dest.writeTypedList(seatLayout);
        dest.writeTypedList(passengerDetail);
        dest.writeTypedList(pickupPoint);
        dest.writeTypedList(dropPoint);
        dest.writeTypedList(midPoint);
        dest.writeTypedList(ticketPriceList);
    }

    /**
     * Zero because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this public static field named CREATOR by reflection when it unparcels a
     * TripsDTO, so it must keep that name and modifiers.
     */
    public static final Creator<TripsDTO> CREATOR = new Creator<TripsDTO>() {
        @Override
        public TripsDTO createFromParcel(Parcel in) {
            // Delegates to the protected constructor, which reads the whole object, nested lists
            // included.
            return new TripsDTO(in);
        }

        @Override
        public TripsDTO[] newArray(int size) {
            // Returns an array of nulls of the requested size; Parcel fills it when a typed array
            // is read.
            return new TripsDTO[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getRoute() {
        return route;
    }

    public String getBusNo() {
        return busNo;
    }

    public String getOperator() {
        return operator;
    }

    public String getBusType() {
        return busType;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public String getDate() {
        return date;
    }

    public String getTicketPrice() {
        return ticketPrice;
    }

    public String getFaceImage() {
        return faceImage;
    }

    public String getMultiDetail() {
        return multiDetail;
    }

    public int getBookedSeat() {
        return bookedSeat;
    }

    public int getTotalSeat() {
        return totalSeat;
    }

    /**
     * The accessor name adds "is" in front of the field name isLocked.
     */
    public boolean isIsLocked() {
        return isLocked;
    }

    /**
     * Changes only this instance. A copy already parcelled into an Intent does not see the change
     * unless the copy is sent back.
     */
    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public int getInputTypeCode() {
        return inputTypeCode;
    }

    public int getNoOfColumn() {
        return noOfColumn;
    }

    public void setNoOfColumn(int noOfColumn) {
        this.noOfColumn = noOfColumn;
    }

    public List<SeatLayoutBean> getSeatLayout() {
        return seatLayout;
    }

    /**
     * Replaces the list reference itself; the new list is the one parcelled on the next write.
     */
    public void setSeatLayout(List<SeatLayoutBean> seatLayout) {
        this.seatLayout = seatLayout;
    }

    public List<PassengerDetailBean> getPassengerDetail() {
        return passengerDetail;
    }

    public List<PickupPointBean> getPickupPoint() {
        return pickupPoint;
    }

    public List<DropPointBean> getDropPoint() {
        return dropPoint;
    }

    public List<MidPointBean> getMidPoint() {
        return midPoint;
    }

    public List<PriceListBean> getTicketPriceList() {
        return ticketPriceList;
    }

    /**
     * One cell of the seat grid. displayName "na" marks an empty cell; bookingStatus is "Yes"
     * (booked) or "No" (free). offlineBook is set on the device for seats booked offline.
     */
    public static class SeatLayoutBean implements Parcelable {
        /**
         * displayName, bookingStatus and bookedByCustomer are parcelled as strings in this order,
         * and offlineBook is parcelled last as a byte.
         */
        private String displayName;
        private String bookingStatus;
        private String bookedByCustomer;
        private boolean offlineBook;

        /**
         * Must mirror writeToParcel below: three strings, then one byte.
         */
        protected SeatLayoutBean(Parcel in) {
            displayName = in.readString();
            bookingStatus = in.readString();
            bookedByCustomer = in.readString();
            offlineBook = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(displayName);
            dest.writeString(bookingStatus);
            dest.writeString(bookedByCustomer);
            dest.writeByte((byte) (offlineBook ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<SeatLayoutBean> CREATOR = new Creator<SeatLayoutBean>() {
            @Override
            public SeatLayoutBean createFromParcel(Parcel in) {
                return new SeatLayoutBean(in);
            }

            @Override
            public SeatLayoutBean[] newArray(int size) {
                return new SeatLayoutBean[size];
            }
        };

        public String getDisplayName() {
            return displayName;
        }

        public String getBookingStatus() {
            return bookingStatus;
        }

        /**
         * Lets a screen mark a seat booked or free on the device without building a new bean.
         */
        public void setBookingStatus(String bookingStatus) {
            this.bookingStatus = bookingStatus;
        }

        public String getBookedByCustomer() {
            return bookedByCustomer;
        }

        /**
         * Uses a get prefix although it returns a boolean, unlike isIsLocked on the trip.
         */
        public boolean getOfflineBook() {
            return offlineBook;
        }

        public void setOfflineBook(boolean offlineBook) {
            this.offlineBook = offlineBook;
        }
    }

    /**
     * One fare: the passenger type and its price in rupees and dollars.
     */
    public static class PriceListBean implements Parcelable {
        /**
         * The int id is parcelled first, ahead of the three strings.
         */
        private int id;
        private String passengerType;
        /**
         * The prices are kept as strings, so a caller must parse them before doing arithmetic.
         */
        private String priceInRs;
        private String priceInDollar;

        /**
         * Read order: id, passengerType, priceInRs, priceInDollar. The pickup, drop and mid point
         * beans rebuild their fare lists through this constructor.
         */
        protected PriceListBean(Parcel in) {
            id = in.readInt();
            passengerType = in.readString();
            priceInRs = in.readString();
            priceInDollar = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(passengerType);
            dest.writeString(priceInRs);
            dest.writeString(priceInDollar);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PriceListBean> CREATOR = new Creator<PriceListBean>() {
            @Override
            public PriceListBean createFromParcel(Parcel in) {
                return new PriceListBean(in);
            }

            @Override
            public PriceListBean[] newArray(int size) {
                return new PriceListBean[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getPassengerType() {
            return passengerType;
        }

        public String getPriceInRs() {
            return priceInRs;
        }

        public String getPriceInDollar() {
            return priceInDollar;
        }
    }

    /**
     * One field asked of each passenger; detail is its label.
     */
    public static class PassengerDetailBean implements Parcelable {
        /**
         * A long, so it is written with writeLong and read with readLong. Using the int form on
         * only one side would misalign the detail string read after it.
         */
        private long id;
        private String detail;

        protected PassengerDetailBean(Parcel in) {
            id = in.readLong();
            detail = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeString(detail);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PassengerDetailBean> CREATOR = new Creator<PassengerDetailBean>() {
            @Override
            public PassengerDetailBean createFromParcel(Parcel in) {
                return new PassengerDetailBean(in);
            }

            @Override
            public PassengerDetailBean[] newArray(int size) {
                return new PassengerDetailBean[size];
            }
        };

        public long getId() {
            return id;
        }

        public String getDetail() {
            return detail;
        }
    }

    /**
     * A pickup point (its name in pointAddress); with routeFlg set it has its own fares in
     * priceList.
     */
    public static class PickupPointBean implements Parcelable {
        private int id;
        private String pointAddress;
        private boolean routeFlg;
        private List<PriceListBean> priceList;

        /**
         * The public no-argument constructor leaves id at 0, routeFlg false, and pointAddress and
         * priceList null.
         */
        public PickupPointBean() {
        }

        /**
         * Reads id, address, the routeFlg byte and then the fare list, matching writeToParcel.
         */
        protected PickupPointBean(Parcel in) {
            id = in.readInt();
            pointAddress = in.readString();
            // Any non-zero byte gives true, as with the trip's lock flag.
            routeFlg = in.readByte() != 0;
            priceList = in.createTypedArrayList(PriceListBean.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(pointAddress);
            dest.writeByte((byte) (routeFlg ? 1 : 0));
            dest.writeTypedList(priceList);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PickupPointBean> CREATOR = new Creator<PickupPointBean>() {
            @Override
            public PickupPointBean createFromParcel(Parcel in) {
                return new PickupPointBean(in);
            }

            @Override
            public PickupPointBean[] newArray(int size) {
                return new PickupPointBean[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getPointAddress() {
            return pointAddress;
        }

        public boolean isRouteFlg() {
            return routeFlg;
        }

        public List<PriceListBean> getPriceList() {
            return priceList;
        }
    }

    /**
     * A drop point; id 0 is the trip's end point, whose fares are the trip's ticketPriceList.
     */
    public static class DropPointBean implements Parcelable {
        private int id;
        private String pointAddress;
        /**
         * A single double price is parcelled next to the per-type priceList, and both are kept.
         */
        private double price;
        private List<PriceListBean> priceList;

        public DropPointBean() {
        }

        /**
         * Read order: int id, string address, double price, fare list. The double takes a fixed
         * width, so a type mix-up here shifts every value read after it.
         */
        protected DropPointBean(Parcel in) {
            id = in.readInt();
            pointAddress = in.readString();
            price = in.readDouble();
            priceList = in.createTypedArrayList(PriceListBean.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(pointAddress);
            dest.writeDouble(price);
            dest.writeTypedList(priceList);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<DropPointBean> CREATOR = new Creator<DropPointBean>() {
            @Override
            public DropPointBean createFromParcel(Parcel in) {
                return new DropPointBean(in);
            }

            @Override
            public DropPointBean[] newArray(int size) {
                return new DropPointBean[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getPointAddress() {
            return pointAddress;
        }

        public double getPrice() {
            return price;
        }

        public List<PriceListBean> getPriceList() {
            return priceList;
        }
    }

    /**
     * A mid point of the route with its own fares.
     */
    public static class MidPointBean implements Parcelable {
        private int id;
        private String pointAddress;
        private List<PriceListBean> priceList;

        /**
         * Leaves the fields at their defaults: 0 and two nulls.
         */
        public MidPointBean() {
        }

        /**
         * Unlike the pickup and drop beans, there is no flag or single price between the address
         * and the fare list.
         */
        protected MidPointBean(Parcel in) {
            id = in.readInt();
            pointAddress = in.readString();
            priceList = in.createTypedArrayList(PriceListBean.CREATOR);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(pointAddress);
            dest.writeTypedList(priceList);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<MidPointBean> CREATOR = new Creator<MidPointBean>() {
            @Override
            public MidPointBean createFromParcel(Parcel in) {
                return new MidPointBean(in);
            }

            @Override
            public MidPointBean[] newArray(int size) {
                return new MidPointBean[size];
            }
        };

        public int getId() {
            return id;
        }

        public String getPointAddress() {
            return pointAddress;
        }

        public List<PriceListBean> getPriceList() {
            return priceList;
        }
    }
}
