// Stand-in for the reconciliation library's reader, which no registry serves: reads a fixed collection.
package com.vmware.nsx.reputation.file;

import com.vmware.nsx.reputation.file.model.FileReputation;

import java.util.Collection;
import java.util.List;

public class FileReputationReader {
    private final Collection<FileReputation> reputations;

    public FileReputationReader(Collection<FileReputation> reputations) {
        this.reputations = reputations;
    }

    public List<FileReputation> getAllReputationBySha256(List<String> sha256List) {
        return reputations.stream().filter(reputation -> sha256List.contains(reputation.getSha256())).toList();
    }
}
