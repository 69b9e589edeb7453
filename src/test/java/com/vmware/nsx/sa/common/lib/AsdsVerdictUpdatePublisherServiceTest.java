/*
 * Tests the verdict update publisher against an embedded KRaft Kafka broker and the database
 * behind the autowired NamedParameterJdbcTemplate. The cases cover mapping reputations to protobuf
 * messages, the allow-list lookup, an unreadable database, a producer that fails partway through a
 * batch, a bad topic name and the verdict score bands. The Spring context comes from Example,
 * whose reader bean supplies four fixed reputations, and the bootstrap-servers property points the
 * producer at the embedded broker.
 */
package com.vmware.nsx.sa.common.lib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyNoInteractions;

import com.vmware.nsx.sa.common.core.DatabaseReadException;
import com.vmware.nsx.sa.common.core.LLVerdictUtils;
import com.vmware.nsx.sa.common.kafka.exceptions.FailedToPublishMsgException;
import com.vmware.nsx.sa.common.kafka.producer.KafkaProducerService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;

@SpringBootTest(classes = Example.class, properties = "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}")
@EmbeddedKafka(kraft = true, partitions = 1, topics = "asds-verdict-change")
class AsdsVerdictUpdatePublisherServiceTest {
    private static final String MALICIOUS = Example.MALICIOUS;
    private static final String BENIGN = Example.BENIGN;
    private static final String INVALID = Example.INVALID;
    /**
     * This hash has no reputation in Example's reader, so it can never be published.
     */
    private static final String UNKNOWN = "e".repeat(64);

    @Autowired
    private AsdsVerdictUpdatePublisherService service;

    @Autowired
    private KafkaProducerService kafkaProducerService;

    @Autowired
    private NamedParameterJdbcTemplate jdbcTemplate;

    @Autowired
    private EmbeddedKafkaBroker kafka;

    /**
     * Empties the allow list before inserting, so each test sees only the hashes it names,
     * whatever order the tests run in.
     */
    private void allowList(String... sha256s) {
        jdbcTemplate.getJdbcTemplate().update("DELETE FROM public.allow_list_table");
        for (String sha256 : sha256s) {
            jdbcTemplate.update("INSERT INTO public.allow_list_table VALUES (:sha256)", Map.of("sha256", sha256));
        }
    }

    @Test
    void publishMsgSendsMappedMessageForEachMatchingReputation() throws Exception {
        allowList(BENIGN);
        // MISMATCHED is dropped because its BENIGN verdict has score 80, outside 0–29, and UNKNOWN
        // is dropped because the reader has no reputation for it.
        assertEquals(List.of(MALICIOUS, BENIGN, INVALID),
                service.publishMsg(List.of(MALICIOUS, BENIGN, Example.MISMATCHED, INVALID, UNKNOWN)));
        // Example's lastUpdated becomes the update timestamp and its ttl the message ttl, so
        // MALICIOUS gives 100 and 1000. BENIGN is allow-listed, so it goes out as UNINSPECTED with
        // score -1, ttl 1893456000000 and the flag set. INVALID's null file type arrives as an
        // empty string with score -100.
        assertEquals(List.of(
                List.of(MALICIOUS, "exe", "VERDICT_MALICIOUS", 90, 100L, 1000L, false),
                List.of(BENIGN, "pdf", "VERDICT_UNINSPECTED", -1, 200L, 1893456000000L, true),
                List.of(INVALID, "", "VERDICT_INVALID", -100, 400L, 4000L, false)),
                Example.readTopic(kafka).stream().map(msg -> List.of(msg.getFile().getSha256Hash(),
                        msg.getFile().getLastlineFileClass(), msg.getVerdict().name(), msg.getScore(),
                        msg.getUpdateTimestamp(), msg.getTtl(), msg.getIsAllowListed())).toList());
    }

    @Test
    void findAllowListedFilesReturnsOnlyAllowListedHashes() {
        allowList(BENIGN);
        // An empty hash list gives an empty result rather than an error.
        assertEquals(List.of(BENIGN), service.findAllowListedFiles(List.of(MALICIOUS, BENIGN, UNKNOWN)));
        assertEquals(List.of(), service.findAllowListedFiles(List.of()));
    }

    @Test
    void unreadableAllowListFailsLookupAndSendsNothing() {
        KafkaProducerService producer = mock(KafkaProducerService.class);
        // The template points at port 1 on localhost, where the test expects no database to
        // answer.
        AsdsVerdictUpdatePublisherService unreadable = new AsdsVerdictUpdatePublisherService(
                new NamedParameterJdbcTemplate(new DriverManagerDataSource("jdbc:postgresql://localhost:1/test")),
                new Example().fileReputationReader(), producer);
        assertThrows(DatabaseReadException.class, () -> unreadable.findAllowListedFiles(List.of(MALICIOUS)));
        // publishMsg returns an empty list instead of propagating the lookup failure, and
        // verifyNoInteractions proves nothing reached the producer.
        assertEquals(List.of(), unreadable.publishMsg(List.of(MALICIOUS)));
        verifyNoInteractions(producer);
    }

    @Test
    void publishFailureStopsBatchButKeepsEarlierSends() throws Exception {
        KafkaProducerService producer = mock(KafkaProducerService.class);
        // The first send succeeds and every later call throws, so only MALICIOUS counts as
        // published.
        doNothing().doThrow(new FailedToPublishMsgException("broker down", null)).when(producer).sendMessage(any(), any());
        assertEquals(List.of(MALICIOUS), new AsdsVerdictUpdatePublisherService(jdbcTemplate,
                new Example().fileReputationReader(), producer).publishMsg(List.of(MALICIOUS, BENIGN, INVALID)));
    }

    @Test
    void sendMessageToInvalidTopicThrows() {
        // A space and "!" are not legal characters in a Kafka topic name, so the send fails and is
        // wrapped.
        assertThrows(FailedToPublishMsgException.class, () -> kafkaProducerService.sendMessage(new byte[1], "bad topic!"));
    }

    @ParameterizedTest
    @CsvSource({"BENIGN,29,true", "BENIGN,30,false", "SUSPICIOUS,69,true", "SUSPICIOUS,70,false", "MALICIOUS,100,true",
            "MALICIOUS,101,false", "BENIGN,-1,false", "INVALID,-100,true", "UNINSPECTED,55,true", "UNKNOWN,10,false"})
    void verifyIfVerdictAndScoreMatchesFollowsScoreBands(String verdict, int score, boolean matches) {
        assertEquals(matches, LLVerdictUtils.verifyIfVerdictAndScoreMatches(verdict, score));
    }
}
