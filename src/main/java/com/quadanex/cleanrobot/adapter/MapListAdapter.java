/*
 * Feeds a list of CleanPlanInfo.MapInfo entries into map-selection rows. The entry whose map head
 * id equals the current map id gets the dark text colour and the active tick, and every other
 * entry gets the translucent colour and the inactive tick. An edit flag swaps each row's tick for
 * a delete icon, and tapping that icon passes the row's map head id to the registered delete
 * listener. setList and setEdit only store state, so rows change on the next getView pass, such as
 * after notifyDataSetChanged.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.text.TextUtils;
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

/**
 * des：管理地图-列表-adapter
 **/
public class MapListAdapter extends BaseAdapter {
    private static final String TAG = "MapListAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference: getList returns this same list and deleteMap reads it at click time, so a
     * caller changing it affects both rows and delete callbacks.
     */
    private List<CleanPlanInfo.MapInfo> mList;
    private OnDeleteClickListener mOnClickListener;
    /**
     * Compared with each entry's getMapHeadId, not with the row position, to pick the highlighted
     * row.
     */
    private int mCurrentMapId;
    private boolean mIsEdit;

    public MapListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setList(List<CleanPlanInfo.MapInfo> list, int currentMapId) {
        mList = list;
        mCurrentMapId = currentMapId;
    }

    public int getCurrentMapId() {
        return mCurrentMapId;
    }

    public List<CleanPlanInfo.MapInfo> getList() {
        return mList;
    }

    public void setEdit(boolean isEdit) {
        mIsEdit = isEdit;
    }

    public boolean getIsEdit() {
        return mIsEdit;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the MapInfo; callers wanting the entry use
        // getList().get(position).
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
            convertView = mInflater.inflate(R.layout.item_map_list, null);
            viewHolder.mTextView = convertView.findViewById(R.id.item_map_name_text);
            viewHolder.mImageView = convertView.findViewById(R.id.item_map_delete_image);
            viewHolder.mSelectImage = convertView.findViewById(R.id.item_map_select_image);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // getCount returns 0 for a null list, so this line runs only with a non-null list and a
        // position below its size.
        CleanPlanInfo.MapInfo info = mList.get(position);
        String mapName = info.getMapName();
        if (TextUtils.isEmpty(mapName)) {//地图名称为空，取默认名称
            viewHolder.mTextView.setText(mContext.getString(R.string.home_map_name));
        } else {
            viewHolder.mTextView.setText(info.getMapName());
        }
        if (info.getMapHeadId() == mCurrentMapId) {
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.theme_black));
            viewHolder.mSelectImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tick_radioactive));
        } else {
            viewHolder.mTextView.setTextColor(mContext.getResources().getColor(R.color.text_black_translucent));
            viewHolder.mSelectImage.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ic_tick_inact));
        }

        // The delete icon and the tick are mutually exclusive: one is VISIBLE while the other is
        // GONE.
        if (mIsEdit) {//选择列表-编辑态
            viewHolder.mImageView.setVisibility(View.VISIBLE);
            viewHolder.mSelectImage.setVisibility(View.GONE);
        } else {//选择列表-非编辑态
            viewHolder.mImageView.setVisibility(View.GONE);
            viewHolder.mSelectImage.setVisibility(View.VISIBLE);
        }

        // The listener is rebound on every call, so a recycled row deletes the entry now at its
        // position rather than the one it first showed.
        viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteMap(position);
            }
        });

        return convertView;
    }

    class ViewHolder {
        TextView mTextView;
        ImageView mImageView;
        ImageView mSelectImage;
    }

    private void deleteMap(int position) {
        LogUtils.i(TAG, "deleteCleanPlan : " + position);
        if (mOnClickListener != null) {
            // The id is looked up when the click happens, so if the list changed since the row was
            // drawn, the entry now at that position is reported.
            CleanPlanInfo.MapInfo info = mList.get(position);
            mOnClickListener.onDeleteClick(info.getMapHeadId());
        }
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        mOnClickListener = listener;
    }

    public interface OnDeleteClickListener {
        public void onDeleteClick(int mapId);
    }

}
