/*
 * Checks BitDecoder by turning one byte into slot levels and feeding each slot as 16 samples, as
 * the microphone line carries them. A byte with the right parity and stop level comes back exactly
 * once, and a broken one yields nothing.
 */
package com.obvario.acr31;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BitDecoderTest {

    /** The slots of a byte on the microphone line: rise, start, 8 data bits, parity, stop. */
    private static int[] slots(int b) {
        int[] slots = new int[12];
        slots[0] = 1;
        for (int i = 0; i < 8; i++) {
            slots[i + 2] = (b >> i) & 1;
            // Parity is the XOR of the data bits, so the data bits plus parity always hold an even
            // count of 1s. 0x23 has three 1s, so its parity slot is 1.
            slots[10] ^= slots[i + 2];
        }
        slots[11] = 1;
        return slots;
    }

    /** Every value that BitDecoder returns for the levels of the slots, . */
    private static List<Integer> decode(int[] slots) {
        BitDecoder decoder = new BitDecoder();
        List<Integer> bytes = new ArrayList<>();
        for (int i = 0; i < slots.length; i++) {
            // When the next slot has the same level, this slot's second half is inverted, so every
            // slot boundary still carries an edge. The last slot never flips.
            boolean flip = i + 1 < slots.length && slots[i + 1] == slots[i];
            for (int t = 0; t < 16; t++) {
                Integer value = decoder.decodeBit(flip && t >= 8 ? slots[i] ^ 1 : slots[i]);
                if (value != null) {
                    bytes.add(value);
                }
            }
        }
        return bytes;
    }

    @Test
    public void aByteComesBackFromItsLevels() {
        assertEquals(List.of(0x23), decode(slots(0x23)));
    }

    @Test
    public void aWrongParityOrAStopLevelOf0DropsTheByte() {
        int[] badParity = slots(0x23);
        badParity[10] ^= 1;
        assertEquals(List.of(), decode(badParity));
        int[] stopOf0 = slots(0x23);
        stopOf0[11] = 0;
        assertEquals(List.of(), decode(stopOf0));
    }
}
