/*
 * Checks that picking a language in the settings tab's language dialog re-renders that tab at
 * once, is stored, and is kept by screens started afterwards. Each expected string is read through
 * text() from the same resource id under the wanted locale, so the assertions hold whatever the
 * translations say. The test switches to Chinese, checks a fresh MainActivity and AboutCABD, then
 * switches back to English.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.PhoneRig;
import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.SettingListview_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsLanguageTest {

    /**
     * Resolves the string through a copy of the app's configuration with only the locale changed,
     * so the app's own configuration stays as the screens set it.
     */
    private static String text(Application app, String language, int id) {
        Configuration configuration = new Configuration(app.getResources().getConfiguration());
        configuration.setLocale(new Locale(language));
        Context localized = app.createConfigurationContext(configuration);
        return localized.getString(id);
    }

    /**
     * Row 2 of the settings list opens the language dialog. The language index is the dialog item
     * picked, 0 for English and 1 for Chinese as the assertions below show, and only the positive
     * button applies it.
     */
    private static void choose(MainActivity main, int language) {
        ListView settings = main.findViewById(R.id.SettingListView);
        settings.performItemClick(null, 2, 2);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, language, language);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PhoneRig.settle(300);
    }

    @Test
    public void languageDialogRerendersTheTabAndIsKept() {
        Application app = PhoneRig.setUp(new File("/dev/null"));
        SETTING.bSaveAgreePrivacy(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btnSettingList).performClick();
        ListView settings = main.findViewById(R.id.SettingListView);

        choose(main, 1);
        // The row is read again from the adapter, since the change must show in the same list
        // without reopening the tab.
        SettingListview_Item row = (SettingListview_Item) settings.getAdapter().getItem(2);
        assertEquals(text(app, "zh", R.string.setting_select_language), row.getName());
        assertEquals("btn_cn", row.getImageName());
        assertEquals(text(app, "zh", R.string.title_dashboard), ((TextView) main.findViewById(R.id.tvTitle2)).getText().toString());
        assertEquals(1, SETTING.iGetCurrentLanguage(app));

        // The next start keeps Chinese, and the later screens follow it.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(text(app, "zh", R.string.title_dashboard), ((TextView) again.findViewById(R.id.btnSettingList)).getText().toString());
        AboutCABD about = Robolectric.setupActivity(AboutCABD.class);
        assertEquals(text(app, "zh", R.string.setting_about_head), ((TextView) about.findViewById(R.id.article_head)).getText().toString());

        choose(main, 0);
        row = (SettingListview_Item) settings.getAdapter().getItem(2);
        assertEquals(text(app, "en", R.string.setting_select_language), row.getName());
        assertEquals("btn_en", row.getImageName());
        assertEquals(0, SETTING.iGetCurrentLanguage(app));
    }
}
