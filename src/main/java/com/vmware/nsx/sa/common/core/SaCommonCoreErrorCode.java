/*
 * Error codes for the core package; each constant holds a numeric id that getId returns.
 */
package com.vmware.nsx.sa.common.core;

public enum SaCommonCoreErrorCode {
    DAO_SERVICE_EXCEPTION(1001);

    private final int id;

    SaCommonCoreErrorCode(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
