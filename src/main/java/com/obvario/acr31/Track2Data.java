/*
 * Splits encoded track data into an account number, an expiration date, a service code and
 * discretionary data. The low nibble of each byte is mapped to a character, and a state machine
 * walks through the characters. It skips ahead to ';', collects the account number up to '=',
 * takes the next 4 and then 3 characters by count, and collects the rest up to '?'. For the
 * nibbles B,1,2,3,D,2,5,1,2,1,0,1,9,F the fields are 123, 2512, 101 and 9.
 */
package com.obvario.acr31;

public class Track2Data
{
    /***********************************************
     * Constants
     ***********************************************/
    enum Track2State
    {
        START, PRIMARY_ACCOUNT_NUMBER, EXPIRATION_DATE, SERVICE_CODE, DISCRETIONARY_DATA,
        END
    }

    /***********************************************
     * Members
     ***********************************************/
    private static final char[] charTable = new char[]
            { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ':', ';', '<', '=', '>', '?' };

    private String primaryAccountNumber;
    private String expirationDate;
    private String serviceCode;
    private String discretionaryData;

    /***********************************************
     * Constructors
     ***********************************************/
    public Track2Data()
    {
        primaryAccountNumber = "";
        expirationDate = "";
        serviceCode = "";
        discretionaryData = "";
    }

    public Track2Data(byte[] buffer)
    {
        fromByteArray(buffer, 0, buffer.length);
    }

    public Track2Data(byte[] buffer, int offset, int length)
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
        // A bad range returns before the fields are reset. After a buffer constructor every field
        // is then null; on an existing object the earlier values stay.
        if (buffer == null || offset < 0 || length < 0 || offset + length > buffer.length)
        {
            return;
        }

        Track2State state = Track2State.START;
        // n counts how many characters the current fixed-width field still needs.
        int n = 0;

        primaryAccountNumber = "";
        expirationDate = "";
        serviceCode = "";
        discretionaryData = "";

        for (int i = 0; i < length; i++)
        {
            // The high nibble is ignored. Nibbles 0..9 map to digits and 0xA..0xF map to ':'
            // through '?', so 0xB is the ';' start mark, 0xD the '=' separator and 0xF the '?' end
            // mark.
            char c = charTable[buffer[offset + i] & 0x0F];

            switch (state)
            {
            case START:
                // Any characters before the first ';' are skipped.
                if (c == ';')
                {
                    state = Track2State.PRIMARY_ACCOUNT_NUMBER;
                }
                break;

            case PRIMARY_ACCOUNT_NUMBER:
                if (c == '=')
                {
                    // The expiration date and the service code are taken by count alone, so any
                    // character, even a mark, becomes part of them.
                    n = 4;
                    state = Track2State.EXPIRATION_DATE;
                }
                else
                {
                    primaryAccountNumber += c;
                }
                break;

            case EXPIRATION_DATE:
                expirationDate += c;
                if (--n <= 0)
                {
                    n = 3;
                    state = Track2State.SERVICE_CODE;
                }
                break;

            case SERVICE_CODE:
                serviceCode += c;
                if (--n <= 0)
                {
                    state = Track2State.DISCRETIONARY_DATA;
                }
                break;

            case DISCRETIONARY_DATA:
                // Characters after '?' are ignored because END has no case; if no '?' arrives, all
                // remaining characters become discretionary data.
                if (c == '?')
                {
                    state = Track2State.END;
                }
                else
                {
                    discretionaryData += c;
                }
                break;
            }
        }
    }

    public String getPrimaryAccountNumber()
    {
        return primaryAccountNumber;
    }

    public String getExpirationDate()
    {
        return expirationDate;
    }

    public String getServiceCode()
    {
        return serviceCode;
    }

    public String getDiscretionaryData()
    {
        return discretionaryData;
    }
}
