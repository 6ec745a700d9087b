package com.cynorix.bmw_evcharger.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.cynorix.bmw_evcharger.model.ChargeInfo;
import com.cynorix.bmw_evcharger.model.UserListview_Item;
import com.cynorix.bmw_evcharger.tool.CRC16;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.ui.BluetoothLeService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The charger's commands as the screens use them. Each one runs through
 * BluetoothLeService.executeCommand with a time-out, so a lost link gives null, "" or false
 * instead of a wait without end.
 *
 * Login result (0x0180): 0 refused, 1 success, 2 in use by another account. Login role (0x0181):
 * 1 admin, 2 user. User slots (0x0162): a page of 20 entries of index (2) + account (6), an empty
 * slot being all zero; writing account 0 with an empty password empties a slot. Firmware: start
 * (0x01A0: size u32 + version u16), data blocks (0x01A3, at most 172 bytes), end (0x01A2 = 1).
 */
public class BluetoothLeManager {

    private static final int TIMEOUT = 3;
    private static final int FW_BLOCK = 172;

    private static byte[] execute(BluetoothLeService service, String action, String command) {
        if (service == null) {
            return null;
        }
        return service.executeCommand(new BluetoothCommand(action, command), TIMEOUT);
    }

    // The 16-bit register at index reg of an FC03 reply, -1 when the reply is too short.
    private static int register(byte[] reply, int reg) {
        if (reply == null || reply.length < 5 + reg * 2) {
            return -1;
        }
        return ((reply[3 + reg * 2] & 0xFF) << 8) | (reply[4 + reg * 2] & 0xFF);
    }

    private static boolean bAck(byte[] reply, int function) {
        return reply != null && reply.length > 1 && reply[1] == function;
    }

    public static String strLogin(Context context, String deviceName, BluetoothLeService service, String account, String password) {
        if (service == null || !service.bIsConnected()) {
            return "disconnect";
        }
        if (execute(service, BluetoothLeService.ACTION_LOGIN_SEND_COMMAND, CommandHelper.getLoginCommand(account, password)) == null) {
            return "disconnect";
        }
        int result = register(execute(service, BluetoothLeService.ACTION_LOGIN_LOGIN_RESULT, CommandHelper.getLoginResult()), 0);
        Log.d("Alex", "BluetoothLeManager, login " + deviceName + " result: " + result);
        if (result < 0) {
            return "disconnect";
        } else if (result == 2) {
            return "using";
        } else if (result != 1) {
            return "error";
        }
        int role = register(execute(service, BluetoothLeService.ACTION_LOGIN_LOGIN_ROLE, CommandHelper.getLoginRole()), 0);
        if (role < 0) {
            return "disconnect";
        }
        SETTING.USER_LOGIN_STRING = account;
        SETTING.USER_LOGIN_PASSWORD_STRING = password;
        SETTING.LOGIN_MODE = (role == 1) ? SETTING.MODE_MANAGER : SETTING.MODE_USER;
        return (role == 1) ? "admin" : "user";
    }

    /**
     * Logs in again with the account and password of the last login. Returns the account, or ""
     * when nobody is logged in or the charger refuses.
     */
    public static String LoginAgain(BluetoothLeService service) {
        if (SETTING.USER_LOGIN_STRING.length() == 0) {
            return "";
        }
        String role = strLogin(null, "", service, SETTING.USER_LOGIN_STRING, SETTING.USER_LOGIN_PASSWORD_STRING);
        return (role.equals("admin") || role.equals("user")) ? SETTING.USER_LOGIN_STRING : "";
    }

    public static void clearLoginUser(BluetoothLeService service) {
        clearLoginUser(service, true);
    }

    /**
     * bWaitReply false only writes the command, for callers on the UI thread.
     */
    public static void clearLoginUser(BluetoothLeService service, boolean bWaitReply) {
        if (bWaitReply) {
            execute(service, BluetoothLeService.ACTION_LOGIN_CLEAR_LOGIN, CommandHelper.clearLoginUser());
        } else if (service != null) {
            service.writeCharacteristic(CRC16.bStringToByteWithCRC(CommandHelper.clearLoginUser().replace(" ", "")));
        }
    }

    /**
     * Reads 0x0100 to 0x011D at once: alarm 0x0100, state 0x0118 (low byte), charge time 0x011B,
     * energy 0x011C and previous state 0x011D. Null when the link is gone.
     */
    public static ChargeInfo objGetChargerInfo(BluetoothLeService service) {
        byte[] reply = execute(service, BluetoothLeService.ACTION_CHARGE_GET_STATUS, CommandHelper.getChargerAllStateCommand());
        if (reply == null || reply.length < 3 + 0x1E * 2) {
            return null;
        }
        String alarm = CRC16.strByteToString(Arrays.copyOfRange(reply, 3, 5));
        String state = CRC16.strByteToString(new byte[]{reply[4 + 0x18 * 2]});
        String prestate = CRC16.strByteToString(new byte[]{reply[4 + 0x1D * 2]});
        return new ChargeInfo(state, String.valueOf(register(reply, 0x1C)), String.valueOf(register(reply, 0x1B)), alarm, prestate);
    }

    public static boolean bRemoteStart(BluetoothLeService service) {
        return bAck(execute(service, BluetoothLeService.ACTION_CHARGE_REMOTE_START, CommandHelper.getChargerRemoteStart()), 0x06);
    }

