/*
 * Shows a numbered list of voice-assistant examples. Each row holds a title, the ask and response
 * texts of a VAssistansInfo, and an image from its resource id. Row views are recycled through a
 * ViewHolder, and a null list gives zero rows.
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
import com.quadanex.cleanrobot.bean.VAssistansInfo;

import java.util.List;

public class VAssistansExampleAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<VAssistansInfo> mList;
    private Context mContext;
    public VAssistansExampleAdapter(Context context, List<VAssistansInfo> list){
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mList == null?0:mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the VAssistansInfo.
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
            view = mInflater.inflate(R.layout.item_assistants_example_list,null);
            holder.title = (TextView) view.findViewById(R.id.item_va_order_title);
            holder.call = (TextView) view.findViewById(R.id.assistants_tv_call);
            holder.order = (TextView) view.findViewById(R.id.assistants_tv_order);
            holder.image = (ImageView) view.findViewById(R.id.assistants_configure_image);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }
        VAssistansInfo info = mList.get(position);
        // Numbering starts at 1: the row at position 0 reads as the example label string, a space,
        // "1: " and then the entry's title.
        holder.title.setText(mContext.getString(R.string.va_example)+" "+(position+1)+": "+info.getTitle());
        // The ask text fills the call view, and the response fills the order view.
        holder.call.setText(info.getAsk());
        holder.order.setText(info.getResponse());
        holder.image.setImageResource(info.getResId());
        return view;
    }

    class ViewHolder{
        TextView title;
        TextView call;
        TextView order;
        ImageView image;
    }
}
