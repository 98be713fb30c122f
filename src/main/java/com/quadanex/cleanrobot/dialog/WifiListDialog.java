/*
 * Builds a dialog from the dialog_wifi_list layout: a list of network names above two buttons. The
 * constructor only stores the activity and the list, and builder() finds the views and creates the
 * Dialog, so every setter needs builder() to have run. The caller changes the list in place, then
 * calls notifyDataSetChanged() to redraw the rows. A null listener on any setter still closes the
 * dialog.
 */
package com.quadanex.cleanrobot.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.quadanex.cleanrobot.R;

import java.util.List;

/**
 * Lists the robot networks found by a scan so the user picks one. builder() must run first. The
 * rows show the given list as it is at each notifyDataSetChanged(), in its order, so a tapped
 * position indexes that list. A row tap and both buttons close the dialog before their listener
 * runs; the back key does not close it.
 */
public class WifiListDialog {

    private Activity mActivity;
    private Dialog mDialog;
    /**
     * The list is not copied: the adapter made in builder() reads this same object, so edits to it
     * show once notifyDataSetChanged() runs.
     */
    private List<String> mSsidList;
    private LinearLayout mLinearLayout;
    private ListView mListView;
    private ArrayAdapter<String> mAdapter;
    private Button mNegativeButton;
    private Button mPositiveButton;

    public WifiListDialog(Activity tActivity, List<String> ssidList) {
        mActivity = tActivity;
        mSsidList = ssidList;
    }

    public WifiListDialog builder() {
        View inflate = LayoutInflater.from(mActivity).inflate(R.layout.dialog_wifi_list, null);
        mLinearLayout = (LinearLayout) inflate.findViewById(R.id.dialog_wifi_list_layout);
        mListView = (ListView) inflate.findViewById(R.id.dialog_wifi_list_view);
        mNegativeButton = (Button) inflate.findViewById(R.id.dialog_negative_button);
        mPositiveButton = (Button) inflate.findViewById(R.id.dialog_positive_button);
        // Each row is one TextView with the string at that index, in list order.
        mAdapter = new ArrayAdapter<>(mActivity, android.R.layout.simple_list_item_1, mSsidList);
        mListView.setAdapter(mAdapter);
        mDialog = new Dialog(mActivity, R.style.AlertDialogStyle);
        mDialog.setContentView(inflate);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setCancelable(false);
        int width = mActivity.getResources().getDimensionPixelOffset(R.dimen.dialog_width);
        // The panel is fixed at dialog_width pixels wide, while its height follows the list and
        // the buttons.
        mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT));

        return this;
    }

    /**
     * The button asks for a new scan.
     */
    public WifiListDialog setPositiveButton(final View.OnClickListener listener) {
        // The button keeps its layout text, because no text is set here.
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    public WifiListDialog setNegativeButton(final View.OnClickListener listener) {
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        return this;
    }

    /**
     * The position passed on indexes mSsidList as it stood at the last redraw, so edit the list
     * only together with notifyDataSetChanged().
     */
    public WifiListDialog setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dismiss();
                if (listener != null) {
                    listener.onItemClick(parent, view, position, id);
                }
            }
        });
        return this;
    }

    public void notifyDataSetChanged() {
        // Without this call after an in-place change, the list keeps showing the old rows.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Nothing is shown for a finishing activity.
     */
    public void show() {
        // A null or finishing activity gets no window.
        if (mActivity != null && !mActivity.isFinishing()) {
            mDialog.show();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /**
     * This method is private, so only the wrapped row and button listeners close the dialog;
     * outside code has no way to close it.
     */
    private void dismiss() {
        if (mActivity != null && !mActivity.isFinishing()) {
            mDialog.dismiss();
        }
    }
}
