/*
 * Shows a full-width popup, 175 dp tall, at the bottom of the screen, with three share targets and
 * a cancel entry. The constructor picks the share image from the share type, and the class itself
 * handles clicks on the three targets. A tap on the WeChat target logs an analytics event for the
 * share type, then passes the title, content, url and image to the SDK share callback if one is
 * set. The message target passes the title to ShareHandler, and the ll_qq target only closes the
 * menu. Every close goes through dismiss(), which first calls the caller's cancel listener.
 */
package com.brilenor.shitu.epathmap.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brilenor.shitu.epathmap.EpathMapSDK;
import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.utils.ShareHandler;
import com.shitu.location.epathmap.utils.DensityUtils;
import com.shitu.location.epathmap.utils.MixpanelEvent;

/**
 * 分享菜单
 */
public final class ShareMenu implements View.OnClickListener {
    private PopupWindow popupWindow;//分享框弹框
    private View contentView;//分享框的view
    private Context context;//上下文对象

    private String shareTitle;//分享的标题
    private String shareUrl;//分享的下载地址
    private String shareContent;//分享的内容
    private Bitmap shareIcon;//分享的图片

    private ShareHandler shareHandler;

    private String shareType;//分享的类型

    private View.OnClickListener cancelListener;//取消


    /**
     * 构造分享菜单
     *
     * @param context           上下文件
     * @param shareTitle        分享标准
     * @param shareContent      分享内容
     * @param shareUrl          分享的H5的url
     * @param shareType         分享的类型
     * @param onCancelListener  取消菜单的回调
     */
    public ShareMenu(Context context, String shareTitle ,String shareContent,String shareUrl,
                     String shareType,View.OnClickListener onCancelListener) {
        this.context = context;

        this.shareTitle = shareTitle;
        this.shareContent = shareContent;
        this.shareUrl = shareUrl;
        this.shareIcon = null;

        this.shareType = shareType;
        this.cancelListener = onCancelListener;
        // shareIcon is always null at this point. The type "locShare" picks the location-share
        // image and any other type picks the region image. shareType must be non-null here,
        // because equals() is called on it.
        if (shareIcon == null){
            if (shareType.equals("locShare")){
                shareIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share_loc_share);
            }else {
                shareIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_share_region);
            }

        }

        shareHandler = new ShareHandler();
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);

        contentView.findViewById(R.id.ll_wechat).setOnClickListener(this);
        contentView.findViewById(R.id.ll_qq).setOnClickListener(this);
        contentView.findViewById(R.id.ll_msg).setOnClickListener(this);
        // The cancel entry closes through dismiss(), which also runs the caller's cancel listener.
        contentView.findViewById(R.id.tv_cancel).setOnClickListener(view -> dismiss());


        // This constructor has no focusable flag, so the popup is not focusable.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, DensityUtils.dp2px(context, 175));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setAnimationStyle(R.style.EpathDialogBottom);
    }

    /**
     * 显示
     *
     * @param parent 分享菜单参考的位置
     */
    public final void show(View parent) {
        // Calling show() while the menu is visible has no effect.
        if (popupWindow.isShowing()) return;
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 检查是否显示
     *
     * @return true 显示， false 不显示
     */
    public final boolean isShowing() {
        return popupWindow.isShowing();
    }

    /**
     * 消失
     */
    public final void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            // cancelListener must be non-null whenever a visible menu is closed. It runs on every
            // close, including after a share, and receives the cancel view.
            View.OnClickListener listener = this.cancelListener;
            View view = this.contentView;
            listener.onClick(view.findViewById(R.id.tv_cancel));
            popupWindow.dismiss();
        }
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.ll_wechat) {
            // Each type check is null-guarded; a type other than these three logs no event.
            if (shareType !=null && shareType.equals("locRegion")){
                MixpanelEvent.locShare("Wechat","Location Region");
            }else if (shareType !=null && shareType.equals("myLocation")){
                MixpanelEvent.locShare("Wechat","Friend Location");
            }else if (shareType !=null && shareType.equals("locShare")){
                MixpanelEvent.locShare("Wechat","Location Share");
            }

            if (EpathMapSDK.getShareCallback() != null) {
                // BitmapFactory.decodeResource returns null when a resource cannot be decoded, so
                // the logo serves as the fallback image.
                if(shareIcon == null){
                    shareIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_logo);
                }
                EpathMapSDK.getShareCallback().shareToWechat(shareTitle, shareContent, shareUrl, shareIcon);

            }

            // The menu closes after a WeChat tap whether or not a share callback exists.
            this.dismiss();
            return;
        } else if (v.getId() == R.id.ll_qq) {
            this.dismiss();
            return;
        } else if (v.getId() == R.id.ll_msg) {
            // The message share takes only the title; content, url and image are not passed.
            ShareHandler.shareToMsg(this.context, this.shareTitle);
            this.dismiss();
            return;
        }
    }



    /**
     * This must stay equal to the height given to the popup in the constructor.
     */
    public final int getDialogHeight() {
        // The popup's 175dp converted to pixels for the current screen density.
        return DensityUtils.dp2px(this.context, (float) 175);
    }
}
