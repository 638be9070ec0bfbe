/*
 * Checks that a recording is sent as a WAV built from the raw PCM, along with its format fields.
 * It also checks that a recording added before the start answer is handed on never reaches the
 * server.
 */
package com.lanviza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanviza.modules.audio.AudioSample;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import standin.lanviza.LanviZaServer;

/** Audio: addAudioRecording goes as a multipart addAudioRecording with a WAV; before a session it is dropped. */
public class AudioTest extends SdkTestBase {

    /**
     * Eight bytes of 16-bit little-endian mono PCM make four samples: 1, 2, 3 and -1.
     */
    private final byte[] pcm = {1, 0, 2, 0, 3, 0, -1, -1};

    @Test
    public void recordingIsUploadedAsWav() {
        begin();
        lanviza.addAudioRecording(new AudioSample(1234L, 1, 8000, 1, 16, pcm));

        waitUntil(() -> !server.requests("addAudioRecording").isEmpty(), 15000);
        LanviZaServer.Request r = server.requests("addAudioRecording").get(0);
        assertEquals(server.sessions().get(0).token, r.param("sessionToken"));
        assertEquals("1234", r.param("timestamp"));
        assertEquals("8000", r.param("sampleRate"));
        assertEquals("16", r.param("bitsPerSample"));
        assertEquals("1", r.param("channels"));
        byte[] wav = r.parts.get("samples").bytes;
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 4 to 7 hold the RIFF size, which depends on the data length, so the regex masks
        // them before the fixed header text is compared.
        assertEquals("RIFF....WAVEfmt ", new String(wav, 0, 16).replaceAll("(?s)(?<=RIFF).{4}", "...."));
        assertEquals(8000, b.getInt(24));
        // Byte rate is 8000 samples/s × 1 channel × 2 bytes, which gives 16000.
        assertEquals(16000, b.getInt(28));
        assertEquals(pcm.length, b.getInt(40));
        // The 44-byte header is followed by the PCM bytes unchanged.
        assertArrayEquals(pcm, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test
    public void recordingBeforeSessionIsDropped() {
        lanviza.begin(app, "test-app-token"); // the start answer is not handed on yet
        lanviza.addAudioRecording(new AudioSample(1L, 1, 8000, 1, 16, pcm));
        waitUntil(() -> lanviza.sessionUrl() != null, 15000);
        lanviza.addAudioRecording(new AudioSample(2L, 1, 8000, 1, 16, pcm));

        waitUntil(() -> !server.requests("addAudioRecording").isEmpty(), 15000);
        // Waits another 0.5 s so that a late upload of the first recording would show up in the
        // count.
        waitUntil(() -> false, 500);
        assertEquals(1, server.requests("addAudioRecording").size());
        assertEquals("2", server.requests("addAudioRecording").get(0).param("timestamp"));
    }
}
