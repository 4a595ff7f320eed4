/*
 * Runs the library end to end under Robolectric as an app would. A ReaderDevice is created, every
 * ACR31Reader listener turns its callback into a line on a queue, and run issues each public call
 * in turn. It prints each call, then polls for the events that call should cause. The device is
 * created before the reader, so the shadowed microphone already has its source when start runs.
 */
package com.obvario.acr31;

import android.content.Context;
import android.media.AudioManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the library as an app does, with the card reader stand-in plugged in, and prints what the
 * library hands it: mvn -B -q test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    /** What the listeners got, printed in order by the example's own thread. */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    @Test
    public void run() throws InterruptedException {
        AudioManager audioManager = (AudioManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // This firmware string and battery level 87 are what the device reports to
        // getFirmwareVersion and getStatus.
        ReaderDevice device = new ReaderDevice("FW 1.02.0003", 87);
        ACR31Reader reader = new ACR31Reader(audioManager);
        reader.setOnResetCompleteListener(r -> events.add("reset complete"));
        reader.setOnFirmwareVersionAvailableListener(
                (r, version) -> events.add("firmware version: " + version));
        reader.setOnStatusAvailableListener((r, status) -> events.add("status: battery level "
                + status.getBatteryLevel() + ", sleep timeout " + status.getSleepTimeout()));
        reader.setOnResultAvailableListener((r, result) -> events.add("result: error code 0x"
                + Integer.toHexString(result.getErrorCode())));
        reader.setOnRawDataAvailableListener((r, data) -> {
            StringBuilder hex = new StringBuilder("raw frame:");
            for (byte b : data) {
                hex.append(String.format(" %02x", b));
            }
            events.add(hex.toString());
        });
        reader.setOnTrackDataAvailableListener((r, trackData) -> {
            // In the track bytes, track 2 starts right after track 1, so track 1's length serves
            // as track 2's offset.
            Track2Data track2 = new Track2Data(trackData.getTrackData(),
                    trackData.getTrack1Length(), trackData.getTrack2Length());
            events.add("track data: track 1 length " + trackData.getTrack1Length()
                    + ", track 2 length " + trackData.getTrack2Length() + ", errors "
                    + trackData.getTrack1ErrorCode() + " and " + trackData.getTrack2ErrorCode()
                    + ", battery status " + trackData.getBatteryStatus()
                    + "\n  track 2: account number " + track2.getPrimaryAccountNumber()
                    + ", expiration date " + track2.getExpirationDate() + ", service code "
                    + track2.getServiceCode() + ", discretionary data "
                    + track2.getDiscretionaryData());
        });
        reader.start();

        System.out.println("reset()");
        reader.reset();
        // Reset is expected to give one event and each later call two, the parsed reply and its
        // raw frame. A missing event prints a placeholder after 5 s instead of failing the run.
        print(1);
        System.out.println("getFirmwareVersion()");
        reader.getFirmwareVersion();
        print(2);
        System.out.println("getStatus()");
        reader.getStatus();
        print(2);
        System.out.println("setSleepTimeout(30)");
        // The device keeps 30, so the following getStatus shows it as the sleep timeout.
        reader.setSleepTimeout(30);
        print(2);
        System.out.println("getStatus()");
        reader.getStatus();
        print(2);
        System.out.println("sleep()");
        reader.sleep();
        print(2);
        System.out.println("sendCommand(0x01)");
        // 0x01 is not a command the device knows, so the result carries its invalid-command code.
        reader.sendCommand(new byte[] { 0x01 });
        print(2);
        // No event is awaited: sendFrame with null returns false without sending anything.
        System.out.println("sendFrame(null): " + reader.sendFrame(null));
        System.out.println("a card swiped");
        // These events come from the device itself, not from a command, and give both the track
        // data and its raw frame.
        device.swipe("%B4111111111111111^DOE/JOHN^2512101?", ";4111111111111111=25121010?");
        print(2);

        // stop ends the reader's audio input and tone output threads.
        reader.stop();
    }

    /** Prints the next events, waiting up to 5 s for each. */
    private void print(int count) throws InterruptedException {
        for (int i = 0; i < count; i++) {
            String event = events.poll(5, TimeUnit.SECONDS);
            System.out.println("  " + (event != null ? event : "(nothing within 5 s)"));
        }
    }
}
