package app.util;

/**
 * The line feed sent to the receipt printer.
 */
public class LineBreak {
    public static final byte[] newlineBytes = {0x0A};
}
