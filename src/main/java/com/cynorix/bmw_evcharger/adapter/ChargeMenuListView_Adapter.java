/*
 * Binds ChargeMenuListView_Item entries to a menu list in three shapes: section headers, button
 * rows, and normal rows with a left name, right text and trailing icon. Section rows always get a
 * freshly inflated view. Item rows reuse a recycled view only when it holds a right-text view. A
 * normal row can take its icon from a drawable named by its attribute, falling back to btn_arrow.
 * Empty Name2 or Name3 values and the showImage flag then adjust the gravity and hide parts of the
 * row.
 */
package com.cynorix.bmw_evcharger.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.ChargeMenuListView_Item;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;
import com.cynorix.bmw_evcharger.tool.SETTING;

import java.util.List;

/**
 * ChargeMenuListView_Adapter
 * Adapter Set Data to 'chargemenu_listview_item'
 */
public class ChargeMenuListView_Adapter extends BaseAdapter {

    private LayoutInflater myInflater;
    /**
     * Kept for colour lookups, drawable identifier lookups and dp-to-pixel conversion during
     * binding.
     */
    private Context context;

    private List<ChargeMenuListView_Item> AllItems;

    public ChargeMenuListView_Adapter(Context context, List<ChargeMenuListView_Item> AllItems){
        myInflater = LayoutInflater.from(context);
        this.context = context;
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
        // Returns the index of the first element equal to the item at this position; this equals
        // position when no equal item comes earlier.
        return AllItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        ChargeMenuListView_Item item = (ChargeMenuListView_Item)getItem(position);

        // A recycled view is reused only by an item row, and only if it is an item layout: section
        // layouts have no Name3, so txtNameRight is null there and non-null in item layouts. The
        // fixed and the plain section layouts look alike to the holder, so a section always gets
        // a new view.
        boolean createNewView = false;
        if(convertView == null) createNewView = true;
        else {
            holder=(ViewHolder)convertView.getTag();
            if(item.getIsSection() || holder.txtNameRight == null)
                createNewView = true;
        }

        // Stays 0 unless a drawable is resolved from the item's attribute; the fallback to the
        // default arrow tests this value.
        int defRes = 0;

        if(createNewView){
            if(item.getIsSection()){
                String attri = item.getAttribute();
                // Only the exact, case-sensitive attribute "fixed" selects the fixed section
                // layout; any other value, including an empty one, gives the plain section layout.
                if(attri.length()>0 && attri.equals("fixed"))
                    convertView = myInflater.inflate(R.layout.subitem_listview_fixed, null);
                else convertView = myInflater.inflate(R.layout.subitem_listview_section, null);
            }
            else convertView = myInflater.inflate(R.layout.chargemenu_listview_item, null);

            // Name3 and imgArrow may be absent from a section layout, so those holder fields can
            // be null there; the section branch below touches only txtName.
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.Name),
                    (TextView) convertView.findViewById(R.id.Name3),
                    (ImageView) convertView.findViewById(R.id.imgArrow));

            convertView.setTag(holder);
        }

        // Every row kind gets its name text and light typeface here; only the colour and the later
        // steps differ.
        holder.txtName.setText(item.getName());
        holder.txtName.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        if(item.getIsSection())
            holder.txtName.setTextColor(ContextCompat.getColor(context, R.color.final_gray_175));
        else {
            // Button rows centre the name and hide the right text and icon. The normal-row branch
            // resets the gravity and both visibilities, because a recycled item view keeps
            // whatever the last row set.
            if (item.getIsButton()) {
                holder.txtName.setTextColor(ContextCompat.getColor(context, R.color.demo_blue));
                holder.txtName.setGravity(Gravity.CENTER);
                holder.txtNameRight.setVisibility(View.GONE);
                holder.imgArrowImage.setVisibility(View.GONE);
            }
            else {
                holder.txtName.setTextColor(Color.WHITE);
                // This gravity is only a default: an empty Name2 further down replaces it with
                // vertical centring.
                holder.txtName.setGravity(Gravity.BOTTOM | Gravity.START);
                holder.txtNameRight.setVisibility(View.VISIBLE);
                holder.txtNameRight.setText(item.getName3());
                holder.txtNameRight.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
                holder.imgArrowImage.setVisibility(View.VISIBLE);

                // A non-empty attribute is taken as a drawable name. getIdentifier returns 0 when
                // no such drawable exists, and then the default arrow below is set.
                if (item.getAttribute().length() != 0) {
                    defRes = context.getResources().getIdentifier(item.getAttribute()
                            , "drawable", context.getPackageName());
                    if (defRes > 0) {
                        holder.imgArrowImage.setImageResource(defRes);
                        // A custom icon gets 16 dp of right padding, converted to pixels by
                        // LayoutHelper.dpToPx. The default arrow resets the padding to 0, so a
                        // recycled view does not keep a custom icon's padding.
                        int px = (int) LayoutHelper.dpToPx(context, 16);
                        holder.imgArrowImage.setPadding(0,0,px,0);
                    }
                }
                if (defRes == 0) {
                    defRes = context.getResources().getIdentifier("btn_arrow"
                            , "drawable", context.getPackageName());
                    if (defRes > 0) {
                        holder.imgArrowImage.setImageResource(defRes);
                        holder.imgArrowImage.setPadding(0,0,0,0);
                    }
                }

                // Name2 is not shown in this adapter; it only decides whether the name sits at the
                // bottom or is vertically centred.
                if(item.getName2().length() == 0) holder.txtName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                if(item.getName3().length() == 0) holder.txtNameRight.setVisibility(View.GONE);

                // showImage settles the icon's visibility last and overrides the VISIBLE set
                // above, so a row can resolve an icon and still hide it.
                if(item.getShowImage()) holder.imgArrowImage.setVisibility(View.VISIBLE);
                else holder.imgArrowImage.setVisibility(View.GONE);

            }
        }
        return convertView;
    }

    /**
     * Holds the three views of one inflated row; txtNameRight doubles as the marker for an item
     * layout when a view is recycled.
     */
    private class ViewHolder
    {
        TextView txtName;
        TextView txtNameRight;
        ImageView imgArrowImage;

        public ViewHolder(TextView txtName, TextView txtNameRight, ImageView imgArrowImage)
        {
            this.txtName = txtName;
            this.txtNameRight = txtNameRight;
            this.imgArrowImage = imgArrowImage;
        }
    }

}
