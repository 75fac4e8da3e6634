/*
 * Turns timestamps, durations and day or month numbers into display strings and back, using
 * Joda-Time for periods and formatting and java.util.Calendar for rolling an instant back to
 * midnight or to the start of a month or week. Every method is static and keeps no state, but the
 * units differ: some take seconds and others milliseconds, so each caller must match its method.
 * The string lookups number weekdays as Calendar does (Sunday 1 to Saturday 7), while
 * getFullDayString takes Joda's numbering (Monday 1 to Sunday 7) and getDayOfWeekFromJoda converts
 * from Joda to Calendar. Many results depend on the current clock and the default time zone.
 */
package com.jallafen.android.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.jallafen.android.common.R;
import com.jallafen.android.common.app.Application;
import com.lorretor.android.util.NullUtils;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.joda.time.chrono.GregorianChronology;
import org.joda.time.chrono.LenientChronology;
import org.joda.time.format.DateTimeFormat;

public class DateUtils {
    /**
     * Takes epoch seconds and scales them to milliseconds; printing in UTC keeps the date from
     * shifting with the device zone, so 0 gives "01/01/1970".
     */
    public static String getBirthday (long birthday) {
        birthday *= 1000;
        String birthdayString = DateTimeFormat.forPattern("MM/dd/yyyy").withZoneUTC().print(birthday);
        return birthdayString;
    }

    public static String getAge (long birthday) {
        // The UTC zone has a zero offset, so this conversion leaves the millisecond value
        // unchanged before the period is measured up to now.
        birthday = DateTimeZone.UTC.convertUTCToLocal(birthday);
        Period p = new Period(birthday, System.currentTimeMillis());
        int years = p.getYears();
        return " " + years + (years == 1 ? " year": " years");
    }

    /**
     * Builds a relative label from epoch seconds using only the largest nonzero unit of the period
     * up to now. The standard Period splits days into weeks plus days, so 10 days reads "1 week
     * ago " and never "10 days". A future or sub-second time leaves every field at or below zero,
     * giving just " ago ".
     */
    public static String getNotificationTimeString (long seconds) {
        seconds *= 1000;
        seconds = DateTimeZone.UTC.convertUTCToLocal(seconds);
        Period p = new Period(seconds, System.currentTimeMillis());

        String ago = "";
        if (p.getYears() > 0)
            ago = p.getYears() + (p.getYears() == 1 ? " year " : " years ");
        if (p.getMonths() > 0 && ago.isEmpty() == true)
            ago = p.getMonths() + (p.getMonths() == 1 ? " month ": " months ");
        if (p.getWeeks() > 0 && ago.isEmpty() == true)
            ago = p.getWeeks() + (p.getWeeks() == 1 ? " week " : " weeks ");
        if (p.getDays() > 0 && ago.isEmpty() == true)
            ago = p.getDays() + (p.getDays() == 1 ? " day " : " days ");
        if (p.getHours() > 0 && ago.isEmpty() == true)
            ago = p.getHours() + (p.getHours() == 1 ? " hour ": " hours ");
        if (p.getMinutes() > 0 && ago.isEmpty() == true)
            ago = p.getMinutes() + (p.getMinutes() == 1 ? " minute " : " minutes ");
        if (p.getSeconds() > 0 && ago.isEmpty() == true)
            ago = p.getSeconds() + (p.getSeconds() == 1 ? " second " : " seconds ");

        ago += " ago ";
        return ago;
    }

    /**
     * Treats the value as seconds; multiplying by 1000 and casting truncates anything below a
     * millisecond. A null argument throws on unboxing.
     */
    public static String getTimeString (Double duration) {
        return getTimeString((long) (duration * 1000));
    }

