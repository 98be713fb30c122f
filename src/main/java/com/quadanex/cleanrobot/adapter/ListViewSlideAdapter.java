/*
 * Lists SelectInfo entries with edit and delete buttons on each row. The entries, the MemoryMap
 * thumbnails and the select type each come from their own setter and should be set before
 * notifying. Each row finds its thumbnail by matching the MemoryMap id to the entry id, and
 * thumbnails are visible only when the select type is 11. Checked entries get a blue background
 * and a check icon. Taps on delete or edit pass the row position to OnClickListenerEditOrDelete.
 */
package com.quadanex.cleanrobot.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.bean.MemoryMap;
import com.dorrorix.v2.glview.GlobalView;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.SelectInfo;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class ListViewSlideAdapter extends BaseAdapter {


    private List<SelectInfo> mList;
    private LayoutInflater mInflater;
    GlobalView globalView;
    private Disposable disposable;
    private OnClickListenerEditOrDelete onClickListenerEditOrDelete;
    private Context mContext;
    private Activity mActivity;
    private int mSelectPosition;
    private int mSelectType;
    private List<MemoryMap> mMemoryMapList;


    public ListViewSlideAdapter(Activity activity, Context context) {
        this.mActivity = activity;
        this.mContext = context;
        globalView = globalView;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list by reference, and getList returns that same list, so changes such as
     * check flags show after notifyDataSetChanged.
     */
    public void setList(List<SelectInfo> list) {
        this.mList = list;
    }

    /**
     * Thumbnails are looked up in this list by map id on every bind; it may be null, in which case
     * no thumbnails are shown.
     */
    public void setMemoryMapList(List<MemoryMap> list) {
        this.mMemoryMapList = list;
    }

    public List<SelectInfo> getList() {
        return this.mList;
    }

    /**
     * The value 11 turns thumbnails on; any other value hides them.
     */
    public void setSelectType(int pos) {
        this.mSelectType = pos;
    }

    @Override
    public int getCount() {
        // Before setList is called there are no rows.
        if (mList == null) {
            return 0;
        }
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_slide_delete_edit, null);
            holder = new ViewHolder();
            holder.mItemLayout = convertView.findViewById(R.id.plan_item_layout);
            holder.mMapLayout = convertView.findViewById(R.id.item_select_map_layout);
            holder.mNameText = convertView.findViewById(R.id.item_select_name_text);
            holder.mMapImage = convertView.findViewById(R.id.item_select_map_image);
            holder.mCheckImage = convertView.findViewById(R.id.item_select_check_image);
            holder.mEditText = convertView.findViewById(R.id.item_select_edit);

            holder.mDelText = convertView.findViewById(R.id.item_select_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // the map thumbnail is shown only when selecting a map
        if (mSelectType == 11) {
            holder.mMapImage.setVisibility(View.VISIBLE);

        } else {
            holder.mMapImage.setVisibility(View.GONE);
        }


        SelectInfo result = mList.get(position);
        holder.mNameText.setText(result.getName());
        // TextUtils.isEmpty is true for both null and "", so either one falls back to the default
        // map name.
        if (TextUtils.isEmpty(result.getName())) {
            holder.mNameText.setText(mContext.getString(R.string.home_map_name));
        }


        // Cleared first so a recycled row does not keep the previous row's thumbnail when no id
        // matches or the map list is null.
        holder.mMapImage.setImageBitmap(null);
        if (mMemoryMapList != null) {
            // A linear search in which the first MemoryMap with a matching id wins; its bitmap is
            // cast to Bitmap.
            for (int i = 0; i < mMemoryMapList.size(); i++) {
                MemoryMap map = mMemoryMapList.get(i);
                if (map.getmMapId() == result.getId()) {
                    holder.mMapImage.setImageBitmap((Bitmap) map.getBitmap());
                    break;
                }
            }
        }


        // Both branches set the background and the check icon so recycled rows never carry over
        // the check state.
        if (result.isChecked()) {
            holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_blue_corner);
            holder.mCheckImage.setImageResource(R.drawable.ic_check_white);
        } else {
            holder.mCheckImage.setImageResource(0);
            holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_dialog_corner);
        }
        // Both listeners are re-bound on every bind so the position stays current. With no
        // listener set, taps do nothing.
        holder.mDelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onClickListenerEditOrDelete != null) {
                    onClickListenerEditOrDelete.OnClickListenerDelete(position);
                }
            }
        });
        holder.mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListenerEditOrDelete != null) {
                    onClickListenerEditOrDelete.OnClickListenerEdit(position);
                }
            }
        });

        // The typeface is loaded from assets on every bind.
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/exo2_regular.otf");
        holder.mNameText.setTypeface(tf);
        return convertView;
    }


    private class ViewHolder {
        RelativeLayout mDelText;
        RelativeLayout mEditText;
        LinearLayout mItemLayout;
        RelativeLayout mMapLayout;
        TextView mNameText;
        ImageView mMapImage;
        ImageView mCheckImage;
    }

    public void setOnClickListenerEditOrDelete(OnClickListenerEditOrDelete listener) {
        this.onClickListenerEditOrDelete = listener;
    }

    /**
     * Both callbacks receive the row's position in the list given to setList.
     */
    public interface OnClickListenerEditOrDelete {
        void OnClickListenerDelete(int pos);

        void OnClickListenerEdit(int pos);
    }
}
