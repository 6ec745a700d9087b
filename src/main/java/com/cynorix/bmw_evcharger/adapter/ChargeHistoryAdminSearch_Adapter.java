/*
 * Binds a list of ChargeHistory_Item entries to a list view, drawing each one either as a bold
 * section header or as an account row. getView reuses a recycled row only when its tagged
 * ViewHolder holds the view that the current item kind needs, and otherwise inflates the matching
 * layout and tags a new holder. Account rows whose account text is "admin", ignoring case, show
 * the manager image in place of the index text. The adapter keeps the list reference it was given
 * and reads it on every call.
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
import com.cynorix.bmw_evcharger.model.ChargeHistory_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;

import java.util.List;

public class ChargeHistoryAdminSearch_Adapter extends BaseAdapter  {

    private LayoutInflater myInflater;
    private List<ChargeHistory_Item> AllItems;

    public ChargeHistoryAdminSearch_Adapter(Context context, List<ChargeHistory_Item> users){
        myInflater = LayoutInflater.from(context);
        this.AllItems = users;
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
        // Returns the index of the first element equal to the item at this position, so the id
        // equals position unless an equal item appears earlier in the list.
        return AllItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        ChargeHistory_Item item = (ChargeHistory_Item)getItem(position);

        if(convertView == null){

            if(item.getIsSection())
            {
                convertView = myInflater.inflate(R.layout.charge_history_admin_search_section, null);
            }
            else
                convertView = myInflater.inflate(R.layout.charge_history_admin_search_item, null);

            // Every lookup goes into the holder whatever layout was inflated; findViewById returns
            // null for an id the layout lacks, and the check below relies on those nulls.
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.tvIdx),
                    (TextView) convertView.findViewById(R.id.tvAccount),
                    (TextView) convertView.findViewById(R.id.Name),
                    (ImageView) convertView.findViewById(R.id.imgManager),
                    item.getIsSection());

            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }

        // A recycled view may have been inflated for the other row kind. A null sectionName for a
        // header, or a null account for an account row, means the view lacks what this item needs,
        // so the right layout is inflated and re-tagged; otherwise the setText calls below would
        // hit a null view.
        if ((item.getIsSection() && holder.sectionName == null) || (!item.getIsSection() && holder.account == null)) {

            if (item.getIsSection() && holder.sectionName == null)
            {
                convertView = myInflater.inflate(R.layout.charge_history_admin_search_section, null);
            }
            else if (!item.getIsSection() && holder.account == null)
            {
                convertView = myInflater.inflate(R.layout.charge_history_admin_search_item, null);
            }

            holder = new ViewHolder((TextView)convertView.findViewById(R.id.tvIdx),
                    (TextView) convertView.findViewById(R.id.tvAccount),
                    (TextView) convertView.findViewById(R.id.Name),
                    (ImageView) convertView.findViewById(R.id.imgManager),
                    item.getIsSection());

            convertView.setTag(holder);

        }

        if (item.getIsSection())
        {
            // A header shows the account string in bold; a header only needs sectionName, so its
            // other holder fields may be null.
            holder.sectionName.setText(item.getAccountString());
            holder.sectionName.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
        }
        else
        {
            holder.id.setText(item.getID());
            holder.id.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

            holder.account.setText(item.getAccountString());
            holder.account.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

            // The check ignores case, so "Admin" also hides the index and shows the manager image.
            // Both visibilities are set in each branch because a recycled row keeps whatever the
            // previous item left.
            if(item.getAccountString().equalsIgnoreCase("admin")){
                holder.id.setVisibility(View.GONE);
                holder.imgManager.setVisibility(View.VISIBLE);
            }
            else{
                holder.id.setVisibility(View.VISIBLE);
                holder.imgManager.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * Caches the views found in one inflated row so rebinding skips findViewById; a field is null
     * when its id is absent from that row's layout.
     */
    private class ViewHolder
    {
        TextView id;
        TextView account;
        TextView sectionName;

        ImageView imgManager;

        boolean isSection;

        public ViewHolder(TextView id, TextView account, TextView sectionName, ImageView manager, boolean section)
        {
            this.id = id;
            this.account = account;
            this.sectionName = sectionName;
            this.imgManager = manager;

            this.isSection = section;

        }
    }

}
