package com.xm.adorcam.utils.cache;

import com.bumptech.glide.load.model.GlideUrl;

public class GlideUrlUtils extends GlideUrl {

    private String mUrl;

    public GlideUrlUtils(String url) {
        super(url);
        mUrl = url;

    }

    @Override
    public String getCacheKey() {

        return deleteToken();
    }

    // Cache key is the url cut after ".jpg", so changing query tokens hit the same entry
    private String deleteToken() {
        String url = mUrl;
        int index = mUrl.indexOf(".jpg");
        if (index != -1) {
            // Adding 4 keeps ".jpg" in the key; a URL without ".jpg" keeps its full url as key.
            url = mUrl.substring(0, index + 4);
        }
        return url;
    }
}
