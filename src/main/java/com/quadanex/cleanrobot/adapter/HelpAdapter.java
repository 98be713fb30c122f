/*
 * Feeds title strings to a list view: getView inflates item_help_list only when no row is offered
 * for reuse, keeps the title TextView in a ViewHolder set as the row's tag, and writes the title
 * at that position on every call.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;

import java.util.List;

/**
 * One row per help topic title, in list order, each with an arrow. The list must not be null,
 * because getCount reads its size directly.
 */
public class HelpAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<String> mGroupList;

    public HelpAdapter(Context context, List<String> groupList) {
        this.mInflater = LayoutInflater.from(context);
        this.mGroupList = groupList;
    }

    @Override
    public int getCount() {
        return mGroupList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGroupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when entries are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_help_list, null);
            viewHolder.titleText = convertView.findViewById(R.id.item_help_title_text);
            convertView.setTag(viewHolder);
        } else {
            // A reused row already carries its holder, so the findViewById lookup is skipped.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.titleText.setText(mGroupList.get(position));

        return convertView;
    }

    /**
     * Holds a row's title view between binds.
     */
    class ViewHolder {
        TextView titleText;
    }
}
