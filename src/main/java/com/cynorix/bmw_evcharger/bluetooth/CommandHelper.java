/*
 * Static builders for command text: hex bytes separated by spaces, most starting with 01 and the
 * two Bluetooth ones with 02. Most methods return a fixed six-byte string; the index and current
 * setters append a value the CRC16 helper pads to four hex digits. The account and login builders
 * concatenate a header, two counts and padded fields, and the time command appends six one-byte
 * fields taken from the device clock. Two byte-array constants hold two of the commands in binary
 * form. The class keeps no state, and each call builds its string fresh.
 */
package com.cynorix.bmw_evcharger.bluetooth;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.cynorix.bmw_evcharger.tool.CRC16;

import java.util.Calendar;

public class CommandHelper {

    /**
     * Matches by fully qualified class name against the services ActivityManager reports. From
     * Android 8 the platform returns only the caller's own services, so the answer covers just
     * this app.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                Log.d("Alex", "isMyServiceRunning: " + serviceClass.getName() + ": " + true);
                return true;
            }
        }
        Log.d("Alex", "isMyServiceRunning: " + serviceClass.getName() + ": " + false);
        return false;
    }

    public static String setChargerCurrent(Integer current) {
        // For 32, Integer.toHexString gives "20", which is passed to strGetStringwithLength with
        // fill "0" and length 4, then upper-cased.
        return "01 06 01 12 " + CRC16.strGetStringwithLength(Integer.toHexString(current), "0", 4).toUpperCase();
    }

    /**
     * Same layout as setChargerCurrent with a different fixed prefix; setHistoryIndex and
     * setUserAccountIndex below differ only in their prefix too.
     */
    public static String setDiagnosticIndex(Integer index) {
        String strIndex = CRC16.strGetStringwithLength(Integer.toHexString(index), "0", 4);
        String result = "01 06 01 3B " + strIndex.toUpperCase();
        Log.d("Alex", "command helper, setDiagnosticIndex: index: " + index + ", " + "strIndex: " + strIndex + ", result: " + result);
        return result;
    }

    public static String setHistoryIndex(Integer index) {
        String strIndex = CRC16.strGetStringwithLength(Integer.toHexString(index), "0", 4);
        String result = "01 06 01 2C " + strIndex.toUpperCase();
        Log.d("Alex", "command helper, setHistoryIndex: index: " + index + ", " + "strIndex: " + strIndex + ", result: " + result);
        return result;
    }

    public static String setUserAccountIndex(Integer index) {
        String strIndex = CRC16.strGetStringwithLength(Integer.toHexString(index), "0", 4);
        String result = "01 06 01 62 " + strIndex.toUpperCase();
        Log.d("Alex", "command helper, setUserAccountIndex: index: " + index + ", " + "strIndex: " + strIndex + ", result: " + result);
        return result;
    }

    /**
     * The field lengths passed are 4 + 44 + 12 = 60 characters, twice byteCnt of 30, and byteCnt
     * is twice registerCnt of 15. Payload order is index, password, then account.
     */
    public static String setUserAccountPassword(short chargerIdx, Long account, String password) {
        String chargerIdxStr = CRC16.strGetStringwithLength(CRC16.strByteToString(CRC16.shortToBytes(chargerIdx)), "0", 4);
        Log.d("Alex", "chargerIdx: " + chargerIdx + ", byte: " + chargerIdxStr);
        String accountStr = CRC16.strGetStringwithLength(Long.toHexString(account), "0", 12);
        Log.d("Alex", "account: " + account + ", byte: " + accountStr);
        // password.getBytes uses the platform default charset, so non-ASCII characters take more
        // than one byte each.
        String passwordStr = CRC16.strGetStringwithLength(CRC16.strByteToString(password.getBytes()), "0", 44);
        Log.d("Alex", "password: ***, byte: ***");
        int registerCnt = 15;
        String registerCntStr = CRC16.strGetStringwithLength(CRC16.strByteToString(new byte[]{Integer.valueOf(registerCnt).byteValue()}), "0", 4);
        int byteCnt = 30;
        String byteCntStr = CRC16.strGetStringwithLength(CRC16.strByteToString(new byte[]{Integer.valueOf(byteCnt).byteValue()}), "0", 2);
        Log.d("Alex", "registerCnt: " + registerCnt + ", byte: " + registerCntStr);
        Log.d("Alex", "byteCnt: " + byteCnt + ", byte: " + byteCntStr);

        return "01 10 01 62 " + registerCntStr + " " + byteCntStr + chargerIdxStr + passwordStr + accountStr;
    }

    /**
     * The literal "admin" is sent as the bytes of its text; any other account must parse as a
     * decimal long and is sent as hex. Otherwise Long.parseLong throws NumberFormatException, and
     * a null account throws at equals.
     */
    public static String getLoginCommand(String account, String password) {
        String accountStr;
        if (account.equals("admin")) {
            accountStr = CRC16.strGetStringwithLength(CRC16.strByteToString(account.getBytes()), "0", 12);
        } else {
            accountStr = CRC16.strGetStringwithLength(Long.toHexString(Long.parseLong(account)), "0", 12);
        }
        String passwordStr = CRC16.strGetStringwithLength(CRC16.strByteToString(password.getBytes()), "0", 44);
        // Same scheme as setUserAccountPassword: 44 + 12 = 56 characters, twice the byte count of
        // 28, which is twice the count of 14.
        return "01 10 01 72 " + CRC16.strGetStringwithLength(CRC16.strByteToString(new byte[]{Integer.valueOf(14).byteValue()}), "0", 4) + " "
                + CRC16.strGetStringwithLength(CRC16.strByteToString(new byte[]{Integer.valueOf(28).byteValue()}), "0", 2) + passwordStr + accountStr;
    }

