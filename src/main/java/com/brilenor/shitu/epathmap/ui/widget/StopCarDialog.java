/*
 * Builds a centred, dimmed dialog for a parking record: floor, region, the current time, a price
 * line, a close icon and a re-park button that runs the caller's listener. The region text is
 * rebuilt from 45 px spans, and the floor text ends as the floor followed by "层". After
 * construction, callers can replace the floor or region, reset the time to now, or switch the
 * title to a success message, and then call show(). The back key, a touch outside or the close
 * icon closes it.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilenor.shitu.epathmap.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 停车弹框
 */
public final class StopCarDialog {
    private Context context;//上下文对象
    private View contentView;//界面contentView
    private Dialog dialog;//弹框

    private TextView floorText;//楼层
    private TextView regionText;//区域
    private TextView reStopCarButton;//重新泊车按钮
    private TextView timeText;//时间
    private final TextView title;//标题

    private ImageView closeButton;//关闭button
    private TextView priceText;

    /**
     * 构造停车弹框
     * @param context           上下文对象
     * @param parkingRegionId   停车机构
     * @param floor             楼层
     * @param price             价格
     * @param onClickListener   重新泊车button事件
     */
    public StopCarDialog(Context context, String parkingRegionId, String floor, String price, View.OnClickListener onClickListener) {
        this.context = context;

        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_stop_car, null);
        closeButton = (ImageView) contentView.findViewById(R.id.iv_close_find_car);
        floorText = (TextView) contentView.findViewById(R.id.tv_car_floor);
        regionText = (TextView) contentView.findViewById(R.id.tv_car_resgion);
        reStopCarButton = (TextView) contentView.findViewById(R.id.tv_re_stop_car);
        timeText = (TextView) contentView.findViewById(R.id.tv_stop_car_time);
        title = (TextView) contentView.findViewById(R.id.tv_title);
        priceText= (TextView) contentView.findViewById(R.id.tv_price);

        // The close icon dismisses through dismiss(), which does nothing if the dialog is hidden.
        closeButton.setOnClickListener(view -> dismiss());
        // The re-park button runs the caller's listener and does not close the dialog.
        reStopCarButton.setOnClickListener(onClickListener);
        this.appendColoredText(floor, this.floorText);
        this.appendWhiteText("层", this.floorText);
        floorText.setText( floor + "层");
        regionText.setText(parkingRegionId + "附近");
        // The region text is cleared so that the spans below form all of it; a region "A" reads
        // "A(附近)".
        regionText.setText("");
        this.appendSmallText(regionText, parkingRegionId);
        this.appendSmallText(regionText, "(");
        this.appendSmallText(regionText, "附近");
        this.appendSmallText(regionText, ")");
        //打开时间 //调用方法设置时间
        Date d1 = new Date();
        // The time shown is when the dialog is built, not a time from any record. refreshTime()
        // repeats this with the moment it is called.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String s = sdf.format(d1);
        timeText.setText(s);

        // A null or empty price is shown as "0" followed by the unit.
        if(!TextUtils.isEmpty(price)){
            priceText.setText(price +context.getString(R.string.epath_find_car_price_unit));
        }else {
            priceText.setText("0" + context.getString(R.string.epath_find_car_price_unit));
        }



        // The dim-enabled style darkens the screen behind, and touching outside closes the dialog.
        dialog = new Dialog(context, R.style.EpathDialogDimEnabled);
        dialog.setContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        dialog.setCanceledOnTouchOutside(true);

        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        dialogWindow.setGravity(Gravity.CENTER);

        //点击物理按钮返回键(真机)优先，其次是点击空白区域消失
        dialog.setCancelable(true);
    }

    /**
     * 设置楼层
     * @param floor 楼层
     */
    public final void setFloor(String floor){
        this.floorText.setText("");
        this.appendColoredText(floor,floorText);
        this.appendWhiteText("层",floorText);
        floorText.setText( floor + "层");
    }


    /**
     * 设置停车机构
     * @param Region 当前位置对应的停车机构
     */
    public final void setRegion(String Region){
        // This repeats the constructor's region steps, so the result reads region, "(", "附近", ")",
        // all at 45 px.
        regionText.setText(Region + "附近");
        regionText.setText("");
        this.appendSmallText(regionText, Region);
        this.appendSmallText(regionText, "(");
        this.appendSmallText(regionText, "附近");
        this.appendSmallText(regionText, ")");
    }

    /**
     * 停车成功
     */
    public final void showParkingSuccess(){
        // The title is replaced by the success string and is not changed back afterwards.
        this.title.setText( R.string.epath_parking_record_successful);
    }

    /**
     * 改变时间
     */
    public final void refreshTime(){
        // This formats the current moment in the same 24-hour, minute-precision pattern as the
        // constructor.
        Date d1 = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String s = sdf.format(d1);
        timeText.setText(s);
    }

    /**
     * 追加颜色字体
     *
     * @param content   追加的文字
     * @param floortext 追加的TextView
     */
    private void appendColoredText(String content, TextView floortext) {
        SpannableString sp = new SpannableString(content);
        // The span colours all of the given text with tvOrg1; content must not be null, because
        // length() is called on it.
        sp.setSpan(new ForegroundColorSpan(this.context.getResources().getColor(R.color.tvOrg1))
                , 0
                , content.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        floortext.append(sp);
    }

    /**
     * 追加白色字体
     *
     * @param content    追加的文字
     * @param textView   追加的TextView
     */
    private static void appendWhiteText(String content, TextView textView) {
        SpannableString sp = new SpannableString(content);
        // The span colours all of the given text white and is appended after the existing text.
        sp.setSpan(new ForegroundColorSpan(Color.WHITE)
                , 0
                , content.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(sp);
    }

    /**
     * 追加小号字体
     *
     * @param textView 追加的TextView
     * @param string   追加的文字
     */
    private static void appendSmallText(TextView textView, String string) {
        SpannableString sp = new SpannableString(string);
        // The size is 45 px, fixed for every region piece.
        sp.setSpan(new AbsoluteSizeSpan(45)
                , 0
                , string.length()
                , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.append(sp);
    }


    /**
     * 显示框
     */
    public final void show() {
        // Calling show() while the dialog is visible has no effect; unlike the find-car dialog,
        // there is no window focus check.
        if (dialog.isShowing()) return;
        dialog.show();
    }

    /**
     * 消失框
     */
    public final void dismiss() {
        if (dialog !=null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }



}
