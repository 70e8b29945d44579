/*
 * Models a trip template: its bus, route, shift, date range and stops, where each stop carries its
 * own pricing. Setters exist only for what can change before the template is sent back (bus,
 * times, stations, description, shift, dates, passenger ids and stop lists). templateId, route,
 * availableTripsCount, multiPrice and tripAvailableDates keep the values they arrived with.
 * PickupPointsBean and DropPointsBean have copy constructors that duplicate their price lists, so
 * a screen can edit a copy of a stop and then keep or drop it without touching the template. Every
 * price is a whole number (int).
 */
package com.velvilix.bussewaoperator.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A trip template (tripTemplateUrl "templates" items). It is also sent back as the extendTripUrl
 * body, so the field names are the JSON names. Serializable, with its beans, because it travels
 * as an Intent extra.
 */
public class TripTemplateDTO implements Serializable {

    /**
     * Text, unlike the int ids of the nested beans.
     */
    private String templateId;
    private RouteBean route;
    private BusNameBean busName;
    private BusTypeBean busType;
    private int availableTripsCount;
    private String departureTime;
    private String departureStation;
    private String destinationStation;
    private String subDescription;
    /**
     * "Day" or "Night".
     */
    private String shift;
    /**
     * yyyy-MM-dd, like toDate.
     */
    private String fromDate;
    private String toDate;
    /**
     * Picks which price a stop uses: the single ticketPrice when false, the per-passenger-type
     * ticketPriceList when true.
     */
    private boolean multiPrice;
    /**
     * Replaced as a whole through its setter; nothing here adds to it one item at a time.
     */
    private List<Integer> passengerDetailIdList;
    private List<TripAvailableDatesBean> tripAvailableDates;
    private List<PickupPointsBean> pickupPoints;
    private List<DropPointsBean> dropPoints;

    public String getTemplateId() {
        return templateId;
    }

    public RouteBean getRoute() {
        return route;
    }

    public BusNameBean getBusName() {
        return busName;
    }

    /**
     * Replaces the whole bean; the bean's own setters change its id and name separately.
     */
    public void setBusName(BusNameBean busName) {
        this.busName = busName;
    }

    public BusTypeBean getBusType() {
        return busType;
    }

    public void setBusType(BusTypeBean busType) {
        this.busType = busType;
    }

