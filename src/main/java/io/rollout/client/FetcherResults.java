package io.rollout.client;

import java.util.Date;

/**
 * The outcome of a configuration fetch, handed to the ConfigurationFetchedHandler.
 */
public class FetcherResults {

    /**
     * All fields are final and set once, in the constructor.
     */
    private final FetcherStatus fetcherStatus;
    private final Date creationDate;
    private final boolean hasChanges;
    private final FetcherError errorDetails;

    /**
     * @param fetcherStatus where the configuration came from, or ErrorFetchedFailed
     * @param creationDate the configuration's signed date, null on failure
     * @param hasChanges whether the configuration differs from the previous one
     * @param errorDetails the cause of a failure, null on success
     */
    public FetcherResults(FetcherStatus fetcherStatus, Date creationDate, boolean hasChanges, FetcherError errorDetails) {
        this.fetcherStatus = fetcherStatus;
        this.creationDate = creationDate;
        this.hasChanges = hasChanges;
        this.errorDetails = errorDetails;
    }

    public FetcherStatus getFetcherStatus() {
        return fetcherStatus;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    /**
     * Compared with the previous configuration.
     */
    public boolean hasChanges() {
        return hasChanges;
    }

    /**
     * Null on success, so check it for null or read the status first. The example prints it only
     * when it is non-null.
     */
    public FetcherError getErrorDetails() {
        return errorDetails;
    }
}
