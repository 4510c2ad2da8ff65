/*
 * Opens the messaging app with the text prefilled as the body and no recipient, since the smsto:
 * URI names none.
 */
package com.brilenor.shitu.epathmap.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 分享到短信
 */
public final class ShareHandler {

    public static void shareToMsg(Context context, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        if (!(context instanceof Activity)) {
            // A non-Activity context has no task to start into, so the new-task flag is needed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
