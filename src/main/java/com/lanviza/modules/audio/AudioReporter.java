package com.lanviza.modules.audio;

import android.util.Log;

import com.lanviza.Config;
import com.lanviza.appState.AppStateProvider;
import com.lanviza.engine.Session;
import com.lanviza.library.http.RequestParams;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * Sends recorded audio samples to the current session's REST client, numbered by a counter shared
 * across all instances.
 */
public class AudioReporter {
    private AppStateProvider stateProvider;
    private static int audioSeq = 0;

    public AudioReporter(AppStateProvider stateProvider) {
        this.stateProvider = stateProvider;
    }

    public void sendAudioRecording(AudioSample audioSample) {

        Log.i(Config.TAG, "Sending audio sample");

        Session session = stateProvider.session();
        // Both a session and its client must exist, otherwise the sample is dropped rather than
        // queued.
        if (session == null || session.getRestClient() == null) {
            Log.i(Config.TAG, "Session hasn't been initialized yet, discarding audio buffer");
            return;
        }

        try {
            RequestParams audioParams = new RequestParams();
            audioParams.put("sessionToken", session.getToken());
            audioParams.put("seq", String.valueOf(audioSeq));
            audioParams.put("timestamp", String.valueOf(audioSample.getTimestamp()));
            audioParams.put("samples", new ByteArrayInputStream(audioSample.toWavFile()));
            audioParams.put("channels", String.valueOf(audioSample.getChannels()));
            audioParams.put("source", String.valueOf(audioSample.getSource()));
            audioParams.put("bitsPerSample", String.valueOf(audioSample.getBitsPerSample()));
            audioParams.put("sampleRate", String.valueOf(audioSample.getSampleRate()));
            audioParams.put("recordedSampleRate", String.valueOf(audioSample.getSampleRate()));

            Log.d(Config.TAG, "Audio parameters " + audioParams);

            // The counter advances only after every parameter was built, so a sample that fails to
            // convert to WAV does not use up a sequence number.
            audioSeq++;
            session.getRestClient().addAudioRecording(audioParams, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
