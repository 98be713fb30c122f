/*
 * Backs a grid of robot devices followed by one extra trailing cell. getCount reports one more
 * cell than the device list holds, and getView binds positions inside the list to a device. The
 * position equal to the list size is the trailing cell, which returns early. A device cell shows
 * its alias, a battery icon, default-device styling and connection status. Taps on device cells
 * and on the trailing cell go to the OnItemActionListener given to setOnItemActionListener. The
 * list is held by reference, so caller changes appear after notifyDataSetChanged.
 */
package com.quadanex.cleanrobot.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.utils.Utils;

import java.util.List;

public class DevicesListAdapter extends BaseAdapter {
    private static final String TAG = "DevicesListAdapter";

    private Context mContext;
    private List<Device> mList;
    /**
     * Returned as-is by getDeleteDeviceIndex; -1 is its starting value.
     */
    private int mCurrentIndex = -1;

    private OnItemActionListener mListener;

    public DevicesListAdapter(Context context, List<Device> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        // A null list gives no cells; otherwise there is one cell per device plus the trailing
        // cell. For example, 3 devices give 4 cells: positions 0 to 2 are devices and position 3
        // is the extra cell.
        return mList == null ? 0 : mList.size() + 1;
    }

    @Override
    public Object getItem(int position) {
        // Expects a non-null list. An empty list returns null. A position past the end falls back
        // to the last device, so with 3 devices position 3 returns device 2 instead of throwing.
        int size = mList.size();
        if (size == 0) {
            return null;
        }
        if (position > size - 1) {
            return mList.get(size - 1);
        } else {
            return mList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflates and looks up child views only when there is no recycled view. A recycled view
        // carries its holder as its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.gridview_item_main, null);
            holder = new ViewHolder();
            holder.deviceShadowLayout = convertView.findViewById(R.id.devices_item_shadow_layout);
            holder.deviceAddLayout = convertView.findViewById(R.id.devices_item_add_robot_layout);
            holder.deviceLayout = convertView.findViewById(R.id.devices_item_layout);
            holder.settingLayout = convertView.findViewById(R.id.device_rl_setting);
            holder.deviceSelectImage = convertView.findViewById(R.id.devices_select_image);
            holder.deviceImage = convertView.findViewById(R.id.devices_image);
            holder.deviceNameText = convertView.findViewById(R.id.devices_name_text);
            holder.deviceModeText = convertView.findViewById(R.id.devices_mode_name_text);
            holder.deviceStatusImage = convertView.findViewById(R.id.devices_status_image);

            holder.deviceStatusText = convertView.findViewById(R.id.device_status_text);
            holder.deviceBatteryText = convertView.findViewById(R.id.devices_battery_text);
            holder.deviceBatteryImage = convertView.findViewById(R.id.home_battery_image_view);
            holder.deviceAddText = convertView.findViewById(R.id.devices_item_add_robot_text);
            holder.statusLayout = convertView.findViewById(R.id.main_device_battery_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Both typefaces are loaded from assets on every bind: regular for the name and add texts,
        // medium for the status text.
        Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/exo2_regular.otf");
        holder.deviceNameText.setTypeface(tf);
        holder.deviceAddText.setTypeface(tf);
        Typeface Tf = Typeface.createFromAsset(mContext.getAssets(), "fonts/exo2_medium.otf");
        holder.deviceStatusText.setTypeface(Tf);

        // This is the trailing cell. It skips all device binding and returns early, and a tap on
        // its add layout calls onAddRobotClick.
        if (position == mList.size()) {
            holder.deviceAddLayout.setVisibility(View.GONE);
            holder.deviceShadowLayout.setVisibility(View.GONE);
            holder.deviceAddLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.i(TAG, "settingLayout onClick : " + position);
                    if (mListener != null) {
                        mListener.onAddRobotClick();
                    }
                }
            });
            return convertView;
        }

