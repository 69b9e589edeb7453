/*
 * Checked exception for a message that could not be published; it keeps the underlying cause.
 */
package com.vmware.nsx.sa.common.kafka.exceptions;

public class FailedToPublishMsgException extends Exception {
    public FailedToPublishMsgException(String message, Throwable cause) {
        super(message, cause);
    }
}
