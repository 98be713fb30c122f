/*
 * Shows voice-assistant entries, each with an ask text, an optional response and a title, in one
 * of two modes set by a single call flag shared by all rows. In call mode the call layout shows;
 * otherwise the order layout and the title show. setAlaxaType switches the mode, resizes the given
 * ListView to the summed height of all rows, then redraws. Rows are recycled through a ViewHolder.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.VAssistansInfo;

import java.util.List;

public class VAssistansAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<VAssistansInfo> mList;
    /**
     * Mode flag shared by every row; the adapter starts in call mode.
     */
    private boolean mIsCall = true;
    public VAssistansAdapter(Context context,List<VAssistansInfo> list){
        mInflater = LayoutInflater.from(context);
        mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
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
        View view = convertView;
        ViewHolder holder;
        if(view==null){
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_assistants_list,null);
            holder.ask = view.findViewById(R.id.assistants_tv_ask);
            holder.response = view.findViewById(R.id.assistants_tv_response);
            holder.alexaCallLayout = view.findViewById(R.id.item_call_layout_alexa);
            holder.alexaOrderLayout = view.findViewById(R.id.item_order_layout);
            holder.orderTitle = view.findViewById(R.id.item_va_order_title);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        holder.ask.setText(mList.get(position).getAsk());
        holder.orderTitle.setText(mList.get(position).getTitle());
        // An empty response hides its text view, so the row shrinks instead of showing a blank
        // line.
        if(TextUtils.isEmpty(mList.get(position).getResponse())){
            holder.response.setVisibility(View.GONE);
        }else{
            holder.response.setVisibility(View.VISIBLE);
            holder.response.setText(mList.get(position).getResponse());
        }
        // The mode picks which layout shows. The check below then hides the call layout again for
        // entries without an ask, so an empty ask shows no call layout in either mode.
        if(mIsCall){
            holder.alexaCallLayout.setVisibility(View.VISIBLE);
            holder.alexaOrderLayout.setVisibility(View.GONE);
            holder.orderTitle.setVisibility(View.GONE);
        }else{
            holder.alexaCallLayout.setVisibility(View.GONE);
            holder.alexaOrderLayout.setVisibility(View.VISIBLE);
            holder.orderTitle.setVisibility(View.VISIBLE);
        }
        if(TextUtils.isEmpty(mList.get(position).getAsk())){
            holder.alexaCallLayout.setVisibility(View.GONE);
        }
        return view;
    }

    class ViewHolder{
        TextView ask;
        TextView response;
        RelativeLayout alexaCallLayout;
        RelativeLayout alexaOrderLayout;
        TextView orderTitle;
    }

    /**
     * The flag is set before measuring, so the row heights are computed for the new mode.
     */
    public void setAlaxaType(boolean isCall,ListView listView){
        mIsCall = isCall;
        setListViewHeightBasedOnChildren(listView);
        notifyDataSetChanged();
    }

    /**
     * Gives the ListView a fixed height equal to all rows stacked, so every row fits without
     * scrolling inside it. Each row is built fresh, with no recycled view, and measured without
     * constraints; then one divider is added between each pair of rows. For example, three
     * 120-pixel rows with a 2-pixel divider give 360 + 2 × 2 = 364. An empty list gives height 0.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
        int totalHeight = 0;
        for (int i = 0, len = getCount(); i < len; i++) {
            View listItem = getView(i, null, listView);
            listItem.measure(0, 0); // 计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight
                + (listView.getDividerHeight() * Math.max(getCount() - 1, 0));
        listView.setLayoutParams(params);
    }
}
