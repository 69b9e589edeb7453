/*
 * Unchecked exception whose message starts with the error code's numeric id, then a colon, then
 * the given message.
 */
package com.vmware.nsx.sa.common.core;

public class DatabaseReadException extends RuntimeException {
    public DatabaseReadException(SaCommonCoreErrorCode errorCode, String message, Throwable cause) {
        super(errorCode.getId() + ": " + message, cause);
    }
}
