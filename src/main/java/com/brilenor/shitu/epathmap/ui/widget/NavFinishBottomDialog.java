/*
 * Shows a full-width dialog at the bottom of the screen when navigation ends. It lists start and
 * end, distance and minutes, and collects a star rating, up to four preset comments and free text.
 * The rating listener keeps score and the label text in step with the bar, and checkbox changes
 * add or remove each box's comment string in selectedComments. The close and upload clicks go only
 * to the caller's listeners and do not close the dialog. Closing takes a call to dismiss, which
 * resets every input before hiding.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.shitu.location.epathmap.utils.L;

import java.util.ArrayList;

public final class NavFinishBottomDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private Dialog dialog;

    private CheckBox commentBox1, commentBox2, commentBox3, commentBox4;

    private EpathRatingBar ratingBar;
    private EditText contentEdit;
    private View contentView;
    private Context context;
    /**
     * Holds the comment label of each checked box, in checking order; a raw list of strings that
     * getSelectedComments hands out directly.
     */
    private ArrayList selectedComments;
    /**
     * Follows the bar: 5 as the bar starts, the user's rating, and 0 once dismiss empties the bar.
     */
    private int score;
    private TextView rateValueText;
    private final TextView uploadButton;
    private TextView startText;
    private TextView endText;
    private TextView distanceText;
    private TextView minutesText;
    private String startLocation;
    private String endLocation;
    private final ImageView closeView;

    public NavFinishBottomDialog(Context context, View.OnClickListener closeClickListener, View.OnClickListener uploadClickListener) {
        this.context = context;
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_nav_finish_bottom, null);
        commentBox1 = contentView.findViewById(R.id.cv_checkBox1);
        commentBox1.setOnCheckedChangeListener(this);
        commentBox2 = contentView.findViewById(R.id.cv_checkBox2);
        commentBox2.setOnCheckedChangeListener(this);
        commentBox3 = contentView.findViewById(R.id.cv_checkBox3);
        commentBox3.setOnCheckedChangeListener(this);
        commentBox4 = contentView.findViewById(R.id.cv_checkBox4);
        commentBox4.setOnCheckedChangeListener(this);

        contentEdit = contentView.findViewById(R.id.tv_content);

        uploadButton = contentView.findViewById(R.id.tv_upload);
        uploadButton.setOnClickListener(uploadClickListener);
        closeView = contentView.findViewById(R.id.iv_close);
        startText = contentView.findViewById(R.id.tv_start);
        endText = contentView.findViewById(R.id.tv_end);
        rateValueText = contentView.findViewById(R.id.tv_rate_value);
        distanceText = contentView.findViewById(R.id.tv_result_distance);
        minutesText = contentView.findViewById(R.id.tv_result_minutes);

        closeView.setOnClickListener(closeClickListener);
        ratingBar = contentView.findViewById(R.id.rc_rate);
        // The bar starts at five stars to match score; the label text is only written once the
        // rating changes.
        ratingBar.setCountSelected(5);
        score = 5;
        // Maps the new rating to a label: ratings 1 to 4 pick their own strings, and any other
        // value, including 5, keeps the highly-recommended default. For a rating of 3 the label
        // becomes the make-persistent-efforts string. The bar is then set to the same count.
        ratingBar.setOnRatingChangeListener(rating -> {
            score = rating;
            L.e("ddd","score+" + score);
            String value = context.getString(R.string.epath_appraise_highly_recommended);
            switch (score) {
                case 1:
                    value = context.getString(R.string.epath_appraise_can_not_bear);
                    break;
                case 2:
                    value = context.getString(R.string.epath_appraise_just_passabler);
                    break;
                case 3:
                    value = context.getString(R.string.epath_appraise_make_persistent_efforts);
                    break;
                case 4:
                    value = context.getString(R.string.epath_appraise_satisfied);
                    break;
            }
            rateValueText.setText(value);
            ratingBar.setCountSelected(score);
        });
        selectedComments = new ArrayList();
        dialog = new Dialog(context,R.style.EpathDialogCommon);

        // The content fills the dialog. The window below is made full width, wrap height and
        // bottom-aligned, with the decor padding removed so the sheet reaches the screen edges.
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setCanceledOnTouchOutside(false);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.BOTTOM);
        // Not cancelable: back does not close it, and with outside touches off as well, only
        // dismiss does.
        dialog.setCancelable(false);
    }

    /**
     * A call while the dialog is already showing is ignored.
     */
    public final void show() {
        if (dialog.isShowing()){
            return;
        }
        dialog.show();
    }

    /**
     * The title is stored as well as shown, so getStartLocation returns the value passed here.
     */
    public final void setStartLocation(String title) {
        startLocation = title;
        startText.setText(title);
    }

    public final String getStartLocation() {
        return startLocation;
    }

    /**
     * Stored like the start location, for getEndLocation.
     */
    public final void setEndLocation(String title) {
        endLocation = title;
        endText.setText(title);
    }

    public final String getEndLocation() {
        return endLocation;
    }

    /**
     * Both strings are shown exactly as given; any units or formatting come from the caller.
     */
    public final void setDistanceAndMinutes(String distance, String minutes) {
        distanceText.setText(distance);
        minutesText.setText(minutes);
    }

    /**
     * The reset runs only while showing. Unchecking the boxes fires onCheckedChanged, which strips
     * their comments from selectedComments. Score drops to 0, so getScore returns 0 after
     * dismissal until the user rates again.
     */
    public final void dismiss() {
        if (dialog!=null&&dialog.isShowing()) {
            ratingBar.setCountSelected(0);
            score = 0;
            commentBox1.setChecked(false);
            commentBox2.setChecked(false);
            commentBox3.setChecked(false);
            commentBox4.setChecked(false);
            contentEdit.setText("");
            dialog.dismiss();
        }
    }

    /**
     * Follows each box's selected state rather than its checked state. A selected box is coloured
     * blue and its comment added only if not already present; otherwise the box is greyed and the
     * comment removed.
     */
    @Override
    public final void onClick(View view) {
        if (view.getId() == R.id.cv_checkBox1) {
            if (commentBox1.isSelected()) {
                commentBox1.setTextColor(context.getResources().getColor(R.color.blue_a1));
                if (!selectedComments.contains(context.getString(R.string.epath_comment1))) {
                    selectedComments.add(context.getString(R.string.epath_comment1));
                }
            } else {
                commentBox1.setTextColor(context.getResources().getColor(R.color.tvGrey));
                selectedComments.remove(context.getString(R.string.epath_comment1));
            }
        } else if (view.getId() == R.id.cv_checkBox2) {
            if (commentBox2.isSelected()) {
                commentBox2.setTextColor(context.getResources().getColor(R.color.blue_a1));
                if (!selectedComments.contains(context.getString(R.string.epath_comment2))) {
                    selectedComments.add(context.getString(R.string.epath_comment2));
                }
            } else {
                commentBox2.setTextColor(context.getResources().getColor(R.color.tvGrey));
                selectedComments.remove(context.getString(R.string.epath_comment2));
            }
        } else if (view.getId() == R.id.cv_checkBox3) {
            if (commentBox3.isSelected()) {
                commentBox3.setTextColor(context.getResources().getColor(R.color.blue_a1));
                if (!selectedComments.contains(context.getString(R.string.epath_comment3))) {
                    selectedComments.add(context.getString(R.string.epath_comment3));
                }
            } else {
                commentBox3.setTextColor(context.getResources().getColor(R.color.tvGrey));
                selectedComments.remove(context.getString(R.string.epath_comment3));
            }
        } else if (view.getId() == R.id.cv_checkBox4) {
            if (commentBox4.isSelected()) {
                commentBox4.setTextColor(context.getResources().getColor(R.color.blue_a1));
                if (!selectedComments.contains(context.getString(R.string.epath_comment4))) {
                    selectedComments.add(context.getString(R.string.epath_comment4));
                }
            } else {
                commentBox4.setTextColor(context.getResources().getColor(R.color.tvGrey));
                selectedComments.remove(context.getString(R.string.epath_comment4));
            }
        }
    }

    /**
     * Shared by all four boxes and dispatched by id: checking colours the box blue and appends its
     * comment, while unchecking greys it and removes one matching entry. CompoundButton only calls
     * this on a real change, so checking, unchecking and checking again leaves one copy.
     */
    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (button.getId() == R.id.cv_checkBox1) {
            if (isChecked) {
                commentBox1.setTextColor(context.getResources().getColor(R.color.blue_a1));
                selectedComments.add(context.getString(R.string.epath_comment1));
            } else {
                commentBox1.setTextColor(context.getResources().getColor(R.color.tvGrey));
                selectedComments.remove(context.getString(R.string.epath_comment1));
            }
        } else if (button.getId() == R.id.cv_checkBox2) {
            if (isChecked) {
                commentBox2.setTextColor(context.getResources().getColor(R.color.blue_a1));
                selectedComments.add(context.getString(R.string.epath_comment2));
            } else {
                selectedComments.remove(context.getString(R.string.epath_comment2));
                commentBox2.setTextColor(context.getResources().getColor(R.color.tvGrey));
            }
        } else if (button.getId() == R.id.cv_checkBox3) {
            if (isChecked) {
                commentBox3.setTextColor(context.getResources().getColor(R.color.blue_a1));
                selectedComments.add(context.getString(R.string.epath_comment3));
            } else {
                commentBox3.setTextColor(context.getResources().getColor(R.color.tvGrey));
                selectedComments.remove(context.getString(R.string.epath_comment3));
            }
        } else if (button.getId() == R.id.cv_checkBox4) {
            if (isChecked) {
                selectedComments.add(context.getString(R.string.epath_comment4));
                commentBox4.setTextColor(context.getResources().getColor(R.color.blue_a1));
            } else {
                commentBox4.setTextColor(context.getResources().getColor(R.color.tvGrey));
                selectedComments.remove(context.getString(R.string.epath_comment4));
            }
        }
    }

    /**
     * Returns the live list, so it changes as boxes are toggled and loses its checked entries when
     * dismiss runs.
     */
    public final ArrayList getSelectedComments() {
        return selectedComments;
    }

    /**
     * Returns the raw, untrimmed text; an empty string when nothing was typed.
     */
    public final String getContent() {
        return contentEdit.getText().toString();
    }

    public final int getScore() {
        return score;
    }
}
