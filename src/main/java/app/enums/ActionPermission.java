package app.enums;

/**
 * Role codes that allow an action; the server lists them in an operator's "role".
 */
public enum ActionPermission {
    LOCK_UNLOCK(1),
    EDIT_CHALANI(2),
    SMS_MTICKET(3),
    BUS_NO_MOD(4),
    BUS_NAME_MOD(5),
    BUS_TYPE_MOD(6),
    ADD_UPDATE_STAFF(7),
    SUMMARY_REPORT(8),
    OFFLINE_TICKETING(9);

    private final int value;

    ActionPermission(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
