/*
 * Mutable holder for one named string value of an app, together with a creation time, a
 * last-update time and a ttl, each exposed through a plain getter and setter.
 */
package hdn.android.countdown.app;

public class AppRemoteProperty {
    private String app;
    private String key;
    private String value;
    private long createdDate;
    private long lastUpdated;
    private long ttl;

    /**
     * Leaves the object empty: strings start null and longs start at zero until the setters fill
     * them.
     */
    public AppRemoteProperty() {

    }

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getTtl() {
        return ttl;
    }

    public void setTtl(long ttl) {
        this.ttl = ttl;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
