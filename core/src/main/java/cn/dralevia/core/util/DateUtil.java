package cn.dralevia.core.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class DateUtil {

    public static int yearOf(Date date) {
        return toLocalDate(date).getYear();
    }

    /**
     * The month, 1 to 12, in two digits: "01" to "12".
     */
    public static String monthOfYear2(Date date) {
        return "%02d".formatted(toLocalDate(date).getMonthValue());
    }

    /**
     * The day of the month in two digits: "01" to "31".
     */
    public static String dayOfMonth2(Date date) {
        return "%02d".formatted(toLocalDate(date).getDayOfMonth());
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