    public static String clearLoginUser() {
        return "01 06 01 82 00 01";
    }

    public static String getChargerPreviousStateCommand() {
        return "01 03 01 1D 00 01";
    }

    public static String getChargerTimeSync() {
        Calendar calendar = Calendar.getInstance();
        Integer year = calendar.get(Calendar.YEAR);
        Integer month = calendar.get(Calendar.MONTH) + 1; // gets month number, since it's zero-based, 1 is added to compensate
        Integer day = calendar.get(Calendar.DAY_OF_MONTH);
        Integer hour = calendar.get(Calendar.HOUR_OF_DAY);
        Integer minute = calendar.get(Calendar.MINUTE);

        // Splits the year into year / 100 and year % 100, so each part is below 100 and fits one
        // byte.
        Integer yearH = year / 100;
        Integer yearL = year % 100;

        Log.d("Alex", "Command Helper, time: " + year + " = " + CRC16.strByteToString(new byte[]{yearH.byteValue()}) + CRC16.strByteToString(new byte[]{yearL.byteValue()}) + ", month: " + month + " = " + CRC16.strByteToString(new byte[]{month.byteValue()})
                + ", day: " + day + " = " + CRC16.strByteToString(new byte[]{day.byteValue()}) + ", hour: " + hour + " = " + CRC16.strByteToString(new byte[]{hour.byteValue()}) + ", minute: " + minute + " = " + CRC16.strByteToString(new byte[]{minute.byteValue()}));
        // The header ends in 06 and exactly six one-byte fields follow: year high, year low,
        // month, day, hour and minute.
        return "01 10 01 14 00 03 06"
                + CRC16.strByteToString(new byte[]{yearH.byteValue()})
                + CRC16.strByteToString(new byte[]{yearL.byteValue()})
                + CRC16.strByteToString(new byte[]{month.byteValue()})
                + CRC16.strByteToString(new byte[]{day.byteValue()})
                + CRC16.strByteToString(new byte[]{hour.byteValue()})
                + CRC16.strByteToString(new byte[]{minute.byteValue()});
    }



    public static String getBluetoothFWVersion() {
        return "02 03 01 00 00 02";
    }

    public static String getBluetoothStateCommand() {
        return "02 03 01 04 00 01";
    }

    public static String getChargerAlarm() {
        return "01 03 01 00 00 01";
    }

    public static String getChargerAllStateCommand() {
        // Same leading bytes as getChargerAlarm; only the last byte differs (1E instead of 01).
        return "01 03 01 00 00 1E";
    }

    public static String getChargerChargeEnergy() {
        return "01 03 01 1C 00 01";
    }

    public static String getChargerChargeTime() {
        return "01 03 01 1B 00 01";
    }

    public static String getChargerCurrent() {
        return "01 03 01 12 00 01";
    }

    public static String getChargerFWVersion() {
        return "01 03 01 10 00 02";
    }

    public static String getChargerMaxCurrent() {
        return "01 03 01 13 00 01";
    }

    public static String getChargerRemoteStart() {
        return "01 06 01 02 00 01";
    }

    public static String getChargerRemoteStop() {
        return "01 06 01 03 00 01";
    }

    public static String getChargerStateCommand() {
        return "01 03 01 18 00 01";
    }

    /**
     * The first six bytes equal getChargerStateCommand and getBluetoothStateCommand respectively,
     * each followed by two more fixed bytes.
     */
    public static final byte[] getChargerStateCommandByte = new byte[]{0x01, 0x03, 0x01, 0x18, 0x00, 0x01, 0x05, (byte) 0xF1};
    public static final byte[] getBluetoothStateCommandByte = new byte[]{0x02, 0x03, 0x01, 0x04, 0x00, 0x01, (byte) 0xC4, 0x04};

    public static String getChargerTime() {
        return "01 03 01 14 00 03";
    }

    public static String getDiagnosticData() {
        return "01 03 01 3B 00 50";
    }

    /**
     * Returns the same text as getUserAccounts, starting at the 01 62 address that
     * setUserAccountIndex writes.
     */
    public static String getHistory() {
        return "01 03 01 62 00 50";
    }

    public static String getHistoryData() {
        return "01 03 01 2C 00 50";
    }

    public static String getLoginResult() {
        return "01 03 01 80 00 01";
    }

    public static String getLoginRole() {
        return "01 03 01 81 00 01";
    }

    public static String getLoginUser() {
        // Ends in 00 03, like getChargerTime, where the other single-value reads end in 00 01.
        return "01 03 01 7D 00 03";
    }

    public static String getUserAccounts() {
        return "01 03 01 62 00 50";
    }

}
