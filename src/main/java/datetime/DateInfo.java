/*
 * Immutable year, month and day with getters and a text form.
 */
package datetime;

/**
 * A calendar day; the month is one-based (1 = January).
 */
public class DateInfo {
    private final int year, month, day;

    public DateInfo(int year, int month, int day) {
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
        // No zero padding: March 7 of 2023 prints as 2023-3-7.
        return year + "-" + month + "-" + day;
    }
}
