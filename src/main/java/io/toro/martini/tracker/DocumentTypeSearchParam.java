package io.toro.martini.tracker;

import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * Narrows a search for document types; a null name matches every type.
 */
@AutoValue
public abstract class DocumentTypeSearchParam {

  public static DocumentTypeSearchParam empty() {
    return create(null);
  }

  public static DocumentTypeSearchParam create(@Nullable String name) {
    return new AutoValue_DocumentTypeSearchParam(name);
  }

  public abstract @Nullable String name();
}
