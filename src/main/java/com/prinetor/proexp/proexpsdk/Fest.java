/*
 * Holds a fest's name, its xml and dat values and its packs of experiences. Public flags record
 * whether each file has been downloaded and whether rewards have been saved.
 */
package com.prinetor.proexp.proexpsdk;

import java.util.ArrayList;

public class Fest {
    protected String name;
    protected String xml;
    protected String dat;
    protected Pack[] packs;
    public boolean xmlFileDownloaded;
    public boolean datFileDownloaded;
    public boolean rewardsSaved;
    public String getName() {
        return name;
    }

    public String getXml() {
        return xml;
    }

    public String getDat() {
        return dat;
    }

    /**
     * Flattens the experiences of every pack in order, keeping only those with a non-null target;
     * packs must be set before this is called.
     */
    public Experience[] getExperiences(){
        ArrayList<Experience> experiences = new ArrayList();
        for(Pack pack : packs){
            for(Experience experience : pack.getExperiences()){
                if(experience.getTarget() != null){
                    experiences.add(experience);
                }
            }
        }

        return experiences.toArray(new Experience[0]);
    }
}
