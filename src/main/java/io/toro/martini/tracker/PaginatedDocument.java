/*
 * Carries one page of found documents together with the search-wide result count and page count,
 * built through an AutoValue builder; pageable may stay null, but the other properties must be set
 * or the generated build throws.
 */
package io.toro.martini.tracker;

import com.google.auto.value.AutoValue;

import io.toro.common.data.Pageable;

import java.util.List;

import javax.annotation.Nullable;

/**
 * The documents of one page of a search, with the totals of the whole search.
 */
@AutoValue
public abstract class PaginatedDocument {

  public static Builder builder() {
    return new AutoValue_PaginatedDocument.Builder();
  }

  public abstract long totalResults();

  public abstract int totalPages();

  public abstract @Nullable Pageable pageable();

  public abstract List<Document> items();

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder totalResults(long totalResults);

    public abstract Builder totalPages(int totalPages);

    public abstract Builder pageable(Pageable pageable);

    public abstract Builder items(List<Document> items);

    public abstract PaginatedDocument build();
  }
}
