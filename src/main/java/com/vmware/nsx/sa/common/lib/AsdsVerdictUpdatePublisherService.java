/*
 * Publishes file reputation updates to a Kafka topic. publishMsg splits the input hashes into
 * batches of 1024. For each batch it reads the reputations, looks up which hashes are in the
 * allow-list table, turns each reputation whose verdict and score agree into an attribute message,
 * and sends the messages one by one. The result holds only the hashes whose messages were sent. A
 * failed send or allow-list read ends that batch early and is logged, not thrown.
 */
package com.vmware.nsx.sa.common.lib;

import com.google.common.collect.Lists;
import com.vmware.nsx.logging.LogMessageId;
import com.vmware.nsx.logging.Logger;
import com.vmware.nsx.reputation.file.FileReputationReader;
import com.vmware.nsx.reputation.file.model.FileReputation;
import com.vmware.nsx.sa.common.core.DatabaseReadException;
import com.vmware.nsx.sa.common.core.LLVerdictUtils;
import com.vmware.nsx.sa.common.core.SaCommonCoreErrorCode;
import com.vmware.nsx.sa.common.kafka.exceptions.FailedToPublishMsgException;
import com.vmware.nsx.sa.common.kafka.exceptions.KafkaErrorCodes;
import com.vmware.nsx.sa.common.kafka.producer.KafkaProducerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Service;

import vmware.nsx.antimalware.CoreAmTypes;
import vmware.nsx.antimalware.FileDetails;

@Service
public class AsdsVerdictUpdatePublisherService {
    private static final Logger logger = Logger.getLogger(LogMessageId.SECURITY);

    /**
     * Topic that every message is sent to; it is also named in the publish-failure log.
     */
    @Value("${kafka.adminProducerConsumer.asdsVerdictChangeTopicName}")
    private String asdsVerdictChangeTopicName;

    private NamedParameterJdbcTemplate jdbcTemplate;

    private FileReputationReader fileReputationReader;

    private KafkaProducerService kafkaProducerService;

    @Autowired
    public AsdsVerdictUpdatePublisherService(NamedParameterJdbcTemplate jdbcTemplate,
            FileReputationReader fileReputationReader,
            KafkaProducerService kafkaProducerService) {
        this.jdbcTemplate = jdbcTemplate;
        this.fileReputationReader = fileReputationReader;
        this.kafkaProducerService = kafkaProducerService;
    }

     /**
     * Send AsdsAttributeMsg corresponding to the FileReputation read from reconciliation library for the given SHA256.
     * Each call to this method will be processed as batches of Sha256List; each batch containing only 1024 Sha 256s.
     * Each batch of processing will fetch the attributes from reconciliation library and publish the message to the kafka topic.
     *
     * @param sha256List the list of sha256s for which the publish operation needs to be invoked.
     * @return successfully processed list of sha256.
     */
    public List<String> publishMsg(List<String> sha256List) {
        List<String> successfulSha256 = new ArrayList<>();
        // Batches are consecutive slices of the input; for example 2500 hashes give batches of
        // 1024, 1024 and 452. An empty input gives no batches and an empty result.
        for(List<String> subList : Lists.partition(sha256List, 1024)) {
            successfulSha256.addAll(batchPublishMsg(subList));
        }
        return successfulSha256;
    }

    private List<String> batchPublishMsg(List<String> sha256List) {
        // The read sits outside the try, so a failure here leaves publishMsg altogether and the
        // finally block does not run; inside the try this list is always assigned.
        List<FileReputation> fileReputations = fileReputationReader.getAllReputationBySha256(sha256List);
        List<String> successfulSha256 = new ArrayList<>();
        try {
            // The allow-list lookup runs before any send, so a DatabaseReadException here means
            // nothing from this batch is published and the batch adds no hashes.
            Collection<String> allowListedFiles = findAllowListedFiles(sha256List);
            List<FileDetails.AsdsAttributeInfoMsg> asdsAttributeInfoMsgs = toAsdsAttributeInfoMsgs(fileReputations, allowListedFiles);
            for (FileDetails.AsdsAttributeInfoMsg asdsAttributeInfoMsg: asdsAttributeInfoMsgs) {
                // A hash is recorded only after its send returns. If a send throws, the rest of
                // the batch is skipped, but hashes already sent stay in the result.
                kafkaProducerService.sendMessage(asdsAttributeInfoMsg.toByteArray(), asdsVerdictChangeTopicName);
                successfulSha256.add(asdsAttributeInfoMsg.getFile().getSha256Hash());
                logger.debug("File with SHA256 {} has a updates to verdict {} and/or other attributes.",
                                asdsAttributeInfoMsg.getFile().getSha256Hash(),
                                asdsAttributeInfoMsg.getVerdict());
            }
        } catch (FailedToPublishMsgException ex) {
            logger.error(KafkaErrorCodes.FAILED_TO_PUBLISH_MSG.getId(),
                        ex,
                        "Failed to publish message to topic {}",
                        asdsVerdictChangeTopicName);
        } catch (DatabaseReadException ex) {
            // The read failure is swallowed. The batch returns an empty list, and later batches
            // are still attempted.
            logger.warn("Unable to read the AllowListed State for input SHA256 values {}.", sha256List.toString());
        } finally {
            // Only warns when the library returned fewer reputations than requested, and lists the
            // inputs for which it returned none.
            if (sha256List != null && fileReputations.size() < sha256List.size()) {
                List<String> missing = sha256List.stream().filter(element -> fileReputations.stream()
                        .noneMatch(reputation -> element.equals(reputation.getSha256())))
                        .collect(Collectors.toList());
                logger.warn("Reconciliation library result missing {} input SHA256 values.", missing.toString());
            }
        }
        return successfulSha256;
    }

