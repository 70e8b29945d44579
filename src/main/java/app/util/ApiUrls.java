/*
 * Holds the backend's endpoint paths as string constants, plus three addresses read once from
 * system properties when the class loads. Each address falls back to a loopback default.
 */
package app.util;

/**
 * Paths of the operator backend. Every path but {@link #baseUrl} is appended to
 * {@link AppUtils#getDefaultIp}; the base and the tracker's addresses come from the system
 * properties "backend.url", "tracker.url" and "tracker.socket.url", which point at this machine.
 */
public class ApiUrls {
    /**
     * These fields are public and not final, so code can reassign them at run time.
     * AppUtils.getDefaultIp uses a stored "defaultIp" preference before baseUrl.
     */
    public static String baseUrl = System.getProperty("backend.url", "http://127.0.0.1:8080/");
    public static String trackerUrl = System.getProperty("tracker.url", "https://127.0.0.1:8080/");
    /**
     * WebSocketSource reads this address only when it is constructed, so changing it later does
     * not move an open connection.
     */
    public static String trackerSocketUrl = System.getProperty("tracker.socket.url", "wss://127.0.0.1:8081/tracker/socket");

    public static final String getVersionUrl = "api/version";
    public static final String registerUrl = "api/register";
    public static final String tokenValidationUrl = "api/token/validate";
    public static final String operatorsUrl = "api/operators";
    public static final String startupUrl = "api/startup/";
    public static final String tripsUrl = "api/trips";
    public static final String offlineStartupUrl = "api/offline/startup/";
    public static final String bookedReportUrl = "api/report/booked";
    public static final String offlineBookUrl = "api/offline/book";
    public static final String lockStatusUrl = "api/trip/lock";
    public static final String passengerDetailUrl = "api/ticket/detail/";
    public static final String pdfDownloadUrl = "api/ticket/pdf/";
    public static final String smsEmailFcmControlUrl = "api/ticket/message";
    public static final String ticketUpdateUrl = "api/ticket/update";
    public static final String updateRemarkSeenUrl = "api/remark/seen";
    public static final String opRemarkUrl = "api/remarks";
    public static final String busNoSetupUrl = "api/busno/setup";
    public static final String addNewBusNoUrl = "api/busno/new";
    public static final String busNoActionUrl = "api/busno/action";
    public static final String updateTripBusNoUrl = "api/trip/busno";
    public static final String dataTypeListUrl = "api/datatype/list";
    public static final String newDataTypeUrl = "api/datatype/new";
    public static final String updateTripUrl = "api/trip/update";
    public static final String operatorTripStaffUrl = "api/trip/staff/";
    public static final String operatorTripStaffUrl2 = "api/staff/duty";
    /**
     * Paths ending in a slash take one more segment after it. For this one the segment is a
     * ViewPermission value, so "api/util/" + 3 gives "api/util/3".
     */
    public static final String utilDataUrl = "api/util/";
    public static final String addOpenDateTicketUrl = "api/opendate/add";
    public static final String tktCancelReportUrl = "api/report/cancel";
    public static final String opReportUrl = "api/report/summary";
    public static final String smsReportUrl = "api/report/sms";
    public static final String fcmHistoryUrl = "api/notifications/";
    public static final String tripTemplateUrl = "api/templates/";
    public static final String extendTripUrl = "api/templates/extend";
    public static final String uploadImageUrl = "api/templates/image";
    public static final String trackerBusListUrl = "api/tracker/buses/";
    public static final String reloadUrl = "api/trip/seats";
    public static final String updateTxnSeatsUrl = "api/ticket/seats";
    public static final String passengerInfoUrl = "api/book";
    public static final String roleProfileActionUrl = "api/roleprofile/action";
    public static final String bsopRoleProfileUrl = "api/roleprofiles/";
    public static final String addOpContactUrl = "api/contacts/add";
    /**
     * Like the other paths ending in a slash, this one takes a segment after it; addOpContactUrl
     * has no trailing slash.
     */
    public static final String opContactsUrl = "api/contacts/";
}
