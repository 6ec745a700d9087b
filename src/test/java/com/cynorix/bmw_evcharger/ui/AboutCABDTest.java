/*
 * Robolectric checks that the about and privacy screens put their heading and body string
 * resources into the article_head and article_content views. The language is set with
 * StringHelper.changeLanguage before each screen is built.
 */
package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class AboutCABDTest {

    @Test
    public void showsHeadAndContentInTheChosenLanguage() {
        StringHelper.changeLanguage(RuntimeEnvironment.getApplication(), "en");
        AboutCABD about = Robolectric.setupActivity(AboutCABD.class);
        // Expected text comes from the activity's own resources, so the check holds whatever
        // wording the resource files carry.
        assertEquals(about.getString(R.string.setting_about_head),
                ((TextView) about.findViewById(R.id.article_head)).getText().toString());
        assertEquals(about.getString(R.string.setting_about_content),
                ((TextView) about.findViewById(R.id.article_content)).getText().toString());
    }

    @Test
    public void privacyShowsHeadAndContentInChinese() {
        Application app = RuntimeEnvironment.getApplication();
        StringHelper.changeLanguage(app, "zh");
        // For Chinese, the expected strings are read through a separate context forced to the zh
        // locale. A screen that ignored the chosen language would show other strings and fail
        // wherever the zh resources differ.
        Configuration zh = new Configuration(app.getResources().getConfiguration());
        zh.setLocale(new Locale("zh"));
        Context chinese = app.createConfigurationContext(zh);
        AboutPrivacy privacy = Robolectric.setupActivity(AboutPrivacy.class);
        assertEquals(chinese.getString(R.string.login_privacy_title),
                ((TextView) privacy.findViewById(R.id.article_head)).getText().toString());
        assertEquals(chinese.getString(R.string.login_privacy_content),
                ((TextView) privacy.findViewById(R.id.article_content)).getText().toString());
    }
}
