/*
 * Builds a centred, dimmed dialog that summarises a parked-car record: the elapsed parking time in
 * the title, the floor, the region, the record time and a price line. The close icon dismisses it
 * and the find button runs the caller's find listener. The stop button switches the dialog to a
 * confirmation view. There, confirm runs the caller's finish listener, and cancel switches back
 * and restores the saved title. All texts are filled once, in the constructor, by appending
 * size-spanned pieces to the views. show() needs the context to be an Activity that has window
 * focus.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.model.parse.CarCheck;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 找到汽车弹框
 */
public final class FindCarDialog {
    private Context context;
    private View contentView;//找到车辆界面的 contentView
    private Dialog dialog;//找到车辆弹框弹框

    private TextView titleText;//标题
    private TextView floorText;//楼层
    private TextView regionText;//区域
    private TextView findButton; //去找车button
    private TextView timeText;
    private TextView priceText;
    private LinearLayout findCarLayout; //findCarLayout
    private LinearLayout finishLayout; //结束停车LinearLayout

    private final TextView stopButton; //结束泊车button
    private ImageView closeButton;//关闭按钮
    private TextView confirmButton;//确定按钮（结束泊车界面）

    private TextView cancelButton;//取消按钮
    private CharSequence savedTitle;

    /**
     *
     * @param context           上下文对象
     * @param carCheckData      校验进行停车的数据
     * @param onFindListener    去找到停车位置的回调
     * @param onFinishListener  结束停车的回调
     */
    public FindCarDialog(Context context, CarCheck carCheckData, View.OnClickListener onFindListener, View.OnClickListener onFinishListener) {
        this.context = context;
        String region = carCheckData.getRegionName();
        String floor = carCheckData.getFloor();
        String price = 0+"";

        Date date = carCheckData.getUpdatedAt();
        // The format is 24-hour with minute precision. A null update time leaves the time text
        // empty.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String timeSubmit = "";
        if (date != null) {
            timeSubmit = sdf.format(date);
        }
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_find_car, null);
        findCarLayout = (LinearLayout) contentView.findViewById(R.id.ll_find_car);
        closeButton = (ImageView) contentView.findViewById(R.id.iv_close_find_car);
        titleText = (TextView) contentView.findViewById(R.id.tv_title);
        floorText = (TextView) contentView.findViewById(R.id.tv_car_floor);
        regionText = (TextView) contentView.findViewById(R.id.tv_car_resgion);
        findButton = (TextView) contentView.findViewById(R.id.tv_tofindcar);
        timeText = (TextView) contentView.findViewById(R.id.tv_stop_car_time);
        priceText = (TextView) contentView.findViewById(R.id.tv_price);

        stopButton = (TextView) contentView.findViewById(R.id.tv_stop);
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full title is saved, including the elapsed-time spans appended below, so
                // cancel can restore it exactly.
                savedTitle = titleText.getText();
                titleText.setText(context.getString(R.string.epath_exit_the_serve));
                findCarLayout.setVisibility(View.GONE);
                // finishLayout is read when the click happens. It is assigned a few lines below,
                // before any click is possible.
                finishLayout.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.GONE);
            }
        });

        finishLayout = (LinearLayout) contentView.findViewById(R.id.ll_finsh_find_car);
        confirmButton = (TextView) contentView.findViewById(R.id.tv_confirm);
        cancelButton = (TextView) contentView.findViewById(R.id.tv_cancle);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                titleText.setText(savedTitle);
                finishLayout.setVisibility(View.GONE);
                findCarLayout.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);
            }
        });

        // Confirm runs the caller's listener directly and does not close the dialog itself.
        confirmButton.setOnClickListener(onFinishListener);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        timeText.setText(timeSubmit);


        //计算最新的时间到现在的时间差
        String space = null;

        Date now, parked;
        long l = 0;
        now = new Date();
        parked = carCheckData.getUpdatedAt();
        if(parked != null){
            // This gives the elapsed milliseconds since the record's update time. When that time
            // is null, l stays 0 and the title later reads 1 minute.
            l = now.getTime() - parked.getTime();
        }
        // Milliseconds become whole minutes, with the remainder dropped; for example, 150000 ms
        // gives 2.
        int min = (int) (l / 60 / 1000);//分钟
        space = String.valueOf(min);

        if (min < 60) {
            // A zero-minute span is shown as 1 minute, so the title never reads 0.
            if (min == 0) {
                space = 1 + context.getString(R.string.epath_minute);
            } else {
                space = min + context.getString(R.string.epath_minute);
            }
        } else if (min >= 60 && min < 1440) {
            // For example, with min = 135: 135 / 60 = 2 hours and 135 - 120 = 15 minutes, giving
            // "2" + hour + "15" + minute.
            space = min / 60 + context.getString(R.string.epath_hour) + (min - min / 60 * 60) + context.getString(R.string.epath_minute);
        } else if (min >= 1440) {
            // For example, with min = 3000: 3000 / 1440 = 2 days and (3000 - 2880) / 60 = 2 hours.
            // The remaining minutes are not shown.
            space = min / 1440 + context.getString(R.string.epath_day) + (min - min / 1440 * 60 * 24) / 60 + context.getString(R.string.epath_hour);
        }

        //调用方法设置停车时间
        appendSizedText(titleText, String.valueOf(space), 60);
        // The elapsed time is added at 60 px and this label at 40 px. Both follow whatever text
        // the layout's title already had.
        appendSizedText(titleText, " ( " + context.getString(R.string.epath_length_of_parking) + " )", 40);
        findButton.setOnClickListener(onFindListener);
        // floor and region must not be null, because appendSizedText calls length() on its string.
        this.appendSizedText(floorText, floor, 60);
        this.appendSizedText(floorText, context.getString(R.string.epath_floor), 60);
        // The region line reads " (", the region, the nearby word, then ")", all at 45 px.
        this.appendSizedText(regionText, " (", 45);
        this.appendSizedText(regionText, region, 45);
        this.appendSizedText(regionText, context.getString(R.string.epath_nearby), 45);
        this.appendSizedText(regionText, ")", 45);

        if(!TextUtils.isEmpty(price)){
            this.priceText.setText(price + context.getString(R.string.epath_find_car_price_unit));
        }else {
            this.priceText.setText("0" + context.getString(R.string.epath_find_car_price_unit));
        }

        // The dim-enabled style darkens the screen behind the dialog, and touching outside it
        // closes it.
        dialog = new Dialog(context, R.style.EpathDialogDimEnabled);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);

        Window dialogWindow = dialog.getWindow();
        //需要适配XML中定义的 缝隙
        dialogWindow.getDecorView().setPadding(20,20,20,20);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);
    }

    /**
     * 追加指定字号的文字
     *
     * @param textView 追加的TextView
     * @param string 追加的字符串
     * @param sizeSpan 大小
     */
    private static void appendSizedText(TextView textView, String string, int sizeSpan) {
        // AbsoluteSizeSpan with a single int sets the size in pixels. The span covers the whole
        // piece, and append() keeps the text already in the view.
        SpannableString sp = new SpannableString(string);
        sp.setSpan(new AbsoluteSizeSpan(sizeSpan)
                , 0
                , string.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(sp);
    }

    /**
     * 显示菜单
     */
    public final void show() {
        // Showing is skipped if the dialog is already visible or the activity window lacks focus.
        if (this.dialog.isShowing()) return;
        if (((Activity) this.context).hasWindowFocus()){
            this.dialog.show();
        }

    }

    /**
     * 取消菜单
     */
    public final void dismiss() {
        // Closing is skipped unless the dialog is currently showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
