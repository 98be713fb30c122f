/*
 * Builds one ViewPager page per MapInfo by inflating a layout and filling its image with the
 * bitmap the ImageLoader returns for the device id in AppCache and the entry's task id. Each page
 * view is also the key object handed to the pager, which isViewFromObject compares by identity and
 * destroyItem removes. Returning POSITION_NONE makes the pager drop and rebuild every page
 * whenever the data set is reported changed, so a new setList reaches all pages.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.ImageLoader;

import java.util.List;

public class MapPagerAdapter extends PagerAdapter {
    private static final String TAG = "MapPagerAdapter";

    private Context mContext;
    private LayoutInflater mInflater;
    private List<CleanPlanInfo.MapInfo> mList;
    private ImageLoader mImageLoader;

    public MapPagerAdapter(Context context, ImageLoader imageLoader) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = imageLoader;
    }

    public void setList(List<CleanPlanInfo.MapInfo> list) {
        mList = list;
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    /**
     * 判断是否由对象生成界面
     */
    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        return arg0 == arg1;
    }

    /**
     * 初始化一个页面
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LogUtils.d(TAG, "instantiateItem position : " + position);
        // Out-of-range positions, an empty or null list, and a null entry return null without
        // adding any view.
        if (mList == null || mList.size() == 0 || position >= mList.size()) {
            LogUtils.e(TAG, "mList : " + mList);
            return null;
        }
        CleanPlanInfo.MapInfo info = mList.get(position);//规划信息
        if (info == null) {
            LogUtils.i(TAG, "info is null");
            return null;
        }

        RelativeLayout rl = (RelativeLayout) mInflater.inflate(R.layout.map_manage_list_item, null);
        ImageView imageView = rl.findViewById(R.id.item_map_image);
        long taskId = info.getTaskId();
        LogUtils.i(TAG, "position : " + position + ", getTaskId : " + taskId);
        // A task id of 0 yields a page with the layout's default image and skips the loader
        // lookup.
        if (taskId == 0) {
            container.addView(rl);
            return rl;
        }
        Bitmap bitmap = mImageLoader.getBitmap(AppCache.did, taskId);
        LogUtils.i(TAG, "bitmap : " + bitmap);
        // A null bitmap also leaves the default image in place; the page is still added.
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        container.addView(rl);
        return rl;
    }

    /**
     * 移动到一个新的页置时，将页面移除界面
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The container is cast to ViewPager, so this adapter works only when attached to one.
        View v = (View) object;
        ((ViewPager) container).removeView(v);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
