/*
 * Holds the query, the optional filter lists, the date bounds and the wanted page of a document
 * search as an AutoValue. It serves that page through the Pageable methods, so it can be passed
 * wherever a Pageable is expected. The builder presets page 1 and size 10, so a param built with
 * only a query asks for the first ten results.
 */
package io.toro.martini.tracker;

import com.google.auto.value.AutoValue;

import io.toro.common.data.Pageable;

import java.time.Month;
import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;

/**
 * What a document search asks for: a query, filters, and the page wanted. Pages count from 1.
 * Filters left unset, and lists holding more than one value, filter nothing.
 */
@AutoValue
public abstract class SearchParam implements Pageable {

  public static Builder builder() {
    // These presets mean build never fails for a missing page number or size; every other property
    // is nullable and may stay unset.
    return new AutoValue_SearchParam.Builder().pageNumber(1).pageSize(10);
  }

  public abstract @Nullable String query();

  public abstract @Nullable List<String> internalIds();

  public abstract @Nullable List<String> externalIds();

  public abstract @Nullable List<String> documentTypeIds();

  public abstract @Nullable List<String> senderIds();

  public abstract @Nullable List<String> receiverIds();

  public abstract @Nullable List<String> usernames();

  public abstract @Nullable List<String> stateNames();

  public abstract @Nullable List<Integer> years();

  public abstract @Nullable List<Month> months();

  public abstract @Nullable List<Integer> days();

  public abstract @Nullable Date startDate();

  public abstract @Nullable Date endDate();

  public abstract int pageNumber();

  public abstract int pageSize();

  /**
   * Passes pageNumber straight through, so the inherited getOffset, which counts pages from 0,
   * gives 1 × 10 = 10 rather than 0 for the default page 1 of size 10.
   */
  @Override
  public int getPageNumber() {
    return pageNumber();
  }

  @Override
  public int getPageSize() {
    return pageSize();
  }

  @AutoValue.Builder
  public abstract static class Builder {

    public abstract Builder query(String query);

    public abstract Builder internalIds(List<String> internalIds);

    public abstract Builder externalIds(List<String> externalIds);

    public abstract Builder documentTypeIds(List<String> documentTypeIds);

    public abstract Builder senderIds(List<String> senderIds);

    public abstract Builder receiverIds(List<String> receiverIds);

    public abstract Builder usernames(List<String> usernames);

    public abstract Builder stateNames(List<String> stateNames);

    public abstract Builder years(List<Integer> years);

    public abstract Builder months(List<Month> months);

    public abstract Builder days(List<Integer> days);

    public abstract Builder startDate(Date startDate);

    public abstract Builder endDate(Date endDate);

    public abstract Builder pageNumber(int pageNumber);

    public abstract Builder pageSize(int pageSize);

    public abstract SearchParam build();
  }
}
