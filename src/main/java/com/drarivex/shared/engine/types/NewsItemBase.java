/*
 * Serializable base record for one feed item, read from JSON, with display_type, id, headline,
 * content_type, description and publication_date marked required. The constants name the numeric
 * content_type codes, the display_type strings and the upper-case section titles.
 */
package com.drarivex.shared.engine.types;

import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

import java.io.Serializable;
import java.util.Date;

public class NewsItemBase implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String TITLE_ARTICLE = "ARTICLES";
    public static final String TITLE_VIDEO = "VIDEOS";
    public static final String TITLE_GALLERY = "PHOTOS";

    /**
     * The numbers are not in declaration order: gallery is 2 and video is 3, so compare type
     * against these constants rather than by position.
     */
    public static final int TYPE_ARTICLE = 1;
    public static final int TYPE_VIDEO = 3;
    public static final int TYPE_GALLERY = 2;
    public static final int TYPE_WEBVIEW = 6;

    public static final String DISPLAY_TYPE_ARTICLE = "article";
    public static final String DISPLAY_TYPE_VIDEO = "video";
    public static final String DISPLAY_TYPE_GALLERY = "photogallery";

    @JsonParsableAttribute(name = "display_type", required = true)
    public String display_type;

    @JsonParsableAttribute(required = true)
    public long id;

    @JsonParsableAttribute(name = "headline", required = true)
    public String title;

    @JsonParsableAttribute(name = "thumbnail", required = false)
    public String param_image; // the image url

    /**
     * Has no annotation, so JSON never sets it, and it starts as an empty string rather than null.
     */
    public String cached_image_url = "";

    @JsonParsableAttribute(name = "url", required = false)
    public String detail_url;

    @JsonParsableAttribute(name = "content_type", required = true)
    public int type;

    @JsonParsableAttribute(required = true)
    public String description;

    @JsonParsableAttribute(required = false)
    public String channel;

    @JsonParsableAttribute(required = false)
    public String category;

    @JsonParsableAttribute(name = "tags", required = false)
    public String tags;

    @JsonParsableAttribute(required = false)
    public String link_url;

    @JsonParsableAttribute(required = false)
    public String share_url;

    @JsonParsableAttribute(name = "publication_date", required = true)
    public Date pubdateUtc;

    @JsonParsableAttribute
    public NewsItemData data;

    /**
     * Nested extras object whose only field is an optional guidance_warning string.
     */
    public static class NewsItemData implements Serializable {
        private static final long serialVersionUID = 1L;
        @JsonParsableAttribute
        public String guidance_warning;
    }

}
