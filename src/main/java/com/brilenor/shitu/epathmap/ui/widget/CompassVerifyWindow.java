/*
 * Shows a full-screen popup anchored at the bottom, holding a compass view and an exit button.
 * show() records the caller's status bar mode and darkens the status bar. Closing the window
 * through the exit button, dismiss() or the back key restores a status bar colour chosen by that
 * mode. updateCompass() passes new angles to the compass and redraws it, but only while the popup
 * is visible. The context must be an Activity, because it is cast for the status bar calls and the
 * window focus check.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.utils.StatusBarUtils;
import com.shitu.location.epathmap.utils.DensityUtils;
import com.shitu.location.epathmap.utils.L;

import java.util.List;

/**
 * 指南针校正弹框组件
 */
public final class CompassVerifyWindow {
    private LinearLayout verifyLayout;//校正指南针LinearLayout
    private Button exitButton;//退出的button
    private CompassView compassView; //指南针View
    private View contentView;//指南针contentView

    private PopupWindow popupWindow;
    private Context context;
    private int statusBarMode;
    private boolean pendingFlag = false;

    /**
     * 构造指南针
     *
     * @param context 上下文
     */
    public CompassVerifyWindow(Context context) {
        this.context = context;
        this.contentView = LayoutInflater.from(context).inflate(R.layout.dialog_vertify_compass, null);
        this.verifyLayout = (LinearLayout) contentView.findViewById(R.id.ll_verifyCompass);
        this.compassView = (CompassView) contentView.findViewById(R.id.compas_view);
        this.exitButton = (Button)contentView.findViewById(R.id.bt_exit);

        this.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // The popup is sized to the full screen width and height and is focusable (the last
        // argument), so it receives the back key.
        popupWindow = new PopupWindow(contentView, DensityUtils.getScreenWidth(context), DensityUtils.getScreenHeight(context), true);
        // Touches outside the popup do not close it.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.EpathDialogBottom);
        // The back key closes the window without dismiss(), so the colour is restored here too.
        popupWindow.setOnDismissListener(() -> StatusBarUtils.setStatusBarColor((Activity) context,
                context.getResources().getColor(statusBarMode == 0 || statusBarMode == 1
                        ? R.color.colorPrimaryDark : R.color.colorPrimaryTranslucent)));
    }

    /**
     * 显示
     * @param parent         父View
     * @param statusBarMode  当前状态栏模式
     */
    public final void show(View parent, int statusBarMode) {
        try {
            // The mode is stored before the early-return checks, so a later close uses the newest
            // mode even when this call shows nothing.
            this.statusBarMode = statusBarMode;
            // The call does nothing if the popup is already showing or there is no parent to
            // anchor to.
            if (popupWindow == null || popupWindow.isShowing() || parent == null) return;
            // The popup is shown only while the activity window has focus; otherwise the call does
            // nothing.
            if(((Activity) context).hasWindowFocus()){
                popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
                // Darkens the status bar while shown. Closing the window restores it.
                StatusBarUtils.setStatusBarColor((Activity) context,context.getResources().getColor(R.color.tvBlack2));
            }
        } catch (WindowManager.BadTokenException e) {
            // A BadTokenException means the parent's window token is no longer usable. It is
            // logged and the call returns without showing.
            L.e("发现异常", e.toString());
            return;
        }

    }

    public final void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            // Modes 0 and 1 restore colorPrimaryDark and any other mode restores
            // colorPrimaryTranslucent. This is the same choice the dismiss listener makes.
            if (statusBarMode == 0 || statusBarMode == 1) {
                StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.colorPrimaryDark));
            } else {
                StatusBarUtils.setStatusBarColor((Activity) context, context.getResources().getColor(R.color.colorPrimaryTranslucent));
            }
            // Dismissing also runs the dismiss listener set in the constructor.
            popupWindow.dismiss();
        }
    }

    /**
     * 更新指南针控件
     * @param southAngle                南方角度
     * @param currentAngle              当前角度
     * @param repairedBaseStationAngle  已修复的基站角度
     */
    public final void updateCompass(float southAngle, float currentAngle, List<Integer> repairedBaseStationAngle){
        // Calls made while the popup is hidden are dropped, so the compass shows only angles sent
        // after show().
        if (popupWindow != null && popupWindow.isShowing()) {
            compassView.setSouth(southAngle,currentAngle,repairedBaseStationAngle);
            // invalidate() schedules a redraw so the new angles appear.
            compassView.invalidate();
        }
    }
}
