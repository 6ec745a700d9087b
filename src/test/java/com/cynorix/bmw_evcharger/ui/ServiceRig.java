package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.tool.SETTING;

/** In the screens' package, as only that package may take the service from its binder. */
final class ServiceRig {
    private ServiceRig() {
    }

    /** Binds BluetoothLeService as the screens do and links it to the stand-in charger at the address. */
    static BluetoothLeService link(Application app, String address) {
        BluetoothLeService[] bound = new BluetoothLeService[1];
        app.bindService(new Intent(app, BluetoothLeService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((BluetoothLeService.LocalBinder) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        PhoneRig.settleUntil(() -> bound[0] != null, 1000);
        SETTING.CUR_CONNECT_ADDRESS = address;
        bound[0].initialize();
        bound[0].connect(address);
        assertTrue("no link", PhoneRig.settleUntil(() -> bound[0].bIsConnected(), 8000));
        return bound[0];
    }
}
