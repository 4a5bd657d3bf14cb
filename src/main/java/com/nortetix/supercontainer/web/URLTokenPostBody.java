package com.nortetix.supercontainer.web;

/**
 * The JSON body of a POST to {@link URLTokenServlet}, mapped by Gson:
 * <code>{"path":"/photos/12","ttl":300}</code> (ttl in seconds).
 */
public class URLTokenPostBody {
    private String path;
    private Long ttl;

    public String getPath() {
        return path;
    }

    public Long getTtl() {
        return ttl;
    }
}
