/*
 * Keeps the current language and a Resources object built for it, so strings can be looked up in a
 * language chosen at runtime instead of the device locale. changeLanguage must run first: it
 * stores the lower-cased code, builds localized Resources through getLocalizedResources, finds the
 * code's index in SETTING.LANGUAGE_ARRAY_LOCALE and loads the bold and light fonts listed at that
 * same index into SETTING's shared typeface fields.
 */
package com.cynorix.bmw_evcharger.tool;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.res.ResourcesCompat;

import java.util.Locale;

public class StringHelper
{
    /**
     * Starts as the first entry of SETTING.LANGUAGE_ARRAY_LOCALE and only changes when
     * changeLanguage runs.
     */
    private static String curLanguage = SETTING.LANGUAGE_ARRAY_LOCALE[0];
    /**
     * Stays null until changeLanguage runs; getString checks for this.
     */
    private static Resources curResource;

    public static void changeLanguage(Context mcontext, String lang)
    {
        curLanguage = lang.toLowerCase();
        curResource = getLocalizedResources(mcontext, new Locale(lang));

        // Stays 0 when the code is not in the array, so an unknown language still gets the
        // localized strings but the first entry's fonts.
        int nIndex = 0;

        for ( int index = 0; index < SETTING.LANGUAGE_ARRAY_LOCALE.length; index++)
        {
            if( SETTING.LANGUAGE_ARRAY_LOCALE[index].equals(lang.toLowerCase()))
            {
                nIndex = index;
                break;
            }
        }

        // load bold font
        int resourceID = mcontext.getResources().getIdentifier(SETTING.LANGUAGE_TYPEFACE_BOLD[nIndex],  "font", mcontext.getPackageName());
        // Resources.getFont exists only from API 26, so older devices load the font through the
        // support library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            SETTING.TYPE_FACE_BOLD = mcontext.getResources().getFont(resourceID);
        } else
        {
            SETTING.TYPE_FACE_BOLD = ResourcesCompat.getFont(mcontext, resourceID);
        }

        // load light font
        resourceID = mcontext.getResources().getIdentifier(SETTING.LANGUAGE_TYPEFACE_LIGHT[nIndex],  "font", mcontext.getPackageName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            SETTING.TYPE_FACE_LIGHT = mcontext.getResources().getFont(resourceID);
        } else
        {
            SETTING.TYPE_FACE_LIGHT = ResourcesCompat.getFont(mcontext, resourceID);
        }
    }

    public static String getString(int resId)
    {
        // Returns "" instead of throwing when changeLanguage has not run yet.
        if(curResource != null)
        {
            return curResource.getString(resId);
        } else
            return "";
    }

    /**
     * get a new Resources, because of getResource() cannot change locale in runtime.
     */
    @NonNull
    public static Resources getLocalizedResources(Context context, Locale desiredLocale)
    {
        Configuration conf = context.getResources().getConfiguration();
        // The copy keeps setLocale from changing the Configuration held by the context's own
        // Resources.
        conf = new Configuration(conf);
        conf.setLocale(desiredLocale);
        // The new context resolves resources for the desired locale and leaves the original
        // context as it was.
        Context localizedContext = context.createConfigurationContext(conf);
        return localizedContext.getResources();
    }

    public static String getCurLanguage(){return curLanguage;}

}
