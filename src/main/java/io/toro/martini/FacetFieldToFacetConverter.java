/*
 * Converts a Solr facet field into a Facet with the same name, turning each of the field's values,
 * in order, into a sub-field that keeps that value's name and count.
 */
package io.toro.martini;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.response.FacetField;

public final class FacetFieldToFacetConverter implements Function<FacetField, Facet> {

    @Override
    public Facet apply(FacetField facetField) {
        List<Facet.Field> subFields = facetField.getValues().stream()
                .map(value -> Facet.Field.create(value.getName(), value.getCount()))
                .collect(Collectors.toList());
        return Facet.create(facetField.getName(), subFields);
    }
}
