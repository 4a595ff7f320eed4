/*
 * Holds a battery level and a sleep timeout, read as unsigned values 0..255 from offsets 4 and 5
 * of a device response. Both are 0 after any constructor whose buffer cannot be parsed. A short
 * slice or a bad range given to fromByteArray leaves the earlier values in place.
 */
package com.obvario.acr31;

public class Status
{
    /***********************************************
     * Members
     ***********************************************/
    private int batteryLevel;
    private int sleepTimeout;

    /***********************************************
     * Constructors
     ***********************************************/
    public Status()
    {
        batteryLevel = 0;
        sleepTimeout = 0;
    }

    public Status(byte[] buffer)
    {
        fromByteArray(buffer, 0, buffer.length);
    }

    public Status(byte[] buffer, int offset, int length)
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
        // At least six bytes are needed, because the last field read is at offset 5.
        if (buffer == null || offset < 0 || length < 6 || offset + length > buffer.length)
        {
            return;
        }

        batteryLevel = buffer[offset + 4] & 0xFF;
        sleepTimeout = buffer[offset + 5] & 0xFF;
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    public int getSleepTimeout()
    {
        return sleepTimeout;
    }
}
