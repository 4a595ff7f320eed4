/*
 * Talks to a reader on the audio jack through Android audio at 44100 samples per second. start()
 * opens a microphone AudioRecord and a stereo AudioTrack and runs two threads. The input task
 * turns each recorded sample into one bit and feeds it to two decoder chains of opposite polarity,
 * then starts a new thread per decoded frame to call the listeners. The output task writes a
 * 16-samples-per-bit serial waveform on the even (left) samples, sending the bytes of frames
 * queued by sendCommand or sendFrame, and writes a high sine or silence on the odd samples under
 * the toneMuted flag that reset() toggles. stop() joins both threads before it releases the audio
 * objects.
 */
package com.obvario.acr31;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Queue;

public class ACR31Reader {

    /**
     * ToneOutputTask moves between STARTBIT, NEXTBIT and SAMEBIT; SAMEBIT means the current bit's
     * 16 samples are still being written.
     */
    enum BitState {
        STARTBIT, SAMEBIT, NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE
    }

    /**
     * Receiving loop that runs on inputThread until stop() interrupts it; all decoder state is
     * held in locals of run().
     */
    final class AudioInputTask implements Runnable {

        private ACR31Reader reader;

        private AudioInputTask() {
            reader = ACR31Reader.this;
        }

        @Override
        public final void run() {
            // Both chains start enabled. Once either one produces a frame that passes verifyData,
            // the other is switched off for the rest of this task, so the chain matching the
            // signal's polarity is kept until stop() and start() create a new task.
            boolean useDecoder1 = true;
            boolean useDecoder2 = true;

            // Decoder state persists across buffers but starts fresh with each start(), because
            // each start() creates a new task.
            BitDecoder bitDecoder1 = new BitDecoder();
            BitDecoder bitDecoder2 = new BitDecoder();
            ByteFrameDecoder byteFrameDecoder1 = new ByteFrameDecoder();
            ByteFrameDecoder byteFrameDecoder2 = new ByteFrameDecoder();

            // Interruption from stop() is checked before each read and again before each sample.
            while (!reader.inputThread.isInterrupted()) {
                // Read audio data
                int length = audioRecord.read(recordBuffer, 0,
                        recordBuffer.length);
                // A negative error code from read leaves the sample loop with nothing to do.
                // markActive is called once per buffer on each enabled frame decoder, before any
                // of that buffer's bits are fed.
                if (useDecoder1) {
                    byteFrameDecoder1.markActive();
                }
                if (useDecoder2) {
                    byteFrameDecoder2.markActive();
                }
                for (int i = 0; i < length
                        && !reader.inputThread.isInterrupted(); i++) {
                    int bit;

                    // The sign of the sample is the bit: -1 gives 0, while 0 and 3000 both give 1.
                    // No amplitude threshold is applied.
                    if (recordBuffer[i] < 0) {
                        bit = 0;
                    } else {
                        bit = 1;
                    }

                    Integer byte1;
                    // bitDecoder1 returns a whole byte, or null while it is still collecting bits;
                    // only whole bytes reach the frame decoder.
                    if (useDecoder1
                            && (byte1 = bitDecoder1.decodeBit(bit)) != null) {
                        byte[] frame;
                        if ((frame = byteFrameDecoder1.feed(byte1)) != null) {
                            if (useDecoder2) {
                                // The frame is dispatched whether or not it verifies.
                                // FrameDispatchTask checks the CRC again, while RawDataTask passes
                                // the bytes on unchecked.
                                if (verifyData(frame)) {
                                    // Got a valid frame. Stop the other
                                    // decoder.
                                    useDecoder2 = false;
                                }
                            }
                            // Dispatch the frame
                            if (resultListener != null
                                    || statusListener != null
                                    || firmwareVersionListener != null
                                    || trackDataListener != null) {
                                // Each frame gets its own thread, so callbacks for consecutive
                                // frames can run at the same time and finish out of order.
                                new Thread(reader.new FrameDispatchTask(reader,
                                        frame)).start();
                            }
                            if (rawDataListener != null) {
                                new Thread(reader.new RawDataTask(reader, frame))
                                        .start();
                            }
                        }
                    }

                    Integer byte2;
                    if (useDecoder2
                            && (byte2 = bitDecoder2.decodeBit(bit ^ 0x01)) != null) {
                        byte[] frame;
                        if ((frame = byteFrameDecoder2.feed(byte2)) != null) {
                            // Same hand-off as for the first chain, with the roles swapped.
                            if (useDecoder1) {
                                if (verifyData(frame)) {
                                    // Got a valid frame. Stop the other
                                    // decoder.
                                    useDecoder1 = false;
                                }
                            }
                            // Dispatch the frame
                            if (resultListener != null
                                    || statusListener != null
                                    || firmwareVersionListener != null
                                    || trackDataListener != null) {
                                new Thread(reader.new FrameDispatchTask(reader,
                                        frame)).start();
                            }
                            if (rawDataListener != null) {
                                new Thread(reader.new RawDataTask(reader, frame))
                                        .start();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Sending loop that runs on outputThread; each pass fills one whole playBuffer, odd samples
     * first and then even ones.
     */
    final class ToneOutputTask implements Runnable {

        private ACR31Reader reader;

        private ToneOutputTask() {
            reader = ACR31Reader.this;
        }

        @Override
        public final void run() {
            // Holds the 16 samples of the current bit period and is rebuilt at the start of each
            // bit.
            double[] bitWaveform = new double[16];
            // Phase counter for the tone on the odd samples; it carries over between buffers so
            // the sine stays continuous.
            int phi = 0;
            // Samples written for the current bit; reaching 16 ends the bit period.
            int uartClock = 0;
            // Index of the bit within the current byte slot: 0 is the start bit, 1 to 8 are data,
            // 9 is parity, and 10 and above are idle 1s. The next byte may start only at 100, so
            // each byte takes 100 bit periods, which is 1600 samples or about 36 ms.
            int uartBits = 0;
            int uartByte = 0;
            int uartByteTx = 0;
            // Level of the last bit sent; the next waveform is chosen by comparing the new bit
            // with it.
            int toneBitCur = 1;
            int parity = 0;
            BitState bitState = BitState.STARTBIT;
            TxFrame txFrame = null;
            byte[] frameBytes = null;
            int len = 0;
            int offset = 0;

            // audioTrack.write at the end of each pass blocks in stream mode until the buffer is
            // queued, which paces this loop at the playback rate.
            while (!reader.outputThread.isInterrupted()) {
                // Odd samples: silence while the flag is set, otherwise a sine
                // wave with all pending requests dropped
                if (toneMuted) {
                    for (int i = 1; i < playBuffer.length
                            && !reader.outputThread.isInterrupted(); i += 2) {
                        playBuffer[i] = 0;
                    }
                } else {
                    for (int i = 1; i < playBuffer.length
                            && !reader.outputThread.isInterrupted(); i += 2) {
                        // phi advances by π/1.1 radians per stereo frame, which gives 44100 / 2.2
                        // ≈ 20045 Hz.
                        playBuffer[i] = (short) (Math.sin(Math.PI * (phi / 1.1)
                                + 0.5) * Short.MAX_VALUE);
                        phi++;
                        // Once phi++ passes Integer.MAX_VALUE it wraps negative. Resetting it to 0
                        // keeps it in range at the cost of one jump in phase.
                        if (phi < 0) {
                            phi = 0;
                        }
                    }
                    // This drops the frame in progress and everything queued, so a frame accepted
                    // by sendFrame while toneMuted is false may never be sent. A byte whose bits
                    // have already started still finishes.
                    txFrame = null;
                    frameBytes = null;
                    len = 0;
                    offset = 0;
                    synchronized (requestQueue) {
                        if (requestQueue.size() > 0) {
                            requestQueue.clear();
                        }
                    }
                }
                // Generate the playback data
                for (int i = 0; i < playBuffer.length
                        && !reader.outputThread.isInterrupted(); i += 2) {
                    boolean hasData = false;
                    // True only at a bit boundary; the switch below then rebuilds the waveform,
                    // and the next 16 samples are read from bitWaveform.
                    if (uartClock >= 16) {
                        // With no byte to send, the line keeps sending idle 1s and uartBits keeps
                        // counting past 100.
                        if (uartBits >= 100) {
                            if (txFrame == null) {
                                // Check for request
                                synchronized (requestQueue) {
                                    // poll returns null on an empty queue. The lock is the one
                                    // sendFrame and the unmuted clear also take.
                                    txFrame = requestQueue.poll();
                                }
                                if (txFrame != null) {
                                    // Get the frame bytes
                                    frameBytes = txFrame.getData();
                                    len = frameBytes.length;
                                    offset = 0;
                                }
                            }
                            if (txFrame != null) {
                                if (len > 0) {
                                    // One more byte to be sent
                                    uartByteTx = frameBytes[offset++] & 0xff;
                                    len--;
                                    hasData = true;
                                }
                                // Check if the frame is completed
                                if (len == 0) {
                                    frameBytes = null;
                                    txFrame = null;
                                }
                            }
                            if (hasData) {
                                bitState = BitState.STARTBIT;
                            } else {
                                bitState = BitState.NEXTBIT;
                            }
                        } else {
                            bitState = BitState.NEXTBIT;
                        }
                    }
                    switch (bitState) {
                    // STARTBIT has no break: it loads the byte and falls through into NEXTBIT, so
                    // the start bit begins on this same sample.
                    case STARTBIT:
                        // Send the start bit
                        uartByte = uartByteTx;
                        uartBits = 0;
                        parity = 0;
                        bitState = BitState.NEXTBIT;
                    case NEXTBIT:
                        // Send next bit
                        int uartBit;

                        if (uartBits == 0) {
                            uartBit = 0;
                        } else if (uartBits == 9) {
                            // parity holds the count of 1 data bits, so this bit makes the total
                            // number of 1s even. 0x63 has four 1s and sends a parity bit of 0.
                            uartBit = parity & 0x01;
                        } else if (uartBits >= 10) {
                            uartBit = 1;
                        } else {
                            // Data goes least significant bit first: uartBits 1 sends bit 0 of the
                            // byte.
                            uartBit = (uartByte >> (uartBits - 1)) & 0x01;
                            parity += uartBit;
                        }

                        // A repeated level gets a full sine cycle over 16 samples (about 2756 Hz),
                        // and a change of level gets a half cycle (about 1378 Hz). The signs are
                        // chosen so each bit starts at zero with the slope the previous bit ended
                        // on.
                        if (uartBit == toneBitCur) {
                            if (uartBit == 0) {
                                for (int t = 0; t < 16; t++)
                                    bitWaveform[t] = -Math.sin(0.5 * Math.PI / 4 * (t + 1));
                            } else {
                                for (int t = 0; t < 16; t++)
                                    bitWaveform[t] = Math.sin(0.5 * Math.PI / 4 * (t + 1));
                            }
                        } else {
                            if (uartBit == 0) {
                                for (int t = 0; t < 16; t++)
                                    bitWaveform[t] = Math.sin(0.5 * Math.PI / 8 * (t + 1));
                            } else {
                                for (int t = 0; t < 16; t++)
                                    bitWaveform[t] = -Math.sin(0.5 * Math.PI / 8 * (t + 1));
                            }
                        }
                        toneBitCur = uartBit;
                        uartBits++;
                        bitState = BitState.SAMEBIT;
                        // Restarting uartClock here makes the following samples index bitWaveform
                        // from 0.
                        uartClock = 0;
                    }
                    // Even samples carry the data waveform at full 16-bit scale.
                    playBuffer[i] = (short) (Short.MAX_VALUE * bitWaveform[uartClock % 16]);
                    uartClock++;
                }
                // Write the output buffer
                audioTrack.write(playBuffer, 0, playBuffer.length);
            }
        }
    }

    /**
     * Routes one received frame by the code in byte 3, which follows the start byte and the two
     * length bytes. Frames with an unknown code, a bad CRC or too few bytes are dropped without
     * any callback.
     */
    final class FrameDispatchTask implements Runnable {

        private ACR31Reader reader;
        private byte[] frame;

        public FrameDispatchTask(ACR31Reader reader, byte[] frame) {
            this.reader = reader;
            this.frame = frame;
        }

        @Override
        public final void run() {
            // Check the frame
            if (frame == null || frame.length < 4) {
                return;
            }
            if (!verifyData(frame)) {
                return;
            }

            // Dispatch the frame
            switch (frame[3] & 0xff) {
            // Each case checks the length its parser needs, and checks that a listener is set when
            // the task runs.
            case 0x80:
                if (frame.length > 5 && statusListener != null) {
                    statusListener.onStatusAvailable(reader, new Status(frame));
                }
                break;
            case 0x81:
                // The version is the 12 bytes from index 4, so the frame needs at least 17 bytes.
                if (frame.length > 16 && firmwareVersionListener != null) {
                    String firmwareVersion;
                    try {
                        firmwareVersion = new String(frame, 4, 12, "US-ASCII");
                    } catch (UnsupportedEncodingException e) {
                        // US-ASCII is a charset every Java platform must support, so this
                        // empty-string branch is not reached.
                        firmwareVersion = "";
                    }
                    firmwareVersionListener.onFirmwareVersionAvailable(reader,
                            firmwareVersion);
                }
                break;
            case 0x82:
                if (frame.length > 4 && resultListener != null) {
                    resultListener.onResultAvailable(reader, new Result(frame));
                }
                break;
            case 0x50:
                if (frame.length > 135 && trackDataListener != null) {
                    trackDataListener.onTrackDataAvailable(reader, new TrackData(frame));
                }
            }
        }
    }

    /**
     * Hands every decoded frame to the raw data listener, including frames that fail the CRC
     * check.
     */
    final class RawDataTask implements Runnable {

        private ACR31Reader reader;
        private byte[] data;

        public RawDataTask(ACR31Reader reader, byte[] data) {
            this.reader = reader;
            this.data = data;
        }

        @Override
        public final void run() {
            if (data != null && rawDataListener != null) {
                rawDataListener.onRawDataAvailable(reader, data);
            }
        }
    }

    /**
     * Holds the reader's monitor for the whole two-second sequence, so overlapping reset() calls
     * run one after another. An interrupt during a sleep only shortens that phase.
     */
    final class ResetTask implements Runnable {

        private ACR31Reader reader;

        public ResetTask(ACR31Reader reader) {
            this.reader = reader;
        }

        @Override
        public final void run() {
            synchronized (reader) {
                // Output the sine wave for one second
                toneMuted = false;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                // Back to silence
                toneMuted = true;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                }
                // Callback
                if (resetCompleteListener != null) {
                    resetCompleteListener.onResetComplete(reader);
                }
            }
        }
    }

    /**
     * Callbacks of all these listeners run on threads this class starts, one per frame or per
     * reset, and never on the thread that called start(), sendCommand() or reset().
     */
    public interface OnFirmwareVersionAvailableListener {
        public void onFirmwareVersionAvailable(ACR31Reader reader,
                String firmwareVersion);
    }

    public interface OnRawDataAvailableListener {
        public void onRawDataAvailable(ACR31Reader reader, byte[] rawData);
    }

    public interface OnResetCompleteListener {
        public void onResetComplete(ACR31Reader reader);
    }

    public interface OnResultAvailableListener {
        public void onResultAvailable(ACR31Reader reader, Result result);
    }

    public interface OnStatusAvailableListener {
        public void onStatusAvailable(ACR31Reader reader, Status status);
    }

    public interface OnTrackDataAvailableListener {
        public void onTrackDataAvailable(ACR31Reader reader, TrackData trackData);
    }

    private AudioManager audioManager;
    private AudioRecord audioRecord;
    private AudioTrack audioTrack;
    /**
     * Mono samples for one read call; start() allocates it and stop() sets it to null.
     */
    private short[] recordBuffer;
    /**
     * Interleaved stereo: even indices hold the data waveform and odd ones hold the tone or
     * silence.
     */
    private short[] playBuffer;
    private Thread inputThread;
    private Thread outputThread;
    /**
     * Makes repeated start() or stop() calls do nothing.
     */
    private boolean started;
    /**
     * True means silence on the odd samples and lets queued frames be sent. ResetTask writes it
     * and the output thread reads it.
     */
    private volatile boolean toneMuted = true;
    /**
     * Frames waiting to be sent, guarded by their own monitor.
     */
    Queue<TxFrame> requestQueue = new LinkedList<>();
    private OnResetCompleteListener resetCompleteListener;
    private OnResultAvailableListener resultListener;
    private OnStatusAvailableListener statusListener;
    private OnFirmwareVersionAvailableListener firmwareVersionListener;
    private OnTrackDataAvailableListener trackDataListener;
    private OnRawDataAvailableListener rawDataListener;

    /**
     * Only stores the manager; the audio objects and threads are created by start().
     */
    public ACR31Reader(AudioManager audioManager) {
        if (audioManager == null) {
            throw new IllegalArgumentException("The audio manager is null.");
        }
        this.audioManager = audioManager;
    }

    /**
     * Set the reset complete listener. You must register an
     * OnResetCompleteListener to receive the reset complete event.
     */
    public void setOnResetCompleteListener(OnResetCompleteListener listener) {
        resetCompleteListener = listener;
    }

    /**
     * Set the on result available listener. You must register an
     * OnResultAvailableListener to receive the result data.
     */
    public void setOnResultAvailableListener(OnResultAvailableListener listener) {
        resultListener = listener;
    }

    /**
     * Set the on status available listener. You must register an
     * OnStatusAvailableListener to receive the status data.
     */
    public void setOnStatusAvailableListener(OnStatusAvailableListener listener) {
        statusListener = listener;
    }

    /**
     * Set the on firmware version available listener. You must register an
     * OnFirmwareVersionAvailableListener to receive the firmware version.
     */
    public void setOnFirmwareVersionAvailableListener(
            OnFirmwareVersionAvailableListener listener) {
        firmwareVersionListener = listener;
    }

    /**
     * Set the on track data available listener. You must register an
     * OnTrackDataAvailableListener to receive the track data.
     */
    public void setOnTrackDataAvailableListener(
            OnTrackDataAvailableListener listener) {
        trackDataListener = listener;
    }

    /**
     * Set the on raw data available event listener. You must register an
     * OnRawDataAvailableListener to receive the raw data.
     */
    public void setOnRawDataAvailableListener(
            OnRawDataAvailableListener listener) {
        rawDataListener = listener;
    }

    /**
     * Start tone generation and tone detection.
     */
    public void start() {
        if (!started) {
            int SAMPLE_RATE = 44100;
            // getMinBufferSize returns bytes, but the same number is used below as the length of
            // short arrays, so the arrays are twice that many bytes.
            int playoutMinBufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
            int recordMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT) << 1;
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, recordMinBufferSize);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT,
                    playoutMinBufferSize, AudioTrack.MODE_STREAM);
            // Create the audio record/track buffer
            recordBuffer = new short[recordMinBufferSize];
            playBuffer = new short[playoutMinBufferSize];
            // Start tone detection and tone generation
            inputThread = new Thread(new AudioInputTask());
            outputThread = new Thread(new ToneOutputTask());
            // While music is soloed, all other streams are muted; stop() reverses this.
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
            // Recording and playback are running before the threads start, so the first read and
            // write calls find live objects.
            audioRecord.startRecording();
            audioTrack.play();
            inputThread.start();
            outputThread.start();
            // Set the 'started' flag
            started = true;
        }
    }

    /**
     * Stop tone generation and tone detection.
     */
    public void stop() {
        if (started) {
            // Stop tone detection and tone generation
            outputThread.interrupt();
            try {
                outputThread.join();
            } catch (InterruptedException ie) {
            }
            outputThread = null;
            // Same order for the input thread and the record.
            inputThread.interrupt();
            try {
                inputThread.join();
            } catch (InterruptedException ie) {
            }
            inputThread = null;
            audioTrack.stop();
            audioRecord.stop();
            // Release the audio record/track buffer
            playBuffer = null;
            recordBuffer = null;
            // Release the audio record/track
            audioTrack.release();
            audioTrack = null;
            audioRecord.release();
            audioRecord = null;
            audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
            // Reset the 'started' flag
            started = false;
        }
    }

    /**
     * Reset the ACR31 reader.
     */
    public void reset() {
        // Returns at once; completion is reported to OnResetCompleteListener from the reset
        // thread, about two seconds later.
        Thread thread = new Thread(new ResetTask(this));
        thread.start();
    }

    /**
     * Set the reader into sleep mode.
     */
    public boolean sleep() {
        // The payload is the single command byte 0x63; true only means the frame was queued.
        return sendCommand(new byte[] { 0x63, });
    }

    /**
     * Request the firmware version.
     */
    public boolean getFirmwareVersion() {
        return sendCommand(new byte[] { 0x6f, });
    }

    /**
     * Request the status.
     */
    public boolean getStatus() {
        return sendCommand(new byte[] { 0x6e, });
    }

    /**
     * Set the timeout to enter sleep mode.
     * 
     * @param timeout
     *            the sleep timeout
     */
    public boolean setSleepTimeout(int timeout) {
        // Only the low 8 bits of timeout are sent: 300 becomes 44, and -1 becomes 0xff.
        return sendCommand(new byte[] { 0x6c, (byte) timeout, });
    }

    /**
     * Send a command (formatted using the reader protocol) to the
     * ACR31 reader.
     */
    public boolean sendCommand(byte[] buffer) {
        // buffer must not be null, since its length is read here.
        return sendCommand(buffer, 0, buffer.length);
    }

    /**
     * Send a command (formatted using the reader protocol) to the
     * ACR31 reader.
     */
    public boolean sendCommand(byte[] buffer, int offset, int byteCount) {
        // false means the range was invalid or sendFrame refused the frame; true only means the
        // frame was queued.
        boolean result = false;
        byte[] frameData;
        if ((frameData = createFrame(buffer, offset, byteCount)) != null) {
            result = sendFrame(frameData);
        }
        return result;
    }

    /**
     * Create a reader protocol frame.
     */
    public byte[] createFrame(byte[] buffer) {
        return createFrame(buffer, 0, buffer.length);
    }

    /**
     * Create a reader protocol frame.
     */
    public byte[] createFrame(byte[] buffer, int offset, int byteCount) {
        // Layout: 0x23, a two-byte big-endian packet length counting payload plus CRC, the
        // payload, then the CRC-16 of all earlier bytes, high byte first. For {0x63}: packetLength
        // 3, frameLength 6, bytes 0x23 0x00 0x03 0x63 crcHi crcLo.
        byte[] frameData = null;
        // An invalid range returns null. byteCount 0 gives a 5-byte frame with packet length 2.
        if (buffer != null && offset >= 0 && byteCount >= 0
                && offset + byteCount <= buffer.length) {
            int packetLength = byteCount + 2;
            int frameLength = packetLength + 3;
            // Create the frame data
            frameData = new byte[frameLength];
            frameData[0] = 0x23;
            frameData[1] = (byte) (packetLength >> 8);
            frameData[2] = (byte) packetLength;
            System.arraycopy(buffer, offset, frameData, 3, byteCount);
            CRC16 crc16 = new CRC16();
            crc16.update(frameData, 0, frameLength - 2);
            long crc = crc16.getValue();
            frameData[frameLength - 2] = (byte) ((crc >> 8) & 0xff);
            frameData[frameLength - 1] = (byte) (crc & 0xff);
        }
        return frameData;
    }

    /**
     * Send a reader protocol frame to the ACR31 reader. The frame
     * send to the ACR31 reader should be created using
     * {@link #createFrame(byte[]) createFrame()}.
     */
    public boolean sendFrame(byte[] frame) {
        // The frame is queued as given, without a CRC check. It is sent only while toneMuted is
        // true, one byte per 100 bit periods.
        if (frame == null) {
            return false;
        }
        // Create the request and add to the queue
        TxFrame request = new TxFrame();
        request.setData(frame);
        synchronized (requestQueue) {
            // LinkedList.offer always returns true, so only a null frame makes this method return
            // false.
            return requestQueue.offer(request);
        }
    }

    /**
     * Verify the reader protocol frame data.
     */
    public boolean verifyData(byte[] buffer) {
        // buffer must not be null, since its length is read here.
        return verifyData(buffer, 0, buffer.length);
    }

    /**
     * Verify the reader protocol frame data.
     */
    public boolean verifyData(byte[] buffer, int offset, int byteCount) {
        boolean verified = false;
        // Needs at least 3 bytes: one covered byte plus the two CRC bytes. Anything shorter or out
        // of range counts as unverified.
        if (buffer != null && offset >= 0 && byteCount >= 3
                && offset + byteCount <= buffer.length) {
            CRC16 crc16 = new CRC16();
            crc16.update(buffer, offset, byteCount - 2);
            // The stored CRC is read with the byte before last as its low byte and the last byte
            // as its high byte.
            long crc = (buffer[offset + byteCount - 2] & 0xff)
                    | ((buffer[offset + byteCount - 1] & 0xff) << 8);
            verified = crc == crc16.getValue();
        }
        return verified;
    }
}
