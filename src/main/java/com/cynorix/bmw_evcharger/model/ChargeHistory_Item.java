/*
 * Holds one row of a charge-history list, either a section header or a charge record. The date
 * parts, account, start time, duration in minutes and energy are all kept as strings. Getters
 * ending in String turn these raw fields into display text through localized resources from
 * StringHelper. getItemTime rebuilds a Calendar from the year, month, day and start time.
 */
package com.cynorix.bmw_evcharger.model;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ChargeHistory_Item {

    private boolean issection;
    private String year;
    private String month;
    private String day;
    private String account;
    private String starttime;
    private String time;
    private String time_description;
    private String energy;
    private String energy_description;
    private String id;

    public ChargeHistory_Item(boolean issection, String year, String month, String day, String account, String starttime, String time, String time_description, String energy, String energy_description, String id) {
        this.issection = issection;
        this.year = year;
        this.month = month;
        this.day = day;
        this.account = account;
        this.starttime = starttime;
        this.time = time;
        this.time_description = time_description;
        this.energy = energy;
        this.energy_description = energy_description;
        this.id = id;
    }

    /**
     * Derives month, day and hour:minute from the Calendar without zero-padding. Calendar.MONTH
     * counts from zero, hence the +1, so 9:05 on day 7 of month index 2 gives month "3", day "7"
     * and starttime "9:5".
     */
    public ChargeHistory_Item(boolean issection, String account, Calendar starttime, String time, String time_description, String energy, String energy_description) {
        this.issection = issection;
        this.month = "" + (starttime.get(Calendar.MONTH) + 1);
        this.day = "" + starttime.get(Calendar.DATE);
        this.account = account;
        this.starttime = starttime.get(Calendar.HOUR_OF_DAY) + ":" + starttime.get(Calendar.MINUTE);
        this.time = time;
        this.time_description = time_description;

        this.energy = energy;
        this.energy_description = energy_description;
    }

    /**
     * True only when year, month, day and duration are all non-empty; starttime is not checked
     * here, and each checked field must be non-null.
     */
    public boolean isValidTime() {
        return year.length() > 0 && month.length() > 0 && day.length() > 0 && time.length() > 0;
    }

    /**
     * Builds "year-month-day starttime:00", so month "3", day "7" and starttime "9:5" give
     * "<year>-3-7 9:5:00". Returns an empty string when isValidTime fails.
     */
    public String getItemTimeString() {
        return isValidTime() ? (year + "-" + month + "-" + day + " " + starttime + ":" + "00") : "";
    }

    /**
     * Starts from the current time and overwrites it only when the fields are valid and parse.
     * SimpleDateFormat ignores the pattern's digit counts for delimited numeric fields, so
     * unpadded parts such as "3" or "9:5" still parse.
     */
    public Calendar getItemTime() {
        Calendar cal = Calendar.getInstance();
        if (isValidTime()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                cal.setTime(sdf.parse(getItemTimeString()));
            } catch (ParseException e) {
                // A parse failure is only logged, so the caller gets the current time.
                e.printStackTrace();
            }
        }
        return cal;
    }

    public boolean getIsSection() {
        return issection;
    }

    public void setIsSection(boolean section) {
        this.issection = section;
    }

    public String getYear() {
        return year;
    }

    public String getYearString() {

        return (year);
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getMonth() {
        return month;
    }

    /**
     * Maps months 1 to 12 to their localized names. Any other number yields an empty string, and a
     * month that is not an integer string makes Integer.valueOf throw NumberFormatException.
     */
    public String getMonthString() {
        String month = "";

        switch (Integer.valueOf(this.month)) {
            case 1:
                month = StringHelper.getString(R.string.charger_history_month_01);
                break;
            case 2:
                month = StringHelper.getString(R.string.charger_history_month_02);
                break;
            case 3:
                month = StringHelper.getString(R.string.charger_history_month_03);
                break;
            case 4:
                month = StringHelper.getString(R.string.charger_history_month_04);
                break;
            case 5:
                month = StringHelper.getString(R.string.charger_history_month_05);
                break;
            case 6:
                month = StringHelper.getString(R.string.charger_history_month_06);
                break;
            case 7:
                month = StringHelper.getString(R.string.charger_history_month_07);
                break;
            case 8:
                month = StringHelper.getString(R.string.charger_history_month_08);
                break;
            case 9:
                month = StringHelper.getString(R.string.charger_history_month_09);
                break;
            case 10:
                month = StringHelper.getString(R.string.charger_history_month_10);
                break;
            case 11:
                month = StringHelper.getString(R.string.charger_history_month_11);
                break;
            case 12:
                month = StringHelper.getString(R.string.charger_history_month_12);
                break;
            default:
                month = "";
                break;
        }

        return (month);
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getDay() {
        return day;
    }

    /**
     * In English this shows the first three characters of the month name, a dot and the day, so it
     * needs a month name at least three characters long. Other languages show the month number
     * with leading zeros dropped ("03" becomes 3), the month suffix, the day and the day suffix.
     */
    public String getDayString() {
        if (StringHelper.getCurLanguage().equals("en"))
            return (getMonthString().substring(0, 3) + "." + day);

        return Integer.valueOf(this.month) + StringHelper.getString(R.string.charger_history_month) + day + StringHelper.getString(R.string.charger_history_day);
    }

    public void setDay(String day) {
        this.day = day;
    }

    public String getAccount() {
        return account;
    }

    public String getAccountString() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getStarttime() {
        return starttime;
    }

    /**
     * Converts "H:M" to a 12-hour label. Hours of 12 and above take the pm resource, hours above
     * 12 are reduced modulo 12, and minutes below 10 get a leading zero, so "14:5" gives pm 2:05
     * and "12:30" gives pm 12:30. Text with no colon, or with a colon at index 0, returns an empty
     * string.
     */
    public String getStarttimeString() {
        if (starttime.length() > 0 && starttime.indexOf(":") > 0) {
            String hour = starttime.substring(0, starttime.indexOf(":"));
            String minute = starttime.substring(starttime.indexOf(":") + 1, starttime.length());

            int h = Integer.valueOf(hour);
            int m = Integer.valueOf(minute);

            return StringHelper.getString((h >= 12) ? R.string.charger_history_pm : R.string.charger_history_am) + " " + ((h > 12) ? h % 12 : h) + ":" + ((m < 10) ? "0" + m : m);
        }

        return ("");
    }

    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getTime() {
        return time;
    }

    /**
     * time holds minutes, which division and remainder by 60 split, so "135" becomes 2 plus the
     * hour resource and 15 plus the minute resource.
     */
    public String getTimeString() {
        return ((Integer.valueOf(getTime()) / 60) + StringHelper.getString(R.string.charge_time_hour) + " " + (Integer.valueOf(getTime()) % 60) + StringHelper.getString(R.string.charge_time_minute));
    }

    public String getTimeDescription() {
        return (time_description);
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getEnergy() {
        return energy;
    }

    public String getEnergyString() {
        return energy;
    }

    public String getEnergyDescription() {
        return (energy_description);
    }

    public void setEnergy(String energy) {
        this.energy = energy;
    }

    public String getID() {
        return (id);
    }

}
