/*
 * Lists room names as text rows and highlights the row at the position given to setSelect. That
 * row shows a visible marker image and the theme blue color; every other row is white with the
 * marker hidden. Row views are recycled through a ViewHolder.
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

import java.util.List;

public class RoomListAdapter extends BaseAdapter {
    private Context mContext;
    private List<String> mList;
    private LayoutInflater mInflater;

    /**
     * Index of the highlighted row. The initial -1 matches no position, so nothing is highlighted
     * until setSelect is called.
     */
    private int mSelectPosition = -1;

    public RoomListAdapter(Context context,List<String> list){
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null?0:mList.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;

        if(view == null){
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_room_list,null);
            holder.nameText = view.findViewById(R.id.item_room_tv_name);
            holder.nameSelectImage = view.findViewById(R.id.item_room_iv_name);
            view.setTag(holder);
        }else{
            holder = (ViewHolder)view.getTag();
        }

        holder.nameText.setText(mList.get(position));
        // Both branches set visibility and color, because a recycled row may still carry the
        // highlight of the row it showed before.
        if(mSelectPosition == position){
            holder.nameSelectImage.setVisibility(View.VISIBLE);
            holder.nameText.setTextColor(mContext.getColor(R.color.theme_blue));
        }else {
            holder.nameSelectImage.setVisibility(View.GONE);
            holder.nameText.setTextColor(mContext.getColor(R.color.white));
        }
        return view;
    }

    /**
     * Any value outside the list, such as -1, clears the highlight. notifyDataSetChanged redraws
     * the visible rows so the old and new selections update together.
     */
    public void setSelect(int position){
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    class ViewHolder{
        public TextView nameText;
        public ImageView nameSelectImage;
    }
}
