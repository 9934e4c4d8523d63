package io.toro.martini.tracker;

import io.toro.common.data.Pageable;

import java.util.Collection;

/**
 * Searches indexed tracker documents and suggests completions for a query.
 */
public interface TrackerSearchService {

  Collection<String> autocomplete(String query);

  DocumentSearchResult search(String query, Pageable pageable);

  DocumentSearchResult search(String query, Pageable pageable, String... facets);

  DocumentSearchResult search(SearchParam param);
}
