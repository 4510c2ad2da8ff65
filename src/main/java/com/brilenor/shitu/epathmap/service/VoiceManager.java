/*
 * Speaks navigation prompts through TextToSpeech once the engine reports a successful init; until
 * then every call is dropped without a sound. Ordinary prompts are queued and forced ones flush
 * the queue. Each utterance gets a fresh id from a counter.
 */
package com.brilenor.shitu.epathmap.service;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * 导航语音播报（TextToSpeech）
 */
public final class VoiceManager implements TextToSpeech.OnInitListener {
    private final TextToSpeech textToSpeech;
    private final AudioManager audioManager;
    /**
     * Set by onInit, which the engine calls after construction. A failed init leaves it false for
     * good.
     */
    private boolean ready;
    private int utterance;

    public VoiceManager(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        textToSpeech = new TextToSpeech(context.getApplicationContext(), this);
    }

    @Override
    public void onInit(int status) {
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            textToSpeech.setLanguage(Locale.getDefault());
        }
    }

    /** Makes sure the prompts can be heard: a muted media volume is raised to a third. */
    public void turnOn() {
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
            // With a maximum of 15 this sets 5. Flag 0 changes the volume without showing the
            // volume panel.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 3, 0);
        }
    }

    /**
     * Speaks the text. A forced prompt interrupts the one being spoken; another one is dropped
     * while something is being spoken. Returns false when nothing was spoken.
     */
    public boolean textToVoice(String text, boolean force) {
        // While something is being spoken, a prompt that is not forced is dropped rather than
        // queued, so prompts do not pile up behind each other.
        if (!ready || text == null || text.isEmpty() || (!force && textToSpeech.isSpeaking())) {
            return false;
        }
        // Ids run epath0, epath1 and so on. The method returns true when speak reports SUCCESS,
        // which means the text was accepted.
        return textToSpeech.speak(text, force ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null,
                "epath" + (utterance++)) == TextToSpeech.SUCCESS;
    }

    /** A floor-change prompt: queued after the one being spoken unless forced. */
    public void textToVoiceFloor(String text, boolean force) {
        // Unlike textToVoice, a floor prompt that is not forced is still queued while speaking,
        // and no result is returned.
        if (ready && text != null && !text.isEmpty()) {
            textToSpeech.speak(text, force ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD, null, "epath" + (utterance++));
        }
    }

    public void shutdown() {
        textToSpeech.shutdown();
    }
}
