package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.SETTING;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        PhoneRig.setUp();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        PhoneRig.settle(500);
        return controller.get();
    }

    @Test
    public void firstUseAsksForConsentLinksTheDocumentsAndScansOnceAgreed() {
        MainActivity main = start();
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView content = consent.findViewById(R.id.txLine1);
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        assertEquals(AboutCABD.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        links[1].onClick(content);
        assertEquals(AboutPrivacy.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        consent.findViewById(R.id.btnRight).performClick();
        assertTrue(SETTING.bAgreePrivacyOrNot(main));
        ListView list = main.findViewById(R.id.btDeviceListView);
        assertTrue(PhoneRig.settleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 8000));
    }

    @Test
    public void decliningKeepsAsking() {
        start();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLeft).performClick();
        PhoneRig.settle(500);
        assertFalse(SETTING.bAgreePrivacyOrNot(controller.get()));
        controller.pause().resume();
        PhoneRig.settle(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnRight) != null);
    }
}
