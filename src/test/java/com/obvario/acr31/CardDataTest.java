/*
 * Feeds hand-built byte arrays to Track2Data, Status, Result and TrackData and checks the fields
 * each reads at its fixed offsets, including that a too-short buffer changes nothing.
 */
package com.obvario.acr31;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Track2Data, TrackData, Status and Result read from their bytes. */
public class CardDataTest {

    private static Track2Data track2(String characters) {
        byte[] bytes = characters.getBytes(StandardCharsets.US_ASCII);
        return new Track2Data(bytes, 0, bytes.length);
    }

    @Test
    public void track2DataReadsItsFourFieldsAfterTheFirstSemicolon() {
        // Parsing starts after the first ';'. The account number runs to '=', then come 4 expiry
        // digits and 3 service-code digits. The discretionary data runs up to '?', here "0", and
        // the trailing "99" is ignored.
        Track2Data data = track2("00;1234=25121010?99");
        assertEquals("1234", data.getPrimaryAccountNumber());
        assertEquals("2512", data.getExpirationDate());
        assertEquals("101", data.getServiceCode());
        assertEquals("0", data.getDiscretionaryData());
    }

    @Test
    public void track2DataWithoutAnEndSentinelRunsToTheEnd() {
        // With no '?', the discretionary data takes every character after the service code, here
        // "0199".
        assertEquals("0199", track2(";1234=25121010199").getDiscretionaryData());
    }

    @Test
    public void repliesGiveTheirFieldsAndShortBuffersLeaveThemAsTheyWere() {
        // Status and Result both read their first field from index 4. TrackData's 128 track bytes
        // run from index 4 to 131, followed by battery status at 133, then the track 1 and track 2
        // bytes at 134 and 135.
        byte[] reply = new byte[136];
        reply[4] = 0x25;
        reply[5] = (byte) 0xb4;
        reply[131] = 0x77;
        reply[133] = TrackData.BATTERY_STATUS_FULL;
        reply[134] = 15;
        reply[135] = (byte) 0x85;

        Status status = new Status(reply);
        assertEquals(0x25, status.getBatteryLevel());
        assertEquals(0xb4, status.getSleepTimeout());
        Result result = new Result(reply);
        assertEquals(0x25, result.getErrorCode());
        TrackData trackData = new TrackData(reply);
        assertEquals(0x25, trackData.getTrackData()[0]);
        assertEquals(0x77, trackData.getTrackData()[127]);
        assertEquals(TrackData.BATTERY_STATUS_FULL, trackData.getBatteryStatus());
        // A track byte of 15 reads as length 15 with error code success. A byte with its high bit
        // set, such as 0x85 here or 0x81 below, reads as that error code with the track's full
        // length: 40 for track 2 and 79 for track 1.
        assertEquals(15, trackData.getTrack1Length());
        assertEquals(TrackData.TRACK_ERROR_SUCCESS, trackData.getTrack1ErrorCode());
        assertEquals(40, trackData.getTrack2Length());
        assertEquals(0x85, trackData.getTrack2ErrorCode());

        reply[134] = (byte) 0x81;
        trackData.fromByteArray(reply);
        assertEquals(79, trackData.getTrack1Length());
        assertEquals(0x81, trackData.getTrack1ErrorCode());

        // A 5-byte buffer to Status, 135 bytes to TrackData and 4 to Result change nothing. The
        // values asserted afterwards are the ones read from the full reply.
        byte[] tooShort = new byte[5];
        status.fromByteArray(tooShort);
        trackData.fromByteArray(new byte[135]);
        result.fromByteArray(new byte[4]);
        assertEquals(0x25, status.getBatteryLevel());
        assertEquals(79, trackData.getTrack1Length());
        assertEquals(0x25, result.getErrorCode());
    }
}
