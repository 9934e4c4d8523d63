/*
 * Copies tracker repository documents whose dates fall in a fixed range into Solr, one page of
 * batchSize documents at a time. Each page is loaded from the repository, converted to
 * SolrInputDocuments and added through a client fetched from the supplier, and listeners receive
 * the running count after each page. One commit ends every run, including empty and failed runs,
 * and the callback then receives the final counts. The range is fixed per instance, with a null
 * end date set to the time of construction.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.tika.parser.EmptyParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TrackerRepositorySolrIndexer implements TrackerRepositoryIndexer {
    private static final Logger logger = LoggerFactory.getLogger(TrackerRepositorySolrIndexer.class);

    private static final int DEFAULT_BATCH_SIZE = 10;
    /**
     * 100 * 1024 = 102400, the parse size given to the default converter.
     */
    private static final int DEFAULT_PARSE_SIZE = 100 * 1024;
    private static final LocalDateTime DEFAULT_START_DATE = DateReference.DEFAULT_DATE;

    private final LocalDateTime startDate;
    private final LocalDateTime endDate;

    private final Supplier<SolrClient> solrClientProvider;
    private final TrackerRepository repository;
    private final List<IndexingListener> listeners;

    /**
     * Defaults to a converter built on Tika's EmptyParser, which extracts no text; the setter
     * replaces it.
     */
    private DocumentToSolrInput documentToSolrInput;
    private int batchSize = DEFAULT_BATCH_SIZE;

    TrackerRepositorySolrIndexer(SolrClient solrClient, TrackerRepository repository,
                                 LocalDateTime startDate, LocalDateTime endDate) {
        this(() -> solrClient, repository, startDate, endDate);
    }

    public TrackerRepositorySolrIndexer(Supplier<SolrClient> solrClientProvider,
                                        TrackerRepository repository,
                                        LocalDateTime startDate,
                                        LocalDateTime endDate) {
        this.solrClientProvider = Preconditions.checkNotNull(solrClientProvider, "null solrClient");
        this.repository = Preconditions.checkNotNull(repository, "null repository");
        this.listeners = new ArrayList<>();
        // A null end date is fixed at the moment of construction, not when run is called, so
        // documents dated after that fall outside the range.
        this.startDate = startDate != null
                ? startDate
                : DEFAULT_START_DATE;
        this.endDate = endDate != null
                ? endDate
                : LocalDateTime.now();

        this.documentToSolrInput = new DocumentToSolrInput(EmptyParser.INSTANCE, DEFAULT_PARSE_SIZE);
    }

    public void setDocumentToSolrInput(DocumentToSolrInput documentToSolrInput) {
        // A null argument is ignored and keeps the current converter.
        if(documentToSolrInput != null) {
            this.documentToSolrInput = documentToSolrInput;
        }
    }

    public void setBatchSize(int batchSize) {
        // Zero or negative sizes are rejected with IllegalArgumentException because the value
        // becomes the page size.
        Preconditions.checkArgument(batchSize > 0, "batchSize must be > 0, got: %s", batchSize);
        this.batchSize = batchSize;
    }

    @Override
    public void addListener(IndexingListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(IndexingListener listener) {
        this.listeners.remove(listener);
    }

    @Override
    public void run() {
        // Captured before indexing starts so the callback can log the total elapsed time.
        final LocalDateTime start = LocalDateTime.now();

        run((processed, total) -> {
            // The callback receives total 0 when nothing matched the range.
            if (total <= 0L) {
                logger.debug("No tracker documents indexed between '{}' and '{}'", startDate, endDate);
            } else {
                final LocalDateTime end = LocalDateTime.now();
                final long duration = ChronoUnit.MILLIS.between(start, end);

                logger.info("Finished indexing '{}' tracker documents of '{}'" +
                                " (batchSize={}, range{start={}, end={}}) - took {} ms",
                        processed, total, batchSize, startDate, endDate, duration);
            }
        });
    }

    @Override
    public void run(IndexingCallback callback) {
        // Page 0 supplies both the first batch and, through its total element count, the total
        // reported for the whole run.
        Pageable pageable = Pageable.create(0, batchSize);

        Page<Document> documents = repository.findDocumentsBetween(startDate, endDate, pageable);
        final long total = documents.getTotalElements();

        // An empty range still commits and calls the callback with zeros, but listeners are not
        // notified.
        if (total <= 0L) {
            endIndexing(callback, 0L, 0L);
            return;
        }

        long processed = 0L;

        try {
            do {
                // Example: total 25 with batch size 10 gives pages of 10, 10 and 5, so listeners
                // see 10/25, 20/25 and 25/25.
                processed += startIndexing(documents);
                updateListeners(processed, total);

                if (!documents.hasNext()) {
                    break;
                }

                documents = repository.findDocumentsBetween(startDate, endDate, documents.nextPageable());
            } while (true);
        } finally {
            endIndexing(callback, processed, total);
        }
    }

    private void updateListeners(long processed, long total) {
        for (IndexingListener listener : listeners) {
            listener.accept(processed, total);
        }
    }

    private int startIndexing(Page<Document> documents) {
        // Counts documents up to the end of this page, for the log only: page 1 of size 10 holding
        // 10 documents gives 20, leaving 5 remaining when the total is 25.
        final long processed = documents.getNumber() * documents.getSize() + documents.getNumberOfElements();
        final long remaining = documents.getTotalElements() - processed;
        logger.debug("Indexing {} out of {} remaining document(s) (page {} of {})",
                documents.getNumberOfElements(), remaining, documents.getNumber(), documents.getTotalPages());

        // Each repository document is wrapped together with the repository before conversion,
        // giving one SolrInputDocument per document.
        final List<SolrInputDocument> inputs = documents.getContent().stream().map(d -> LoadingDocument.create(d, repository))
                .map(documentToSolrInput)
                .collect(Collectors.toList());

        try {
            // The documents are added but not committed; the commit in endIndexing follows.
            getRequiredSolrClient().add(inputs);
        } catch (SolrServerException | IOException e) {
            throw new IndexingException(
                    "Indexing process failed while processing " + documents.getNumberOfElements() +
                            " out of " + remaining + " remaining document(s) (page " + documents.getNumber() +
                            " of " + documents.getTotalPages() + ") due to exception in SolrClient" +
                            " '" + solrClientProvider + "'", e);
        }

        return inputs.size();
    }

    private void endIndexing(IndexingCallback callback, long processed, long total) {
        try {
            // The two false arguments ask Solr not to wait for the flush or for a new searcher
            // before returning.
            getRequiredSolrClient().commit(false, false);
        } catch (SolrServerException | IOException e) {
            throw new IndexingException("The SolrClient '" + solrClientProvider + "' threw an exception "
                    + "while attempting to finish the entire indexing process with a commit", e);
        } finally {
            // Sits in finally, so the callback runs whether or not the commit fails.
            callback.accept(processed, total);
        }
    }

    private SolrClient getRequiredSolrClient() {
        // The supplier is asked on every call, and a null client fails with IllegalStateException
        // rather than a NullPointerException later.
        final SolrClient solrClient = solrClientProvider.get();
        Preconditions.checkState(solrClient != null,
                "Solr client was still not available from supplier '%s'", solrClientProvider);

        return solrClient;
    }
}