    public int getAvailableTripsCount() {
        return availableTripsCount;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public String getDepartureStation() {
        return departureStation;
    }

    public void setDepartureStation(String departureStation) {
        this.departureStation = departureStation;
    }

    public String getDestinationStation() {
        return destinationStation;
    }

    public void setDestinationStation(String destinationStation) {
        this.destinationStation = destinationStation;
    }

    public String getSubDescription() {
        return subDescription;
    }

    public void setSubDescription(String subDescription) {
        this.subDescription = subDescription;
    }

    public String getShift() {
        return shift;
    }

    public void setShift(String shift) {
        this.shift = shift;
    }

    public String getFromDate() {
        return fromDate;
    }

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public String getToDate() {
        return toDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }

    public boolean isMultiPrice() {
        return multiPrice;
    }

    public List<Integer> getPassengerDetailIdList() {
        return passengerDetailIdList;
    }

    public void setPassengerDetailIdList(List<Integer> passengerDetailIdList) {
        this.passengerDetailIdList = passengerDetailIdList;
    }

    public List<TripAvailableDatesBean> getTripAvailableDates() {
        return tripAvailableDates;
    }

    public List<PickupPointsBean> getPickupPoints() {
        return pickupPoints;
    }

    public void setPickupPoints(List<PickupPointsBean> pickupPoints) {
        this.pickupPoints = pickupPoints;
    }

    public List<DropPointsBean> getDropPoints() {
        return dropPoints;
    }

    public void setDropPoints(List<DropPointsBean> dropPoints) {
        this.dropPoints = dropPoints;
    }

    /**
     * Has no setters and no getter for id; the id stays only so it goes back in the body as
     * received.
     */
    public static class RouteBean implements Serializable {
        private int id;
        private String name;

        public String getName() {
            return name;
        }
    }

    /**
     * Its setters let a different bus be put in, id and name together; the id has no getter and is
     * read only when the object is written out.
     */
    public static class BusNameBean implements Serializable {
        private int id;
        private String name;

        public String getName() {
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * Built and changed the same way as BusNameBean.
     */
    public static class BusTypeBean implements Serializable {
        private int id;
        private String name;

        public String getName() {
            return name;
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    /**
     * A day of the template's range and whether a trip runs on it.
     */
    public static class TripAvailableDatesBean implements Serializable {
        private String date;
        private boolean available;

        public String getDate() {
            return date;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /**
     * A pickup point with its time. With routeFlg set it has its own price: ticketPrice, or one
     * price per passenger type in ticketPriceList on a multi-price template.
     */
    public static class PickupPointsBean implements Serializable {
        private String point;
        private String time;
        private boolean routeFlg;
        private int ticketPrice;
        private List<TicketPriceDetailBean> ticketPriceList;

        /**
         * Lets a new stop start blank and be filled through the setters.
         */
        public PickupPointsBean() {
        }

        /**
         * A deep copy: the price list and its beans are copied too, so the copy can be edited
         * without touching the original.
         */
        public PickupPointsBean(PickupPointsBean other) {
            // Scalar fields are copied by value; the Strings are shared, which is harmless since
            // String is immutable.
            point = other.point;
            time = other.time;
            routeFlg = other.routeFlg;
            ticketPrice = other.ticketPrice;
            // A null price list stays null in the copy rather than becoming an empty list.
            if (other.ticketPriceList != null) {
                ticketPriceList = new ArrayList<>();
                for (TicketPriceDetailBean price : other.ticketPriceList) {
                    // Each price bean is copied too, so setTicketPrice on the copy leaves the
                    // original's price unchanged.
                    ticketPriceList.add(new TicketPriceDetailBean(price));
                }
            }
        }

        public String getPoint() {
            return point;
        }

        public void setPoint(String point) {
            this.point = point;
        }

        public String getTime() {
            return time;
        }

        public void setTime(String time) {
            this.time = time;
        }

        public boolean isRouteFlg() {
            return routeFlg;
        }

        public void setRouteFlg(boolean routeFlg) {
            this.routeFlg = routeFlg;
        }

        public int getTicketPrice() {
            return ticketPrice;
        }

        public void setTicketPrice(int ticketPrice) {
            this.ticketPrice = ticketPrice;
        }

        public List<TicketPriceDetailBean> getTicketPriceList() {
            return ticketPriceList;
        }

        public void setTicketPriceList(List<TicketPriceDetailBean> ticketPriceList) {
            this.ticketPriceList = ticketPriceList;
        }

        /**
         * The price for one passenger type (id and name from the passenger-type list).
         */
        public static class TicketPriceDetailBean implements Serializable {
            /**
             * Has a setter but no getter, so it is only written here and read when the object is
             * written out.
             */
            private int id;
            private String passengerType;
            private int ticketPrice;

            public TicketPriceDetailBean() {
            }

            /**
             * Copies all three fields one to one; PickupPointsBean's copy constructor relies on it
             * for each entry.
             */
            public TicketPriceDetailBean(TicketPriceDetailBean other) {
                id = other.id;
                passengerType = other.passengerType;
                ticketPrice = other.ticketPrice;
            }

            public void setId(int id) {
                this.id = id;
            }

            public String getPassengerType() {
                return passengerType;
            }

            public void setPassengerType(String passengerType) {
                this.passengerType = passengerType;
            }

            public int getTicketPrice() {
                return ticketPrice;
            }

            public void setTicketPrice(int ticketPrice) {
                this.ticketPrice = ticketPrice;
            }
        }
    }

    /**
     * A drop point with its price, or one price per passenger type in ticketPriceList on a
     * multi-price template. endPoint marks the route's last stop.
     */
    public static class DropPointsBean implements Serializable {
        private String point;
        private int ticketPrice;
        /**
         * Has a getter only, so it always keeps the value the template arrived with.
         */
        private boolean endPoint;
        private List<TicketPriceListBean> ticketPriceList;

        public DropPointsBean() {
        }

        /**
         * A deep copy, like PickupPointsBean's.
         */
        public DropPointsBean(DropPointsBean other) {
            point = other.point;
            ticketPrice = other.ticketPrice;
            endPoint = other.endPoint;
            if (other.ticketPriceList != null) {
                ticketPriceList = new ArrayList<>();
                for (TicketPriceListBean price : other.ticketPriceList) {
                    // TicketPriceListBean has no copy constructor, so the fields are set directly;
                    // as an enclosing class, DropPointsBean may touch the nested class's private
                    // fields.
                    TicketPriceListBean copy = new TicketPriceListBean();
                    copy.passengerType = price.passengerType;
                    copy.price = price.price;
                    ticketPriceList.add(copy);
                }
            }
        }

        public String getPoint() {
            return point;
        }

        public void setPoint(String point) {
            this.point = point;
        }

        public int getTicketPrice() {
            return ticketPrice;
        }

        public void setTicketPrice(int ticketPrice) {
            this.ticketPrice = ticketPrice;
        }

        public boolean isEndPoint() {
            return endPoint;
        }

        public List<TicketPriceListBean> getTicketPriceList() {
            return ticketPriceList;
        }

        /**
         * Unlike TicketPriceDetailBean it carries no id, and its amount is called price; only that
         * amount can be changed.
         */
        public static class TicketPriceListBean implements Serializable {
            private String passengerType;
            private int price;

            public String getPassengerType() {
                return passengerType;
            }

            public int getPrice() {
                return price;
            }

            public void setPrice(int price) {
                this.price = price;
            }
        }
    }
}
