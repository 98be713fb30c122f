/*
 * Walks the user through four setup pages that share one layout and are shown one at a time. At
 * the end it opens ActivityDeviceWifiConfig with the typed robot name and the connect_mode
 * received at creation. Next and back move one page by hiding every page with resetlayout and
 * showing the neighbouring one, and they also update the button label and the title icon. The last
 * page rejects names that containsEmoji flags. The reset tip line places two icons into its text
 * with image spans.
 */
package com.quadanex.cleanrobot.ui.device;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadanex.cleanrobot.R;
import com.quadanex.cleanrobot.ui.BaseActivity;
import com.quadanex.cleanrobot.ui.login.ActivityHelp;
import com.quadanex.cleanrobot.utils.RobotToast;
import com.quadanex.cleanrobot.view.CenterAlignImageSpan;

/** 开始设备配置 - 引导页面 */
public class ActivityDeviceAddGuide extends BaseActivity {

    private LinearLayout mPagerLayout1, mPagerLayout2, mPagerLayout3, mPagerLayout4;

    private Button mNextButton;

    private ImageView mBackImage, mHelpImage;

    private TextView mResetTip;

    private EditText mDeviceNameEditText;

    /**
     * Read in onCreate and used only when the last page launches Wi-Fi setup; it stays 0 when no
     * extra is given.
     */
    private int mConnectMode = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 取出 connectMode
        Intent intent = getIntent();
        if (intent != null) {
            mConnectMode = intent.getIntExtra("connect_mode", 0);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        setContentView(R.layout.activity_device_add_guide);
        mPagerLayout1 = (LinearLayout) findViewById(R.id.device_add_rl_page_1);
        mPagerLayout2 = (LinearLayout) findViewById(R.id.device_add_rl_page_2);
        mPagerLayout3 = (LinearLayout) findViewById(R.id.device_add_rl_page_3);
        mPagerLayout4 = (LinearLayout) findViewById(R.id.device_add_rl_page_4);

        mBackImage = (ImageView) findViewById(R.id.title_back);
        mHelpImage = (ImageView) findViewById(R.id.device_add_help_image);
        mDeviceNameEditText = (EditText) findViewById(R.id.device_add_edit_device_name);
        mNextButton = (Button) findViewById(R.id.device_add_next_button);
        mResetTip = (TextView) findViewById(R.id.device_add_tv_reset_tip);
        mResetTip.setText(getSpannableString());
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        mBackImage.setOnClickListener(this);
        mHelpImage.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.title_back:
                onBackPressed();
                break;
            case R.id.device_add_help_image:
                startActivity(new Intent(this, ActivityHelp.class));
                break;
            case R.id.device_add_next_button:
                // The checks run from page 1 to page 4 and the first visible page wins; if no page
                // is visible, Next does nothing.
                if (mPagerLayout1.getVisibility() == View.VISIBLE) {
                    resetlayout();
                    // Leaving page 1 turns the title icon into a back arrow, and onBackPressed
                    // restores the profile icon on the way back.
                    mBackImage.setImageResource(R.drawable.ic_back_blue);
                    mPagerLayout2.setVisibility(View.VISIBLE);
                    mNextButton.setText(getString(R.string.device_connect_button_continue));
                } else if (mPagerLayout2.getVisibility() == View.VISIBLE) {
                    resetlayout();
                    mPagerLayout3.setVisibility(View.VISIBLE);
                    mNextButton.setText(getString(R.string.device_connect_light_done));
                } else if (mPagerLayout3.getVisibility() == View.VISIBLE) {
                    mNextButton.setText(getString(R.string.device_connect_button_continue));
                    resetlayout();
                    mPagerLayout4.setVisibility(View.VISIBLE);
                } else if (mPagerLayout4.getVisibility() == View.VISIBLE) {
                    resetlayout();
                    // Page 4 is shown again right after the reset, so the user stays on it,
                    // including when the name below is rejected.
                    mPagerLayout4.setVisibility(View.VISIBLE);
                    String deviceName = mDeviceNameEditText.getText().toString();
                    // One rejected character shows a toast and returns before the Wi-Fi screen
                    // opens.
                    if (containsEmoji(deviceName)){
                        RobotToast.getInstance().show(mContext
                                .getString(R.string.setting_device_name_not_support));
                        return;
                    }
                    // 去wifi配网页面 携带机器名称RobotName
                    Intent intent = new Intent(this, ActivityDeviceWifiConfig.class);
                    intent.putExtra("RobotName", mDeviceNameEditText.getText().toString());
                    intent.putExtra("connect_mode", mConnectMode);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Scans the UTF-16 chars one by one and returns true at the first char outside the ranges of
     * isEmojiCharacter; null or empty input gives false. For example, U+1F600 is stored as the
     * pair 0xD83D 0xDE00, and 0xD83D lies outside every range, so the result is true, while Latin
     * or CJK text stays within 0x20–0xD7FF and gives false. Control chars other than NUL, tab, LF
     * and CR also give true.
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
     * 判断是否是Emoji
     * @param codePoint    比较的单个字符
     * @return 字符不是Emoji时为true
     */
    private static  boolean isEmojiCharacter(char codePoint) {
        // The gap 0xD800–0xDFFF holds the surrogate halves that encode characters above U+FFFF, so
        // any such character fails this test; 0xFFFE and 0xFFFF fail as well.
        return (codePoint == 0x0) || (codePoint == 0x9) || (codePoint == 0xA) || (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD));
    }

    private SpannableString getSpannableString(){
        String tip1 = mContext.getString(R.string.device_connect_tip);
        String tip2 = mContext.getString(R.string.device_connect_tip_2);
        // The separator is three spaces, a plus and three spaces, and the spans below each replace
        // one of these spaces with an icon.
        String tip3 = tip1 + "   +   " + tip2;
        SpannableString mSpannableString = new SpannableString(tip3);
        Drawable drawableCharging = mContext.getResources().getDrawable(R.drawable.ic_standby_on);
        Drawable drawableCharged = mContext.getResources().getDrawable(R.drawable.ic_home_blue);
        int imageSize = mContext.getResources().getDimensionPixelSize(R.dimen.home_clean_tip_image_size);
        // Each drawable needs bounds before an image span can draw it, and both get the same
        // square size.
        drawableCharging.setBounds(0, 0, imageSize, imageSize);
        drawableCharged.setBounds(0, 0, imageSize, imageSize);
        CenterAlignImageSpan spanCharging = new CenterAlignImageSpan(drawableCharging);
        CenterAlignImageSpan spanCharged = new CenterAlignImageSpan(drawableCharged);
        // With tip1 of length n, index n+1 is the middle space before the plus; for n = 4, the
        // standby icon sits at index 5.
        mSpannableString.setSpan(spanCharging, tip1.length() + 1, tip1.length() + 2, 1);

        // The plus is at n+3 and index n+5 is the middle space after it, so for n = 4 the home
        // icon sits at index 9 and the plus stays visible between the two icons.
        mSpannableString.setSpan(spanCharged, tip1.length() + 5, tip1.length() + 5 + 1, 1);
        return mSpannableString;
    }

    /**
     * Callers show one page right after this call, which keeps at most one page visible.
     */
    private void resetlayout() {
        mPagerLayout1.setVisibility(View.GONE);
        mPagerLayout2.setVisibility(View.GONE);
        mPagerLayout3.setVisibility(View.GONE);
        mPagerLayout4.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Steps back one page and restores the labels Next set for that page; the activity closes
        // only from page 1 or when no page is visible. The title back image also calls this
        // method.
        if (mPagerLayout4.getVisibility() == View.VISIBLE) {
            resetlayout();
            mPagerLayout3.setVisibility(View.VISIBLE);
            mNextButton.setText(getString(R.string.device_connect_light_done));
        } else if (mPagerLayout3.getVisibility() == View.VISIBLE) {
            resetlayout();
            mPagerLayout2.setVisibility(View.VISIBLE);
            mNextButton.setText(getString(R.string.device_connect_button_continue));
        } else if (mPagerLayout2.getVisibility() == View.VISIBLE) {
            resetlayout();
            mPagerLayout1.setVisibility(View.VISIBLE);
            mBackImage.setImageResource(R.drawable.ic_profile_blue);
            mNextButton.setText(getString(R.string.device_connect_start_configure));
        } else {
            super.onBackPressed();
        }
    }
}
