/*
 * Holds one image target together with its video contents, chroma and luma keying settings,
 * transform values and rewards, and hands them to Experience as an IVideoContainer. The transient
 * fields hold runtime state: view count, the cached content array, the selected index and the
 * cached file name. getContents builds the array once, with the target's own name, content and
 * thumbnail first and any more_content after. getContent picks from that array by contentIndex,
 * and getVideo turns the chosen entry into a string through TargetContent.getContent.
 */
package com.prinetor.proexp.proexpsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Target implements Experience.IVideoContainer {

    float translation_x;
    float translation_y;
    float translation_z;
    float scale_value;

    boolean luma_active;
    private int id;
    private String name;
    private String content;
    private String image_target;
    /**
     * Cached by getImage_targetFile from image_target. Being transient, it is not part of the
     * serialized fields.
     */
    private transient String image_targetFile;
    private String thumbnail;
    private String link_url;
    private Reward reward;
    private String image_target_name;
    private Banner[] banners;
    private float alpha = 1;
    private TargetContent[] more_content;
    private String scale_axis;

    private int chroma_tolerance;
    private float chroma_edge0;
    private float chroma_edge1;
    private boolean chroma_active;
    private boolean embed_content;

    private int chroma_r;
    private int chroma_g;
    private int chroma_b;
    private boolean loop;

    private transient int viewCount = 0;
    /**
     * Built once by getContents. Later changes to more_content or to the primary fields do not
     * show up in it.
     */
    private transient TargetContent[] _contents;
    /**
     * Nothing bounds it when it is set, because getContent wraps it by the number of contents. For
     * example, index 5 with 3 contents picks entry 2.
     */
    private transient int contentIndex;


    public int getContentIndex() {
        return contentIndex;
    }

    public void setContentIndex(int contentIndex) {
        this.contentIndex = contentIndex;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

    public void setBanners(Banner[] banners) {
        this.banners = banners;
    }

    @Override
    public int getId() {
        return id;
    }

    String getName() {
        return name;
    }

    String getImage_target_name() {
        return image_target_name;
    }

    String getLink_url() {
        return link_url;
    }

    String getImage_target() {
        return image_target;
    }

    public void setAlpha(float value) {
        this.alpha = value;
    }

    /**
     * With two entries in more_content the result has three elements, and index 0 is always the
     * primary content, so the array is never empty.
     */
    public TargetContent[] getContents() {
        if (_contents == null) {
            List<TargetContent> _list = new ArrayList<>();
            _list.add(new TargetContent(name, content, thumbnail));
            if (more_content != null) {
                for (TargetContent content : more_content) {
                    _list.add(content);
                }
            }
            _contents = _list.toArray(new TargetContent[0]);
        }
        return _contents;
    }


    public TargetContent getContent() {
        // The call to getContents runs first and fills _contents, so _contents is not null when
        // its length is read.
        return getContents()[contentIndex % _contents.length];
    }


    @Override
    public int getViewCount() {
        return viewCount;
    }

    /**
     * Picks a random banner on each call, so calls in a row may return different banners. Returns
     * null when banners is null or empty.
     */
    @Override
    public Banner getBanner() {
        if (banners != null && banners.length > 0) {
            return banners[new Random().nextInt(banners.length)];
        }
        return null;
    }

    @Override
    public void addViewCount() {
        viewCount++;
    }

    @Override
    public Reward getReward() {
        return reward;
    }

    @Override
    public String getVideo(Context c) {
        TargetContent targetContent = getContent();
        return targetContent.getContent(c);
    }

    @Override
    public Experience.IVideoContainer.ContainerType getObjectType() {
        return Experience.IVideoContainer.ContainerType.Target;
    }

    /**
     * Requires image_target to be non-null. The file name is the last path segment with any query
     * removed: "a/b/img.jpg?v=2" splits to "img.jpg?v=2" and then to "img.jpg". The "?" is escaped
     * because split takes a regular expression.
     */
    public String getImage_targetFile() {
        if (image_targetFile == null) {
            String[] strings = image_target.split("/");
            image_targetFile = strings[strings.length - 1].split("\\?")[0];
        }
        return image_targetFile;
    }

    public int getChroma_tolerance() {
        return chroma_tolerance;
    }

    public float getChroma_edge0() {
        return chroma_edge0;
    }

    public float getChroma_edge1() {
        return chroma_edge1;
    }

    public boolean isChroma_active() {
        return chroma_active;
    }

    public boolean isEmbed_content() {
        return embed_content;
    }

    public int getChroma_r() {
        return chroma_r;
    }

    public int getChroma_g() {
        return chroma_g;
    }

    public int getChroma_b() {
        return chroma_b;
    }

    public boolean isLoop() {
        return loop;
    }

    public boolean isLuma_active() {
        return luma_active;
    }

    public String getScale_axis() {
        return scale_axis;
    }

    public boolean isPrepare_content() {
        return prepare_content;
    }

    private boolean prepare_content;

    /**
     * One playable item of a target. Entries built with the no-argument constructor start as
     * active, with null strings.
     */
    public static class TargetContent {
        private String thumbnail;
        private String fileContent;
        private String name;
        private String content;
        private boolean active = true;
        private int sort_order;

        public TargetContent() {
        }

        public TargetContent(String name, String content, String thumbnail) {
            this();
            this.name = name;
            this.content = content;
            this.thumbnail = thumbnail;
        }

        public String getName() {
            return name;
        }

        public boolean isActive() {
            return active;
        }

        /**
         * A local file path set through setFileContent wins. Otherwise the network content is
         * passed to ProExpInstance.toProExpUrl with the context.
         */
        public String getContent(Context c) {
            if (fileContent != null) {
                return fileContent;
            }
            return ProExpInstance.toProExpUrl(c, content);
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setFileContent(String fileContent) {
            this.fileContent = fileContent;
        }

        /**
         * Returns the raw network content string, without the file override or URL conversion that
         * getContent applies.
         */
        public String getNetContent() {
            return content;
        }
    }

}
