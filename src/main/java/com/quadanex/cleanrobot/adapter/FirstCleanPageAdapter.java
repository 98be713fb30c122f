/*
 * Feeds a ViewPager from a list of pages built ahead of time. The constructor calls addView, which
 * inflates a single tip page whose message mixes strings with two inline icons.
 * notifyDataSetChanged is passed on only while the scroll state given to setState equals
 * SCROLL_STATE_IDLE. Because getItemPosition always answers POSITION_NONE, each refresh that is
 * passed on makes the pager destroy and re-create its pages from mViewList.
 */
package com.quadanex.cleanrobot.adapter;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;

import java.util.ArrayList;
import java.util.List;

public class FirstCleanPageAdapter extends PagerAdapter {

    private static final String TAG = "FirstCleanPageAdapter";

    private Activity mContext;
    private List<View> mViewList;

    // 当前活动状态值
    private int mState;

    public FirstCleanPageAdapter(Activity context) {
        this.mContext = context;

        mViewList = new ArrayList<>();
        addView();

    }

    public void setState(int state) {
        this.mState = state;
    }

    @Override
    public void notifyDataSetChanged() {
        LogUtils.i(TAG, "notifyDataSetChanged mState : " + mState);
        // Refreshes are dropped while the pager is dragging or settling. Any exception from the
        // superclass is logged and swallowed.
        if (mState == ViewPager.SCROLL_STATE_IDLE) {
            try {
                super.notifyDataSetChanged();
            } catch (Exception e) {
                LogUtils.e(TAG, "notifyDataSetChanged Exception : " + e);
            }
        }
    }

    /**
     * The joined text places one separator space after str1 and another after str2, and each image
     * span replaces one of those spaces. If str1 is 4 characters and str2 is 6, the index icon
     * covers index 4 and the clean-type icon covers index 11.
     */
    private SpannableString getSpannableString(int indexRes, int cleanTypeRes) {
        String str1 = mContext.getString(R.string.home_clean_tip1) + " ";
        String str2 = " " + mContext.getString(R.string.home_clean_tip2) + " ";
        String str3 = mContext.getString(R.string.home_clean_tip3);

        String str = str1 + " " + str2 + " " + str3;

        SpannableString spannableString = new SpannableString(str);
        // add index image
        Drawable idDrawable = mContext.getResources().getDrawable(indexRes);
        // add clean type image
        Drawable typeDrawable = mContext.getResources().getDrawable(cleanTypeRes);

        int size = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        // Each icon is size pixels wide and runs vertically from -size/2 to size/2. For example, a
        // size of 48 gives bounds (0, -24, 48, 24).
        idDrawable.setBounds(0, -size / 2, size, size / 2);
        typeDrawable.setBounds(0, -size / 2, size, size / 2);

        ImageSpan idImageSpan = new ImageSpan(idDrawable);
        ImageSpan typeImageSpan = new ImageSpan(typeDrawable);

        spannableString.setSpan(idImageSpan, str1.length(), str1.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(typeImageSpan, str1.length() + str2.length() + 1, str1.length() + str2.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    /**
     * Clears the list first, so calling this again rebuilds the page list instead of appending to
     * it; one page results.
     */
    public void addView() {
        LogUtils.i(TAG, "addView");
        mViewList.clear();

        // add First view
        View view1 = mContext.getLayoutInflater().inflate(R.layout.dialog_start_clean_tip, null);
        ((TextView) view1.findViewById(R.id.popup_text_message)).setText(getSpannableString(R.drawable.ic_auto_blue, R.drawable.ic_eco_blue));
        mViewList.add(view1);

        LogUtils.i(TAG, "mViewList : " + mViewList.size());
    }

    @Override
    public int getCount() {
        return mViewList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A position outside the list returns null instead of throwing.
        if (mViewList.size() > 0 && position < mViewList.size()) {
            View view = mViewList.get(position);
            container.addView(view);
            return view;
        }
        return null;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        ((ViewPager) container).removeView(view);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE marks every item as changed, so an accepted refresh destroys the current
        // pages and instantiates them again.
        return POSITION_NONE;
    }

}
