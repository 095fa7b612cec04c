/*
 * Extends Fest with a COA array and a device identification; getExperiences and getCoas return
 * that same array, so both read one shared list.
 */
package com.prinetor.lakings;

import com.prinetor.proexp.proexpsdk.Experience;
import com.prinetor.proexp.proexpsdk.Fest;

public class COAFest extends Fest
{
    private COA[] coas;
    private String device_identification;

    @Override
    public Experience[] getExperiences()
    {
        return coas;
    }

    public COA[] getCoas()
    {
        return coas;
    }

    public String getDevice_identification()
    {
        return device_identification;
    }
}
