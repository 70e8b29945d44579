// Stand-in for the Nepali date converter/picker library (com.hornet.dateconverter), which no registry here serves:
// a plain date value, used for both Bikram Sambat (BS) and Gregorian (AD) dates. The month is 0-based.
package com.hornet.dateconverter;

public class PersianDate {

    private int year;
    private int month;
    private int day;

    public PersianDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    @Override
    public String toString() {
        return year + "-" + (month + 1) + "-" + day;
    }
}
