/*
 * Wraps one reading of charger state, energy, charging minutes and alarm code, stamped with the
 * time the object is created. getState turns the state codes and alarm into SETTING status
 * constants. The other getters format the minutes and the creation time using English month names
 * for "en", and Chinese names with localized suffixes for any other language value.
 */
package com.cynorix.bmw_evcharger.model;

import android.util.Log;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class ChargeInfo {
    private String state = "";
    private String prestate = "";
    private String energy = "";
    private String energy_unit = "";
    private String energy_time = "";
    private String alarm = "";
    private Calendar search_time = null;

    /**
     * Indexed directly by Calendar.MONTH, which counts from zero, so index 0 is the first month.
     */
    private List<String> month_en = Arrays.asList("JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC");
    private List<String> month_zh = Arrays.asList("一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月");

    public ChargeInfo(String state, String energy, String time, String alarm, String prestate) {
        this.state = state;
        this.energy = energy;
        this.energy_unit = "kWh";
        this.energy_time = time;
        this.alarm = alarm;
        this.prestate = prestate;

        // Fixed at construction, so both getSearchTime methods report when this reading was
        // created, not when they are called.
        this.search_time = Calendar.getInstance();
    }

    public int getState() {
        int ret = 0;
        // Maps the charger state, previous state and alarm code to a status code
        if (!alarm.equals("0000")) {
            // Any alarm other than "0000" outranks every state code.
            ret = SETTING.CHARGE_STATE_FAULT;
        } else {
            // This check must come before the C2 and B2 branches: B2 right after C2 counts as
            // finished, while B2 after any other state falls through to preparing. Both sides are
            // lower-cased, so matching ignores case.
            if (state.toLowerCase().equals("B2".toLowerCase()) && prestate.toLowerCase().equals("C2".toLowerCase())) {
                ret = SETTING.CHARGE_STATE_FINISH;
            } else if (state.toLowerCase().equals("C2".toLowerCase())) {
                ret = SETTING.CHARGE_STATE_CHARGING;
            } else if (state.toLowerCase().equals("B2".toLowerCase())) {
                ret =SETTING.CHARGE_STATE_PREPARING;
            } else if (state.toLowerCase().equals("B1".toLowerCase()) || state.toLowerCase().equals("C1".toLowerCase())) {
                ret = SETTING.CHARGE_STATE_PREPARING2;
            } else if (state.toLowerCase().equals("A1".toLowerCase()) || state.toLowerCase().equals("A2".toLowerCase())) {
                ret = SETTING.CHARGE_STATE_AVAILABLE;
            } else if (state.toLowerCase().equals("00".toLowerCase())) {
                // "00" means unknown; any code not listed above falls through to fault.
                ret = SETTING.CHARGE_STATE_UNKNOW;
            } else {
                ret = SETTING.CHARGE_STATE_FAULT;
            }
        }

        Log.d("Ray", "ChargerInfo, state: " + state + ", prestate: " + prestate + ", return: " + ret + ", with alarm: " + alarm);
        return ret;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setState(String state, String prestate) {
        this.state = state;
        this.prestate = prestate;
    }

    public String getEnergy() {
        return energy;
    }

    public void setEnergy(String energy) {
        this.energy = energy;
    }

    public String getEnergyUnit() {
        return energy_unit;
    }

    public void setEnergyUnit(String unit) {
        this.energy_unit = unit;
    }

    public String getEnergyTime() {
        Log.d("Ray", "ChargeInfo, getEnergyTime, this.energy_time: " + energy_time);
        // An empty time returns a bare "0" with no unit resources.
        if (energy_time.length() == 0)
            return "0";

        // energy_time counts minutes, so "95" yields 1 hour and 35 minutes; a non-numeric value
        // throws NumberFormatException.
        int hour = Integer.parseInt(energy_time) / 60;
        int minute = Integer.parseInt(energy_time) % 60;

        return hour + StringHelper.getString(R.string.charge_time_hour) + " " + minute + StringHelper.getString(R.string.charge_time_minute);
    }

    public void setEnergyTime(String time) {
        this.energy_time = time;
    }

    /**
     * Prepends the month name to "dd, yyyy, HH:mm". Only "en" selects the English list; any other
     * value selects the Chinese names.
     */
    public String getSearchTime(String language) {
        SimpleDateFormat datetime_sdf = new SimpleDateFormat("dd, yyyy, HH:mm");

        String time = datetime_sdf.format(search_time.getTime());

        int month = search_time.get(Calendar.MONTH);
        String ret = "";
        if (language.equals("en"))
            ret = month_en.get(month) + " " + time;
        else
            ret = month_zh.get(month) + " " + time;

        Log.d("Ray", "charger info, get search time: " + ret);
        return ret;
    }

    /**
     * English puts the prefix first, then the month abbreviation, day, year and time to the
     * second. Other languages build year, month + 1 and day with localized suffixes, then the
     * time, with the prefix last.
     */
    public String getSearchTime(String language, String prefix) {
        SimpleDateFormat datetime_sdf = new SimpleDateFormat("dd, yyyy, HH:mm:ss");
        SimpleDateFormat time_sdf = new SimpleDateFormat("HH:mm:ss");

        String time = datetime_sdf.format(search_time.getTime());
        String time_only = time_sdf.format(search_time.getTime());

        int month = search_time.get(Calendar.MONTH);
        String ret = "";
        if (language.equals("en"))
            ret = prefix + " " + month_en.get(month) + " " + time;
        else
            ret = search_time.get(Calendar.YEAR) + StringHelper.getString(R.string.charger_history_year) + (month + 1) + StringHelper.getString(R.string.charger_history_month) + search_time.get(Calendar.DATE) + StringHelper.getString(R.string.charger_history_day) + " " + time_only + " " + prefix;

        return ret;
    }

}
