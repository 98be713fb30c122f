/*
 * Lets the user rename the currently selected robot. Save trims and checks the typed name, keeps
 * it in mPendingName and sends a native request with code 2023 that holds the device id and the
 * name. The reply arrives later through NetMessage with the same code. On a zero result, the
 * cached alias and the matching entry in BridgeService.sDevices are updated and the fragment pops
 * itself; any other result shows a failure toast. The edit field starts with AppCache.alia, typing
 * hides the error tip, and focus changes swap the field's background.
 */
package com.quadanex.cleanrobot.ui.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.quadanex.cleanrobot.BridgeService;
import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.bean.Device;
import com.quadanex.cleanrobot.nativecaller.NativeCallerImpl;
import com.quadanex.cleanrobot.utils.AppCache;
import com.quadanex.cleanrobot.utils.RobotToast;

import java.util.ArrayList;

public class RobotNameFragment extends BaseFragment {
    private ImageView mBackImage;
    private TextView mTitleText;
    private ImageView mSaveImageView;
    private EditText mNameEditText;
    private ImageView mClearImage;
    private FragmentManager mFragmentManager;
    private TextView mErrorTipTextView;
    private RelativeLayout mEditLayout;
    /**
     * Name sent with the last rename request. It is read on the UI thread when the reply arrives,
     * so it must be set before the native call is made.
     */
    private String mPendingName;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFragmentManager = getChildFragmentManager();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_robot_name, container, false);
        initView(rootView);
        setListeners();
        return rootView;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back:
                // popBackStackImmediate returns false when this manager's back stack has nothing
                // to pop, and then the whole activity is closed instead.
                if (!getFragmentManager().popBackStackImmediate()) {
                    getActivity().finish();
                }
                break;
            case R.id.setting_save_image:
                saveModifyPassword();
                break;
            case R.id.setting_image_clear:
                mNameEditText.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public void NetMessage(int type, final int result, String topic, byte[] data, int datalen) {
        super.NetMessage(type, result, topic, data, datalen);
        // Without a response object there is no result to read, so the message is ignored.
        if (mResponse == null) {
            return;
        }
        // 2023: response to the rename-device request
        if (type == 2023) {
            // Read here, on the calling thread, so the posted runnable uses this reply's result
            // and not whatever mResponse holds by the time it runs.
            final int renameResult = mResponse.getResult();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs later on the UI thread. On a zero result, the alias is taken from the
                    // name that was sent in the request.
                    if (renameResult == 0) {
                        AppCache.alia = mPendingName;
                        // Keeps the shared device list in step with the new alias. Only the first
                        // device whose id equals AppCache.did is changed, and nothing happens if
                        // no device matches.
                        for (Device device : BridgeService.sDevices) {
                            if (AppCache.did == device.getDevid()) {
                                device.setAlias(AppCache.alia);
                                break;
                            }
                        }
                        getFragmentManager().popBackStack();
                        RobotToast.getInstance().show(mContext.getString(R.string.setting_device_name_succ));
                    } else {
                        RobotToast.getInstance().show(mContext.getString(R.string.setting_device_name_failed));
                    }
                }
            });

        }
    }

    private void initView(View rootView) {
        mBackImage = (ImageView) rootView.findViewById(R.id.title_back);
        mTitleText = (TextView) rootView.findViewById(R.id.title_name);
        mSaveImageView = (ImageView) rootView.findViewById(R.id.setting_save_image);
        mClearImage = (ImageView) rootView.findViewById(R.id.setting_image_clear);
        mNameEditText = (EditText) rootView.findViewById(R.id.setting_edit_device_name);
        mErrorTipTextView = (TextView) rootView.findViewById(R.id.setting_error_tip);
        mEditLayout = (RelativeLayout) rootView.findViewById(R.id.setting_edit_device_name_layout);

        mTitleText.setText(mContext.getString(R.string.setting_device_name));
        // Starts the field with the current alias so the user edits the existing name.
        mNameEditText.setText(AppCache.alia);
    }

    private void setListeners() {
        mBackImage.setOnClickListener(this);
        mSaveImageView.setOnClickListener(this);
        mClearImage.setOnClickListener(this);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears and hides the error tip.
                updateErrorTipView("");
            }
        };
        mNameEditText.addTextChangedListener(textWatcher);
        mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner_focused));
                } else {
                    mEditLayout.setBackground(getResources().getDrawable(R.drawable.shape_background_corner));
                }
            }
        });
    }

    /**
     * An empty or null message hides the tip, and any other text shows it.
     */
    private void updateErrorTipView(String Message) {
        if (TextUtils.isEmpty(Message)) {
            mErrorTipTextView.setVisibility(View.GONE);
        } else {
            mErrorTipTextView.setVisibility(View.VISIBLE);
        }
        mErrorTipTextView.setText(Message);
    }

    private void saveModifyPassword() {
        // Leading and trailing whitespace is dropped, so a name made only of spaces counts as
        // empty.
        String name = mNameEditText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            RobotToast.getInstance().show(mContext.getString(R.string.setting_device_name_null));
            return;
        }
        if (containsEmoji(name)) {
            RobotToast.getInstance().show(mContext.getString(R.string.setting_device_name_not_support));
            return;
        }
        // The parameter order is device id first, then the new name. The id is turned into a
        // string by concatenation.
        ArrayList params = NativeCallerImpl.getInstance().getListParams();
        params.add(AppCache.did + "");
        mPendingName = name;
        params.add(name);
        NativeCallerImpl.getInstance().invokeNative(getActivity(), 2023, params);
    }

    /**
     * Returns false for null or empty input. Otherwise it returns true as soon as one char falls
     * outside the ranges accepted by isEmojiCharacter. For "Robot 1" every char lies in
     * 0x20–0xD7FF, so the result is false. An emoji outside the Basic Multilingual Plane is stored
     * as two surrogate chars in 0xD800–0xDFFF, which no range covers, so the first of those chars
     * returns true. Control chars other than tab, line feed and carriage return are also rejected.
     */
    public static boolean containsEmoji(String source) {
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            if (!isEmojiCharacter(codePoint)) { //如果不能匹配,则该字符是Emoji表情
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for NUL, tab, line feed, carriage return, 0x20–0xD7FF and 0xE000–0xFFFD. It
     * returns false for other control chars, the surrogate range and chars above 0xFFFD.
     */
    private static boolean isEmojiCharacter(char codePoint) {
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) ||
                (codePoint == 0xD) || ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD));
    }
}
