package io.toro.martini.tracker;

import java.util.Optional;

/**
 * Creates trackers for new documents and loads the trackers of stored ones.
 */
public interface TrackerFactory {

  Optional<Tracker> load(String id);

  Tracker create(String id, Object source);
}
