/*
 * Shows a dialog that lists signal recordings fetched from the Parse server, newest first, and
 * hands the chosen one to the listener. The dialog opens at once with the list it already holds. A
 * background query then replaces both the names shown and the parallel files list.
 */
package com.brilenor.shitu.epathmap.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brilenor.shitu.epathmap.R;
import com.parse.ParseQuery;
import com.shitu.location.epathmap.model.bean.AndroidLSRData;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择信号录制文件：列出服务器上的录制，点击一个即选中
 */
public final class FileSelectDialog {
    private final Dialog dialog;
    private final ArrayAdapter<String> adapter;
    /**
     * Parallel to the adapter's names: index i in one matches index i in the other.
     */
    private final List<AndroidLSRData> files = new ArrayList<>();

    public FileSelectDialog(Context context, final FileSelectListener listener) {
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        dialog = new Dialog(context, R.style.EpathDialogDimEnabled);
        // Dismisses the dialog first, then reports the record at the tapped position in files.
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            listener.onFileSelected(files.get(position));
        });
        dialog.setTitle(R.string.epath_choose_recording);
        dialog.setContentView(list);
    }

    public void show() {
        dialog.show();
        ParseQuery.getQuery(AndroidLSRData.class).orderByDescending("createdAt").findInBackground((result, e) -> {
            // If the query fails, the previous list stays on screen, possibly empty.
            if (e == null) {
                // Both lists are refilled from the same result in the same order, which keeps
                // their indexes aligned.
                files.clear();
                files.addAll(result);
                adapter.clear();
                for (AndroidLSRData data : result) {
                    adapter.add(data.getName());
                }
            }
        });
    }

    public interface FileSelectListener {
        void onFileSelected(AndroidLSRData data);
    }
}