    private CoreAmTypes.ReconciledFileVerdict fileReputationVerdictToReconciledFileVerdict(FileReputation reputation) {
        // Maps by position: the reputation verdict's ordinal is used as the protobuf enum number,
        // so the two enums must declare matching values in the same order.
        return CoreAmTypes.ReconciledFileVerdict.forNumber(reputation.getVerdict().ordinal());
    }

    private FileDetails.AsdsAttributeInfoMsg toAsdsAttributeInfoMsg(FileReputation reputation, boolean isAllowListed) {
        FileDetails.FileMsg.Builder fileMsgBuilder = FileDetails.FileMsg.newBuilder();
        // A null or empty hash or file type leaves that field unset in the message.
        if(StringUtils.isNotEmpty(reputation.getSha256())) {
            fileMsgBuilder.setSha256Hash(reputation.getSha256());
        }
        if(StringUtils.isNotEmpty(reputation.getFileType())) {
            fileMsgBuilder.setLastlineFileClass(reputation.getFileType());
        }
        CoreAmTypes.ReconciledFileVerdict mappedVerdict = fileReputationVerdictToReconciledFileVerdict(reputation);
        int mappedScore = reputation.getScore();
        long mappedTtl = reputation.getTtl();

        // An invalid verdict forces the score to -100, whatever score the reputation carried.
        if (mappedVerdict == CoreAmTypes.ReconciledFileVerdict.VERDICT_INVALID) {
            mappedScore = -100;
        }

        // The allow-list override is applied after the invalid-verdict check, so an allow-listed
        // file always goes out as uninspected, with score -1 and this fixed TTL, even if its
        // verdict was invalid.
        if (isAllowListed) {
            mappedVerdict = CoreAmTypes.ReconciledFileVerdict.VERDICT_UNINSPECTED;
            mappedScore = -1;
            mappedTtl = 1893456000000L;
        }

        // The update timestamp always comes from the reputation, even when allow-listed.
        return FileDetails.AsdsAttributeInfoMsg.newBuilder()
                        .setFile(fileMsgBuilder.build())
                        .setVerdict(mappedVerdict)
                        .setScore(mappedScore)
                        .setUpdateTimestamp(reputation.getLastUpdated())
                        .setTtl(mappedTtl)
                        .setIsAllowListed(isAllowListed)
                        .build();
    }

    private List<FileDetails.AsdsAttributeInfoMsg> toAsdsAttributeInfoMsgs(List<FileReputation> fileReputations, Collection<String> allowListedFiles) {
        List<FileDetails.AsdsAttributeInfoMsg> asdsAttributeInfoMsgs = new ArrayList<>();
        fileReputations.forEach(reputation -> {
            // The consistency check runs before the allow-list override. A reputation with a
            // mismatched verdict and score is dropped, even if allow-listed, so it is never
            // published or counted as successful.
            if (!LLVerdictUtils.verifyIfVerdictAndScoreMatches(reputation.getVerdict().toString(), reputation.getScore())) {
                logger.warn("File with SHA256 {} has verdict as {} and score as {}. Ignoring this update.",
                                reputation.getSha256(),
                                reputation.getVerdict(),
                                reputation.getScore());
            } else {
                // Allow-list membership is an exact string match against the hashes returned by
                // the table query.
                asdsAttributeInfoMsgs.add(toAsdsAttributeInfoMsg(reputation, allowListedFiles.contains(reputation.getSha256())));
            }
        });
        return asdsAttributeInfoMsgs;
    }

    /**
     * Returns the subset of the given hashes that appear in the allow-list table. It is public,
     * and batchPublishMsg uses it with one batch at a time.
     */
    public List<String> findAllowListedFiles(List<String> sha256s) {
        logger.debug("Getting allow list for sha256  {}", sha256s);
        // An empty input returns early, so no query with an empty IN list is issued.
        if (sha256s.isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        MapSqlParameterSource inQueryParams = new MapSqlParameterSource();
        // The list is bound as one named parameter, which the template expands into the IN clause,
        // one placeholder per hash.
        inQueryParams.addValue("sha256s", sha256s);
        try {
            List<String> allowListedFiles = jdbcTemplate.queryForList(
                            "SELECT sha256 FROM public.allow_list_table WHERE sha256 in (:sha256s)",
                            inQueryParams, String.class);
            logger.info("Allow listed files out of queried sha256 list are: {}", allowListedFiles);

            return allowListedFiles;
        } catch (EmptyResultDataAccessException e) {
            // No matching rows is treated as an empty allow list, not as an error.
            logger.debug("No record found matching sha256 {} in allow list table", sha256s);
            return Collections.EMPTY_LIST;
        } catch (Exception e) {
            logger.error(SaCommonCoreErrorCode.DAO_SERVICE_EXCEPTION.getId(), e.getMessage(), e);
            // Any other failure is logged and rethrown as DatabaseReadException, which
            // batchPublishMsg catches so that the batch is abandoned.
            throw new DatabaseReadException(SaCommonCoreErrorCode.DAO_SERVICE_EXCEPTION, e.getMessage(), e);
        }
    }
}
