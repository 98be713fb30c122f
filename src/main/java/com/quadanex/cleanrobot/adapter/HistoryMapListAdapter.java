/*
 * Shows cleaning-history rows. Each row has a date title built from the task ID as seconds since
 * the epoch, the cleaned area, a clean-rate value and a map thumbnail. The thumbnail comes from
 * the ImageLoader, keyed by AppCache.did and the task ID, with a placeholder when no bitmap is
 * found. Tapping a thumbnail opens a single shared full-screen dialog showing that bitmap, and
 * tapping the image closes it. The date formatter and the Date are shared across all rows, so rows
 * must be bound one at a time.
 */
package com.quadanex.cleanrobot.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.ImageLoader;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryMapListAdapter extends BaseAdapter {

    private static final String TAG = "HistoryMapListAdapter";

    private Context mContext;
    private ArrayList<HistoryInfo> mList;

    private ImageLoader mImageLoader;

    private SimpleDateFormat mDateFormat;
    private Date mDate;

    private Dialog mMapDialog;
    private View mDialogView;
    private ImageView mDialogImage;

    public HistoryMapListAdapter(Context context, ArrayList<HistoryInfo> list, ImageLoader imageLoader) {
        this.mContext = context;
        this.mList = list;
        this.mImageLoader = imageLoader;
        // The pattern puts two spaces between the date and the time.
        mDateFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
        // Reused for every row through setTime, so no Date is created per bind.
        mDate = new Date(0);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Always returns null; row data is read from mList by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.history_map_list_item, null);
            viewHolder.mImageView = convertView.findViewById(R.id.history_map_item_map_image);
            viewHolder.mTitleText = convertView.findViewById(R.id.history_map_item_name_text);
            viewHolder.mAreaText = convertView.findViewById(R.id.history_map_item_clean_area_text);
            viewHolder.mTimeText = convertView.findViewById(R.id.history_map_item_clean_time_text);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        HistoryInfo infoResult = mList.get(position);
        //设置面积
        double area = infoResult.getTotalArea() * 0.01;
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        String mArea = decimalFormat.format(area);

        long taskId = infoResult.getTaskId();
        int cleanRate = infoResult.getCleanRate();

        // The task ID is read as seconds and converted to milliseconds; for example, 60 becomes
        // 60000 ms.
        mDate.setTime(taskId * 1000);
        String title = mDateFormat.format(mDate);
        viewHolder.mTitleText.setText(title);
        viewHolder.mAreaText.setText(mArea);
        viewHolder.mTimeText.setText(String.valueOf(cleanRate));

        //设置地图
        Bitmap mBitmap = mImageLoader.getBitmap(AppCache.did, taskId);
        if (null != mBitmap) {
            viewHolder.mImageView.setImageBitmap(mBitmap);
        } else {
            viewHolder.mImageView.setImageResource(R.drawable.icon_map);
        }

        // Re-bound on every bind so the click opens the row now shown.
        setListener(viewHolder, position);
        return convertView;
    }

    private void setListener(ViewHolder viewHolder, final int position) {
        viewHolder.mImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDialogImage(position);
            }
        });
    }

    private void showDialogImage(final int position) {

        // The dialog is built once and reused. A tap while it is already showing is ignored.
        if (mMapDialog == null) {
            mMapDialog = new AlertDialog.Builder(mContext, R.style.Theme_Light_Dialog).create();
        }
        if (mMapDialog.isShowing()) {
            return;
        }
        mMapDialog.show();
        // The layout is set on the window after show(), since an AlertDialog installs its own
        // content when first shown and would otherwise replace it. A new layout is inflated on
        // every show.
        mDialogView = View.inflate(mContext, R.layout.dialog_show_image, null);
        mMapDialog.getWindow().setContentView(mDialogView);
        WindowManager.LayoutParams params = mMapDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        mMapDialog.getWindow().setAttributes(params);
        mDialogImage = (ImageView) mDialogView.findViewById(R.id.iv_dialog_image);
        // Back press cancels the dialog, and tapping the image dismisses it as well.
        mMapDialog.setCancelable(true);

        mDialogImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMapDialog != null) {
                    mMapDialog.dismiss();
                }
            }
        });

        HistoryInfo infoResult = mList.get(position);
        long taskId = infoResult.getTaskId();
        LogUtils.i(TAG, "taskId : " + taskId);
        // The bitmap is fetched again by task ID. A null result leaves the image empty.
        Bitmap mBitmap = mImageLoader.getBitmap(AppCache.did, taskId);
        mDialogImage.setImageBitmap(mBitmap);
    }


    class ViewHolder {
        ImageView mImageView;

        TextView mTitleText;
        TextView mAreaText;
        TextView mTimeText;
    }

    /**
     * A single callback that receives a position; it is stored by setOnClickListener.
     */
    public interface OnClickListener{
        void onEnableClick(int position);
    }

    private OnClickListener mListener;

    public void setOnClickListener(OnClickListener listener){
        this.mListener = listener;
    }
}
