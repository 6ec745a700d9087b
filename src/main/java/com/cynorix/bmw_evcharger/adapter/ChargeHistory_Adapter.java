/*
 * Binds ChargeHistory_Item entries for a user's charge history: month section headers in bold, and
 * session rows with day, start time, duration, energy and their descriptions in the light
 * typeface. getView reuses a recycled row only when its holder has the view that the current item
 * kind needs: month for headers, day for session rows. Otherwise it inflates the matching layout
 * and tags a fresh holder. The adapter reads the list reference it was given on every call, so
 * getCount and getView follow that list.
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
import com.cynorix.bmw_evcharger.model.ChargeHistory_Item;
import com.cynorix.bmw_evcharger.tool.SETTING;

import java.util.List;

public class ChargeHistory_Adapter extends BaseAdapter {

    private LayoutInflater myInflater;
    private List<ChargeHistory_Item> AllItems;

    public ChargeHistory_Adapter(Context context, List<ChargeHistory_Item> items){
        myInflater = LayoutInflater.from(context);
        this.AllItems = items;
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
        // Returns the index of the first element equal to this position's item, which matches
        // position unless an equal item sits earlier in the list.
        return AllItems.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        ChargeHistory_Item item = (ChargeHistory_Item)getItem(position);

        if(convertView == null){

            if(item.getIsSection())
            {
                convertView = myInflater.inflate(R.layout.charge_history_section, null);
            }
            else
                convertView = myInflater.inflate(R.layout.charge_history_item, null);

            // The Name id fills month. Any id absent from the inflated layout leaves its field
            // null, and the fit check below relies on that.
            holder = new ViewHolder((TextView)convertView.findViewById(R.id.Name),
                    (TextView) convertView.findViewById(R.id.day),
                    (TextView) convertView.findViewById(R.id.starttime),
                    (TextView) convertView.findViewById(R.id.time),
                    (TextView) convertView.findViewById(R.id.time_description),
                    (TextView) convertView.findViewById(R.id.energy),
                    (TextView) convertView.findViewById(R.id.energy_description));

            convertView.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }

        // A recycled view may have been inflated for the other row kind. A header with a null
        // month, or a session row with a null day, gets the right layout inflated and a new holder
        // tagged, so the setText calls below never run on a null view.
        if ((item.getIsSection() && holder.month == null) || (!item.getIsSection() && holder.day == null)) {

            if (item.getIsSection() && holder.month == null)
            {
                convertView = myInflater.inflate(R.layout.charge_history_section, null);
            }
            else if (!item.getIsSection() && holder.day == null)
            {
                convertView = myInflater.inflate(R.layout.charge_history_item, null);
            }

            holder = new ViewHolder((TextView)convertView.findViewById(R.id.Name),
                    (TextView) convertView.findViewById(R.id.day),
                    (TextView) convertView.findViewById(R.id.starttime),
                    (TextView) convertView.findViewById(R.id.time),
                    (TextView) convertView.findViewById(R.id.time_description),
                    (TextView) convertView.findViewById(R.id.energy),
                    (TextView) convertView.findViewById(R.id.energy_description));

            convertView.setTag(holder);

        }

        if (item.getIsSection())
        {
            // Headers show only the month string in bold; the section layout need not contain any
            // session-row view.
            holder.month.setText(item.getMonthString());
            holder.month.setTypeface(SETTING.TYPE_FACE_BOLD, Typeface.NORMAL);
        }
        else
        {
            // Unlike ChargeHistoryAdmin_Adapter, the day view shows the day string and the start
            // time view shows the start time alone, with no account text.
            holder.day.setText(item.getDayString());
            holder.day.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

            holder.starttime.setText(item.getStarttimeString());
            holder.starttime.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

            holder.time.setText(item.getTimeString());
            holder.time.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

            // Duration and energy each have a value view and a description view, both filled from
            // the item.
            holder.time_description.setText(item.getTimeDescription());
            holder.time_description.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

            holder.energy.setText(item.getEnergyString());
            holder.energy.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);

            holder.energy_description.setText(item.getEnergyDescription());
            holder.energy_description.setTypeface(SETTING.TYPE_FACE_LIGHT, Typeface.NORMAL);
        }

        return convertView;
    }

    /**
     * Holds the seven text views found in one row so rebinding skips lookups; fields whose ids the
     * layout lacks stay null.
     */
    private class ViewHolder
    {
        TextView month;
        TextView day;
        TextView starttime;

        TextView time;
        TextView time_description;

        TextView energy;
        TextView energy_description;

        public ViewHolder(TextView month, TextView day, TextView starttime, TextView time, TextView time_descripton, TextView energy, TextView energy_description)
        {
            this.month = month;
            this.day = day;
            this.starttime = starttime;

            this.time = time;
            this.time_description = time_descripton;

            this.energy = energy;
            this.energy_description = energy_description;
        }
    }

}
