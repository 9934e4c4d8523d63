/*
 * Always facets on document type, sender, state, user and year, and adds month and day only when
 * years and months are both set, mirroring the query filters; array order follows a HashSet.
 */
package io.toro.martini.tracker;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

final class SolrTrackerDocumentFacetProvider implements Function<SearchParam, String[]> {

  @Override
  public String[] apply(SearchParam param) {
    final Set<String> facets = new HashSet<>();
    facets.add("documentTypeId");
    facets.add("senderId");
    facets.add("stateName");
    facets.add("userName");

    facets.add("year");
    if (param.years() != null && param.months() != null) {
      facets.add("month");
      facets.add("day");
    }

    return facets.toArray(new String[0]);
  }
}
