/*
 * Holds one experience's data, namely id, name, location, target, reward, banner or banners, and
 * commercials, and builds from it the ordered list of video containers to play. getMovies copies
 * the reward and banners into the target and, when ads are enabled, adds one commercial chosen
 * from the current time. The transient fields carry runtime state that Java serialization skips.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

public class Experience {
    public transient int failCount;
    public transient boolean active = true;
    /**
     * Static, so it applies to every experience. It is checked only when a play list is first
     * built.
     */
    public static transient boolean playAds = true;
    protected Banner banner;
    public int getId() {
        return id;
    }

    protected  int id;
    protected  String name;

    protected double latitude;
    protected double longitude;

    public String getName() {
        return name;
    }

    protected String commercial_placement;

    protected Reward reward;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getCommercial_placement() {
        return commercial_placement;
    }

    protected Target getTarget() {
        return target;
    }

    /**
     * A null array is replaced by a cached empty array so that callers can iterate without
     * checking.
     */
    public Commercial[] getCommercials() {
        if (commercials == null) {
            commercials = new Commercial[0];
        }
        return commercials;
    }

    protected Commercial[] commercials;
    protected Target target;

    public Reward getReward() {
        return reward;
    }

    /**
     * A banners array takes precedence, then the single banner wrapped in an array, then an empty
     * array. The result is cached, so a later change to banner is not seen.
     */
    public Banner[] getBanners() {
        if (banners == null) {
            if (banner != null) {//its a banner
                banners = new Banner[]{banner};
            } else {
                banners = new Banner[0];
            }
        }
        return banners;
    }

    float rotation;
    public String getImageTarget() {
        if (target != null) {
            return target.getImage_target();
        }
        return null;
    }
    protected Banner[] banners;

    /**
     * Common interface for the entries of the play list built by getMovies, such as the target and
     * a commercial.
     */
    public interface IVideoContainer {
        int getId();
        Banner getBanner();
        Reward getReward();
        ContainerType getObjectType();
        String getVideo(Context context);
        int getViewCount();
        void addViewCount();

        enum ContainerType {
            Experience("Experience"),
            Target("Target"),
            Commercial("Commerical"),
            Banner("Banner"),
            Reward("Reward"),
            StayTuned("StayTuned");

            private final String name;

            ContainerType(String type) {
                this.name = type;
            }

            public String getName() {
                return name;
            }
        }
    }

    //transient fields
    private transient ArrayList<IVideoContainer> movies;

    public void setTarget(Target target) {
        this.target = target;
    }


    private IVideoContainer lastMovie() {
        ArrayList<IVideoContainer> all = getMovies();
        return all.get(all.size()-1);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }


    /**
     * Built once and cached, and null while target is null. Later changes to playAds, commercials
     * or target do not rebuild it.
     */
    public ArrayList<IVideoContainer> getMovies() {

        if (movies == null && target != null) {

            target.setReward(this.reward);
            target.setBanners(getBanners());

            movies = new ArrayList<>();

            movies.add(target);

            if (this.commercials != null && this.commercials.length > 0 && playAds) {
                // The index is the current epoch milliseconds modulo the number of commercials, so
                // it is always in range. For example, with 3 commercials at a time of 1000 ms,
                // 1000 % 3 = 1 selects the second one.
                Commercial commercial = this.commercials[((int) (new Date().getTime() % commercials.length))];
                // "Beginning" gives [commercial, target]. Any other placement, including null,
                // gives [target, commercial, target].
                if ("Beginning".equals(this.commercial_placement)) {
                    movies.add(0, commercial);
                }
                else {
                    movies.add(commercial);
                    movies.add(target);
                }
            }

        }
        return movies;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
