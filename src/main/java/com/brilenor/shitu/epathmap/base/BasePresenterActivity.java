/*
 * Base screen that builds its presenter from the subclass's type argument and hands itself to that
 * presenter as the view. It then runs a fixed set-up order: status bar, layout, initView,
 * initData. It also wraps runtime permission checks and calls doSDCardAndRecordAudio once every
 * requested permission is granted. Speech recognition runs one session at a time and gives the
 * best guess to a callback. Swipe-back is turned on only when a subclass calls initSwipeBack.
 */
package com.brilenor.shitu.epathmap.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.brilenor.shitu.epathmap.R;
import com.brilenor.shitu.epathmap.ui.utils.StatusBarUtils;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

/**
 * Activity 基类：由类型参数创建 Presenter 并把自己交给它，权限申请和语音识别
 */
public abstract class BasePresenterActivity<P extends BasePresenter> extends SwipeBackActivity {
    protected Context context;
    protected P presenter;
    private SpeechRecognizer speechRecognizer;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        try {
            // Reads P from the direct superclass's generic signature, so a subclass must extend
            // BasePresenterActivity with a concrete presenter class as its type argument. P also
            // needs a public no-argument constructor for newInstance. Any failure here ends
            // onCreate with an IllegalStateException.
            Class<P> type = (Class<P>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            presenter = type.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // The view is attached before the layout exists, so the presenter must not reach into
        // widgets until initView has run.
        presenter.attachView(this);
        setStatusBar();
        // The status bar colour is set before the layout. initView then finds views in the layout,
        // and initData can use them.
        setContentView(getLayoutId());
        initView(savedInstanceState);
        initData();
    }

    protected abstract int getLayoutId();

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void initData();

    protected void setStatusBar() {
        StatusBarUtils.setColor(this, getResources().getColor(R.color.colorPrimaryDark));
    }

    protected void initSwipeBack() {
        setSwipeBackEnable(true);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
    }

    /**
     * True only when every named permission is already granted; called with no names, it returns
     * true.
     */
    protected boolean hasPermission(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    protected void requestPermission(int code, String... permissions) {
        ActivityCompat.requestPermissions(this, permissions, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is not looked at, so every permission request from a subclass leads to the
        // same hook.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denied result returns without calling the hook.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }
        // An empty result array passes the loop above, so this length check keeps it from calling
        // the hook.
        if (grantResults.length > 0) {
            doSDCardAndRecordAudio();
        }
    }

    /** Called when storage and microphone may be used. */
    public void doSDCardAndRecordAudio() {
    }

    /** Listens once; the best recognised text goes to the callback. */
    protected void startSpeechDialog(final SpeechCallback callback) {
        // Any earlier recognizer is destroyed first, so only one listens at a time and the older
        // callback can no longer fire.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this);
        speechRecognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                // Only the first, highest-ranked text is passed on. A missing or empty list sends
                // nothing to the callback.
                if (texts != null && !texts.isEmpty()) {
                    callback.onResult(texts.get(0));
                }
            }

            @Override
            public void onReadyForSpeech(Bundle params) {
            }

            @Override
            public void onBeginningOfSpeech() {
            }

            @Override
            public void onRmsChanged(float rmsdB) {
            }

            @Override
            public void onBufferReceived(byte[] buffer) {
            }

            @Override
            public void onEndOfSpeech() {
            }

            // Errors are ignored, so the callback never runs when recognition fails.
            @Override
            public void onError(int error) {
            }

            @Override
            public void onPartialResults(Bundle partialResults) {
            }

            @Override
            public void onEvent(int eventType, Bundle params) {
            }
        });
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        speechRecognizer.startListening(intent);
    }

    @Override
    protected void onDestroy() {
        // Releases the recognizer so it stops listening when the screen goes.
        if (speechRecognizer != null) {
            speechRecognizer.destroy();
        }
        super.onDestroy();
    }

    public interface SpeechCallback {
        void onResult(String text);
    }
}
