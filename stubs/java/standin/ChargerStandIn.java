package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.cynorix.bmw_evcharger.tool.ChargerBTModbusUtil;
import com.cynorix.bmw_evcharger.tool.CRC16Util;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A stand-in for the home EV wallbox charger, a device that can't be had here. It plays the
 * chargers listed in a data file (stubs/chargers.txt) through Robolectric's Bluetooth shadows:
 * each charger is a BluetoothDevice that every BLE scan finds, and whose GATT connection answers
 * the app's Modbus RTU frames from the charger's state (nothing is canned).
 *
 * Protocol choices for charger-protocol.md's open points, which BluetoothLeManager follows too:
 * - GATT: service 6e400001-b5a3-f393-e0a9-e50e24dcca9e, write 6e400002 (app to charger), notify
 *   6e400003 with descriptor 00002902. Each write gets its reply at once as one notification.
 * - Frames: Modbus RTU, CRC-16 (0xFFFF, 0xA001) low byte first. Slave 01 = charger, 02 = BLE module.
 *   FC03 reply addr 03 count data; FC06 reply = echo; FC10 reply = addr 10 start quantity. Unknown
 *   register, bad CRC or bad frame: exception reply addr, fc|0x80, 02.
 * - Login: FC10 0x0172 x14 = password (22, left-padded 00) + account (6: a 48-bit number, or
 *   "admin" as 00 61 64 6D 69 6E). 0x0180 result: 0 refused, 1 success, 2 in use (another account
 *   is the current user, state B1/B2/C1/C2, and the one logging in is not admin). 0x0181 role:
 *   1 admin, 2 user. Success makes the account the current user (0x017D-0x017F); FC06 0x0182 = 1
 *   clears it.
 * - User slots 1..20 (0 = admin): FC06 0x0162 = N sets the page start; FC03 0x0162 x 0x50 reads 20
 *   entries of index u16 + account 6 for slots N..N+19 (empty slot all zero). FC10 0x0162 x15 =
 *   index + password 22 + account 6 sets a slot (index 0: the admin's password); account 0 with
 *   an empty password empties the slot.
 * - History: FC06 0x012C = i (1-based), FC03 0x012C x 0x50 = 144 bytes AES/ECB/NoPadding with the
 *   key "AES_KEY_PLACEHOLDER_000000000000" over records i..i+7 of 18 bytes (index u16 (0 = empty),
 *   yearH, yearL, month, day, hour, minute, account 6, minutes u16, energy u16 in 0.1 kWh), then
 *   16 zero bytes.
 * - Versions: FC03 02 0x0100 x2 (BLE) and 01 0x0110 x2 (MCU): version u16 (e.g. 01 0A) + 00 00.
 *   Slave 02 0x0104 = BLE state 0001.
 * - Firmware: FC10 0x01A0 x3 = size u32 + version u16; FC10 0x01A3 = data blocks (the bytes are
 *   kept up to the size, so the 0xFF padding of an odd last block drops out); FC06 0x01A2 = 1 ends:
 *   echo and the slave's version becomes the start frame's version if the size was reached,
 *   exception otherwise.
 * - Charging: 0x0118 state (low byte A1 A2 B1 B2 C1 C2), 0x011D previous state. Remote start
 *   (FC06 0x0102 = 1) needs a current user: state C2, minutes (0x011B) and energy (0x011C, 0.1 kWh
 *   at 7.4 kW) grow with real time times the speed factor. Remote stop (FC06 0x0103 = 1) while C2:
 *   state B2, previous state C2, and a history record for the account that started the session.
 *   Clock: FC10 0x0114 x3 = yearH yearL month day hour minute; FC03 reads it back (it runs on).
 *
 * Data file: see stubs/chargers.txt. The system property charger.data names another file.
 */
public class ChargerStandIn {
    static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID WRITE = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID NOTIFY = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final long ADMIN = 0x61646D696EL;
    static final String AES_KEY = "AES_KEY_PLACEHOLDER_000000000000";

    private final List<Charger> chargers = new ArrayList<>();

    /** Installs the chargers of the file named by the system property charger.data. */
    public static ChargerStandIn install() {
        return install(new File(System.getProperty("charger.data", "stubs/chargers.txt")));
    }

    /**
     * Call inside a Robolectric test or host: turns Bluetooth on and makes each charger of the file
     * a device that scans find and that answers over GATT.
     */
    public static ChargerStandIn install(File dataFile) {
        ChargerStandIn standIn = new ChargerStandIn();
        try {
            standIn.read(dataFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        for (final Charger charger : standIn.chargers) {
            BluetoothDevice device = adapter.getRemoteDevice(charger.address);
            ShadowBluetoothDevice shadowDevice = shadowOf(device);
            shadowDevice.setName(charger.name);
            shadowDevice.setGattConnectionInterceptor(gatt -> charger.attach(gatt));
            // The shadow scanner hands every stored result whose filter matches to each scan
            // started from now on.
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device,
                    ScanRecord.parseFromBytes(advertisement(charger.name)), -50, SystemClock.elapsedRealtimeNanos()));
        }
        return standIn;
    }

    // Flags, the complete list of 128-bit service UUIDs, and the complete local name.
    private static byte[] advertisement(String name) {
        byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(3 + 18 + 2 + nameBytes.length);
        b.put(new byte[]{2, 0x01, 0x06, 17, 0x07});
        byte[] uuid = ByteBuffer.allocate(16).putLong(SERVICE.getMostSignificantBits()).putLong(SERVICE.getLeastSignificantBits()).array();
        for (int i = 15; i >= 0; i--) {
            b.put(uuid[i]);
        }
        b.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return b.array();
    }

    private void read(File file) throws IOException {
        Charger c = null;
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] w = line.split("\\s+");
            switch (w[0]) {
                case "charger":
                    c = new Charger(w[1], w[2]);
                    chargers.add(c);
                    break;
                case "admin":
                    c.adminPassword = w[1];
                    break;
                case "user":
                    c.accounts[Integer.parseInt(w[1])] = Long.parseLong(w[2]);
                    c.passwords[Integer.parseInt(w[1])] = w[3];
                    break;
                case "state":
                    c.state = Integer.parseInt(w[1], 16);
                    c.prestate = Integer.parseInt(w.length > 2 ? w[2] : w[1], 16);
                    break;
                case "alarm":
                    c.alarm = Integer.parseInt(w[1], 16);
                    break;
                case "current":
                    c.currentUser = account(w[1]);
                    break;
                case "versions":
                    c.bleVersion = Integer.parseInt(w[1], 16);
                    c.mcuVersion = Integer.parseInt(w[2], 16);
                    break;
                case "speed":
                    c.speed = Double.parseDouble(w[1]);
                    break;
                case "history":
                    c.addHistory(account(w[1]), date(w[2], w[3]), Integer.parseInt(w[4]), Integer.parseInt(w[5]));
                    break;
                default:
                    throw new IllegalArgumentException(file + ": " + line);
            }
        }
        for (Charger charger : chargers) {
            if (charger.state == 0xC2) {
                charger.sessionUser = charger.currentUser;
                charger.sessionStart = charger.clock();
                charger.sessionMillis = System.currentTimeMillis();
            }
        }
    }

    private static long account(String s) {
        return s.equals("admin") ? ADMIN : Long.parseLong(s);
    }

    // "2026-12-03" or "today-3", and "18:30".
    private static Calendar date(String day, String time) {
        Calendar c = Calendar.getInstance();
        if (day.startsWith("today")) {
            c.add(Calendar.DAY_OF_MONTH, day.length() > 5 ? Integer.parseInt(day.substring(5)) : 0);
        } else {
            String[] d = day.split("-");
            c.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]));
        }
        String[] t = time.split(":");
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(t[0]));
        c.set(Calendar.MINUTE, Integer.parseInt(t[1]));
        return c;
    }

    private static int u16(byte[] b, int i) {
        return ((b[i] & 0xFF) << 8) | (b[i + 1] & 0xFF);
    }

    private static long u48(byte[] b, int i) {
        long v = 0;
        for (int k = 0; k < 6; k++) {
            v = (v << 8) | (b[i + k] & 0xFF);
        }
        return v;
    }

    // ASCII text left-padded with zero bytes.
    private static String text(byte[] b, int i, int len) {
        int start = i;
        while (start < i + len && b[start] == 0) {
            start++;
        }
        return new String(b, start, i + len - start, StandardCharsets.US_ASCII);
    }

    /** One charger: its settings, users, history and charging session. */
    static class Charger {
        final String name;
        final String address;
        String adminPassword = "";
        final long[] accounts = new long[21];
        final String[] passwords = new String[21];
        final List<byte[]> history = new ArrayList<>();
        int state = 0xA1;
        int prestate = 0xA1;
        int alarm = 0;
        int current = 32;
        int maxCurrent = 32;
        long currentUser = 0;
        int loginResult = 0;
        int loginRole = 0;
        int bleVersion = 0x010A;
        int mcuVersion = 0x0105;
        double speed = 60;
        long clockOffset = 0;
        int historyIndex = 1;
        int userPage = 1;
        long sessionUser;
        Calendar sessionStart;
        long sessionMillis;
        int minutes = 0;
        int energy = 0;
        int fwSlave = 0;
        int fwSize;
        int fwVersion;
        final ByteArrayOutputStream fwData = new ByteArrayOutputStream();
        BluetoothGatt link;

        Charger(String name, String address) {
            this.name = name;
            this.address = address;
        }

        // Called from connectGatt with the new gatt: the service to discover, the reply relay
        // around the app's callback, and the link coming up a moment later.
        void attach(final BluetoothGatt gatt) {
            // One link at a time, as the charger's radio: while linked it neither advertises nor
            // takes another, so a scan then doesn't find it.
            if (link != null && shadowOf(link).isConnected()) {
                return;
            }
            link = gatt;
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            notify.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(write);
            service.addCharacteristic(notify);
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(notify);
            shadow.setGattCallback(new Relay(shadow.getGattCallback(), this, notify));
            new Handler(Looper.getMainLooper()).post(() -> gatt.connect());
        }

        Calendar clock() {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
            return c;
        }

        void addHistory(long account, Calendar t, int minutes, int energy) {
            ByteBuffer b = ByteBuffer.allocate(18);
            b.putShort((short) (history.size() + 1));
            b.put((byte) (t.get(Calendar.YEAR) / 100)).put((byte) (t.get(Calendar.YEAR) % 100));
            b.put((byte) (t.get(Calendar.MONTH) + 1)).put((byte) t.get(Calendar.DAY_OF_MONTH));
            b.put((byte) t.get(Calendar.HOUR_OF_DAY)).put((byte) t.get(Calendar.MINUTE));
            b.putShort((short) (account >> 32)).putInt((int) account);
            b.putShort((short) minutes).putShort((short) energy);
            history.add(b.array());
        }

        // The session's minutes and energy from the real time since the start.
        void update() {
            if (state == 0xC2) {
                double m = (System.currentTimeMillis() - sessionMillis) / 1000.0 * speed / 60;
                minutes = (int) m;
                energy = (int) (m * 74 / 60);
            }
        }

        /** One request frame in, one reply frame out. */
        synchronized byte[] handle(byte[] f) {
            int n = f.length;
            byte[] reply = null;
            if (n >= 8 && CRC16Util.calcCrc16(Arrays.copyOf(f, n - 2)) == ((f[n - 2] & 0xFF) | (f[n - 1] & 0xFF) << 8)) {
                int slave = f[0] & 0xFF;
                int fc = f[1] & 0xFF;
                int reg = u16(f, 2);
                int val = u16(f, 4);
                if (fc == 0x03 && n == 8) {
                    byte[] data = read(slave, reg, val);
                    if (data != null) {
                        reply = ByteBuffer.allocate(3 + data.length).put(f[0]).put(f[1]).put((byte) data.length).put(data).array();
                    }
                } else if (fc == 0x06 && n == 8 && write(slave, reg, val)) {
                    reply = Arrays.copyOf(f, 6);
                } else if (fc == 0x10 && n > 9 && (f[6] & 0xFF) == val * 2 && n == 9 + val * 2
                        && writeMany(slave, reg, Arrays.copyOfRange(f, 7, n - 2))) {
                    reply = Arrays.copyOf(f, 6);
                }
            }
            if (reply == null) {
                reply = new byte[]{n > 0 ? f[0] : 1, (byte) ((n > 1 ? f[1] : 0) | 0x80), 0x02};
            }
            return ChargerBTModbusUtil.appendCRC16(reply);
        }

        byte[] read(int slave, int reg, int qty) {
            if (qty < 1 || qty > 0x7D) {
                return null;
            }
            if (slave == 1 && (reg == 0x012C || reg == 0x0162) && qty <= 0x50) {
                return Arrays.copyOf(reg == 0x012C ? historyPage() : userPage(), qty * 2);
            }
            update();
            byte[] data = new byte[qty * 2];
            for (int i = 0; i < qty; i++) {
                int v = register(slave, reg + i);
                if (v < 0) {
                    return null;
                }
                data[2 * i] = (byte) (v >> 8);
                data[2 * i + 1] = (byte) v;
            }
            return data;
        }

        int register(int slave, int r) {
            if (slave == 2) {
                if (r == 0x0100) {
                    return bleVersion;
                }
                if (r == 0x0104) {
                    return 1;
                }
                return (r >= 0x0100 && r <= 0x0104) ? 0 : -1;
            }
            if (slave != 1) {
                return -1;
            }
            Calendar c = clock();
            switch (r) {
                case 0x0100: return alarm;
                case 0x0110: return mcuVersion;
                case 0x0112: return current;
                case 0x0113: return maxCurrent;
                case 0x0114: return (c.get(Calendar.YEAR) / 100) << 8 | (c.get(Calendar.YEAR) % 100);
                case 0x0115: return (c.get(Calendar.MONTH) + 1) << 8 | c.get(Calendar.DAY_OF_MONTH);
                case 0x0116: return c.get(Calendar.HOUR_OF_DAY) << 8 | c.get(Calendar.MINUTE);
                case 0x0118: return state;
                case 0x011B: return minutes & 0xFFFF;
                case 0x011C: return energy & 0xFFFF;
                case 0x011D: return prestate;
                case 0x017D: return (int) (currentUser >> 32) & 0xFFFF;
                case 0x017E: return (int) (currentUser >> 16) & 0xFFFF;
                case 0x017F: return (int) currentUser & 0xFFFF;
                case 0x0180: return loginResult;
                case 0x0181: return loginRole;
                default: return (r >= 0x0100 && r <= 0x011D) ? 0 : -1;
            }
        }

        // Records historyIndex..historyIndex+7, encrypted, then 16 zero bytes.
        byte[] historyPage() {
            byte[] plain = new byte[144];
            for (int i = 0; i < 8; i++) {
                int k = historyIndex - 1 + i;
                if (k >= 0 && k < history.size()) {
                    System.arraycopy(history.get(k), 0, plain, i * 18, 18);
                }
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.US_ASCII), "AES"));
                return Arrays.copyOf(cipher.doFinal(plain), 160);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Slots userPage..userPage+19: index + account, all zero when empty.
        byte[] userPage() {
            ByteBuffer b = ByteBuffer.allocate(160);
            for (int i = 0; i < 20; i++) {
                int slot = userPage + i;
                if (slot >= 1 && slot <= 20 && accounts[slot] != 0) {
                    b.putShort((short) slot).putShort((short) (accounts[slot] >> 32)).putInt((int) accounts[slot]);
                } else {
                    b.put(new byte[8]);
                }
            }
            return b.array();
        }

        // FC06
        boolean write(int slave, int r, int v) {
            if (r == 0x01A2) {
                if (v != 1 || fwSlave != slave || fwData.size() != fwSize) {
                    return false;
                }
                if (slave == 2) {
                    bleVersion = fwVersion;
                } else {
                    mcuVersion = fwVersion;
                }
                fwSlave = 0;
                return true;
            }
            if (slave != 1) {
                return false;
            }
            switch (r) {
                case 0x0102:
                    if (v == 1 && currentUser == 0) {
                        return false;
                    }
                    if (v == 1 && state != 0xC2) {
                        prestate = state;
                        state = 0xC2;
                        sessionUser = currentUser;
                        sessionStart = clock();
                        sessionMillis = System.currentTimeMillis();
                        minutes = 0;
                        energy = 0;
                    }
                    return true;
                case 0x0103:
                    if (v == 1 && state == 0xC2) {
                        update();
                        prestate = 0xC2;
                        state = 0xB2;
                        addHistory(sessionUser, sessionStart, minutes, energy);
                    }
                    return true;
                case 0x0112:
                    if (v > maxCurrent) {
                        return false;
                    }
                    current = v;
                    return true;
                case 0x012C:
                    historyIndex = v;
                    return true;
                case 0x0162:
                    userPage = v;
                    return true;
                case 0x0182:
                    if (v == 1) {
                        currentUser = 0;
                    }
                    return true;
                default:
                    return false;
            }
        }

        // FC10, d = the data bytes
        boolean writeMany(int slave, int r, byte[] d) {
            if (r == 0x01A0 && d.length == 6 && (slave == 1 || slave == 2)) {
                fwSlave = slave;
                fwSize = ByteBuffer.wrap(d).getInt();
                fwVersion = u16(d, 4);
                fwData.reset();
                return true;
            }
            if (r == 0x01A3) {
                if (fwSlave != slave) {
                    return false;
                }
                fwData.write(d, 0, Math.min(d.length, fwSize - fwData.size()));
                return true;
            }
            if (slave != 1) {
                return false;
            }
            if (r == 0x0114 && d.length == 6) {
                Calendar c = Calendar.getInstance();
                c.set(d[0] * 100 + d[1], d[2] - 1, d[3], d[4], d[5], 0);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                return true;
            }
            if (r == 0x0172 && d.length == 28) {
                login(text(d, 0, 22), u48(d, 22));
                return true;
            }
            if (r == 0x0162 && d.length == 30) {
                int slot = u16(d, 0);
                String password = text(d, 2, 22);
                long account = u48(d, 24);
                if (slot == 0) {
                    if (account != ADMIN || password.isEmpty()) {
                        return false;
                    }
                    adminPassword = password;
                    return true;
                }
                if (slot > 20) {
                    return false;
                }
                accounts[slot] = account;
                passwords[slot] = account == 0 ? null : password;
                return true;
            }
            return false;
        }

        void login(String password, long account) {
            loginResult = 0;
            loginRole = 0;
            boolean admin = account == ADMIN;
            boolean known = admin && password.equals(adminPassword);
            for (int slot = 1; slot <= 20 && !admin && !known; slot++) {
                known = account != 0 && accounts[slot] == account && password.equals(passwords[slot]);
            }
            if (!known) {
                return;
            }
            int kind = state >> 4;
            if (!admin && currentUser != 0 && currentUser != account && (kind == 0xB || kind == 0xC)) {
                loginResult = 2;
                return;
            }
            loginResult = 1;
            loginRole = admin ? 1 : 2;
            currentUser = account;
        }
    }

    /** Passes the shadow's callbacks on to the app's, and answers each write with a notification. */
    static class Relay extends BluetoothGattCallback {
        final BluetoothGattCallback app;
        final Charger charger;
        final BluetoothGattCharacteristic notify;

        Relay(BluetoothGattCallback app, Charger charger, BluetoothGattCharacteristic notify) {
            this.app = app;
            this.charger = charger;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A radio answers later, after the app has scheduled the discovery retry that the
            // answer cancels; the shadow answers inside discoverServices().
            new Handler(Looper.getMainLooper()).post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            app.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            app.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (characteristic.getUuid().equals(WRITE)) {
                byte[] reply = charger.handle(characteristic.getValue());
                synchronized (notify) {
                    notify.setValue(reply);
                    app.onCharacteristicChanged(gatt, notify);
                }
            }
        }
    }
}
