package com.cynorix.bmw_evcharger.ui;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutCABDTest {

    @Test
    public void showsHeadAndContentInTheChosenLanguage() {
        StringHelper.changeLanguage(RuntimeEnvironment.getApplication(), "en");
        AboutCABD about = Robolectric.setupActivity(AboutCABD.class);
        assertEquals(about.getString(R.string.setting_about_head),
                ((TextView) about.findViewById(R.id.article_head)).getText().toString());
        assertEquals(about.getString(R.string.setting_about_content),
                ((TextView) about.findViewById(R.id.article_content)).getText().toString());
    }
}
