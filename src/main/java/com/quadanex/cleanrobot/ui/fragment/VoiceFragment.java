/*
 * Controls the robot's voice prompts: an on/off switch and a volume seek bar. The starting state
 * comes from the "cleanRobot" preferences. Each user change is sent at once as command 3027
 * through NativeCallerImpl.invokeNative, tagged "3" for on/off and "4" for volume. The preferences
 * change only when a 3027 reply has result 0. In that case the current switch and bar values are
 * both saved, so a nonzero result leaves the cache as it was while the controls keep the new
 * values.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrorix.v2.utils.LogUtils;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.SharedPreferenceUtil;

import java.util.List;

public class VoiceFragment extends BaseFragment {
    private static final String TAG = VoiceFragment.class.getSimpleName();


    private ImageView mBackImage;
    private TextView mTitleText;
    private RelativeLayout mActiveSwitchLayout;
    private LinearLayout mSeekBarLayout;
    private Switch mActiveSwitch;
    private SeekBar mVoiceSeekBar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_voice, container, false);
        initView(view);
        setListeners();
        initData();
        return view;
    }

    private void initView(View view) {
        mBackImage = (ImageView) view.findViewById(R.id.title_back);
        mTitleText = (TextView) view.findViewById(R.id.title_name);
        mActiveSwitchLayout = (RelativeLayout) view.findViewById(R.id.setting_active_switch_layout);
        mActiveSwitch = (Switch) view.findViewById(R.id.setting_active_switch);
        mVoiceSeekBar = (SeekBar) view.findViewById(R.id.setting_voice_seek_bar);
        mSeekBarLayout = (LinearLayout) view.findViewById(R.id.setting_voice_seek_bar_layout);
        mTitleText.setText(mContext.getString(R.string.setting_voice));
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mActiveSwitchLayout.setOnClickListener(this);
        mVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The bar is zero-based but the volume sent is one-based. Releasing at progress 2
                // sends "3".
                int progress = seekBar.getProgress() + 1;
                LogUtils.i(TAG, "onStopTrackingTouch : " + progress);
                List<String> list2 = NativeCallerImpl.getInstance().getListParams();
                // item 4: volume level
                list2.add("4");
                list2.add(progress + "");
                NativeCallerImpl.getInstance().invokeNative(mActivity, 3027, list2);
            }
        });

    }

    private void initData() {
        // A missing value defaults to 1, so voice counts as on until something else is cached.
        int voiceMode = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "voiceMode", 1);
        // Undoes the +1 mapping. A cached volume of 1 gives progress 0, and a cached 0 or less is
        // clamped to 0.
        int progress = SharedPreferenceUtil.getFromCache(mContext, "cleanRobot", "volume", 1) - 1;
        if (progress < 0) {
            progress = 0;
        }
        // The switch, the bar's enabled state and the bar's visibility all follow voiceMode == 1;
        // any other value shows voice as off.
        mActiveSwitch.setChecked(voiceMode == 1);
        mVoiceSeekBar.setEnabled(voiceMode == 1);
        mVoiceSeekBar.setProgress(progress);
        if (voiceMode == 1) {
            mSeekBarLayout.setVisibility(View.VISIBLE);
        } else {
            mSeekBarLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.setting_active_switch_layout:
                // The click lands on the surrounding layout, so setVoiceStatus flips the switch
                // itself rather than reading a change made by the switch.
                setVoiceStatus();
                break;
            default:
                break;
        }
    }


    @Override
    public void NetMessage(int cmd, int requestId, String status, byte[] buffer, int length) {
        super.NetMessage(cmd, requestId, status, buffer, length);
        if (mResponse == null) {
            return;
        }
        switch (cmd) {
            case 3027:
                if (mResponse.getResult() == 0) {
                    // Both values come from the current widget state, not from the reply. A
                    // successful reply to either the on/off or the volume request therefore stores
                    // both.
                    int voiceMode = mActiveSwitch.isChecked() ? 1 : 0;
                    int progress = mVoiceSeekBar.getProgress() + 1;
                    SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "voiceMode", voiceMode);
                    SharedPreferenceUtil.saveToCache(mContext, "cleanRobot", "volume", progress);
                }
                break;
            default:
                break;
        }
    }


    /**
     * 设置声音提醒
     */
    private void setVoiceStatus() {
        boolean status = mActiveSwitch.isChecked();
        // The switch is flipped and the UI updated before the request goes out, so the controls
        // change even before any reply.
        status = !status;
        mActiveSwitch.setChecked(status);
        mVoiceSeekBar.setEnabled(status);
        if (status) {
            mSeekBarLayout.setVisibility(View.VISIBLE);
        } else {
            mSeekBarLayout.setVisibility(View.GONE);
        }
        List<String> list = NativeCallerImpl.getInstance().getListParams();
        // item 3: voice on/off
        list.add("3");
        // Sends "1" for on and "0" for off, the same encoding that initData reads back from the
        // voiceMode cache.
        list.add(status ? 1 + "" : 0 + "");
        NativeCallerImpl.getInstance().invokeNative(mActivity, 3027, list);
    }


}
