/*
 * Renders scheduled cleaning plans. Each row shows an on/off switch, the mode, suction and water
 * icons, the start time, a repeat text built from a weekday bit mask, and the map name, map image
 * and room-plan name taken from the memory map whose id matches the plan. Row taps, the switch
 * area and the delete area go to an OnItemActionListener by position, or, for the switch, with the
 * plan after its enable flag is flipped. The memory map list is set separately and is read only on
 * the next getView. The RobotDelView swipe callbacks do nothing.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v2.bean.CleanPlanInfo;
import com.dorrorix.v2.bean.MemoryMap;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.MapInfo;
import com.quadanex.cleanrobot.bean.PlanTimeInfo;
import com.quadanex.cleanrobot.utils.Utils;
import com.quadanex.cleanrobot.view.RobotDelView;

import java.util.ArrayList;
import java.util.List;

public class PlanListAdapter extends BaseAdapter implements RobotDelView.OnSwipeStateChangeListener {

    private Context mContext;
    /**
     * Must be non-null, because getCount calls size() on it directly.
     */
    private ArrayList<PlanTimeInfo> mList;
    private List<MapInfo> mMapInfoList;
    private List<MemoryMap> mMemoryMapList;
    private OnItemActionListener mListener;
    private String[] mWeeks;

    public PlanListAdapter(Context context, ArrayList<PlanTimeInfo> list) {
        mContext = context;
        mList = list;
        mWeeks = mContext.getResources().getStringArray(R.array.weeks);
    }

    public void setMapList(List<MapInfo> list) {
        mMapInfoList = list;
    }

    public void setMemoryMapList(List<MemoryMap> list) {
        mMemoryMapList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null; callers reach a plan through the list passed to the constructor.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_plan_list, null);
            holder.mPlanLayout = convertView.findViewById(R.id.plan_item_layout);
            holder.mMapImage = convertView.findViewById(R.id.plan_item_map_image);
            holder.mSwitchLayout = convertView.findViewById(R.id.plan_item_switch_layout);
            holder.mTimeText = convertView.findViewById(R.id.plan_item_time_text);
            holder.mMapText = convertView.findViewById(R.id.plan_clean_map_text);
            holder.mPlanText = convertView.findViewById(R.id.plan_clean_plan_text);
            holder.mRepeatText = convertView.findViewById(R.id.plan_clean_repeat_text);
            holder.mSwitch = convertView.findViewById(R.id.plan_item_switch);
            holder.mModeImage = convertView.findViewById(R.id.plan_clean_mode_image);
            holder.mPowerImage = convertView.findViewById(R.id.plan_clean_power_image);
            holder.mWaterImage = convertView.findViewById(R.id.plan_clean_water_image);
            holder.deleteLayout = convertView.findViewById(R.id.item_delete_record);

            holder.robotDelView = convertView.findViewById(R.id.robot_delete_plan);
            holder.robotDelView.setTag(position);
            holder.robotDelView.setOnSwipeStateChangeListener(this);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PlanTimeInfo info = mList.get(position);
        // Only an enable value of exactly 1 turns the switch on; any other value shows it off.
        if (info.getEnable() == 1) {
            holder.mSwitch.setChecked(true);
        } else {
            holder.mSwitch.setChecked(false);
        }

        // Each helper changes the icon only for a value it maps; for any other value the view
        // keeps whatever image it already had.
        updateModeView(holder.mModeImage, info.getCleanMode());
        updatePowerView(holder.mPowerImage, info.getWindPower());
        updateWaterView(holder.mWaterImage, info.getWaterLevel());

        holder.mTimeText.setText(getTimeText(info.getDayTime()));

        // The default is a space plus the "none" string, and it is used when repeat is not 1 or no
        // weekday bit is set.
        String mRepeat = " " + mContext.getString(R.string.none);
        if (info.getRepeat() == 1 && info.getWeekday() > 0) {
            // 127 has all seven low bits set (1111111 in binary), so a plan on every weekday gets
            // the single everyday string instead of seven names.
            if (info.getWeekday() == 127) {
                mRepeat = mContext.getString(R.string.schedule_repeat_everyday);
            } else {
                mRepeat = getWeekString(info.getWeekday());
            }
        }
        holder.mRepeatText.setText(mRepeat);

        // Map name and image are set only when a memory map matches the plan's map id. Otherwise
        // the row shows no map name or map image.
        holder.mMapText.setText("");
        holder.mPlanText.setText("");
        holder.mMapImage.setImageBitmap(null);
        // The three clears above keep a recycled row from showing the previous plan's map text,
        // plan text or image when no memory map matches.
        if (mMemoryMapList != null && mMemoryMapList.size() > 0) {
            for (MemoryMap memoryMap : mMemoryMapList) {
                if (info.getMapId() == memoryMap.getmMapId()) {
                    if (!TextUtils.isEmpty(memoryMap.getMapName())) {
                        holder.mMapText.setText(mContext.getString(R.string.home_map) + ": " + memoryMap.getMapName());
                    } else {
                        holder.mMapText.setText(mContext.getString(R.string.home_map) + ": " + mContext.getString(R.string.home_map_name));
                    }
                    holder.mMapImage.setImageBitmap((Bitmap) memoryMap.getBitmap());
                }
                // Room plans of every memory map are scanned, not just the matching one, and a
                // later match overwrites an earlier one. A plan id of 1 always shows whole
                // cleaning. With no room plans at all, the text stays empty.
                for (CleanPlanInfo.RoomCleanPlan plan : memoryMap.getCleanPlanInfo().getRoomCleanPlanList()) {
                    if (info.getPlanId() == 1) {
                        holder.mPlanText.setText(mContext.getString(R.string.home_whole_cleaning));
                    } else if (plan.getRoomCleanPlanId() == info.getPlanId()) {
                        holder.mPlanText.setText(plan.getPlanName());
                    }
                }
            }
        }

        // Listeners are rebound each time so their callbacks carry this row's position and plan
        // rather than those of an earlier row that used the same view.
        setListener(holder, position);

        return convertView;
    }


    @Override
    public void onOpen(Object tag) {

    }

    @Override
    public void onClose(Object tag) {

    }

    class ViewHolder {
        RelativeLayout mPlanLayout;
        ImageView mMapImage;
        TextView mTimeText;
        TextView mMapText;
        TextView mPlanText;
        TextView mRepeatText;
        ImageView mModeImage;
        ImageView mPowerImage;
        ImageView mWaterImage;
        Switch mSwitch;
        RelativeLayout mSwitchLayout;
        RelativeLayout deleteLayout;
        RobotDelView robotDelView;
    }


    private String getTimeText(int dayTime) {
        // The plan time is a minute count split into hours and minutes; for example, 510 gives
        // hour 8 and minute 30 before formatting.
        int hour = dayTime / 60;
        int minute = dayTime % 60;
        return Utils.getFormatTime(mContext, hour, minute);
    }

    /**
     * Bit (i + 1) % 7 of the mask picks weeks[i], so bit 0 maps to the last array entry and bits 1
     * to 6 map to the first six. Example: weekday 3 sets bits 0 and 1, giving " " + weeks[0] + " "
     * + weeks[6]. Each name gets a leading space, and 0 returns an empty string.
     */
    private String getWeekString(int weekday) {
        String weekString = "";
        if (weekday == 0) {
            return weekString;
        }
        String[] weeks = mContext.getResources().getStringArray(R.array.weeks);
        for (int i = 0; i < 7; i++) {
            if (1 == ((weekday >> ((i + 1) % 7)) & 0x1)) {
                weekString = weekString + " " + weeks[i];
            }
        }
        return weekString;
    }

    private void setListener(ViewHolder holder, final int position) {
        final PlanTimeInfo info = mList.get(position);
        holder.mPlanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        });

        holder.mSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // Flips 0 to 1 and any other value to 0 on the shared plan object before the
                    // listener sees it; without a listener nothing changes.
                    info.setEnable(info.getEnable() == 0 ? 1 : 0);
                    mListener.onItemChange(info);
                }
            }
        });

        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The delete area reports through onItemLongClick with the row position.
                    mListener.onItemLongClick(position);
                }
            }
        });
    }

    /**
     * Unlike the int overload, this one maps bit i straight to weeks[i] and joins names with
     * single spaces, trimming the trailing one; for example, weekday 3 yields weeks[0] + " " +
     * weeks[1].
     */
    private String getWeekString(PlanTimeInfo info) {
        String weekStr = "";
        int weekday = info.getWeekday();
        for (int i = 0; i < 7; i++) {
            if (1 == ((weekday >> i) & 0x1)) {
                weekStr += mWeeks[i] + " ";
            }
        }
        if (weekStr.endsWith(" ")) {
            weekStr = weekStr.substring(0, weekStr.length() - 1);
        }
        return weekStr;
    }

    /**
     * 吸扫模式(auto 自动清扫,edges 边角,spiral 螺旋,scrubbing 除渍)
     */
    private void updateModeView(ImageView modeImage, int mode) {
        // Mode codes 1, 3, 6 and 4 select the four icons in that order; other codes, including 2
        // and 5, leave the image unchanged.
        int[] ics = new int[]{R.drawable.ic_auto_grey, R.drawable.ic_edges_grey,
                R.drawable.ic_spiral_grey, R.drawable.ic_scrubbing_grey,};
        switch (mode) {
            case 1:
                modeImage.setImageResource(ics[0]);
                break;
            case 3:
                modeImage.setImageResource(ics[1]);
                break;
            case 6:
                modeImage.setImageResource(ics[2]);
                break;
            case 4:
                modeImage.setImageResource(ics[3]);
                break;
            default:
                break;
        }
    }

    /**
     * 吸力强度(poweroff 超静音,eco 安静,normal 标准,turbo 强劲,cyclonic 超强)
     */
    private void updatePowerView(ImageView powerImage, int power) {
        // The power value is used directly as an index, so 0 to 4 are valid and anything else
        // leaves the image unchanged.
        int[] ics = new int[]{R.drawable.ic_poweroff_grey, R.drawable.ic_eco_grey,
                R.drawable.ic_normal_grey, R.drawable.ic_turbo_grey, R.drawable.ic_cyclonic_grey,};
        if (power >= 0 && power < ics.length) {
            powerImage.setImageResource(ics[power]);
        }
    }

    private void updateWaterView(ImageView waterImage, int water) {
        // water levels start at 10
        int wIndex = water - 10;
        int[] ics = new int[]{R.drawable.ic_dropoff_grey, R.drawable.ic_drop_1_grey,
                R.drawable.ic_drop_2_grey, R.drawable.ic_drop_3_grey,};
        // For example, water 10 selects the first icon and 13 the last; values below 10 or above
        // 13 change nothing.
        if (wIndex >= 0 && wIndex < ics.length) {
            waterImage.setImageResource(ics[wIndex]);
        }
    }

    public void setOnItemActionListener(OnItemActionListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks for row actions; onItemLongClick is what the delete area triggers, not a long
     * press.
     */
    public interface OnItemActionListener {
        public void onItemClick(int position);

        public void onItemChange(PlanTimeInfo info);

        public void onItemLongClick(int position);
    }
}
