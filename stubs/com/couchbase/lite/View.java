// Stand-in for Couchbase Lite 1.x com.couchbase.lite.View: a named map function, indexed on each query.
package com.couchbase.lite;

public class View {
    final Database database;
    private Mapper map;

    View(Database database) {
        this.database = database;
    }

    public Mapper getMap() {
        return map;
    }

    /**
     * The version is ignored and any new mapper counts as a change, whereas Couchbase Lite judges
     * a change by the version string.
     */
    public boolean setMap(Mapper map, String version) {
        boolean changed = this.map != map;
        this.map = map;
        return changed;
    }

    public Query createQuery() {
        return new Query(this);
    }
}
