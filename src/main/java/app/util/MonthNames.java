package app.util;

/**
 * Names of the Nepali (Bikram Sambat) months.
 */
public class MonthNames {
    private static final String[] names = {"Baisakh", "Jestha", "Ashar", "Shrawan", "Bhadra", "Ashoj",
            "Kartik", "Mangsir", "Poush", "Magh", "Falgun", "Chaitra"};

    /**
     * month runs from 1 (Baisakh) to 12 (Chaitra).
     */
    public static String getMonthName(int month) {
        return names[month - 1];
    }
}
