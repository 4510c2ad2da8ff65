/*
 * Builds a dimmed dialog, centred and as wide as the screen, that shows a start name, a target
 * name and a message, with a close icon. Empty or null arguments leave the layout's own texts in
 * place. Callers attach click listeners to the start and target labels and then call show(). The
 * dialog closes on the close icon, the back key or a touch outside it.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;

/**
 * 手动切换起点和终点的提示
 */
public final class ConfirmCenterDialog {
    private Context context;//上下文对象弹框
    private View contentView;//弹框
    private Dialog dialog;//弹框

    private TextView startRegionText,contentText,targetRegionText;
    private final ImageView closeButton;

    private String content;
    /**
     * The message is kept in a field so that show() can apply it again each time.
     */
    public ConfirmCenterDialog(Context context, String startName,String endName,String content) {
        this.context = context;
        this.content = content;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_confirm_center, null);
        startRegionText = (TextView) contentView.findViewById(R.id.tv_start_region);
        contentText = (TextView) contentView.findViewById(R.id.tv_content);
        targetRegionText = (TextView) contentView.findViewById(R.id.tv_target_region);
        // TextUtils.isEmpty is true for null and for zero-length strings, so neither replaces the
        // layout's default label.
        if (!TextUtils.isEmpty(startName)){
            startRegionText.setText(startName);
        }
        if (!TextUtils.isEmpty(endName)){
            targetRegionText.setText(endName);
        }
        if (!TextUtils.isEmpty(content)){
            contentText.setText(content);
        }

        closeButton = (ImageView) contentView.findViewById(R.id.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        dialog = new Dialog(context, R.style.EpathDialogDimEnabled);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);

        Window dialogWindow = dialog.getWindow();
        //需要适配XML中定义的 缝隙
        dialogWindow.getDecorView().setPadding(20,20,20,20);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);

        //点击物理按钮返回键(真机)优先，其次是点击空白区域消失
        dialog.setCancelable(true);
    }


    /**
     * Besides attaching the listener, this closes the dialog if it is showing. When it is not
     * showing, dismiss() does nothing.
     */
    public final void setStartRegionListener(View.OnClickListener listener){
        startRegionText.setOnClickListener(listener);
        dismiss();
    }
    public final void setTargetRegionListener(View.OnClickListener listener){
        targetRegionText.setOnClickListener(listener);
        dismiss();
    }

    public final void show() {
        // Calling show() while the dialog is already visible has no effect.
        if (dialog.isShowing()) return;


        // The stored message is written again before each show.
        if (!TextUtils.isEmpty(content)){
            contentText.setText(content);
        }

        dialog.show();
    }

    public final void dismiss() {
        // Both checks make repeated or early calls harmless.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
