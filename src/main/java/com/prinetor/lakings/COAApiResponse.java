/*
 * Holds a server reply; ok() is true only when status equals "OK" exactly, so a null status fails.
 */
package com.prinetor.lakings;

public  class COAApiResponse
{
    String id, status, description, email;

    public String getStatus()
    {
        return status;
    }

    public String getDescription()
    {
        return description;
    }

    public boolean ok()
    {
        return "OK".equals(status);
    }
}
