// Stand-in for betterpickers' MonthAdapter (3.1.0 is built on the pre-AndroidX support library): only its
// CalendarDay, a date with a zero-based month that compares by date.
package com.codetroopers.betterpickers.calendardatepicker;

public class MonthAdapter {

    public static class CalendarDay implements Comparable<CalendarDay> {
        int year;
        int month;
        int day;

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        @Override
        public int compareTo(CalendarDay other) {
            if (year != other.year) return year < other.year ? -1 : 1;
            if (month != other.month) return month < other.month ? -1 : 1;
            return Integer.compare(day, other.day);
        }

        @Override
        public String toString() {
            return year + "-" + (month + 1) + "-" + day;
        }
    }
}
