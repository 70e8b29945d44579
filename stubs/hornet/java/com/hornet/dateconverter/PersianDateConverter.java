// Stand-in for the Nepali date converter/picker library (com.hornet.dateconverter), which no registry here serves:
// the converter under the name OfflineSeatLayoutActivity uses.
package com.hornet.dateconverter;

import java.util.Calendar;

public class PersianDateConverter extends DateConverter {

    /** Gregorian calendar date to Bikram Sambat (0-based month); same as getNepaliDate. */
    public PersianDate fromCalendar(Calendar calendar) {
        return getNepaliDate(calendar);
    }
}
