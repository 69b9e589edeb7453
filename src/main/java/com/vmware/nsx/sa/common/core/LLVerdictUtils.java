/*
 * Checks that a verdict name agrees with its numeric score, using the inclusive bands 0–29 for
 * BENIGN, 30–69 for SUSPICIOUS and 70–100 for MALICIOUS.
 */
package com.vmware.nsx.sa.common.core;

public final class LLVerdictUtils {
    private LLVerdictUtils() {
    }

    /** INVALID and UNINSPECTED match any score: the publisher sets their score itself. */
    public static boolean verifyIfVerdictAndScoreMatches(String verdict, int score) {
        // A null verdict makes this String switch throw NullPointerException, and the match is
        // case-sensitive, so "benign" falls to default.
        switch (verdict) {
            case "INVALID":
            case "UNINSPECTED":
                return true;
            case "BENIGN":
                return score >= 0 && score <= 29;
            case "SUSPICIOUS":
                return score >= 30 && score <= 69;
            case "MALICIOUS":
                return score >= 70 && score <= 100;
            default:
                return false;
        }
    }
}
