/*
 * A stand-in for the card reader device on the audio jack, for running the library under
 * Robolectric. It hears the speaker through an AudioTrack shadow, answers each command frame as
 * the library's protocol has it, and plays its replies and card swipes into the microphone.
 */
package com.obvario.acr31;

import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class ReaderDevice {

    private static final int SAMPLE_RATE = 44100;
    private static final int SLOT = 16;

    /** The device that hears the speaker: the one plugged in last. */
    private static volatile ReaderDevice plugged;

    private final String firmwareVersion;
    private final int batteryLevel;
    private volatile int sleepTimeout;
    /** Microphone samples, one array a frame, in the order that the frames were sent. */
    private final BlockingQueue<short[]> replies = new LinkedBlockingQueue<>();
    private short[] reply;
    private int replyOffset;

    /** Plugs the device in: it becomes the microphone's source and hears the speaker. */
    public ReaderDevice(String firmwareVersion, int batteryLevel) {
        this.firmwareVersion = firmwareVersion;
        this.batteryLevel = batteryLevel;
        plugged = this;
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                return play(buffer, offset, size);
            }
        });
    }

    /**
     * Sends a swipe: track 1's characters as 6-bit codes, then track 2's as 4-bit codes, each
     * track given as null sent as unread.
     */
    public void swipe(String track1, String track2) {
        byte[] payload = new byte[133];
        payload[0] = 0x50;
        String[] tracks = { track1, track2 };
        int[] firstCharacters = { 0x20, '0' };
        int[] unreadLengths = { 79, 40 };
        int offset = 1;
        for (int t = 0; t < 2; t++) {
            if (tracks[t] == null) {
                payload[131 + t] = (byte) (0x80 | TrackData.TRACK_ERROR_SS);
                offset += unreadLengths[t];
            } else {
                for (char c : tracks[t].toCharArray()) {
                    payload[offset++] = (byte) (c - firstCharacters[t]);
                }
                payload[131 + t] = (byte) tracks[t].length();
            }
        }
        payload[130] = TrackData.BATTERY_STATUS_FULL;
        send(payload);
    }

    /** Answers a frame heard on the speaker, whose CRC comes high byte first. */
    private void answer(byte[] frame) {
        int n = frame.length;
        CRC16 crc16 = new CRC16();
        crc16.update(frame, 0, n - 2);
        if (crc16.getValue() != (((frame[n - 2] & 0xff) << 8) | (frame[n - 1] & 0xff))) {
            send((byte) 0x82, (byte) Result.ERROR_INVALID_CHECKSUM);
            return;
        }
        switch (n > 5 ? frame[3] & 0xff : -1) {
        case 0x6f:
            byte[] version = String.format("%-12.12s", firmwareVersion)
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] payload = new byte[13];
            payload[0] = (byte) 0x81;
            System.arraycopy(version, 0, payload, 1, 12);
            send(payload);
            break;
        case 0x6e:
            send((byte) 0x80, (byte) batteryLevel, (byte) sleepTimeout);
            break;
        case 0x6c:
            sleepTimeout = frame[4] & 0xff;
            send((byte) 0x82, (byte) Result.ERROR_SUCCESS);
            break;
        case 0x63:
            send((byte) 0x82, (byte) Result.ERROR_SUCCESS);
            break;
        default:
            send((byte) 0x82, (byte) Result.ERROR_INVALID_COMMAND);
        }
    }

    /**
     * Queues a frame of the payload, its CRC low byte first, as microphone samples. Each byte is a
     * rising edge, then an edge a slot for the start bit 0, 8 data bits, even parity and stop 1,
     * then a slot of 0; where a slot's level equals the one before, that slot's second half flips.
     */
    private void send(byte... payload) {
        int n = payload.length + 5;
        byte[] frame = new byte[n];
        frame[0] = 0x23;
        frame[1] = (byte) ((n - 3) >> 8);
        frame[2] = (byte) (n - 3);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        CRC16 crc16 = new CRC16();
        crc16.update(frame, 0, n - 2);
        frame[n - 2] = (byte) crc16.getValue();
        frame[n - 1] = (byte) (crc16.getValue() >> 8);

        int[] levels = new int[n * 13];
        for (int i = 0; i < n; i++) {
            int b = frame[i] & 0xff;
            levels[i * 13] = 1;
            for (int bit = 0; bit < 8; bit++) {
                levels[i * 13 + 2 + bit] = (b >> bit) & 1;
            }
            levels[i * 13 + 10] = Integer.bitCount(b) & 1;
            levels[i * 13 + 11] = 1;
        }
        short[] samples = new short[levels.length * SLOT];
        for (int s = 0; s < levels.length; s++) {
            boolean flip = s + 1 < levels.length && levels[s + 1] == levels[s];
            for (int t = 0; t < SLOT; t++) {
                int level = flip && t >= SLOT / 2 ? levels[s] ^ 1 : levels[s];
                samples[s * SLOT + t] = (short) (level == 1 ? 16000 : -16000);
            }
        }
        replies.add(samples);
    }

    /** Hands the microphone the queued samples in order, and none when nothing is queued. */
    private int play(short[] buffer, int offset, int size) {
        try {
            if (reply == null) {
                reply = replies.poll(10, TimeUnit.MILLISECONDS);
                replyOffset = 0;
                if (reply == null) {
                    // With nothing queued, this gives no samples after waiting 10 ms. A blocking
                    // read on a real AudioRecord waits until the requested samples are in.
                    return 0;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
        int count = Math.min(size, reply.length - replyOffset);
        System.arraycopy(reply, replyOffset, buffer, offset, count);
        replyOffset += count;
        if (replyOffset == reply.length) {
            reply = null;
        }
        return count;
    }

    /**
     * The speaker, as the device hears it: the left channel in bit slots of 16 stereo frames from
     * the first frame written, each bit read from its slot's second half (negative for 1), and
     * bytes of start 0, 8 data bits, even parity and stop 1. It plays in real time.
     */
    @Implements(AudioTrack.class)
    public static class Speaker extends ShadowAudioTrack {

        private long frames;
        /** -1 while waiting for a start bit, then the bits of the byte received so far. */
        private int bits = -1;
        private int value;
        private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format,
                boolean blocking) {
            for (int i = offset; i + 1 < offset + size; i += 2, frames++) {
                if (frames % SLOT == SLOT * 3 / 4) {
                    hear(data[i] < 0 ? 1 : 0);
                }
            }
            if (blocking) {
                try {
                    TimeUnit.NANOSECONDS.sleep(size / 2 * 1_000_000_000L / SAMPLE_RATE);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return size;
        }

        private void hear(int bit) {
            if (bits < 0) {
                if (bit == 0) {
                    bits = 0;
                    value = 0;
                }
            } else if (bits < 8) {
                value |= bit << bits++;
            } else if (bits == 8) {
                if (((Integer.bitCount(value) + bit) & 1) == 0) {
                    received(value);
                }
                bits = 9;
            } else if (bit == 1) {
                bits = -1;
            }
        }

        private void received(int b) {
            if (frame.size() == 0 && b != 0x23) {
                return;
            }
            frame.write(b);
            byte[] bytes = frame.toByteArray();
            if (bytes.length >= 3
                    && bytes.length == (((bytes[1] & 0xff) << 8) | (bytes[2] & 0xff)) + 3) {
                frame.reset();
                ReaderDevice device = plugged;
                if (device != null) {
                    device.answer(bytes);
                }
            }
        }
    }
}
