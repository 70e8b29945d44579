package app.enums;

/**
 * How a ticket message is sent; the value goes to smsEmailFcmControlUrl as "actionIndex".
 */
public enum MessageChannel {
    CUSTOMER_mTICKET(1);

    private final int value;

    MessageChannel(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
