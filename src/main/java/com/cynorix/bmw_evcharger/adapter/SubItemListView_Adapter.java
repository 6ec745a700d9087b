/*
 * Supplies rows to a sub-item ListView where each item is either a section header or an entry.
 * Headers use the fixed or the plain header layout, chosen by the item's attribute, and entries
 * use the entry layout. A ViewHolder kept in each view's tag caches its text and image views, so a
 * recycled entry view skips the lookups. Entries are styled either as a centred button or as a row
 * with a sub-name, right-hand text and an optional image.
 */
package com.cynorix.bmw_evcharger.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.SubItemListview_Item;
import com.cynorix.bmw_evcharger.tool.LayoutHelper;

import java.util.List;

public class SubItemListView_Adapter extends BaseAdapter {
    private LayoutInflater myInflater = null;
    private Context context;
    /**
     * The caller's list object itself is kept, so count and items follow its current contents.
     */
    private List<SubItemListview_Item> AllItems = null;

    public SubItemListView_Adapter(Context context, List<SubItemListview_Item> items) {
        myInflater = LayoutInflater.from(context);
        this.context = context;
        AllItems = items;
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
        // Looks the item up again by equality, so with equal items the id is the first matching
        // index.
        return AllItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SubItemListview_Item item = (SubItemListview_Item) getItem(position);
        // Both paths below set this before it is used: from the recycled view's tag or from a
        // newly inflated view.
        ViewHolder viewHolder = null;
        boolean shouldCreateView=false;
        if(view == null)
        {
            shouldCreateView=true;
        }
        else
        {
            // Recycled view must match the layout kind (section layouts have no right-hand text)
            viewHolder = (ViewHolder)view.getTag();
            // A header always gets a new view, since the fixed and the plain header layouts look
            // alike to the holder; an entry gets one when the recycled view has no right-hand text.
            shouldCreateView = item.getIsSection() || viewHolder.txtNameRight==null;
        }

        if(shouldCreateView)
        {
            if(item.getIsSection())
            {
                // Only the attribute "fixed" selects the fixed header layout; any other value,
                // including an empty one, gives the plain header.
                if((item.getAttribute().length()>0)&&(item.getAttribute().equals("fixed")))
                {
                    view = myInflater.inflate(R.layout.subitem_listview_fixed, null);
                }
                else
                {
                    view = myInflater.inflate(R.layout.subitem_listview_section, null);
                }
            }
            else
            {
                view = myInflater.inflate(R.layout.subitem_listview_item, null);
            }

            // findViewById returns null for ids the layout lacks, and the reuse check above relies
            // on that null right-hand text in header views.
            viewHolder = new ViewHolder((TextView) view.findViewById(R.id.Name), (TextView) view.findViewById(R.id.Name2), (TextView) view.findViewById(R.id.Name3), (ImageView) view.findViewById(R.id.imgArrow));
            // The holder travels with the view so that a later call receiving it as a recycled
            // view can fetch it with getTag.
            view.setTag(viewHolder);
        }

        viewHolder.txtName.setText(item.getName());
        if(item.getIsSection())
        {
            // Headers only get their name and colour; the other holder fields are left alone.
            viewHolder.txtName.setTextColor(ContextCompat.getColor(context, R.color.final_gray_175));
        }
        else
        {
            // Because entry views are recycled, every branch sets colour, gravity and visibility
            // again instead of relying on the layout's defaults.
            if(item.getIsButton())
            {
                viewHolder.txtName.setTextColor(ContextCompat.getColor(context, R.color.demo_blue));
                viewHolder.txtName.setGravity(Gravity.CENTER);
                viewHolder.txtSubName.setVisibility(View.GONE);
                viewHolder.txtNameRight.setVisibility(View.GONE);
                viewHolder.imgArrowImage.setVisibility(View.GONE);
            }
            else
            {
                viewHolder.txtName.setTextColor(Color.WHITE);
                // Bottom gravity pairs with the sub-name's top gravity to form two lines; it is
                // changed below when there is no sub-name.
                viewHolder.txtName.setGravity(Gravity.START|Gravity.BOTTOM);

                viewHolder.txtSubName.setVisibility(View.VISIBLE);
                viewHolder.txtSubName.setText(item.getName2());
                viewHolder.txtSubName.setGravity(Gravity.START|Gravity.TOP);

                viewHolder.txtNameRight.setVisibility(View.VISIBLE);
                viewHolder.txtNameRight.setText(item.getName3());
                viewHolder.imgArrowImage.setVisibility(View.VISIBLE);
                // The layout's arrow, unless the attribute names a drawable for the arrow image.
                viewHolder.imgArrowImage.setImageResource(R.drawable.btn_arrow);
                // Clears the 16 dp right padding that a recycled view may still carry from an
                // earlier custom drawable.
                viewHolder.imgArrowImage.setPadding(0,0,0,0);
                if (!item.getAttribute().isEmpty())
                {
                    int rId = context.getResources().getIdentifier(item.getAttribute(), "drawable", context.getPackageName());
                    // 0 means no drawable has that name, so the arrow set above stays.
                    if(rId>0)
                    {
                        viewHolder.imgArrowImage.setImageResource(rId);
                        int margin_x = (int) LayoutHelper.dpToPx(context,16.0F);
                        viewHolder.imgArrowImage.setPadding(0,0,margin_x,0);
                    }
                }

                // With an empty sub-name the row collapses to one line, and the name is centred
                // vertically instead of sitting at the bottom.
                if(item.getName2().isEmpty())
                {
                    viewHolder.txtSubName.setVisibility(View.GONE);
                    viewHolder.txtName.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                }
                if(item.getName3().isEmpty()) viewHolder.txtNameRight.setVisibility(View.GONE);
                // Applied last, so getShowImage decides visibility even when a custom drawable was
                // just set.
                if(item.getShowImage()) viewHolder.imgArrowImage.setVisibility(View.VISIBLE);
                else viewHolder.imgArrowImage.setVisibility(View.GONE);
            }
        }
        return view;
    }


    /**
     * Caches a row's name, sub-name, right-hand text and image views; fields stay null where the
     * inflated layout lacks the id.
     */
    private class ViewHolder {
        TextView txtName;
        TextView txtSubName;
        TextView txtNameRight;
        ImageView imgArrowImage;

		public ViewHolder(TextView txtName, TextView txtSubName, TextView txtNameRight, ImageView imgArrowImage) {
			super();
			this.txtName = txtName;
			this.txtSubName = txtSubName;
			this.txtNameRight = txtNameRight;
            this.imgArrowImage = imgArrowImage;
        }
    }
}
