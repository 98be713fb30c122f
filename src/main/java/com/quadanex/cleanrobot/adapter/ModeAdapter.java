package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ModeInfo;

import java.util.List;

/**
 * Grid cells of the home screen's clean-mode, suction and water choices. Cell i shows entry i of
 * the list: its enabled (blue) icon and a blue label when the entry is enabled, else its grey
 * icon and a grey label. The list is read on every bind, so callers change entries and then call
 * notifyDataSetChanged.
 */
public class ModeAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private List<ModeInfo> mList;

    public ModeAdapter(Context context, List<ModeInfo> list) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        if (mList == null) {
            return 0;
        }
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_mode_grid, null);
            holder.mModeImage = convertView.findViewById(R.id.item_mode_image);
            holder.mModeText = convertView.findViewById(R.id.item_mode_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ModeInfo info = mList.get(position);
        holder.mModeText.setText(info.getTextResId());
        if (info.isEnable()) {
            holder.mModeImage.setImageResource(info.getEnableImageResId());
            holder.mModeText.setTextColor(mContext.getResources().getColor(R.color.theme_blue));
        } else {
            holder.mModeImage.setImageResource(info.getDisableImageResId());
            holder.mModeText.setTextColor(mContext.getResources().getColor(R.color.text_gray));
        }
        return convertView;
    }

    class ViewHolder {
        ImageView mModeImage;
        TextView mModeText;
    }
}
