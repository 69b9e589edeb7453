// Stand-in for the reconciliation library's FileReputation, which no registry serves.
package com.vmware.nsx.reputation.file.model;

public class FileReputation {
    /** The ordinals equal the ReconciledFileVerdict numbers. */
    public enum Verdict { INVALID, UNINSPECTED, BENIGN, SUSPICIOUS, MALICIOUS }

    private final String sha256;
    private final String fileType;
    private final Verdict verdict;
    private final int score;
    private final long ttl;
    private final long lastUpdated;

    public FileReputation(String sha256, String fileType, Verdict verdict, int score, long ttl, long lastUpdated) {
        this.sha256 = sha256;
        this.fileType = fileType;
        this.verdict = verdict;
        this.score = score;
        this.ttl = ttl;
        this.lastUpdated = lastUpdated;
    }

    public String getSha256() {
        return sha256;
    }

    public String getFileType() {
        return fileType;
    }

    public Verdict getVerdict() {
        return verdict;
    }

    public int getScore() {
        return score;
    }

    public long getTtl() {
        return ttl;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }
}
