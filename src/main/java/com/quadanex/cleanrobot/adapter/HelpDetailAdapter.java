/*
 * Binds a list of HelpInfo entries to rows showing a question and its answer, one row per entry.
 * Rows are reused through a ViewHolder stored in each view's tag. getItem returns the position
 * itself, not the entry.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HelpInfo;

import java.util.List;

public class HelpDetailAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<HelpInfo> mList;

    public HelpDetailAdapter(Context context, List<HelpInfo> list) {
        this.mInflater = LayoutInflater.from(context);
        this.mList = list;
    }

    @Override
    public int getCount() {
        // The list must be non-null; it is read directly with no check.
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
        ViewHolder viewHolder = null;

        // Inflates a row and looks up its two text views only when no recycled view is given.
        // Otherwise the cached holder is reused.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_help_detail_list, null);
            viewHolder.questionText = convertView.findViewById(R.id.item_help_question);
            viewHolder.answerText = convertView.findViewById(R.id.item_help_answer);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // The position indexes the list directly, so the list must not shrink without a notify.
        HelpInfo result = mList.get(position);
        viewHolder.questionText.setText(result.getQuestion());
        viewHolder.answerText.setText(result.getAnswer());

        return convertView;
    }

    class ViewHolder {
        TextView questionText;
        TextView answerText;
    }
}
