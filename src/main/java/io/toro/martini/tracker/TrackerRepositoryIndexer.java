/*
 * Defines a runnable indexing job with two progress hooks, registered listeners and a per-run
 * callback, both of which receive processed and total counts. It also defines the unchecked
 * exception the job raises.
 */
package io.toro.martini.tracker;

import java.util.function.BiConsumer;

public interface TrackerRepositoryIndexer extends Runnable {

    /**
     * Ignores both counts; plain run() uses it when no callback is given.
     */
    IndexingCallback NO_OP = (processed, total) -> {};

    @Override
    default void run() {
        run(NO_OP);
    }

    void run(IndexingCallback callback);

    void addListener(IndexingListener listener);

    void removeListener(IndexingListener listener);

    interface IndexingListener extends BiConsumer<Long, Long> {
        @Override
        void accept(Long processed, Long total);
    }

    interface IndexingCallback extends BiConsumer<Long, Long> {
        @Override
        void accept(Long processed, Long total);
    }
    
    /**
     * Unchecked, so indexing failures can pass through Runnable.run; both constructors are
     * package-private.
     */
    class IndexingException extends RuntimeException {
    	
    	IndexingException(String message) {
    		super(message);
    	}
    	
    	IndexingException(String message, Throwable cause) {
    		super(message, cause);
    	}
    }
}
