/*
 * Robolectric tests of the charge screen on the charger data PhoneRig loads. Each test starts
 * MainActivity, waits for its two-charger list and logs in through LoginTest.logInTo. The tests
 * follow repeated status reads through starting and stopping, the prompt before stopping another
 * user's session, and the status ring's redraw and animation. They also cover returning to the
 * list with the link kept, and a tap made before the service is bound.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.StatusView;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowView;

@RunWith(RobolectricTestRunner.class)
public class ChargeTest {
    private Application app;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() {
        app = PhoneRig.setUp();
        SETTING.bSaveAgreePrivacy(app);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ListView list = main.get().findViewById(R.id.btDeviceListView);
        // The list must show both chargers before any test logs in.
        assertTrue(PhoneRig.settleUntil(() -> list.getAdapter().getCount() == 2, 8000));
    }

    private static String text(Charge charge, int id) {
        TextView view = charge.findViewById(id);
        // Hidden views read as empty, so waits match what is on screen; the state text is read
        // even when hidden.
        return view.getVisibility() == View.VISIBLE || id == R.id.txChargeState ? view.getText().toString() : "";
    }

    @Test
    public void statusIsReadEverySecondWhileStartingAndStoppingCharging() {
        // Element 1 of the returned controllers is the Charge screen; element 0 is what the back
        // test passes to LoginTest.close.
        ActivityController<?> screen = LoginTest.logInTo(main.get(), 0, "12345678901", "alice2026", false)[1];
        Charge charge = (Charge) screen.get();
        assertTrue(PhoneRig.settleUntil(() -> text(charge, R.id.btnCharge).equals("Start charging")
                && text(charge, R.id.txChargeState).equals("Preparing"), 3000));
        // The charger's clock is set during start-up, and the log line from Charge must carry the
        // expected reply prefix.
        assertTrue(ShadowLog.getLogsForTag("Tobin").stream().anyMatch(log -> log.msg.startsWith("Charge.java, set charger time result: 011001140003")));

        charge.findViewById(R.id.btnCharge).performClick();
        assertTrue(PhoneRig.settleUntil(() -> text(charge, R.id.txChargeState).equals("Charging"), 5000));
        assertEquals("Stop charging", text(charge, R.id.btnCharge));
        // The last-updated and energy texts are captured so the wait below can prove that later
        // reads change them.
        String updated = text(charge, R.id.txLastTime);
        String energy = text(charge, R.id.txChargeEnergy);
        assertTrue(updated, updated.startsWith("Last updated "));
        // Both texts must change, and the charging time must show 0h with a nonzero minute count,
        // so more than one status read has landed while charging.
        assertTrue(PhoneRig.settleUntil(() -> !text(charge, R.id.txLastTime).equals(updated)
                && !text(charge, R.id.txChargeEnergy).equals(energy)
                && text(charge, R.id.txChargeTime).matches("0h [1-9]\\d*min"), 10000));

        charge.findViewById(R.id.btnCharge).performClick();
        assertTrue(PhoneRig.settleUntil(() -> text(charge, R.id.txChargeState).equals("Charging complete"), 5000));

        // Paused, the ring stops turning once its last turn has ended.
        screen.pause();
        // The wait lets the last turn end; a second reading 700 later must match exactly, with
        // zero tolerance.
        PhoneRig.settle(2500);
        float rotation = charge.findViewById(R.id.imgChargingImg).getRotation();
        PhoneRig.settle(700);
        assertEquals(rotation, charge.findViewById(R.id.imgChargingImg).getRotation(), 0f);
    }

    @Test
    public void stoppingAnotherUsersSessionAsksFirst() {
        // The admin logs in to the second charger, where a session is already running under
        // another user.
        Charge charge = (Charge) LoginTest.logInTo(main.get(), 1, "admin", "garage-admin", false)[1].get();
        assertTrue(PhoneRig.settleUntil(() -> text(charge, R.id.btnCharge).equals("Stop charging"), 3000));
        charge.findViewById(R.id.btnCharge).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Another user started this charging session. Do you want to stop it?",
                ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Declining leaves the session charging.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        PhoneRig.settle(2000);
        assertEquals("Charging", text(charge, R.id.txChargeState));

        // Tapping again and confirming does stop it.
        charge.findViewById(R.id.btnCharge).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(PhoneRig.settleUntil(() -> text(charge, R.id.txChargeState).equals("Charging complete"), 5000));
    }

    @Test
    public void theRingRedrawsOnANewStateAndStopsItsOneAnimation() {
        StatusView ring = new StatusView(main.get());
        ShadowView shadow = shadowOf(ring);
        // The flag is cleared first, so the invalidation seen comes from SetStatus alone.
        shadow.clearWasInvalidated();
        ring.SetStatus(StatusView.CHARGE_STATE_FAULT);
        assertTrue(shadow.wasInvalidated());

        ring.startAnimate(1000, ValueAnimator.INFINITE);
        // A second start while one runs must not leave an extra animation, so a single stopAnimate
        // ends all redraws and none may follow in the next 500.
        ring.startAnimate(1000, ValueAnimator.INFINITE);
        ring.stopAnimate();
        shadow.clearWasInvalidated();
        PhoneRig.settle(500);
        assertFalse(shadow.wasInvalidated());
    }

    @Test
    public void backReturnsToTheListWithTheLinkKept() {
        ActivityController<?>[] screens = LoginTest.logInTo(main.get(), 0, "12345678901", "alice2026", false);
        // The list is stopped, as when the charge screen covers it.
        main.pause().stop();
        screens[1].get().onBackPressed();
        Intent back = shadowOf(screens[1].get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP brings back the existing list instead of stacking a new one.
        assertNotEquals(0, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        LoginTest.close(screens[1], screens[0]);
        // The back intent is delivered to the stopped list, which then restarts.
        main.newIntent(back).restart().start().resume();

        MainActivity list = main.get();
        // Rows are read only after the progress bar hides, with a long limit for the list to
        // finish loading.
        assertTrue(PhoneRig.settleUntil(() -> list.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE, 40000));
        ListView rows = list.findViewById(R.id.btDeviceListView);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Wallbox1", ((TextView) first.findViewById(R.id.Name)).getText().toString());
        // The charger keeps its earlier link, shown as Previously connected, and tapping it goes
        // straight to Charge.
        assertEquals("Previously connected", ((TextView) first.findViewById(R.id.State)).getText().toString());
        rows.performItemClick(first, 0, 0);
        assertEquals(Charge.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTapBeforeTheServiceIsBoundShowsTheDisconnectDialog() {
        // Making the service unbindable keeps Charge from ever binding it, so the tap meets no
        // service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BluetoothLeService.class));
        // Charge is built with only the charger name and no login.
        Charge charge = Robolectric.buildActivity(Charge.class, new Intent().putExtra("DeviceName", "Wallbox1")).setup().get();
        charge.findViewById(R.id.btnCharge).performClick();
        PhoneRig.settle(200);
        assertEquals(StringHelper.getString(R.string.error_bt_disconnect),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        SETTING.CONN_FAILED_DEVICE = ""; // the next test's list reconnects to no charger, as in a new process
    }
}