    /**
     * Expects milliseconds and peels off whole days, hours, minutes and seconds in turn, each step
     * subtracting what the previous unit used. For example 90061000 ms becomes "1 day 1 hr 1 min 1
     * sec", and 2 days alone gives "2 days". Any zero unit is omitted, so a value from 1 to 999 ms
     * returns an empty string.
     */
    public static String getTimeString (long duration) {
        if (duration < 1) {
            return "0 sec";
        } else {
            String timeString = "";

            long days = TimeUnit.MILLISECONDS.toDays(duration);
            duration -= TimeUnit.DAYS.toMillis(days);

            long hours = TimeUnit.MILLISECONDS.toHours(duration);
            duration -= TimeUnit.HOURS.toMillis(hours);

            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            duration -= TimeUnit.MINUTES.toMillis(minutes);

            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);

            if (days > 0) {
                timeString = appendComponent(timeString, days + " day");
                if (days > 1)
                    timeString += "s";
            }

            if (hours > 0) {
                timeString = appendComponent(timeString, hours + " hr");
            }

            if (minutes > 0) {
                timeString = appendComponent(timeString, minutes + " min");
            }

            if (seconds > 0) {
                timeString = appendComponent(timeString, seconds + " sec");
            }

            return timeString;
        }
    }

    /**
     * Adds a separating space only once something is already present, so the first component
     * carries no leading space.
     */
    private static String appendComponent(String currentString, String append) {
        if (currentString.length() > 0) {
            currentString += " ";
        }
        return currentString + append;
    }

    /**
     * Measures from madeTime in milliseconds to the current UTC instant; zero is taken as "no
     * date" and shows " - ". Weeks are folded back into days, so 1 year, 0 months and 12 days
     * reads "1 year 1 week 5 days" as "1 year 12 days". A space before the days is added only when
     * months were printed, because the year text already ends in a space.
     */
    public static String getMembershipLength (long madeTime) {
        if (madeTime == 0) {
            return " - ";
        }
        String membershipDisplay = "";

        Period period = new Period(madeTime, new DateTime(DateTimeZone.UTC).getMillis());
        int years = period.getYears();
        if (years > 0)
            membershipDisplay = years + (years == 1 ? " year " : " years ");
        int months = period.getMonths();
        if (months > 0)
            membershipDisplay += months + (months == 1 ? " month" : " months");
        int days = (period.getDays() + period.getWeeks() * 7);
        if (days > 0 && months > 0) {
            membershipDisplay += " " + days + (days == 1 ? " day" : " days");
        } else
            membershipDisplay += days + (days == 1 ? " day" : " days");

        return membershipDisplay;
    }

    /**
     * Matches English day names case-insensitively to Calendar numbering (Sunday 1 to Saturday 7)
     * and returns 0 for anything else; a null argument throws.
     */
    public static int getDayOfWeekFromString (String day) {
        if (day.equalsIgnoreCase("sunday")) {
            return 1;
        } else if (day.equalsIgnoreCase("monday")) {
            return 2;
        } else if (day.equalsIgnoreCase("tuesday")) {
            return 3;
        } else if (day.equalsIgnoreCase("wednesday")) {
            return 4;
        } else if (day.equalsIgnoreCase("thursday")) {
            return 5;
        } else if (day.equalsIgnoreCase("friday")) {
            return 6;
        } else if (day.equalsIgnoreCase("saturday")) {
            return 7;
        }

        return 0;
    }

    /**
     * Month is 1-based, so 3 maps to "March"; any value outside 1 to 12 yields "error" followed by
     * the year.
     */
    public static String getMonthYearString(int month, int year) {
        String monthString = "";
        switch (month) {
            case 1:
                monthString = "January";
                break;
            case 2:
                monthString = "February";
                break;
            case 3:
                monthString = "March";
                break;
            case 4:
                monthString = "April";
                break;
            case 5:
                monthString = "May";
                break;
            case 6:
                monthString = "June";
                break;
            case 7:
                monthString = "July";
                break;
            case 8:
                monthString = "August";
                break;
            case 9:
                monthString = "September";
                break;
            case 10:
                monthString = "October";
                break;
            case 11:
                monthString = "November";
                break;
            case 12:
                monthString = "December";
                break;
            default:
                monthString = "error";
                break;
        }

        return monthString + " " + year;
    }

    /**
     * Compares against now in the default zone and ISO chronology.
     */
    public static boolean isCurrentDay (DateTime day) {
        return isSameDay(new DateTime(), day);
    }

    /**
     * Two instants count as the same day when both year and day-of-year fields match, each read in
     * its own zone and chronology; a day near midnight in different zones can therefore differ.
     */
    public static boolean isSameDay(DateTime day1, DateTime day2) {
        if (NullUtils.objectNull(day1, day2)) {
            return false;
        }

        if (day1.getDayOfYear() == day2.getDayOfYear() && day1.getYear() == day2.getYear()) {
            return true;
        }

        return false;
    }

	/**
	 * Moving the given day forward by one and comparing it with today is equivalent to asking
	 * whether it falls on the day before today; a null argument throws.
	 */
	public static boolean isYesterday (DateTime day) {
		return isSameDay(day.plusDays(1), getLenientDay());
	}

    /**
     * Takes seconds. For 3725 seconds the hour is 1, leaving 125, which gives 2 minutes and 5
     * seconds, so the result is " 1hr  2m  5s"; %2d pads single digits with a space, and the hour
     * block appears only when nonzero.
     */
    public static String getMinuteSecondDisplay(long duration) {
        long hours = TimeUnit.SECONDS.toHours(duration);
        duration -= TimeUnit.HOURS.toSeconds(hours);

        long minutes = TimeUnit.SECONDS.toMinutes(duration);
        duration -= TimeUnit.MINUTES.toSeconds(minutes);

        long seconds = TimeUnit.SECONDS.toSeconds(duration);

        String hourBlock = "";
        if (hours > 0) {
            hourBlock = String.format("%2dhr ", hours);
        }
        String minuteSecondBlock = String.format("%2dm %2ds", minutes, seconds);

        return hourBlock + minuteSecondBlock;
    }

    /**
     * Takes milliseconds and shows hours only when nonzero: 3725000 gives "01:02:05" and 65000
     * gives "01:05". The standard Period moves whole days into the day and week fields, which are
     * not shown, so 25 hours displays as "01:00:00".
     */
    public static String getTimerTime(long duration) {
        Period p = new Period(0, duration);

        String hourBlock = "";
        if (p.getHours() > 0) {
            hourBlock = String.format("%02d:",p.getHours());
        }
        String minuteSecondBlock = String.format("%02d:%02d",p.getMinutes(), p.getSeconds());

        return hourBlock + minuteSecondBlock;
    }

    /**
     * Copies each name lowercased, in list order; a null entry throws.
     */
    public static JSONArray getDaysArray (List<String> daysList) {
        JSONArray daysArray = new JSONArray();
        for (int i = 0; i < daysList.size(); i++) {
            String day = daysList.get(i);
            daysArray.add(day.toLowerCase());
        }
        return daysArray;
    }

    /**
     * Returns now in the default zone under a lenient Gregorian chronology, where field values
     * outside their range roll over into the next field instead of throwing.
     */
    public static DateTime getLenientDay () {
        DateTime lenient = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
        return lenient;
    }

    /**
     * Prints the day in the DateTime's own zone with a two-digit year.
     */
    public static String getMonthDayYear (DateTime day) {
        String dayString = DateTimeFormat.forPattern("MM/dd/yy").print(day);
        return dayString;
    }

    /**
     * Reads local as wall-clock milliseconds in the default zone and subtracts that zone's offset;
     * with an offset of +2 hours a wall time of 12:00 becomes 10:00. Passing false means a wall
     * time inside a daylight-saving gap is shifted rather than rejected.
     */
    public static LocalDateTime toUTC (long local) {
        DateTimeZone zone = DateTimeZone.forTimeZone(TimeZone.getDefault());
        long utcMills = zone.convertLocalToUTC(local, false);
        return new LocalDateTime(utcMills, DateTimeZone.UTC);
    }

    /**
     * Keeps the instant and exposes its fields as seen in UTC, whatever zone the input carries.
     */
    public static LocalDateTime toUTC (DateTime local) {
        return new LocalDateTime(local.getMillis(), DateTimeZone.UTC);
    }

    /**
     * Matches the text against the number words one to seven from app resources, returning the
     * matching value or 0 when none matches.
     */
    public static int convertStringNumberToInt (String numberString) {
        if (numberString.equals(Application.getResourceString(R.string.one))) {
            return 1;
        } else
        if (numberString.equals(Application.getResourceString(R.string.two))) {
            return 2;
        }else
        if (numberString.equals(Application.getResourceString(R.string.three))) {
            return 3;
        } else
        if (numberString.equals(Application.getResourceString(R.string.four))) {
            return 4;
        } else
        if (numberString.equals(Application.getResourceString(R.string.five))) {
            return 5;
        } else
        if (numberString.equals(Application.getResourceString(R.string.six))) {
            return 6;
        } else
        if (numberString.equals(Application.getResourceString(R.string.seven))) {
            return 7;
        }
        return 0;
    }

    /**
     * Returns the instant exactly 16 years before now, in milliseconds.
     */
    public static long getAgeMinimumDate () {
        return getLenientDay().plusYears(-16).getMillis();
    }

    /**
     * Calendar uses the default zone, so the result is midnight of the day that contains the
     * instant in that zone, not in the input's own zone; each field minimum is 0.
     */
    public static DateTime toMidnight (DateTime inputDay) {
        //roll back to midnight of day
        Calendar cal = Calendar.getInstance();
        cal.setTime(inputDay.toDate());
        cal.set(Calendar.HOUR_OF_DAY, cal.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getInstance().getActualMinimum(Calendar.MILLISECOND));

        return new DateTime(cal.getTime());
    }

    /**
     * Month is 1-based as in Joda. The current day and time are kept by the Joda setters and then
     * replaced by the Calendar, which sets the day of month to 1 and the time to midnight in the
     * default zone.
     */
    public static DateTime getFirstDayOfMonth(int year, int month) {
        DateTime lenient = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
        DateTime inputDate = lenient.withYear(year).withMonthOfYear(month);

        Calendar cal = Calendar.getInstance();
        cal.setTime(inputDate.toDate());
        cal.set(Calendar.DAY_OF_MONTH, cal.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, cal.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getInstance().getActualMinimum(Calendar.MILLISECOND));


        return new DateTime(cal.getTime());
    }

    /**
     * Year and week are ISO week-year and week number. Setting DAY_OF_WEEK to its minimum,
     * Calendar.SUNDAY, resolves within the Calendar's current week, whose first day follows the
     * default locale, and the time is then cleared to midnight.
     */
    public static DateTime getFirstDayOfWeek(int year, int week) {
        DateTime lenient = new DateTime(LenientChronology.getInstance(GregorianChronology.getInstance()));
        DateTime inputDate = lenient.withWeekyear(year).withWeekOfWeekyear(week);

        Calendar cal = Calendar.getInstance();
        cal.setTime(inputDate.toDate());
        cal.set(Calendar.DAY_OF_WEEK, cal.getInstance().getActualMinimum(Calendar.DAY_OF_WEEK));
        cal.set(Calendar.HOUR_OF_DAY, cal.getInstance().getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getInstance().getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getInstance().getActualMinimum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getInstance().getActualMinimum(Calendar.MILLISECOND));

        return new DateTime(cal.getTime());
    }

    /**
     * Joda numbers Monday 1 to Sunday 7 and Calendar numbers Sunday 1 to Saturday 7, so Monday to
     * Saturday shift up by one and Sunday wraps to 1.
     */
    public static int getDayOfWeekFromJoda(int day) {
        if (day == DateTimeConstants.SUNDAY) {
            return Calendar.SUNDAY;
        } else {
            return day + 1;
        }
    }

    /**
     * Expects Calendar numbering; any other value gives "ERR".
     */
    public static String getDayString (int day) {
        String dayName = "";
        switch (day) {
            case Calendar.SUNDAY:
                dayName = "SUN";
                break;
            case Calendar.MONDAY:
                dayName = "MON";
                break;
            case Calendar.TUESDAY:
                dayName = "TUE";
                break;
            case Calendar.WEDNESDAY:
                dayName = "WED";
                break;
            case Calendar.THURSDAY:
                dayName = "THU";
                break;
            case Calendar.FRIDAY:
                dayName = "FRI";
                break;
            case Calendar.SATURDAY:
                dayName = "SAT";
                break;
            default:
                dayName = "ERR";
                break;

        }
        return dayName;
    }

    /**
     * Expects Joda numbering: adding one lines Monday 1 up with case 2 and Sunday 7 with case 8;
     * values outside 1 to 7 give "error".
     */
    public static String getFullDayString (int dayOfWeek) {
        String dayName = "";
        switch (dayOfWeek + 1) {
            case 2:
                dayName = "monday";
                break;
            case 3:
                dayName = "tuesday";
                break;
            case 4:
                dayName = "wednesday";
                break;
            case 5:
                dayName = "thursday";
                break;
            case 6:
                dayName = "friday";
                break;
            case 7:
                dayName = "saturday";
                break;
            case 8:
                dayName = "sunday";
                break;
            default: dayName = "error";
                break;
        }
        return dayName;
    }
}
