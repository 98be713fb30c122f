/*
 * Lists room clean plans, with a tick for the current plan and, in edit mode, a delete icon in
 * place of the tick. Callers set the list and current plan id and then refresh the view
 * themselves, since no setter here calls notifyDataSetChanged. getView derives each row's text,
 * colour and icons from the plan and those two fields, and a delete tap is reported as a plan id
 * through OnDeleteClickListener. The plan with id 1 is the whole-home plan: it is labelled as such
 * and never shows a delete icon.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;

import java.util.List;

public class CleanPlanListAdapter extends BaseAdapter {
    private static final String TAG = "CleanPlanListAdapter";
    private Context mContext;
    private LayoutInflater mInflater;
    private List<CleanPlanInfo.RoomCleanPlan> mList;
    private OnDeleteClickListener mOnClickListener;
    private boolean mIsEdit;
    private int mCurrentCleanPlanId;

    public CleanPlanListAdapter(Context context) {
        super();
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * 设置数据
     */
    public void setList(List<CleanPlanInfo.RoomCleanPlan> list, int cleanPlanId) {
        // The list is kept by reference, not copied, so later changes by the caller show up on the
        // next refresh.
        mList = list;
        mCurrentCleanPlanId = cleanPlanId;
    }

    public List<CleanPlanInfo.RoomCleanPlan> getList() {
        return mList;
    }

    /**
     * 设置mCurrentCleanPlanId
     */
    public void setCurrentPlanId(int cleanPlanId) {
        mCurrentCleanPlanId = cleanPlanId;
    }

    public int getCurrentCleanPlanId() {
        return mCurrentCleanPlanId;
    }

    public void setEdit(boolean isEdit) {
        mIsEdit = isEdit;
    }

    public boolean getIsEdit() {
        return mIsEdit;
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
        // Returns the position, not the plan; use getList to reach the data.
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
            convertView = mInflater.inflate(R.layout.item_clean_plan_list, null);
            holder.mTextView = (TextView) convertView.findViewById(R.id.item_clean_plan);
            holder.mImageView = (ImageView) convertView.findViewById(R.id.item_clean_plan_delete);
            holder.mSelectImage = (ImageView) convertView.findViewById(R.id.item_clean_plan_select_image);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null entry gets the same label as the whole-home plan.
        final CleanPlanInfo.RoomCleanPlan plan = mList.get(position);
        // id 为 1 的是全屋清扫
        if (plan == null || plan.getRoomCleanPlanId() == 1) {
            holder.mTextView.setText(mContext.getString(R.string.home_whole_cleaning));
            holder.mSelectImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tick_radioactive));
        } else {
            holder.mTextView.setText(plan.getPlanName());
            holder.mSelectImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tick_inact));
        }

        // This block decides the tick and the text colour, overriding the tick set just above. A
        // row is highlighted only when its id equals mCurrentCleanPlanId or its plan is null. For
        // example, with current id 5 the whole-home row still reads as whole-home but shows grey
        // with an inactive tick.
        if (plan != null && plan.getRoomCleanPlanId() != mCurrentCleanPlanId) {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.text_black_translucent));
            holder.mSelectImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tick_inact));
        } else {
            holder.mTextView.setTextColor(mContext.getResources().getColor(R.color.theme_black));
            holder.mSelectImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tick_radioactive));
        }

        // In edit mode the selection tick is hidden and the delete icon is shown for every plan
        // except id 1; outside edit mode only the tick is shown.
        if (mIsEdit) {
            if (plan.getRoomCleanPlanId() == 1) {
                holder.mImageView.setVisibility(View.GONE);
            } else {
                holder.mImageView.setVisibility(View.VISIBLE);
            }

            holder.mSelectImage.setVisibility(View.GONE);
        } else {
            holder.mImageView.setVisibility(View.GONE);
            holder.mSelectImage.setVisibility(View.VISIBLE);
        }

        // Set on every bind, because a recycled row view would otherwise keep the listener and
        // position of the row it last showed.
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCleanPlan(position);
            }
        });
        return convertView;
    }

    /**
     * Looks the plan up by position at tap time and reports its id rather than the position;
     * nothing happens without a listener.
     */
    private void deleteCleanPlan(final int position) {
        LogUtils.i(TAG, "deleteCleanPlan : " + position);
        if (mOnClickListener != null) {
            final CleanPlanInfo.RoomCleanPlan plan = mList.get(position);
            mOnClickListener.onDeleteClick(plan.getRoomCleanPlanId());
        }
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnClickListener = listener;
    }

    class ViewHolder {
        TextView mTextView;
        ImageView mSelectImage;
        ImageView mImageView;
    }

    /**
     * 删除每个item的回调接口
     */
    public interface OnDeleteClickListener {
        void onDeleteClick(int roomCleanPlanId);
    }
}
