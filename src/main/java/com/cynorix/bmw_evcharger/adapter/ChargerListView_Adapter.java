/*
 * Renders Charger_Item entries as section rows or charger rows, inflating a new view on every call
 * and ignoring convertView. A charger row shows the charger name in bold and a state text in light
 * type, and sets its background and icon from whether the charger is in use. The connected-before
 * flag is checked afterwards, so its text, background and icon replace the in-use or available
 * styling. Every rendered position is written to the debug log.
 */
package com.cynorix.bmw_evcharger.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.Charger_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;
import com.cynorix.bmw_evcharger.tool.StringHelper;

import java.util.List;

public class ChargerListView_Adapter extends BaseAdapter {

    private LayoutInflater myInflater;
    /**
     * Used for Context.getDrawable(int), which is available from API level 21.
     */
    private Context curContext;

    private List<Charger_Item> AllItems;

    public ChargerListView_Adapter(Context context, List<Charger_Item> AllItems){
        curContext = context;
        this.myInflater = LayoutInflater.from(context);
        this.AllItems = AllItems;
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
        // Returns the index of the first element equal to the item at this position; with no
        // earlier equal item this is position.
        return AllItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Charger_Item item = (Charger_Item) getItem(position);

        // No view is reused, so no holder or layout-kind check is needed, at the cost of one
        // inflate and several lookups per row shown.
        if ( item.getIsSection() )
        {
            convertView = myInflater.inflate(R.layout.charger_listview_section,null);

            Log.d("KIM", "Render Section: " + position);
        }
        else {
            convertView = myInflater.inflate(R.layout.charger_listview_item2,null);

            TextView txtChargerName = (TextView) convertView.findViewById(R.id.Name);
            txtChargerName.setTypeface(SETTING.TYPE_FACE_BOLD);

            TextView txtChargerState = (TextView) convertView.findViewById(R.id.State);
            txtChargerState.setTypeface(SETTING.TYPE_FACE_LIGHT);

            ImageView imgbutton = (ImageView) convertView.findViewById(R.id.imgArrow);

            final LinearLayout lo_btn = (LinearLayout) convertView.findViewById(R.id.linear_outside);

            txtChargerName.setText(item.getChargerName());

            // In use gives the unavailable text, background and icon; otherwise the row gets the
            // available versions. Both branches set all three, so the result never depends on
            // layout defaults.
            if(item.getChargerIsUsing())
            {
                txtChargerState.setText(StringHelper.getString(R.string.charger_list_unavailable));
                lo_btn.setBackground(curContext.getDrawable(R.drawable.background_charger_item_using));
                imgbutton.setImageResource(R.drawable.icon_unavailable);
            }
            else
            {
                txtChargerState.setText(StringHelper.getString(R.string.charger_list_available));
                lo_btn.setBackground(curContext.getDrawable(R.drawable.background_charger_item));
                imgbutton.setImageResource(R.drawable.icon_wallbox);
            }

            // Evaluated after the in-use branch, so a charger with both flags set shows as
            // connected.
            if(item.getIsConnectBefore()){
                txtChargerState.setText(StringHelper.getString(R.string.charger_list_connected));
                lo_btn.setBackground(curContext.getDrawable(R.drawable.background_charger_item_connected));
                imgbutton.setImageResource(R.drawable.icon_charging_w);
            }

            // Logs the text read back from the views, which reflects the final state after the
            // connected override.
            Log.d("Kim","Render Item: " + position + " with name: " + txtChargerName.getText() + " with state: " + txtChargerState.getText());
        }

        return convertView;
    }
}
