/*
 * Shows one row per consumable with its name, icon, remaining life and percentage left, computing
 * both numbers from the item's total and used time. The computed values are written back onto each
 * ConsumablesInfo, so whoever holds the list sees them after the rows are drawn.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ConsumablesInfo;

import java.util.List;

public class MaterialListAdapter extends BaseAdapter {

    private static final String TAG = "MaterialListAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private List<ConsumablesInfo> mList;

    /**
     * Keeps the caller's list by reference; getCount treats null as empty.
     */
    public MaterialListAdapter(Context mContext, List<ConsumablesInfo> mList) {
        this.mContext = mContext;
        this.mList = mList;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_material_list, null);
            viewHolder.mImageView = convertView.findViewById(R.id.material_image);
            viewHolder.mNameText = convertView.findViewById(R.id.material_name_text);
            viewHolder.mPercentageText = convertView.findViewById(R.id.material_percent_text);
            viewHolder.mRemainingTimeText = convertView.findViewById(R.id.material_remaining_text);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        ConsumablesInfo info = mList.get(position);
        int total = info.getTotalTime();
        // Remaining time is clamped at 0, so overuse shows 0 rather than a negative figure.
        int remaining = total - info.getUsageTime();
        if (remaining <= 0) {
            remaining = 0;
        }

        // Example: total 300 and usage 100 give remaining 200, and 200 / 300 * 100 = 66.67 rounds
        // to 67; usage of 350 clamps remaining to 0, giving 0.
        int percentage = Math.round((float) remaining / (float) total * 100);
        // Stored even for the types whose texts are blanked below.
        info.setRemainingTime(remaining);
        info.setPercentage(percentage);
        // Type 2 always uses the fixed brush image; every other type uses the drawable id carried
        // by the item.
        if (info.getType() == 2) {
            viewHolder.mImageView.setImageResource(R.drawable.img_materials_brush_item);
        } else {
            viewHolder.mImageView.setImageResource(info.getResId());
        }
        viewHolder.mNameText.setText(info.getName());

        // types 5 and 6 show no percentage or remaining time
        if (info.getType() == 5 || info.getType() == 6) {
            viewHolder.mPercentageText.setText("");
            viewHolder.mRemainingTimeText.setText("");
        } else {
            // The remaining count is shown as a bare number followed by the localized suffix
            // string.
            viewHolder.mPercentageText.setText(percentage + "% ");
            viewHolder.mRemainingTimeText.setText(remaining + " " + mContext.getString(R.string.consumables_remaining_time));
        }
        return convertView;
    }

    class ViewHolder {
        ImageView mImageView;
        TextView mNameText;
        TextView mPercentageText;
        TextView mRemainingTimeText;
    }

}
