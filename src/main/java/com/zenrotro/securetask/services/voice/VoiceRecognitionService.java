/*
 * Registered only so the voice interaction setup has a recognizer to point at. Every listen
 * request fails at once with ERROR_RECOGNIZER_BUSY, and cancel and stop have nothing to undo.
 */
package com.zenrotro.securetask.services.voice;

import android.content.Intent;
import android.os.RemoteException;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

/**
 * The recognition service the voice-interaction xml must name; the plug-in recognises no speech,
 * so every request is refused.
 */
public class VoiceRecognitionService extends RecognitionService {

    @Override
    protected void onStartListening(Intent recognizerIntent, Callback listener) {
        try {
            // Failing immediately tells the caller no results will come.
            listener.error(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        } catch (RemoteException ignored) {
        }
    }

    @Override
    protected void onCancel(Callback listener) {
    }

    @Override
    protected void onStopListening(Callback listener) {
    }
}
