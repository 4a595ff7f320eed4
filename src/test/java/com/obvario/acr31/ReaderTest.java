/*
 * Drives each ACR31Reader command against a newly created ReaderDevice and checks the parsed
 * reply. Before each test the device and reader are created, every reply listener pushes into one
 * queue while raw frames go to a second, and the reader is started. After each test the reader is
 * stopped. next waits up to 5 s and fails if nothing arrives, so a lost reply fails the test
 * instead of hanging it.
 */
package com.obvario.acr31;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through ACR31Reader's public calls, with the card reader stand-in plugged in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private static final String TRACK2 = ";4111111111111111=25121010?";

    /**
     * Replies are held as Objects, a String for reset or firmware version or else a Status, Result
     * or TrackData, and each test casts to the type it expects.
     */
    private final BlockingQueue<Object> replies = new LinkedBlockingQueue<>();
    /**
     * Raw frames are queued apart so they never sit between a command and its parsed reply.
     */
    private final BlockingQueue<byte[]> rawData = new LinkedBlockingQueue<>();
    private ReaderDevice device;
    private ACR31Reader reader;

    @Before
    public void plugInAndStart() {
        device = new ReaderDevice("FW 1.02.0003", 87);
        reader = new ACR31Reader((AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE));
        reader.setOnResetCompleteListener(r -> replies.add("reset complete"));
        reader.setOnFirmwareVersionAvailableListener((r, version) -> replies.add(version));
        reader.setOnStatusAvailableListener((r, status) -> replies.add(status));
        reader.setOnResultAvailableListener((r, result) -> replies.add(result));
        reader.setOnTrackDataAvailableListener((r, trackData) -> replies.add(trackData));
        reader.setOnRawDataAvailableListener((r, data) -> rawData.add(data));
        reader.start();
    }

    @After
    public void stop() {
        reader.stop();
    }

    private Object next() throws InterruptedException {
        Object reply = replies.poll(5, TimeUnit.SECONDS);
        assertNotNull("no reply within 5 s", reply);
        return reply;
    }

    @Test
    public void stopEndsBothThreadsAndAReaderStartedAgainAnswers() throws InterruptedException {
        reader.getStatus();
        assertEquals(87, ((Status) next()).getBatteryLevel());
        reader.stop();
        // After stop returns, no live thread's stack may hold the reader's AudioInputTask or
        // ToneOutputTask frames. Both threads must have finished, not merely been asked to end.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement element : stack) {
                assertFalse(element.getClassName().matches(".*\\$(AudioInput|ToneOutput)Task"));
            }
        }
        // Starting the same reader again must restore a working link: the status reply arrives as
        // before.
        reader.start();
        reader.getStatus();
        assertEquals(87, ((Status) next()).getBatteryLevel());
    }

    @Test
    public void resetCompletesAndDropsACommandQueuedDuringTheSine() throws InterruptedException {
        // The reset plays a sine. A getStatus issued 300 ms in is dropped, so only the reset
        // completion arrives.
        reader.reset();
        Thread.sleep(300);
        reader.getStatus();
        assertEquals("reset complete", next());
        // poll does not wait, so this only shows that no status reply is queued at that moment.
        assertNull(replies.poll());
    }

    @Test
    public void firmwareVersionGivesTheDevicesTwelveCharacters() throws InterruptedException {
        reader.getFirmwareVersion();
        // The device pads or cuts its firmware string to 12 characters, and this one is exactly
        // 12.
        assertEquals("FW 1.02.0003", next());
    }

    @Test
    public void statusGivesBatteryLevelAndSleepTimeout() throws InterruptedException {
        reader.getStatus();
        Status status = (Status) next();
        assertEquals(87, status.getBatteryLevel());
        // The device's sleep timeout starts at 0 until setSleepTimeout changes it.
        assertEquals(0, status.getSleepTimeout());
    }

    @Test
    public void setSleepTimeoutSucceedsAndTheStatusShowsIt() throws InterruptedException {
        // The device stores 45 and returns it in the next status.
        reader.setSleepTimeout(45);
        assertEquals(Result.ERROR_SUCCESS, ((Result) next()).getErrorCode());
        reader.getStatus();
        assertEquals(45, ((Status) next()).getSleepTimeout());
    }

    @Test
    public void sleepSucceeds() throws InterruptedException {
        assertTrue(reader.sleep());
        assertEquals(Result.ERROR_SUCCESS, ((Result) next()).getErrorCode());
    }

    @Test
    public void rawCommandsAndFrames() throws InterruptedException {
        // 0x01 is unknown to the device, which answers with payload 0x82 and the invalid-command
        // code. In the raw frame, 0x82 sits at index 3 after the marker and the two length bytes,
        // and the code sits at index 4.
        assertTrue(reader.sendCommand(new byte[] { 0x01 }));
        assertEquals(Result.ERROR_INVALID_COMMAND, ((Result) next()).getErrorCode());
        byte[] frame = rawData.poll(5, TimeUnit.SECONDS);
        assertTrue(reader.verifyData(frame));
        assertEquals((byte) 0x82, frame[3]);
        assertEquals((byte) Result.ERROR_INVALID_COMMAND, frame[4]);

        // Null, and offset 1 with length 1 in a 1-byte array, both return false.
        assertFalse(reader.sendFrame(null));
        assertFalse(reader.sendCommand(new byte[] { 0x6e }, 1, 1));
    }

    @Test
    public void aSwipeGivesTrackDataAndTrack2Fields() throws InterruptedException {
        // Track 1 has 36 characters and track 2 has 27, and both come back as their lengths. The
        // battery status is full because the device always sends it on a swipe.
        device.swipe("%B4111111111111111^DOE/JOHN^2512101?", TRACK2);
        TrackData trackData = (TrackData) next();
        assertEquals(36, trackData.getTrack1Length());
        assertEquals(TRACK2.length(), trackData.getTrack2Length());
        assertEquals(TrackData.BATTERY_STATUS_FULL, trackData.getBatteryStatus());

        // With track 1 unread, the device sends error 0x80 | TRACK_ERROR_SS and skips 79 bytes.
        // The length comes back as 79, so track 2 at offset 79 still parses.
        device.swipe(null, TRACK2);
        trackData = (TrackData) next();
        assertEquals(79, trackData.getTrack1Length());
        assertEquals(0x80 | TrackData.TRACK_ERROR_SS, trackData.getTrack1ErrorCode());
        Track2Data track2 = new Track2Data(trackData.getTrackData(),
                trackData.getTrack1Length(), trackData.getTrack2Length());
        assertEquals("4111111111111111", track2.getPrimaryAccountNumber());
    }
}
