/*
 * Rebuilds packets from a byte stream that arrives one byte per feed call: a 0x23 start byte, a
 * two-byte big-endian length, then that many payload bytes. State is kept across calls. feed
 * returns a new array holding the whole packet, header included, on the byte that completes it,
 * and null otherwise. If 500 ms or more pass after the last feed or markActive call, a partial
 * packet is dropped before the new byte is handled, so that byte can itself start a new packet.
 */
package com.obvario.acr31;

import android.os.SystemClock;

final class ByteFrameDecoder
{
    enum PacketState
    {
        INITIAL, LENGTH1, LENGTH2, DATA
    }

    private PacketState state = PacketState.INITIAL;
    private long lastActivityMillis;
    private int expectedLength;
    private byte[] buffer = new byte[512];
    private int writeIndex;

    public final byte[] feed(int b)
    {
        byte[] result = null;

        if (state != PacketState.INITIAL)
        {
            if (Math.abs(SystemClock.elapsedRealtime() - lastActivityMillis) >= 500)
            {
                // Timed out. Reset state.
                state = PacketState.INITIAL;
            }
        }

        switch (state)
        {
        case INITIAL:
            if (b == 0x23)
            {
                writeIndex = 0;
                expectedLength = 0;
                buffer[writeIndex++] = (byte) b;
                state = PacketState.LENGTH1;
            }
            break;

        case LENGTH1:
            buffer[writeIndex++] = (byte) b;
            // The high byte comes first, so 0x00 then 0x05 gives expectedLength 5.
            expectedLength = (b & 0xFF) << 8;
            state = PacketState.LENGTH2;
            break;

        case LENGTH2:
            buffer[writeIndex++] = (byte) b;
            expectedLength |= b & 0xFF;
            // A length outside 3..255 drops the frame; the largest packet, 255 payload bytes plus
            // 3 header bytes, still fits the 512-byte buffer.
            if (expectedLength >= 3 && expectedLength <= 0xFF)
            {
                state = PacketState.DATA;
            }
            else
            {
                state = PacketState.INITIAL;
            }
            break;

        case DATA:
            if (writeIndex < expectedLength + 3)
            {
                if (writeIndex + 1 <= buffer.length)
                {
                    buffer[writeIndex] = (byte) b;
                }
                writeIndex++;
            }

            // The packet is complete once it holds the 3 header bytes plus expectedLength payload
            // bytes, so a length of 5 gives an 8-byte result.
            if (writeIndex >= expectedLength + 3)
            {
                if (writeIndex <= buffer.length)
                {
                    // Packet completely received
                    result = new byte[writeIndex];
                    System.arraycopy(buffer, 0, result, 0, writeIndex);
                }
                state = PacketState.INITIAL;
            }
            break;

        default:
            // Enter idle state and reset
            state = PacketState.INITIAL;
            break;
        }

        lastActivityMillis = SystemClock.elapsedRealtime();
        return result;
    }

    /**
     * Resets the timeout clock without taking a byte, which keeps a partly received packet alive
     * for another 500 ms.
     */
    public final void markActive()
    {
        lastActivityMillis = SystemClock.elapsedRealtime();
    }
}
