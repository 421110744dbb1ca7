// Stand-in for the DRM SDK's License: a licence kept in the licence store.
package com.quasaza.wasabi.licensestore;

public class License {
    private final long id;

    License(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
