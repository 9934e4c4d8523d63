package io.toro.martini.tracker;

import com.google.auto.value.AutoValue;

import io.toro.martini.Facet;

import java.util.List;

/**
 * A page of found documents with the facets counted over the whole result.
 */
@AutoValue
public abstract class DocumentSearchResult {

  public static DocumentSearchResult empty() {
    return create(PaginatedDocument.builder().totalResults(0).totalPages(0).items(List.of()).build(), List.of());
  }

  public static DocumentSearchResult create(PaginatedDocument documents, List<Facet> facets) {
    return new AutoValue_DocumentSearchResult(documents, facets);
  }

  public abstract PaginatedDocument documents();

  public abstract List<Facet> facets();
}
