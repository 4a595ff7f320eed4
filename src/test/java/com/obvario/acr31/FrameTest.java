/*
 * Checks the frame layer against hand-made bytes. It covers CRC16 over ASCII and the frame that
 * ACR31Reader builds: marker 0x23, a two-byte length, the payload, then the CRC high byte first.
 * It also covers verifyData reading a reply's CRC low byte first, and ByteFrameDecoder assembling
 * frames byte by byte with its length limits and its 500 ms timeout. The timeout test moves
 * Robolectric's shadowed clock instead of sleeping.
 */
package com.obvario.acr31;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** CRC16, ACR31Reader's frame calls and ByteFrameDecoder. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    private final ACR31Reader reader = new ACR31Reader((AudioManager) RuntimeEnvironment
            .getApplication().getSystemService(Context.AUDIO_SERVICE));

    @Test
    public void crc16GivesTheKnownValueAndIgnoresBadArguments() {
        CRC16 crc16 = new CRC16();
        crc16.update("123456789".getBytes(StandardCharsets.US_ASCII));
        // 0xBB3D is the well-known check value of the ARC variant of CRC-16 for "123456789".
        assertEquals(0xBB3D, crc16.getValue());
        // A null array, a negative offset and a range past the end (offset 1 plus 2 bytes in a
        // 2-byte array) leave the value unchanged instead of throwing.
        crc16.update(null, 0, 1);
        crc16.update(new byte[2], -1, 1);
        crc16.update(new byte[2], 1, 2);
        assertEquals(0xBB3D, crc16.getValue());
    }

    @Test
    public void createFrameLaysOutMarkerLengthPayloadAndCrcHighByteFirst() {
        // Offset 1 and length 2 take 0x6c 0x1e. The length field 0x0004 counts the payload plus
        // the two CRC bytes, 2 + 2, and the CRC covers the marker, the length and the payload.
        byte[] frame = reader.createFrame(new byte[] { 0x11, 0x6c, 0x1e }, 1, 2);
        CRC16 crc16 = new CRC16();
        crc16.update(new byte[] { 0x23, 0x00, 0x04, 0x6c, 0x1e });
        long crc = crc16.getValue();
        assertArrayEquals(new byte[] { 0x23, 0x00, 0x04, 0x6c, 0x1e, (byte) (crc >> 8),
                (byte) crc }, frame);

        assertNull(reader.createFrame(null, 0, 0));
        assertNull(reader.createFrame(new byte[2], -1, 1));
        assertNull(reader.createFrame(new byte[2], 1, 2));
    }

    @Test
    public void verifyDataReadsTheCrcLowByteFirst() {
        // Length 3 covers one payload byte plus the CRC. The CRC is computed over the first 4
        // bytes and stored low byte first, the reverse of createFrame.
        byte[] frame = { 0x23, 0x00, 0x03, (byte) 0x82, 0, 0 };
        CRC16 crc16 = new CRC16();
        crc16.update(frame, 0, 4);
        frame[4] = (byte) crc16.getValue();
        frame[5] = (byte) (crc16.getValue() >> 8);
        assertTrue(reader.verifyData(frame));

        frame[3] = (byte) 0x80;
        assertFalse(reader.verifyData(frame));
        // Checking only the first 2 bytes fails as well.
        assertFalse(reader.verifyData(frame, 0, 2));
    }

    @Test
    public void byteFrameDecoderReturnsAFrameOnlyOnItsLastByte() {
        ByteFrameDecoder decoder = new ByteFrameDecoder();
        // The leading 0x00 is skipped until the 0x23 marker. Length 3 then means three more bytes,
        // 0x6f and the two CRC bytes, so the seventh byte completes the frame and the CRC is not
        // checked here.
        int[] bytes = { 0x00, 0x23, 0x00, 0x03, 0x6f, 0x12, 0x34 };
        for (int i = 0; i < bytes.length - 1; i++) {
            assertNull(decoder.feed(bytes[i]));
        }
        assertArrayEquals(new byte[] { 0x23, 0x00, 0x03, 0x6f, 0x12, 0x34 },
                decoder.feed(bytes[bytes.length - 1]));
    }

    @Test
    public void byteFrameDecoderDropsLengthsOutside3To255() {
        ByteFrameDecoder decoder = new ByteFrameDecoder();
        // Length 2 and length 256 (0x01 0x00) are each dropped, so the next 0x23 starts a fresh
        // frame. The third frame, of length 3, needs bytes 1, 2 and 3 after its header.
        for (int b : new int[] { 0x23, 0x00, 0x02, 0x23, 0x01, 0x00, 0x23, 0x00, 0x03, 1, 2 }) {
            assertNull(decoder.feed(b));
        }
        assertNotNull(decoder.feed(3));
    }

    @Test
    public void byteFrameDecoderAbandonsAPartialFrameAfter500msUnlessMarkedActive() {
        ByteFrameDecoder decoder = new ByteFrameDecoder();
        decoder.feed(0x23);
        decoder.feed(0x00);
        // 600 ms pass in all, but markActive in between means 500 ms never pass without activity,
        // so the frame still completes.
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        decoder.markActive();
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        decoder.feed(0x03);
        decoder.feed(0x6f);
        decoder.feed(0x12);
        assertNotNull(decoder.feed(0x34));

        decoder.feed(0x23);
        decoder.feed(0x00);
        // 500 ms without a byte drops the partial frame. The following bytes arrive with no marker
        // before them, so nothing comes back.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        for (int b : new int[] { 0x03, 0x6f, 0x12 }) {
            assertNull(decoder.feed(b));
        }
        assertNull(decoder.feed(0x34));
    }
}
