/*
 * Unpacks a report of at least 136 bytes: 128 raw track bytes starting at offset 4, a battery
 * status at offset 133, and one length-or-error byte for each track at offsets 134 and 135. Byte
 * 132 is not read. The raw block is kept whole, and the track lengths and error flags are reported
 * next to it without being applied to it. Every getter returns the value stored by the last
 * successful parse.
 */
package com.obvario.acr31;

public class TrackData
{
    /***********************************************
     * Constants
     ***********************************************/
    /* The BATTERY_STATUS_* constants define the battery status. */
    public static final int BATTERY_STATUS_LOW = 0x00;
    /**
     * batteryStatus holds the raw unsigned byte, so it can be a value other than these two.
     */
    public static final int BATTERY_STATUS_FULL = 0x01;

    /* The TRACK_ERROR_* constants define the track error flags. */
    public static final int TRACK_ERROR_SUCCESS = 0x00;
    public static final int TRACK_ERROR_SS = 0x01;
    public static final int TRACK_ERROR_ES = 0x02;
    public static final int TRACK_ERROR_LRC = 0x04;

    /***********************************************
     * Members
     ***********************************************/
    private byte[] trackData;
    private int track1Length;
    private int track1ErrorCode;
    private int track2Length;
    private int track2ErrorCode;
    private int batteryStatus;

    /***********************************************
     * Constructors
     ***********************************************/
    public TrackData()
    {
        trackData = null;
        track1Length = 0;
        track1ErrorCode = TRACK_ERROR_SUCCESS;
        track2Length = 0;
        track2ErrorCode = TRACK_ERROR_SUCCESS;
        batteryStatus = 0;
    }

    public TrackData(byte[] buffer)
    {
        fromByteArray(buffer, 0, buffer.length);
    }

    public TrackData(byte[] buffer, int offset, int length)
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
        // A short slice or a bad range returns early. After a buffer constructor, getTrackData
        // then returns null and every other getter returns 0.
        if (buffer == null || offset < 0 || length < 136 || offset + length > buffer.length)
        {
            return;
        }

        // Track data
        trackData = new byte[128];
        // Bytes 4 through 131 are copied into a new array, so later writes to buffer do not reach
        // trackData.
        System.arraycopy(buffer, offset + 4, trackData, 0, trackData.length);

        // Battery status
        batteryStatus = buffer[offset + 133] & 0xFF;

        // Track 1 length and error code
        if ((buffer[offset + 134] & 0x80) != 0)
        {
            // When the top bit is set, the byte holds error flags in place of a length, and the
            // length is reported as a fixed 79. The stored code keeps the 0x80 bit, so 0x84 stays
            // 0x84 and single flags such as TRACK_ERROR_LRC must be tested with a mask.
            track1Length = 79;
            track1ErrorCode = buffer[offset + 134] & 0xFF;
        }
        else
        {
            // When the top bit is clear, the byte is the track 1 length, 0..127, and there is no
            // error.
            track1Length = buffer[offset + 134] & 0xFF;
            track1ErrorCode = TRACK_ERROR_SUCCESS;
        }

        // Track 2 length and error code
        if ((buffer[offset + 135] & 0x80) != 0)
        {
            // Track 2 follows the same rule, with a fixed length of 40 on error.
            track2Length = 40;
            track2ErrorCode = buffer[offset + 135] & 0xFF;
        }
        else
        {
            track2Length = buffer[offset + 135] & 0xFF;
            track2ErrorCode = TRACK_ERROR_SUCCESS;
        }
    }

    public byte[] getTrackData()
    {
        return trackData;
    }

    public int getTrack1Length()
    {
        return track1Length;
    }

    public int getTrack1ErrorCode()
    {
        return track1ErrorCode;
    }

    public int getTrack2Length()
    {
        return track2Length;
    }

    public int getTrack2ErrorCode()
    {
        return track2ErrorCode;
    }

    public int getBatteryStatus()
    {
        return batteryStatus;
    }
}
