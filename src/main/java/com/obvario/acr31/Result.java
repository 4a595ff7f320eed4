/*
 * Holds the one-byte status code of a device response, read as an unsigned value from offset 4 of
 * the given slice. The code is ERROR_SUCCESS, 0, after the no-argument constructor, and also when
 * a buffer constructor gets a slice too short to parse, because the int field defaults to 0.
 */
package com.obvario.acr31;

public class Result
{
    /***********************************************
     * Constants
     ***********************************************/
    /* The ERROR_* constants define the possible error codes. */
    public static final int ERROR_SUCCESS = 0x00;
    /**
     * Failure codes count down from 0xFF; any other value read from a response is kept unchanged.
     */
    public static final int ERROR_INVALID_COMMAND = 0xFF;
    public static final int ERROR_INVALID_PARAMETER = 0xFE;
    public static final int ERROR_INVALID_CHECKSUM = 0xFD;
    public static final int ERROR_INVALID_START_BYTE = 0xFC;
    public static final int ERROR_UNKNOWN = 0xFB;

    /***********************************************
     * Members
     ***********************************************/
    private int errorCode;

    /***********************************************
     * Constructors
     ***********************************************/
    public Result()
    {
        errorCode = ERROR_SUCCESS;
    }

    public Result(byte[] buffer)
    {
        fromByteArray(buffer, 0, buffer.length);
    }

    public Result(byte[] buffer, int offset, int length)
    {
        fromByteArray(buffer, offset, length);
    }

    /***********************************************
     * Public Methods
     ***********************************************/
    public void fromByteArray(byte[] buffer)
    {
        fromByteArray(buffer, 0, buffer.length);
    }

    public void fromByteArray(byte[] buffer, int offset, int length)
    {
        // A bad range, or a slice shorter than 5 bytes, leaves errorCode as it was instead of
        // throwing.
        if (buffer == null || offset < 0 || length < 5 || offset + length > buffer.length)
        {
            return;
        }

        // Masking turns the signed byte into 0..255, so a raw byte of -1 reads as 0xFF,
        // ERROR_INVALID_COMMAND.
        errorCode = buffer[offset + 4] & 0xFF;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
