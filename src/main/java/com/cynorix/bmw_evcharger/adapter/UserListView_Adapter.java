/*
 * Supplies rows to a ListView of user accounts, one per item, showing a two-digit ordinal and the
 * account name in the shared light typeface. All rows use one layout and are recycled. Their two
 * text views are cached in a ViewHolder stored in each view's tag.
 */
package com.cynorix.bmw_evcharger.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cynorix.bmw_evcharger.R;
import com.cynorix.bmw_evcharger.model.UserListview_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;

import java.util.List;

public class UserListView_Adapter extends BaseAdapter {
    private LayoutInflater myInflater = null;
    /**
     * The caller's list object itself is kept, so rows follow its current contents.
     */
    private List<UserListview_Item> AllItems = null;

    public UserListView_Adapter(Context context, List<UserListview_Item> items) {
        myInflater = LayoutInflater.from(context);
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
        // Looks the item up again by equality, so with equal accounts the id is the first matching
        // index.
        return AllItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        UserListview_Item item = (UserListview_Item) getItem(position);
        ViewHolder viewHolder = null;
        boolean shouldCreateView=false;
        if(view == null)
        {
            shouldCreateView=true;
        }
        // With a single row layout, any recycled view can be reused as it is.
        if(shouldCreateView)
        {
            view = myInflater.inflate(R.layout.user_management_list_item, null);
            viewHolder = new ViewHolder((TextView) view.findViewById(R.id.id), (TextView) view.findViewById(R.id.account));
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)view.getTag();
        }

        // The ordinal comes from the position, not from the item: position 0 shows "01", position
        // 9 shows "10", and position 99 shows "100".
        viewHolder.id.setText(String.format("%02d", position+1));
        viewHolder.id.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        viewHolder.account.setText(item.getAccount());
        viewHolder.account.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

        return view;
    }


    /**
     * Holds the ordinal and account text views found once when the row is inflated.
     */
    private class ViewHolder {
        TextView id;
        TextView account;

		public ViewHolder(TextView id, TextView account) {
			super();
			this.id = id;
			this.account = account;
		}
    }
}
