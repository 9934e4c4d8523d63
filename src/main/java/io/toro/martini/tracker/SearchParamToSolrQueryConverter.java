/*
 * Translates a SearchParam into a SolrQuery. The result holds the free-text query (or match-all
 * when it is blank), one filter query per single-valued field and an optional timeReceived range.
 * It also carries facet fields from the injected facet provider, paging, and a newest-first sort.
 * The facet limit and facet list are computed on each apply call, so they may differ between
 * queries.
 */
package io.toro.martini.tracker;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.util.ClientUtils;

final class SearchParamToSolrQueryConverter implements Function<SearchParam, SolrQuery> {

  private static final String KEY_INTERNAL_ID = "internalId";
  private static final String KEY_EXTERNAL_ID = "externalId";
  private static final String KEY_DOCUMENT_TYPE_ID = "documentTypeId";
  private static final String KEY_SENDER_ID = "senderId";
  private static final String KEY_RECEIVER_ID = "receiverId";
  private static final String KEY_USERNAME = "userName";
  private static final String KEY_STATE_NAME = "stateName";
  private static final String KEY_YEAR = "year";
  private static final String KEY_MONTH = "month";
  private static final String KEY_DAY = "day";

  private final IntSupplier facetLimitProvider;
  private final Function<SearchParam, String[]> facetProvider;

  /**
   * Both providers are required; a null fails at once with a NullPointerException.
   */
  SearchParamToSolrQueryConverter(IntSupplier facetLimitProvider, Function<SearchParam, String[]> facetProvider) {
    this.facetLimitProvider = Objects.requireNonNull(facetLimitProvider, "null facet limit provider");
    this.facetProvider = Objects.requireNonNull(facetProvider, "null facet provider");
  }

  @Override
  public SolrQuery apply(SearchParam param) {
    String queryString = param.query();
    if (Strings.isNullOrEmpty(queryString)) {
      queryString = "*:*";
    }
    final SolrQuery query = new SolrQuery(queryString);

    addParam(query, KEY_INTERNAL_ID, param.internalIds());
    addParam(query, KEY_EXTERNAL_ID, param.externalIds());
    addParam(query, KEY_DOCUMENT_TYPE_ID, param.documentTypeIds());
    addParam(query, KEY_SENDER_ID, param.senderIds());
    addParam(query, KEY_RECEIVER_ID, param.receiverIds());
    addParam(query, KEY_USERNAME, param.usernames());
    addParam(query, KEY_STATE_NAME, param.stateNames());

    // Month and day filters are added only when years is also non-null, so a month without a year
    // is ignored. Months become short US names, for example JANUARY becomes Jan.
    addParam(query, KEY_YEAR, param.years());
    if (param.years() != null && param.months() != null) {
      final List<String> months = param.months().stream()
          .map(month -> month.getDisplayName(TextStyle.SHORT, Locale.US))
          .collect(Collectors.toList());

      addParam(query, KEY_MONTH, months);
      addParam(query, KEY_DAY, param.days());
    }

    // Either bound may be null; formatDateToUTC turns it into *, so a single bound gives an
    // open-ended range such as timeReceived:[* TO end].
    if (param.startDate() != null || param.endDate() != null) {
      query.addFilterQuery(String.format("timeReceived:[%s TO %s]",
          formatDateToUTC(param.startDate()),
          formatDateToUTC(param.endDate())));
    }

    final String[] facets = facetProvider.apply(param);
    if (facets != null && facets.length > 0) {
      query.addFacetField(facets);
    }

    // Start is a zero-based row offset derived from a one-based page number: page 3 with page size
    // 20 starts at row 40.
    return query
        .setRows(param.pageSize())
        .setStart((param.getPageNumber() - 1) * param.getPageSize())
        .setFacetLimit(facetLimitProvider.getAsInt())
        .addSort("timeReceived", SolrQuery.ORDER.desc);
  }

  @VisibleForTesting
  String formatDateToUTC(Date date) {
    if (date == null) {
      return "*";
    }
    return ZonedDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault())
        .withZoneSameInstant(ZoneId.of("UTC"))
        .format(DateTimeFormatter.ISO_INSTANT);
  }

  private SolrQuery addParam(SolrQuery query, String key, List<?> values) {
    if (values == null || values.size() == 0) {
      return query;
    }

    // Only a single non-empty value is turned into a filter query
    final List<String> vals = values.stream().map(Object::toString).collect(Collectors.toList());
    // The value is escaped so that Solr special characters, such as a colon or a space, match
    // literally instead of changing the query.
    if (vals.size() == 1 && !vals.get(0).isEmpty()) {
      final String value = vals.get(0);
      return query.addFilterQuery(String.format("%s:%s", key, ClientUtils.escapeQueryChars(value)));
    }
    return query;
  }
}
