/*
 * Numeric error codes for Kafka failures; each constant stores the id that getId returns.
 */
package com.vmware.nsx.sa.common.kafka.exceptions;

public enum KafkaErrorCodes {
    FAILED_TO_PUBLISH_MSG(2001);

    private final int id;

    KafkaErrorCodes(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
