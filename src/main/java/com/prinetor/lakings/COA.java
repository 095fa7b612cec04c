/*
 * Holds one certificate record as an Experience subtype, with its pending-transfer state, number
 * and photo path, plus a duplicate method that copies it through super.clone. New instances start
 * with the inherited active flag set to false.
 */
package com.prinetor.lakings;

import com.prinetor.proexp.proexpsdk.Experience;
import com.prinetor.proexp.proexpsdk.Target;

import java.util.Date;

public class COA extends Experience implements Cloneable
{
    private boolean pending;
    private Date pendingDate;
    private String number;
    private String photo;
    protected Target alt_target;

    public COA()
    {
        active = false;
    }

    public boolean isPending()
    {
        return pending;
    }

    public void setPendingDate(Date pendingDate)
    {
        this.pendingDate = pendingDate;
    }

    /**
     * Clears pendingDate on every call, so a caller that wants a date must call setPendingDate
     * after this.
     */
    public void setPending(boolean pending_)
    {
        pending = pending_;
        pendingDate = null;
    }

    public String getPhoto()
    {
        return photo;
    }

    public String getNumber()
    {
        return number;
    }

    public COA duplicate()
    {
        try
        {
            return (COA) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new RuntimeException(e); // won't happen
        }
    }
}
