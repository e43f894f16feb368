/*
 * Captures one moment through a Calendar and keeps its month, day of month, weekday and time of
 * day as fields. toString builds the text on each call from these fields and two static
 * seven-entry weekday name tables. cinitclone fills those tables and clears drops them.
 */
package activation;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>Create a date stamp from a point in time</p>
 *
 */
public final class DateStamp {

    public final int hour;
    public final int minute;
    public final int second;
    private int month;
    private int day;
    private int millis;
    private int weekday;
    private static String[] shortNames;
    private static String[] longNames;
    private Calendar calendar;
    private String locale;

    static {
        Static.regClass(3);
        cinitclone();
    }
    public static void cinitclone() {
        shortNames = new String[]{"", "", "", "", "", "", ""};
        longNames = new String[]{"", "", "", "", "", "", ""};
    }
    private DateStamp(Date date, String locale) {
        this.locale = locale;
        // A null locale uses the default Calendar, while any other value, including the empty
        // string the no-argument constructor passes, takes the TimeZone.getDefault branch.
        if (locale == null) {
            calendar = Calendar.getInstance();
        } else {
            calendar = Calendar.getInstance(TimeZone.getDefault());
        }

        calendar.setTime(date);

        calendar.get(Calendar.YEAR);
        // MONTH is zero-based, so toString adds one: January is stored as 0 and printed as 1.
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DAY_OF_MONTH);
        // DAY_OF_WEEK runs from 1 to 7, and toString subtracts one to index the seven-entry
        // tables, so Sunday (1) maps to index 0.
        this.weekday = calendar.get(Calendar.DAY_OF_WEEK);

        this.hour = calendar.get(Calendar.HOUR_OF_DAY);
        this.minute = calendar.get(Calendar.MINUTE);
        this.second = calendar.get(Calendar.SECOND);
        this.millis = calendar.get(Calendar.MILLISECOND);
    }

    public DateStamp(long millisecondsSinceEpoch, String locale) {
        this(new Date(millisecondsSinceEpoch), locale);
    }

    public DateStamp() {
        this(System.currentTimeMillis(), "");
    }

    public final String toString() {
        String result;
        // A null or empty locale selects the short name table, and any other locale selects the
        // long one.
        if (locale == null || locale.equals("")) {
            result = new StringBuffer()
                    .append(this.month + 1)
                    .append("")
                    .append(this.day)
                    .append("").append("")
                    .append(shortNames[this.weekday - 1]).append("").toString();
        } else {
            result = new StringBuffer()
                    .append(this.month + 1)
                    .append("")
                    .append(this.day)
                    .append("").append("")
                    .append(longNames[this.weekday - 1]).append("").toString();
        }

        StringBuffer buffer = new StringBuffer(result).append(" ");

        return buffer.append(new StringBuffer().append(this.hour)
                .append("").append(this.minute).append("").append(this.second)
                .append("").append(this.millis).toString()).toString();
    }

    /**
     * After this call, toString throws NullPointerException until cinitclone refills the tables.
     */
    public static void clears() {
        shortNames = null;
        longNames = null;
    }
}
