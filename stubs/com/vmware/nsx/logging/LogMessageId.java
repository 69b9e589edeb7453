// Stand-in for the logging library's LogMessageId, which no registry serves.
package com.vmware.nsx.logging;

public enum LogMessageId {
    SECURITY
}
