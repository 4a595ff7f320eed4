/*
 * Holds the bytes to transmit. setData keeps the caller's array reference itself, so changes the
 * caller makes later show through getData.
 */
package com.obvario.acr31;

final class TxFrame
{
    /***********************************************
     * Members
     ***********************************************/
    private byte[] data;

    /***********************************************
     * Public Methods
     ***********************************************/
    public final byte[] getData()
    {
        return data;
    }

    public final void setData(byte[] data)
    {
        this.data = data;
    }
}
