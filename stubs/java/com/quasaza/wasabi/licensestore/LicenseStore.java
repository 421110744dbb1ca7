// Stand-in for the DRM SDK's LicenseStore. Licences come only from the licence server, which
// refuses here, so the store never receives one and enumerates none.
package com.quasaza.wasabi.licensestore;

import com.quasaza.wasabi.ErrorCodeException;

public class LicenseStore {
    private static final int NO_SUCH_LICENSE = -100101;

    public License[] enumerateLicenses(int flags) {
        return new License[0];
    }

    public void removeLicense(long id) throws ErrorCodeException {
        throw new ErrorCodeException(NO_SUCH_LICENSE, "no licence " + id + " in the store", "enumerate the licences first");
    }

    public void expungeExpiredLicenses() {
    }
}