        // Visibility is reset here because a recycled view may come from the trailing cell, which
        // hid the shadow layout.
        holder.deviceShadowLayout.setVisibility(View.VISIBLE);
        holder.deviceAddLayout.setVisibility(View.GONE);
        // Here position is below the list size, so getItem returns that exact device.
        Device device = (Device) getItem(position);
        // The listener is re-attached on every bind so the captured position matches the row now
        // shown.
        holder.deviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtils.i(TAG, "deviceLayout onClick : " + position);
                if (mListener != null) {
                    mListener.onItemClick(position);
                }
            }
        });

        holder.deviceNameText.setText(device == null ? "" : device.getAlias());
        // If Utils.getBatteryLevel or the device throws, the error is only logged and the battery
        // image keeps whatever the recycled view last showed.
        try {
            int batteryLevel = Utils.getBatteryLevel(device.getPowerValue());
            setBatteryImage(holder.deviceBatteryImage, batteryLevel);
        } catch (Exception e) {
            Log.e(TAG, "getView: ---- Exception " + e);
        }
        // A default ID of 1 gets the normal background, the arrow and a fully opaque mode image.
        // Any other value gets the disabled background, no arrow and half alpha.
        if (device.getDefaultID() == 1) {
            holder.deviceLayout.setBackgroundResource(R.drawable.shape_background_robot_list_conner);
            holder.deviceSelectImage.setImageResource(R.drawable.ic_arrowr_grey);
            holder.deviceModeText.setAlpha(1.0f);
        } else {
            holder.deviceLayout.setBackgroundResource(R.drawable.shape_background_robot_list_conner_disable);
            holder.deviceSelectImage.setImageResource(0);
            holder.deviceModeText.setAlpha(0.5f);
        }

        // Status 1 shows the connected text with the status icon and no background on the status
        // layout. Anything else shows the connect prompt, hides the icon and sets the connect
        // background.
        if (device.getStatus() == 1) {
            holder.deviceStatusText.setText(R.string.devices_select_connected);
            holder.deviceStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.deviceStatusImage.setVisibility(View.VISIBLE);
            holder.statusLayout.setBackgroundResource(0);
        } else {
            holder.deviceStatusText.setText(R.string.devices_select_connect);
            holder.deviceStatusText.setTextColor(mContext.getResources().getColor(R.color.white));
            holder.deviceStatusImage.setVisibility(View.GONE);
            holder.statusLayout.setBackgroundResource(R.drawable.shape_background_robot_connect);
        }

        holder.deviceImage.setImageResource(R.drawable.ic_robot_4690);

        return convertView;
    }

    /**
     * Maps a raw power value to a level from 0 to 4: subtract 100, clamp to 0..100, then divide by
     * 25 and round up. For example, 175 gives 75 and then 3; 101 gives 1 and ceil(0.04) is 1; 90
     * clamps to 0.
     */
    private int getBattery(Device mDevice) {
        int level = mDevice.getPowerValue() - 100;
        if (level < 0) level = 0;
        if (level > 100) level = 100;
        return (int) Math.ceil(level / 25f);
    }

    /**
     * Levels 0 and 1 share the lowest icon. Any value above 3, including unexpected ones, shows
     * the fourth icon.
     */
    private void setBatteryImage(ImageView deviceBatteryImage, int batteryLevel) {
        switch (batteryLevel) {
            case 0:
            case 1:
                deviceBatteryImage.setImageResource(R.drawable.ic_bat_lvl_1);
                break;
            case 2:
                deviceBatteryImage.setImageResource(R.drawable.ic_bat_lvl_2);
                break;
            case 3:
                deviceBatteryImage.setImageResource(R.drawable.ic_bat_lvl_3);
                break;
            default:
                deviceBatteryImage.setImageResource(R.drawable.ic_bat_lvl_4);
                break;

        }
    }

    public int getDeleteDeviceIndex() {
        return mCurrentIndex;
    }


    public void setOnItemActionListener(OnItemActionListener listener) {
        this.mListener = listener;
    }

    /**
     * onItemClick receives the position of a device cell in the adapter, and onAddRobotClick is
     * raised from the trailing cell.
     */
    public interface OnItemActionListener {
        void onItemClick(int position);

        void onItemSelect(int position);

        void onAddRobotClick();
    }

    /**
     * Caches the child views found once per inflated cell, so recycled cells skip findViewById.
     */
    class ViewHolder {
        RelativeLayout deviceLayout, settingLayout, deviceShadowLayout, deviceAddLayout;
        RelativeLayout statusLayout;
        ImageView deviceModeText;
        ImageView deviceStatusImage, deviceBatteryImage;
        TextView deviceStatusText, deviceBatteryText, deviceAddText;
        ImageView deviceImage, deviceSelectImage;
        TextView deviceNameText;
    }
}
