/*
 * Spring service that publishes raw byte-array payloads to a named Kafka topic through the
 * injected KafkaTemplate. The send blocks until it completes, and any failure is wrapped in a
 * checked exception, so callers learn synchronously whether each message went out.
 */
package com.vmware.nsx.sa.common.kafka.producer;

import com.vmware.nsx.sa.common.kafka.exceptions.FailedToPublishMsgException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;

@Service
public class KafkaProducerService {
    private KafkaTemplate<String, byte[]> kafkaTemplate;

    @Autowired
    public KafkaProducerService(KafkaTemplate<String, byte[]> kafkaTemplate) {
        this.kafkaTemplate = kafkaTemplate;
    }

    /** Returns once the broker has acknowledged the message. */
    public void sendMessage(byte[] message, String topicName) throws FailedToPublishMsgException {
        try {
            // The record has no key; get() waits on the send's future with no timeout, so an
            // unresponsive broker holds the caller here.
            kafkaTemplate.send(topicName, message).get();
        } catch (Exception ex) {
            // Whether the failure is thrown by send itself or reported through the future as an
            // ExecutionException, it becomes FailedToPublishMsgException naming the topic.
            throw new FailedToPublishMsgException("Failed to publish message to topic " + topicName, ex);
        }
    }
}
