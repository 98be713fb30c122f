/*
 * Shows each Device as a list row holding its alias, with a tick beside any device whose default
 * id is 1. Row views are recycled through a ViewHolder kept in the tag, and a null list gives an
 * empty list instead of an error.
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
import com.quadanex.cleanrobot.bean.Device;

import java.util.List;

public class RobotSelectAdapter extends BaseAdapter {
    private static final String TAG = "RobotSelectAdapter";
    private Context mContext;
    private List<Device> mList;
    private LayoutInflater mInflater;
    public RobotSelectAdapter(Context context, List<Device> list){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mList = list;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so no row is ever requested from it.
        if(null == mList){
            return 0;
        }
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the Device.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if(view == null){
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_select_robot,null);
            holder.mNameText = view.findViewById(R.id.item_select_name_text);
            holder.mCheckImage = view.findViewById(R.id.item_select_check_image);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        Device device = mList.get(position);
        holder.mNameText.setText(device.getAlias());
        // Only a default id of exactly 1 marks the row. Resource 0 clears the image, so a recycled
        // row does not keep the tick of the device it showed before.
        if(device.getDefaultID() == 1){
            holder.mCheckImage.setImageResource(R.drawable.ic_tick_blue);
        }else {
            holder.mCheckImage.setImageResource(0);
        }
        return view;
    }

    class ViewHolder{
        TextView mNameText;
        ImageView mCheckImage;
    }
}
