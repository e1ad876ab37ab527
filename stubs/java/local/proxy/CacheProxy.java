package local.proxy;

/**
 * Stand-in for the caching HTTP proxy library the app streams audio through (not on Maven
 * Central): getProxyUrl(url) gives the URL to play, here the URL itself, so audio streams uncached.
 */
public class CacheProxy {
    public String getProxyUrl(String url) {
        return url;
    }
}
