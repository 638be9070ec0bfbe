/*
 * Holds one PCM chunk and its format, and serializes it into a playable WAV byte array. The format
 * fields only fill the RIFF header, and the PCM array is held by reference and written out
 * unchanged after the header.
 */
package com.lanviza.modules.audio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One chunk of recorded PCM audio and its format, rendered as a WAV file for upload.
 */
public class AudioSample {
    private final long timestamp;
    private final int source;
    private final int sampleRate;
    private final int channels;
    private final int bitsPerSample;
    private final byte[] pcm;

    /**
     * @param timestamp     recording start, epoch milliseconds
     * @param source        the MediaRecorder.AudioSource the samples came from
     * @param pcm           little-endian PCM samples, channels interleaved
     */
    public AudioSample(long timestamp, int source, int sampleRate, int channels, int bitsPerSample, byte[] pcm) {
        this.timestamp = timestamp;
        this.source = source;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.pcm = pcm;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public int getChannels() {
        return channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSource() {
        return source;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * A complete RIFF/WAVE file: the 44-byte PCM header followed by the samples.
     */
    public byte[] toWavFile() throws IOException {
        // Bytes per sample frame, e.g. 2 channels at 16 bits give 2*16/8 = 4, and mono 8-bit gives
        // 1.
        int blockAlign = channels * bitsPerSample / 8;
        // RIFF stores every size and rate field little-endian, so the buffer order must be set
        // before any putInt or putShort.
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after this field: the remaining 36 header bytes plus the
        // data, so 1000 PCM bytes give 1036.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + pcm.length).put("WAVE".getBytes("US-ASCII"));
        // A fmt chunk of 16 bytes with audio format 1, uncompressed PCM.
        header.put("fmt ".getBytes("US-ASCII")).putInt(16).putShort((short) 1).putShort((short) channels);
        // Byte rate is sampleRate * blockAlign, e.g. 44100 Hz stereo 16-bit gives 44100 * 4 =
        // 176400 bytes per second.
        header.putInt(sampleRate).putInt(sampleRate * blockAlign).putShort((short) blockAlign).putShort((short) bitsPerSample);
        header.put("data".getBytes("US-ASCII")).putInt(pcm.length);

        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + pcm.length);
        out.write(header.array());
        out.write(pcm);
        return out.toByteArray();
    }
}
