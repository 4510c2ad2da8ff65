/*
 * Lets the user edit a name in a bottom dialog prefilled with the given value. Finish rejects
 * blank or whitespace-only text with a toast; otherwise it passes the untrimmed text to onConfirm
 * before dismissing. The close icon dismisses and then calls onCancel. dismiss empties the field,
 * so showing the same instance again starts blank rather than with the original name.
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
import android.widget.EditText;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.KeyboardUtils;
import com.shitu.location.epathmap.utils.T;

public final class ShareNameDialog {
    private Dialog dialog;
    private EditText nameEdit;
    private View contentView;
    private Context context;

    public ShareNameDialog(Context context, String name, NameDialogListener nameDialogListener) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_loc_share_name, null);
        nameEdit = contentView.findViewById(R.id.et_name);
        nameEdit.setText(name);
        // Puts the cursor after the prefilled name; skipped for null, which has no length.
        if (name != null)
            nameEdit.setSelection(name.length());
        // Dismiss runs before onCancel, so the listener sees the dialog closed and the field
        // cleared.
        contentView.findViewById(R.id.iv_close).setOnClickListener(view -> {
            dismiss();
            nameDialogListener.onCancel();
        });
        contentView.findViewById(R.id.tv_finish).setOnClickListener(view -> {
            // Only the emptiness test uses the trimmed copy: "  Ann " is confirmed with its
            // spaces, while "   " gets the toast and the dialog stays open.
            final String trim = nameEdit.getText().toString();
            if (TextUtils.isEmpty(trim.trim())) {
                T.showShort(R.string.epath_empty_content);
            } else {
                nameDialogListener.onConfirm(trim);
                dismiss();
            }
        });
        dialog = new Dialog(context, R.style.EpathDialogBottom);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        window.setGravity(Gravity.BOTTOM);
        dialog.setCancelable(false);
    }

    public final void show() {
        // Ignored while already showing; otherwise the keyboard is requested for the name field
        // before the dialog appears.
        if (dialog.isShowing()) {
            return;
        }
        KeyboardUtils.openKeybord(context, nameEdit);
        dialog.show();
    }

    public final void dismiss() {
        if (dialog!=null&&dialog.isShowing()) {
            nameEdit.setText("");
            KeyboardUtils.closeKeybord(context, nameEdit);
            dialog.dismiss();
        }
    }

    public interface NameDialogListener {
        void onCancel();

        void onConfirm(String name);
    }
}
