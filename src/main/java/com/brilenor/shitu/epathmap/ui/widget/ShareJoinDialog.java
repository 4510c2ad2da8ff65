/*
 * Asks the user for a group code in a bottom dialog with a pin entry. Next hands a four-character
 * code to the CodeSubmitListener and closes; otherwise it shows an invalid-code toast and stays
 * open. The close icon and Cancel just close. Every close goes through closeDialog, which clears
 * the pin and hides the keyboard before dismissing, and the caller's dismiss listener then runs.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.DensityUtils;
import com.shitu.location.epathmap.utils.KeyboardUtils;
import com.shitu.location.epathmap.utils.T;

public final class ShareJoinDialog {
    private Dialog dialog;

    private ImageView closeIcon;
    private Pinview pinView;
    private Button cancelButton;
    private Button nextButton;
    private View contentView;
    private Context context;

    public ShareJoinDialog(Context context, final CodeSubmitListener codeSubmitListener, DialogInterface.OnDismissListener onDismissListener) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_loc_share_join, null);
        closeIcon = contentView.findViewById(R.id.iv_close);

        pinView = contentView.findViewById(R.id.pinview);
        cancelButton = contentView.findViewById(R.id.btn_cancel);
        nextButton = contentView.findViewById(R.id.btn_next);

        closeIcon.setOnClickListener(view -> closeDialog());

        cancelButton.setOnClickListener(view -> closeDialog());
        // A null value or one of any other length, say three characters, gets the toast and leaves
        // the dialog open with its input.
        nextButton.setOnClickListener(view -> {
            final String code = pinView.getValue();
            // group codes are exactly four characters long
            if (code != null && code.length() == 4) {
                // The listener runs before the pin is cleared, while the dialog is still showing.
                codeSubmitListener.onClick(code);
                closeDialog();
            } else {
                T.showShort(R.string.epath_invalid_groupId);
            }
        });

        dialog = new Dialog(context,R.style.EpathDialogCommon);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        int margin = DensityUtils.dp2px(context, 16);
        // 16 dp padding on the left, right and bottom keeps the sheet off those screen edges; the
        // top has none.
        dialogWindow.getDecorView().setPadding(margin, 0, margin, margin);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);
        // Not cancelable, so back does not close it; only closeDialog does.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(onDismissListener);
    }

    public final void show() {
        if (dialog!=null&&dialog.isShowing()){
            return;
        }
        KeyboardUtils.openKeybord(context, pinView);
        dialog.show();
    }

    /**
     * Does nothing unless showing, so a second close neither clears again nor triggers the dismiss
     * listener twice.
     */
    private void closeDialog() {
        if (dialog!=null&&dialog.isShowing()) {
            pinView.clearValue();
            KeyboardUtils.closeKeybord(context, pinView);
            dialog.dismiss();
        }
    }

    public interface CodeSubmitListener {
        void onClick(String code);
    }
}
