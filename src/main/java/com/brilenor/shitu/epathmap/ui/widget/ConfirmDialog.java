/*
 * Wraps an AlertDialog with a title and a confirm button, plus an optional cancel button. Each
 * constructor builds the dialog and shows it at once, so creating an instance displays it. The
 * caller's listeners handle the button presses.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.brilenor.shitu.epathmap.R;

/**
 * 确定取消弹框
 */
public final class ConfirmDialog {
    private AlertDialog dialog;//弹框

    /**
     * 构造确定取消弹框
     * @param context                           上下文对象
     * @param title                             标题
     * @param positiveListener                  确定的回调
     * @param negativeListener                  取消的回调
     */
    public ConfirmDialog(Context context, String title, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        // setCancelable(false) means the back key and outside touches do not close this form, so
        // the user must press one of the two buttons.
        this.dialog = (new AlertDialog.Builder(context))
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(R.string.epath_confirm, positiveListener)
                .setNegativeButton(R.string.epath_cancel, negativeListener).show();
    }


    /**
     * 检查弹框是否展示
     * @return true，展示；false，不展示
     */
    public final boolean isShowing() {
        // dialog is set by both constructors, so it is never null here.
        return this.dialog.isShowing();
    }

    /**
     * 构造确定弹框
     * @param context                           上下文对象
     * @param title                             标题
     * @param positiveListener                  确定的回调
     */
    public ConfirmDialog(Context context, String title, DialogInterface.OnClickListener positiveListener) {
        // This confirm-only form keeps the builder's default cancelability, so the back key can
        // close it.
        this.dialog = (new AlertDialog.Builder(context))
                .setTitle(title)
                .setPositiveButton(R.string.epath_confirm, positiveListener).show();
    }

    /**
     * 取消弹框
     */
    public final void dismiss() {
        // This dismisses the dialog without checking whether it is showing.
        if (this.dialog != null) {
            this.dialog.dismiss();
        }

    }

}