    public static boolean bRemoteStop(BluetoothLeService service) {
        return bAck(execute(service, BluetoothLeService.ACTION_CHARGE_REMOTE_STOP, CommandHelper.getChargerRemoteStop()), 0x06);
    }

    public static String strSetChargerTime(BluetoothLeService service) {
        return CRC16.strByteToString(execute(service, BluetoothLeService.ACTION_CHARGE_SET_TIME, CommandHelper.getChargerTimeSync()));
    }

    public static String strSetHistoryIndex(BluetoothLeService service, int index) {
        return CRC16.strByteToString(execute(service, BluetoothLeService.ACTION_HISTORY_SET_HISTORY_INDEX, CommandHelper.setHistoryIndex(index)));
    }

    /**
     * The whole reply: 01 03 A0, then 144 encrypted bytes of 8 records and 16 more.
     */
    public static byte[] bytesGetHistoryData(BluetoothLeService service) {
        return execute(service, BluetoothLeService.ACTION_HISTORY_GET_HISTORY, CommandHelper.getHistoryData());
    }

    public static List<UserListview_Item> getUserList(BluetoothLeService service) {
        List<UserListview_Item> list = new ArrayList<UserListview_Item>();
        execute(service, BluetoothLeService.ACTION_USER_MANAGEMENT_SET_INDEX, CommandHelper.setUserAccountIndex(1));
        byte[] reply = execute(service, BluetoothLeService.ACTION_USER_MANAGEMENT_GET_ACCOUNTS, CommandHelper.getUserAccounts());
        for (int i = 0; reply != null && 3 + (i + 1) * 8 <= reply.length && i < 20; i++) {
            short index = (short) register(reply, i * 4);
            byte[] account = new byte[8];
            System.arraycopy(reply, 3 + i * 8 + 2, account, 2, 6);
            if (index != 0) {
                list.add(new UserListview_Item(index, CRC16.bytesToLong(account)));
            }
        }
        return list;
    }

    public static boolean setUser(BluetoothLeService service, short chargerIdx, long account, String password) {
        return bAck(execute(service, BluetoothLeService.ACTION_USER_MANAGEMENT_RESET_ACCOUNT, CommandHelper.setUserAccountPassword(chargerIdx, account, password)), 0x10);
    }

    public static boolean deleteUser(BluetoothLeService service, short chargerIdx) {
        return bAck(execute(service, BluetoothLeService.ACTION_USER_MANAGEMENT_DELETE_ACCOUNT, CommandHelper.setUserAccountPassword(chargerIdx, 0L, "")), 0x10);
    }

    // The version register as 4 hex characters, e.g. "010a"; "0000" when it can't be read.
    private static String strVersion(byte[] reply) {
        if (reply == null || reply.length < 5 || reply[1] != 0x03) {
            return "0000";
        }
        return CRC16.strByteToString(Arrays.copyOfRange(reply, 3, 5));
    }

    public static String strGetBLEFWVersion(BluetoothLeService service) {
        return strVersion(execute(service, BluetoothLeService.ACTION_BLE_GET_FW_VERSION, CommandHelper.getBluetoothFWVersion()));
    }

    public static String strGetChargerFWVersion(BluetoothLeService service) {
        return strVersion(execute(service, BluetoothLeService.ACTION_CHARGE_GET_FW_VERSION, CommandHelper.getChargerFWVersion()));
    }

    /**
     * Sends a firmware file to the BLE module (a file named BLE_...) or to the charger. The version
     * "1.0A" goes as 01 0A. True only when every frame was acknowledged.
     */
    public static boolean bStartUpgradeMCUBLE(BluetoothLeService service, File file, String version, Activity activity) {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < data.length) {
                read += in.read(data, read, data.length - read);
            }
        } catch (IOException e) {
            Log.e("Alex", "BluetoothLeManager, read firmware file failed: " + e.getMessage());
            return false;
        }
        String slave = file.getName().startsWith("BLE") ? "02" : "01";
        int dot = version.indexOf('.');
        int versionValue = (Integer.parseInt(version.substring(0, dot)) << 8) | Integer.parseInt(version.substring(dot + 1), 16);
        String start = slave + " 10 01 A0 00 03 06" + CRC16.strGetStringwithLength(Integer.toHexString(data.length), "0", 8)
                + CRC16.strGetStringwithLength(Integer.toHexString(versionValue), "0", 4);
        if (!bAck(execute(service, "upgrade.start", start), 0x10)) {
            return false;
        }
        for (int offset = 0; offset < data.length; offset += FW_BLOCK) {
            byte[] block = Arrays.copyOfRange(data, offset, Math.min(data.length, offset + FW_BLOCK));
            if (block.length % 2 != 0) {
                block = Arrays.copyOf(block, block.length + 1);
                block[block.length - 1] = (byte) 0xFF;
            }
            String frame = slave + " 10 01 A3 " + CRC16.strGetStringwithLength(Integer.toHexString(block.length / 2), "0", 4) + " "
                    + CRC16.strByteToString(new byte[]{(byte) block.length}) + CRC16.strByteToString(block);
            if (!bAck(execute(service, "upgrade.data", frame), 0x10)) {
                return false;
            }
            Log.d("Alex", "BluetoothLeManager, upgrade " + file.getName() + ": " + Math.min(data.length, offset + FW_BLOCK) + "/" + data.length);
        }
        return bAck(execute(service, "upgrade.end", slave + " 06 01 A2 00 01"), 0x06);
    }
}
