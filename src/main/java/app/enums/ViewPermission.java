package app.enums;

/**
 * Which list utilDataUrl answers with; the value is a path segment of that URL.
 */
public enum ViewPermission {
    OPEN_DATE_TICKET(1),
    OPERATOR_AGENT(2),
    ROUTE(3),
    PASSENGER_TYPE(4),
    PASSENGER_DETAIL(5);

    private final int value;

    ViewPermission(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
