/*
 * Turns a stream of sampled signal levels, one decodeBit call per sample, into bytes by timing the
 * gaps between level changes. A rising edge starts a frame, and each later edge that comes 13 to
 * 23 samples after the last accepted one gives one bit: the level after that edge. A byte is
 * returned only after eight data bits, a matching parity bit and a high stop bit; every other call
 * returns null.
 */
package com.obvario.acr31;

/*
 * Decodes bytes from sampled signal levels: a start bit, eight data bits
 * (least significant first), an even parity bit and a stop bit.
 */
class BitDecoder
{
    enum DecodeState
    {
        STARTBIT, SAMEBIT, NEXTBIT, STOPBIT, STARTBIT_FALL, DECODE
    }

    private int sampleCount;
    private int lastTransitionSample;
    private int lastLevel;
    private DecodeState state;
    private int parity;
    private int bitCount;
    private int shiftRegister;

    public BitDecoder()
    {
        super();

        state = DecodeState.STARTBIT;
    }

    public final Integer decodeBit(int level)
    {
        sampleCount++;

        if (level != lastLevel)
        {
            Integer value = null;
            int samples = sampleCount - lastTransitionSample;

            switch (state)
            {
            case STARTBIT:
                // Only a 0-to-1 edge starts a frame, and sampleCount is zeroed so that the
                // start-bit length is measured from this edge.
                if (lastLevel == 0 && level == 1)
                {
                    state = DecodeState.STARTBIT_FALL;
                    sampleCount = 0;
                }
                break;

            case STARTBIT_FALL:
                // A start bit outside 13..23 samples is taken as noise, and the decoder waits for
                // the next rising edge.
                if (12 < samples && samples < 24)
                {
                    bitCount = 0;
                    parity = 0;
                    shiftRegister = 0;
                    state = DecodeState.DECODE;
                }
                else
                {
                    state = DecodeState.STARTBIT;
                }
                break;

            case DECODE:
                if (12 < samples && samples < 24)
                {
                    if (bitCount < 8)
                    {
                        // Bits arrive least significant first: each level enters bit 7 and the
                        // earlier bits move right, so the bits 1,0,1,0,0,0,0,0 leave 0x05.
                        shiftRegister = (shiftRegister >> 1) + (level << 7);
                        bitCount++;
                        parity += level;
                    }
                    else if (bitCount == 8)
                    {
                        // Even parity: 0x05 has two ones, so its ninth bit must be 0; on a
                        // mismatch the byte is dropped.
                        if (level == parity % 2)
                        {
                            bitCount++;
                        }
                        else
                        {
                            state = DecodeState.STARTBIT;
                        }
                    }
                    else
                    {
                        if (level == 1)
                        {
                            value = Integer.valueOf(shiftRegister);
                        }
                        state = DecodeState.STARTBIT;
                    }
                }
                else if (samples > 24)
                {
                    // A gap of more than 24 samples means timing was lost, so the partial byte is
                    // discarded.
                    state = DecodeState.STARTBIT;
                }
                else
                {
                    // A closer edge is ignored and lastTransitionSample does not move, so the next
                    // gap is still measured from the last accepted edge.
                    lastLevel = level;
                    return null;
                }
                break;
            }

            lastTransitionSample = sampleCount;
            lastLevel = level;
            return value;
        }
        else
        {
            lastLevel = level;
            return null;
        }
    }
}
