/*
 * Shows each consumable with its name, icon, remaining percentage and remaining time, plus reset
 * and shopping buttons. getView computes remaining time and percentage from the item's total and
 * used time and writes both back into the ConsumablesInfo, so those values are current only for
 * rows that have been bound. Button taps reach OnItemActionListener as the row position, leaving
 * the caller to map it to its own list.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.ConsumablesInfo;

import java.util.List;

public class ConsumablesListAdapter extends BaseAdapter {
    private static final String TAG = "ConsumablesListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<ConsumablesInfo> mList;
    private OnItemActionListener mListener;

    public ConsumablesListAdapter(Context context, List<ConsumablesInfo> list) {
        super();
        this.mContext = context;
        // The caller's list is kept by reference, so changes to it appear after
        // notifyDataSetChanged.
        mList = list;
        mInflater = LayoutInflater.from(context);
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
        // Returns the position, not the item.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_consumables_list, null);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.item_consumables_image);
            holder.mNameText = (TextView) convertView.findViewById(R.id.item_consumables_name_text);
            holder.mPercentageText = (TextView) convertView.findViewById(R.id.item_consumables_percentage_text);
            holder.mRemainingTimeText = (TextView) convertView.findViewById(R.id.item_consumables_hours_text);
            holder.mResetImage = (ImageView) convertView.findViewById(R.id.item_consumables_reset_image);
            holder.mShoppingImage = (ImageView) convertView.findViewById(R.id.item_consumables_shopping_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final ConsumablesInfo consumablesInfo = mList.get(position);
        int totalTime = consumablesInfo.getTotalTime();
        int remainingTime = totalTime - consumablesInfo.getUsageTime();
        // Usage past the total is clamped, so the row shows 0 rather than a negative value.
        if (remainingTime <= 0) {
            remainingTime = 0;
        }
        // Rounded share of time left: total 150 and usage 100 leave 50, and 50/150*100 = 33.3
        // shows as 33. With a total of 0 the remaining time is also clamped to 0, the division
        // gives NaN, and Math.round turns that into 0.
        int percentage = Math.round(remainingTime / (float)totalTime * 100);
        // Written back into the item, so code holding the same list can read the values shown.
        consumablesInfo.setRemainingTime(remainingTime);
        consumablesInfo.setPercentage(percentage);
        holder.mImageView.setImageResource(consumablesInfo.getResId());
        holder.mNameText.setText(consumablesInfo.getName());
        if (holder.mProgressBar != null) {
            holder.mProgressBar.setProgress(percentage);
        }
        holder.mPercentageText.setText(percentage + "% " + mContext.getString(R.string.consumables_remaining));
        holder.mRemainingTimeText.setText(remainingTime + " " + mContext.getString(R.string.consumables_remaining_time));

        // Listeners are reattached on every bind, so a recycled row reports its current position
        // rather than the one it was created for.
        holder.mResetImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i(TAG, "mResetImage onClick : " + position);
                if (mListener != null) {
                    // Taps are ignored until setOnItemActionListener has supplied a listener.
                    mListener.onItemResetClick(position);
                }
            }
        });
        holder.mShoppingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i(TAG, "mShoppingImage onClick : " + position);
                if (mListener != null) {
                    mListener.onItemShoppingClick(position);
                }
            }
        });
        return convertView;
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        mListener = listener;
    }

    class ViewHolder {
        ImageView mImageView;
        TextView mNameText;
        TextView mPercentageText;
        TextView mRemainingTimeText;
        ContentLoadingProgressBar mProgressBar;
        ImageView mResetImage;
        ImageView mShoppingImage;
    }

    /**
     * Item响应回调接口
     */
    public interface OnItemActionListener {
        void onItemResetClick(int position);
        void onItemShoppingClick(int position);
    }
}
