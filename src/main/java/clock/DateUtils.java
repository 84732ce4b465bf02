/*
 * Reads the default Calendar and returns a DateInfo, adding 1 because Calendar months start at 0.
 */
package clock;

import java.util.Calendar;

import datetime.DateInfo;

/**
 * Today's date from the device clock.
 */
public class DateUtils {
    public static DateInfo now() {
        Calendar c = Calendar.getInstance();
        return new DateInfo(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }
}
