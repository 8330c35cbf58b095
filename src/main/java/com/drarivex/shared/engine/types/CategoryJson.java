package com.drarivex.shared.engine.types;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import com.drarivex.shared.engine.Config;
import com.drarivex.shared.engine.parsers.JsonParser.JsonParsableAttribute;

public class CategoryJson implements Category {
    @JsonParsableAttribute
    public int id;
    @JsonParsableAttribute(required=true, name="name")
    public String title;
    @JsonParsableAttribute
    public String image;
    @JsonParsableAttribute
    public String tag;
    @JsonParsableAttribute
    public int sort_order;

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public boolean isLocal() {
        return false;
    }

    @Override
    public String getDataFeedUrl() {
        // The URL keeps a literal %d for the limit, so callers must format it before use. The tag
        // is URL-encoded with its percent signs doubled, and the tags parameter is left out when there is no tag.
        String url = Config.getInstance().getConfigJson().cmsDomain + Config.getInstance().getConfigJson().cmsListPath + "?limit=%d";
        if (tag != null) {
            url += "&tags=" + encodeTag(tag);
        }
        return url;
    }

    private static String encodeTag(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("%", "%%");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getLocalThumbnailResId() {
        // There is never a local resource here; the thumbnail comes only from image.
        return 0;
    }

    @Override
    public String getThumbnailUrl() {
        return image;
    }
}
