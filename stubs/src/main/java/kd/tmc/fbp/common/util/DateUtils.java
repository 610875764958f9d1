// Replacement of the foundation library: date arithmetic and formats.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {

    public static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    public static Date toDate(LocalDate date) {
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Today at midnight. */
    public static Date getCurrentDate() {
        return toDate(LocalDate.now());
    }

    public static Date getNextDay(Date date, int days) {
        return toDate(toLocalDate(date).plusDays(days));
    }

    public static Date getLastDay(Date date, int days) {
        return toDate(toLocalDate(date).minusDays(days));
    }

    /** Whole days from start to end. */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(start), toLocalDate(end));
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date in " + pattern + ": " + text, e);
        }
    }

    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The term from start to end as text "NyNmNd", zero parts left out ("0d" when equal). */
    public static String getDiff_ymd(Date start, Date end) {
        LocalDate from = toLocalDate(start);
        LocalDate to = toLocalDate(end);
        long years = ChronoUnit.YEARS.between(from, to);
        long months = ChronoUnit.MONTHS.between(from.plusYears(years), to);
        long days = ChronoUnit.DAYS.between(from.plusYears(years).plusMonths(months), to);
        String term = (years > 0 ? years + "y" : "") + (months > 0 ? months + "m" : "") + (days > 0 ? days + "d" : "");
        return term.isEmpty() ? "0d" : term;
    }
}
