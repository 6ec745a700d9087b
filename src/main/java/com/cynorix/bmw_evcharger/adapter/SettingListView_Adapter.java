/*
 * Supplies rows to a settings ListView, each built from the setting row layout and filled from the
 * item at its position in the list given to the constructor. Name and sub-name use the shared
 * light typeface. Each row shows either the custom image or the arrow, plus an optional second
 * custom image, and the custom image is loaded by its drawable name.
 */
package com.cynorix.bmw_evcharger.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.SettingListview_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;

import java.util.List;

public class SettingListView_Adapter extends BaseAdapter {
    /**
     * Created once from the context and used by getView to inflate every row.
     */
    private LayoutInflater myInflater = null;
    private Context context;
    /**
     * The caller's list object itself is kept, so getCount and getItem read its current contents
     * each time the list view asks.
     */
    private List<SettingListview_Item> AllItems = null;

    public SettingListView_Adapter(Context context, List<SettingListview_Item> items) {
        myInflater = LayoutInflater.from(context);
        this.context = context;
        AllItems = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return AllItems.size();
    }

    @Override
    public Object getItem(int position) {
        return AllItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Looks the item up again by equality, so when the list holds equal items the id is the
        // index of the first one, not necessarily the position.
        return AllItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingListview_Item item = (SettingListview_Item) getItem(position);
        // A new row is inflated on every call; convertView is never reused here.
        View v = myInflater.inflate(R.layout.setting_listview_item, null);
        TextView txtName = (TextView) v.findViewById(R.id.Name);
        TextView txtSubName = (TextView) v.findViewById(R.id.SubName);
        ImageView imgCustomImage = (ImageView) v.findViewById(R.id.imgCustomImage);
        ImageView imgCustomImage2 = (ImageView) v.findViewById(R.id.imgCustomImage2);
        ImageView imgArrowImage = (ImageView) v.findViewById(R.id.imgArrow);

        txtName.setText(item.getName());
        txtName.setTypeface(SETTING.TYPE_FACE_LIGHT,Typeface.NORMAL);
        txtSubName.setText(item.getSubName());
        txtSubName.setTypeface(SETTING.TYPE_FACE_LIGHT,Typeface.NORMAL);
        // The custom image and the arrow are exclusive: exactly one of the two is visible in each
        // row.
        if(item.getShowCustom())
        {
            imgCustomImage.setVisibility(View.VISIBLE);
            imgArrowImage.setVisibility(View.GONE);
        }
        else
        {
            imgCustomImage.setVisibility(View.GONE);
            imgArrowImage.setVisibility(View.VISIBLE);
        }

        if(item.getShowCustom2())
            imgCustomImage2.setVisibility(View.VISIBLE);
        else
            imgCustomImage2.setVisibility(View.GONE);

        // Resolves the drawable at run time from the item's image name within this app's package.
        int thumbnail_id = context.getResources().getIdentifier(item.getImageName(), "drawable", context.getPackageName());
        imgCustomImage.setImageResource(thumbnail_id);

        return v;
    }
}
