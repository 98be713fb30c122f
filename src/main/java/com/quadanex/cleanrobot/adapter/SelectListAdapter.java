/*
 * Renders selectable SelectInfo entries as rows whose look depends on a select type set by the
 * caller: icon rows, map-thumbnail rows, icon rows with a tip line, or plain rows. Every branch
 * shows a blue background and a white check for checked items, and a plain background with no
 * check otherwise. The caller supplies the entries through setList, the map thumbnails through
 * setMemoryMapList and the type through setSelectType. None of these calls notifyDataSetChanged,
 * so the caller must call it for changes to appear. Rows are recycled through a ViewHolder.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.bean.MemoryMap;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.SelectInfo;

import io.reactivex.disposables.Disposable;

import java.util.List;

public class SelectListAdapter extends BaseAdapter {
    private static final String TAG = "MapListAdapter";
    /**
     * Select type value that getView tests together with 3 to pick icon rows with a tip line.
     */
    public static final int TYPE_MODE_SELECT = 6;
    /**
     * Null until setList is called; until then getCount reports zero rows.
     */
    private List<SelectInfo> mList;
    /**
     * Thumbnails searched by map id for select types 1 and 11. It may stay null, in which case
     * those rows show no image.
     */
    private List<MemoryMap> mMemoryMapList;
    private Context mContext;
    private Activity mActivity;
    private LayoutInflater mInflater;
    private Disposable disposable;
    /**
     * Chooses the getView branch. It defaults to 0, the plain checked or unchecked style.
     */
    private int mSelectType;

    public SelectListAdapter(Context context,Activity activity){
        this.mContext = context;
        this.mActivity = activity;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the caller's list object, so later edits to that list are seen by the adapter.
     */
    public void setList(List<SelectInfo> list){
        mList = list;
    }

    public void setMemoryMapList(List<MemoryMap> list){
        mMemoryMapList = list;
    }

    public java.util.List<SelectInfo> getList() {
        return mList;
    }

    public void setSelectType(int type){
        mSelectType = type;
    }

    @Override
    public int getCount() {
        if(null == mList){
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if(view == null){
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_select_list,null);
            holder.mItemLayout = (RelativeLayout)view.findViewById(R.id.item_select_rl_layout);
            holder.mNameText = (TextView) view.findViewById(R.id.item_select_name_text);
            holder.mItemText = (TextView)view.findViewById(R.id.item_select_text);
            holder.mNameImage = (ImageView) view.findViewById(R.id.item_select_name_image);
            holder.mMapImage = (ImageView) view.findViewById(R.id.item_select_map_image);
            holder.mCheckImage = (ImageView) view.findViewById(R.id.item_select_check_image);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        SelectInfo info = mList.get(position);
        holder.mNameText.setText(info.getName());
        // Types 4 and 5 use the item id as a drawable resource, and show the white variant from
        // getWhiteId when the item is checked. An id of 0 skips this branch; because 4 and 5 match
        // none of the later tests, such an item ends in the final plain branch.
        if(((mSelectType == 4) || (mSelectType == 5) )&& info.getId()!=0){
            holder.mNameImage.setVisibility(View.VISIBLE);
            holder.mMapImage.setVisibility(View.GONE);
            if(info.isChecked()){
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_blue_corner);
                holder.mCheckImage.setImageResource(R.drawable.ic_check_white);
                holder.mNameImage.setImageResource(info.getWhiteId());
            }else{
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_dialog_corner);
                holder.mCheckImage.setImageResource(0);
                holder.mNameImage.setImageResource(info.getId());
            }
        }else if(mSelectType ==1||mSelectType==11){
            holder.mNameImage.setVisibility(View.GONE);
            holder.mMapImage.setVisibility(View.VISIBLE);
            if(info.isChecked()){
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_blue_corner);
                holder.mCheckImage.setImageResource(R.drawable.ic_check_white);
            }else{
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_dialog_corner);
                holder.mCheckImage.setImageResource(0);
            }
            if(TextUtils.isEmpty(info.getName())){
                holder.mNameText.setText(mContext.getString(R.string.home_map_name));
            }
            holder.mMapImage.setVisibility(View.VISIBLE);
            holder.mNameImage.setVisibility(View.GONE);
            // Show the thumbnail of the map whose id matches this item
            holder.mMapImage.setImageBitmap(null);
            // The thumbnail was cleared just above, so a recycled row cannot keep another item's
            // map when nothing matches here.
            if(mMemoryMapList != null){
                // Only the first map with a matching id is used. If none matches, mMapImage is
                // left empty.
                for(int i=0;i<mMemoryMapList.size();i++){
                    MemoryMap memoryMap = mMemoryMapList.get(i);
                    // Compares each thumbnail's map id with the item id, e.g. an item with id 2
                    // takes the bitmap of the first entry whose map id is 2.
                    if(memoryMap.getmMapId() == info.getId()){
                        holder.mMapImage.setImageBitmap((Bitmap)memoryMap.getBitmap());
                        break;
                    }
                }
            }
        }else if (mSelectType == 0){
            holder.mMapImage.setVisibility(View.GONE);
            holder.mNameImage.setVisibility(View.GONE);
            if(info.isChecked()){
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_blue_corner);
                holder.mCheckImage.setImageResource(R.drawable.ic_check_white);
            }else{
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_dialog_corner);
                holder.mCheckImage.setImageResource(0);
            }
        }else if(mSelectType == 3 || mSelectType == TYPE_MODE_SELECT){
            holder.mNameImage.setImageResource(info.getId());
            holder.mNameImage.setVisibility(View.VISIBLE);
            holder.mMapImage.setVisibility(View.GONE);
            if(info.isChecked()){
                holder.mItemText.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(info.getTip())){
                    holder.mItemText.setVisibility(View.GONE);
                }else {
                    holder.mItemText.setText(info.getTip());
                }
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_blue_corner);
                holder.mCheckImage.setImageResource(R.drawable.ic_check_white);
            }else{
                holder.mItemText.setVisibility(View.GONE);
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_dialog_corner);
                holder.mCheckImage.setImageResource(0);
            }
        }else{
            //其他
            holder.mMapImage.setVisibility(View.GONE);
            holder.mNameImage.setVisibility(View.GONE);
            if(info.isChecked()){
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_blue_corner);
                holder.mCheckImage.setImageResource(R.drawable.ic_check_white);
            }else{
                holder.mItemLayout.setBackgroundResource(R.drawable.shape_background_dialog_corner);
                holder.mCheckImage.setImageResource(0);
            }
        }

        // The asset font is applied to the name and tip texts on every bind, whichever branch ran.
        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/exo2_regular.otf");
        holder.mNameText.setTypeface(typeface);
        holder.mItemText.setTypeface(typeface);
        return view;
    }

    class ViewHolder{
        RelativeLayout mItemLayout;
        TextView mNameText;
        TextView mItemText;
        ImageView mNameImage;
        ImageView mMapImage;
        ImageView mCheckImage;
    }
}
