/*
 * Binds Download_Item entries as section rows with blank text, or named rows with a checkbox
 * container that appears only in select mode. getView treats a null relativeCheckBox as the mark
 * of a section layout and a non-null one as an item layout, and it re-inflates a recycled view
 * whose kind does not match the item. In select mode the checkbox icon follows the item's selected
 * flag. remove edits the same list that getCount and getView read.
 */
package com.cynorix.bmw_evcharger.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.Download_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;

import java.util.List;

public class Download_Adapter extends BaseAdapter {

    private LayoutInflater myInflater;
    private List<Download_Item> AllItems;

    public Download_Adapter(Context context, List<Download_Item> items){
        myInflater = LayoutInflater.from(context);
        this.AllItems = items;
    }

    /**
     * Removes by index, since position is an int, and throws IndexOutOfBoundsException outside 0
     * to size-1. No observers are notified here, so the list view redraws only after
     * notifyDataSetChanged.
     */
    public void remove (int position){
        this.AllItems.remove(position);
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
        // Returns the index of the first element equal to this position's item, which equals
        // position unless an equal item appears earlier.
        return AllItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        Download_Item item = (Download_Item)getItem(position);

        if(convertView == null){

            if(item.getIsSection())
                convertView = myInflater.inflate(R.layout.download_charging_section, null);
            else
                convertView = myInflater.inflate(R.layout.download_charging_item, null);

            // The first holder is built with selectmode false, which hides the checkbox container
            // at first; the binding below sets its visibility again for item rows.
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.Name),
                    (RelativeLayout)convertView.findViewById(R.id.relativeCheckBox), false);

            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }

        // A section needs a view without the checkbox container, and an item row needs one. On a
        // mismatch the right layout is inflated, so the item branch below never calls
        // relativeCheckBox on null.
        if ((item.getIsSection() && holder.relativeCheckBox != null) || (!item.getIsSection() && holder.relativeCheckBox == null)) {

            if (item.getIsSection() && holder.relativeCheckBox != null)
            {
                convertView = myInflater.inflate(R.layout.download_charging_section, null);
            }
            else if (!item.getIsSection() && holder.relativeCheckBox == null)
            {
                convertView = myInflater.inflate(R.layout.download_charging_item, null);
            }

            // This rebuilt holder takes the item's own select mode, so its constructor shows or
            // hides the container accordingly.
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.Name),
                    (RelativeLayout)convertView.findViewById(R.id.relativeCheckBox), item.getSelectMode());

            convertView.setTag(holder);
        }

        if(item.getIsSection()){
            // Section rows get an empty name, which clears any text left from a recycled view.
            holder.name.setText("");
        }
        else
        {
            holder.name.setText(item.getName());
            holder.name.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

            // In select mode the container is shown and the checkBox button's icon is set from
            // getItemIsSelected. The button is looked up on every bind rather than cached in the
            // holder.
            if(item.getSelectMode())
            {
                holder.relativeCheckBox.setVisibility(View.VISIBLE);

                if(item.getItemIsSelected())
                {
                    ImageButton btncheckbox = (ImageButton) holder.relativeCheckBox.findViewById(R.id.checkBox);
                    btncheckbox.setImageResource(R.drawable.icon_select);
                }
                else
                {
                    ImageButton btncheckbox = (ImageButton) holder.relativeCheckBox.findViewById(R.id.checkBox);
                    btncheckbox.setImageResource(R.drawable.icon_unselect);
                }
            }
            else
                holder.relativeCheckBox.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the name view and checkbox container of one row; relativeCheckBox is null for a
     * section layout.
     */
    private class ViewHolder
    {
        TextView name;
        RelativeLayout relativeCheckBox;

        boolean selectmode;

        /**
         * Applies the initial checkbox visibility from selectmode whenever the container exists,
         * so a new holder starts in a consistent state.
         */
        public ViewHolder(TextView name, RelativeLayout relativeCheckBox, boolean selectmode)
        {
            this.name = name;
            this.relativeCheckBox = relativeCheckBox;
            this.selectmode = selectmode;

            if(this.relativeCheckBox != null){
                if(this.selectmode) this.relativeCheckBox.setVisibility(View.VISIBLE);
                else this.relativeCheckBox.setVisibility(View.GONE);
            }
        }
    }
}
