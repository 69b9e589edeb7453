/*
 * Spring Boot application that serves both as the tests' context and as a runnable demo; it scans
 * the library packages and supplies a FileReputationReader bean with four fixed reputations. main
 * starts an embedded KRaft broker holding the topic named in application.properties and runs the
 * context against it. For the command-line hashes it prints the allow-listed ones and the
 * published ones, then reads back and prints every message on the topic. readTopic is shared with
 * the tests to decode the protobuf messages the service wrote.
 */
package com.vmware.nsx.sa.common.lib;

import com.vmware.nsx.reputation.file.FileReputationReader;
import com.vmware.nsx.reputation.file.model.FileReputation;

import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.kafka.test.utils.KafkaTestUtils;

import vmware.nsx.antimalware.FileDetails;

/** Plays the application that uses the library; the arguments are the SHA256s to publish. */
@SpringBootApplication(scanBasePackages = "com.vmware.nsx.sa.common")
public class Example {
    /**
     * Each hash is 64 characters, the length of a hex-encoded SHA-256.
     */
    static final String MALICIOUS = "a".repeat(64);
    static final String BENIGN = "b".repeat(64);
    static final String MISMATCHED = "c".repeat(64);
    static final String INVALID = "d".repeat(64);

    @Bean
    public FileReputationReader fileReputationReader() {
        // Arguments are hash, file type, verdict, score, ttl and lastUpdated. MISMATCHED pairs
        // BENIGN with score 80 so it fails the band check, and INVALID has a null file type.
        return new FileReputationReader(List.of(
                new FileReputation(MALICIOUS, "exe", FileReputation.Verdict.MALICIOUS, 90, 1000L, 100L),
                new FileReputation(BENIGN, "pdf", FileReputation.Verdict.BENIGN, 10, 2000L, 200L),
                new FileReputation(MISMATCHED, "zip", FileReputation.Verdict.BENIGN, 80, 3000L, 300L),
                new FileReputation(INVALID, null, FileReputation.Verdict.INVALID, 0, 4000L, 400L)));
    }

    public static void main(String[] args) throws Exception {
        // getProperty returns null when the key is absent from application.properties on the
        // classpath.
        String topic = PropertiesLoaderUtils.loadAllProperties("application.properties")
                .getProperty("kafka.adminProducerConsumer.asdsVerdictChangeTopicName");
        // The broker has one node and one partition per topic.
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaKraftBroker(1, 1, topic);
        // The broker is not a Spring bean here, so it has to be started by hand before the context
        // connects to it.
        kafka.afterPropertiesSet();
        try (ConfigurableApplicationContext context = SpringApplication.run(Example.class,
                "--spring.kafka.bootstrap-servers=" + kafka.getBrokersAsString())) {
            AsdsVerdictUpdatePublisherService service = context.getBean(AsdsVerdictUpdatePublisherService.class);
            List<String> sha256s = List.of(args);
            System.out.println("Allow-listed: " + service.findAllowListedFiles(sha256s));
            System.out.println("Published: " + service.publishMsg(sha256s));
            readTopic(kafka).forEach(System.out::println);
        } finally {
            // Kept in finally so the broker stops even if the context fails to start or printing
            // throws.
            kafka.destroy();
        }
    }

    /** Reads the broker's one topic from the start, waiting up to a minute for the first message. */
    public static List<FileDetails.AsdsAttributeInfoMsg> readTopic(EmbeddedKafkaBroker kafka) throws Exception {
        List<FileDetails.AsdsAttributeInfoMsg> messages = new ArrayList<>();
        // The consumer uses group "example" with auto-commit off, and keys and values stay raw
        // bytes for protobuf parsing.
        try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(KafkaTestUtils.consumerProps("example", "false", kafka),
                new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            // Only the first topic the broker knows is read, which in main and in the test is the
            // single topic created.
            kafka.consumeFromAnEmbeddedTopic(consumer, kafka.getTopics().iterator().next());
            for (ConsumerRecord<byte[], byte[]> record : KafkaTestUtils.getRecords(consumer)) {
                // A value that is not a valid AsdsAttributeInfoMsg makes parseFrom throw
                // InvalidProtocolBufferException, ending the read.
                messages.add(FileDetails.AsdsAttributeInfoMsg.parseFrom(record.value()));
            }
        }
        return messages;
    }
}
