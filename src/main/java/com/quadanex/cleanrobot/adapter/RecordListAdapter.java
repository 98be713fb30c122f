/*
 * Binds a list of HistoryInfo records to ListView rows. Each record is drawn either as a section
 * title holding its date text, or as a cleaning entry with a date, an area, a clean-rate value and
 * a status icon. Rows are recycled through a ViewHolder kept in the view's tag. Taps on a row's
 * info area or delete area are passed, with the row position, to the one DeleteListener given to
 * setDeleteListener; with none set, taps do nothing. The adapter keeps the caller's list object,
 * so edits to that list show after notifyDataSetChanged.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.HistoryInfo;
import com.quadanex.cleanrobot.view.RobotDelView;

import java.text.DecimalFormat;
import java.util.List;

public class RecordListAdapter extends BaseAdapter implements RobotDelView.OnSwipeStateChangeListener{
    private Context mContext;
    private List<HistoryInfo> mList;
    private LayoutInflater mInflater;
    /**
     * Gives at least one integer digit and exactly one decimal, e.g. 12.34 is shown as "12.3".
     */
    private DecimalFormat mAreaFormat;
    /**
     * Receives delete and click taps; it stays null until setDeleteListener is called.
     */
    private DeleteListener deleteListener;
    public RecordListAdapter(Context context,List<HistoryInfo> infoList){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mList = infoList;
        mAreaFormat = new DecimalFormat("#0.0");
    }

    public void setDeleteListener(DeleteListener listener){
        deleteListener = listener;
    }

    @Override
    public int getCount() {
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
        ViewHolder holder;
        View view = convertView;
        // A new row is inflated and its child views looked up once; a recycled row reuses the
        // holder stored in its tag.
        if(null == view){
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.item_record_list,null);
            holder.infoLayout = (RelativeLayout) view.findViewById(R.id.record_item_layout);
            holder.cleanStatusImage = (ImageView) view.findViewById(R.id.record_item_clean_image);
            holder.titleText = (TextView) view.findViewById(R.id.record_item_title_text);
            holder.dateText = (TextView)view.findViewById(R.id.record_item_tv_clean_date);
            holder.areaText = (TextView)view.findViewById(R.id.record_item_area_text);
            holder.timeText = (TextView)view.findViewById(R.id.record_item_time_text);
            holder.deleteLayout = (RelativeLayout) view.findViewById(R.id.item_delete_record);
            holder.robotDelView = (RobotDelView) view.findViewById(R.id.record_delete_view);
            holder.robotDelView.setTag(position);
            holder.robotDelView.setOnSwipeStateChangeListener(this);
            view.setTag(holder);
        }else{
            holder = (ViewHolder) view.getTag();
        }
        HistoryInfo info = mList.get(position);
        // Title rows hide the info layout and show only the date text as a heading, and other rows
        // do the opposite; both visibilities are set every time because a recycled row may have
        // shown the other kind.
        if(info.getFlag() == HistoryInfo.FLAG_TITLE){
            holder.titleText.setText(info.getDataTime());
            holder.titleText.setVisibility(View.VISIBLE);
            holder.infoLayout.setVisibility(View.GONE);
        }else{
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.titleText.setVisibility(View.GONE);
            holder.dateText.setText(info.getDataTime());
            // A zero or negative area shows the literal "0". Otherwise the stored value is scaled
            // by 0.01, e.g. 1234 becomes 12.34, which is formatted as "12.3".
            String areaStr = "0";
            if(info.getTotalArea()>0){
                areaStr =mAreaFormat.format(info.getTotalArea()*0.01);
            }
            holder.timeText.setText(String.valueOf(info.getCleanRate()));
            holder.areaText.setText(areaStr);

            // Status 1 gets the tick icon, 2 and 3 share the stopped icon, and any other value
            // gets the alert icon.
            switch (info.getStatus()){
                case 1:
                    holder.cleanStatusImage.setImageResource(R.drawable.ic_tick_black);
                    break;
                case 2:
                case 3:
                    holder.cleanStatusImage.setImageResource(R.drawable.ic_stoped_black);
                    break;
                default:
                    holder.cleanStatusImage.setImageResource(R.drawable.ic_alert_black);
                    break;
            }
        }

        // Listeners are set again on every bind, so a recycled row reports the position it now
        // shows, not the one it was inflated for.
        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(deleteListener != null){
                    deleteListener.OnItemDelete(position);
                }
            }
        });

        holder.infoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(deleteListener != null){
                    deleteListener.OnItemClick(position);
                }
            }
        });

        Typeface typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/exo2_regular.otf");
        holder.dateText.setTypeface(typeface);
        holder.areaText.setTypeface(typeface);
        holder.timeText.setTypeface(typeface);
        return view;
    }

    @Override
    public void onOpen(Object obj) {

    }

    @Override
    public void onClose(Object obj) {

    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    class ViewHolder{
        ImageView cleanStatusImage;
        TextView titleText;
        TextView dateText;
        TextView areaText;
        TextView timeText;
        RobotDelView robotDelView;
        RelativeLayout infoLayout;
        RelativeLayout deleteLayout;
    }

    /**
     * Both callbacks receive the adapter position of the tapped row, which indexes the list passed
     * to the constructor.
     */
    public interface DeleteListener{
         void OnItemDelete(int position);
         void OnItemClick(int position);
    }
}
