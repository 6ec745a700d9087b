/*
 * Shows the static About page. It applies the font scale from SETTING before inflating the layout,
 * then fills the toolbar and two article views with text looked up through StringHelper and fonts
 * taken from SETTING. Both depend on StringHelper.changeLanguage having run earlier; otherwise
 * every text comes out empty.
 */
package com.cynorix.bmw_evcharger.ui;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

public class AboutCABD extends AppCompatActivity
{
    private ImageButton mBackBtn;
    private ImageButton mMoreBtn;
    private TextView    mTextTitle2;
    private TextView    mTextHead;
    private TextView    mTextContent;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //change adjustFontScale by settings
        SETTING.adjustFontScale(this, getResources().getConfiguration());

        // Runs after the font-scale call, so the layout is inflated only once that call has
        // finished.
        setContentView(R.layout.activity_about_cabd);
        // Get reference to Toolbar in the layout file
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        // The empty title keeps the default activity label out of the toolbar; the visible title
        // is the custom tvTitle2 view.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        mTextTitle2 = (TextView)toolbar.findViewById(R.id.tvTitle2);
        mTextTitle2.setVisibility(View.VISIBLE);
        // A plain float is taken as sp, so this fixed size overrides whatever the layout sets.
        mTextTitle2.setTextSize(19);
        mTextTitle2.setText(StringHelper.getString(R.string.setting_about));

        mBackBtn = (ImageButton)toolbar.findViewById(R.id.back);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });
        mBackBtn.setVisibility(View.VISIBLE);
        mBackBtn.setImageResource(R.drawable.nav_icon_left);
        mMoreBtn = (ImageButton)toolbar.findViewById(R.id.more);
        // INVISIBLE instead of GONE keeps the button's space, so the toolbar layout does not
        // shift.
        mMoreBtn.setVisibility(View.INVISIBLE);

        mTextHead = (TextView)findViewById(R.id.article_head);
        mTextHead.setText(StringHelper.getString(R.string.setting_about_head));
        mTextHead.setTextSize(17);
        mTextHead.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);

        mTextContent = (TextView)findViewById(R.id.article_content);
        // Lets the body scroll inside the TextView when the text is taller than the view.
        mTextContent.setMovementMethod(new ScrollingMovementMethod());
        mTextContent.setText(StringHelper.getString(R.string.setting_about_content));
        mTextContent.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
    }
}
