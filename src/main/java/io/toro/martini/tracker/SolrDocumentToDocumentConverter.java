/*
 * Maps a Solr search result document back into a tracker Document, reading each field by its
 * stored name with unchecked casts, so a field of another type fails with ClassCastException. Type
 * id and name are rebuilt into a Type, and multi-valued logs and states into sets. Any field whose
 * name contains Prop_ becomes a Property.
 */
package io.toro.martini.tracker;

import com.google.common.annotations.VisibleForTesting;

import io.toro.martini.tracker.Document.Property;
import io.toro.martini.tracker.Document.Type;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.solr.common.SolrDocument;

final class SolrDocumentToDocumentConverter implements Function<SolrDocument, Document> {

  private static final String KEY_INTERNAL_ID = "internalId";
  private static final String KEY_EXTERNAL_ID = "externalId";
  private static final String KEY_SENDER_ID = "senderId";
  private static final String KEY_TYPE_ID = "documentTypeId";
  private static final String KEY_TYPE_NAME = "documentTypeName";
  private static final String KEY_STATE_NAME = "stateName";
  private static final String KEY_RECEIVER_ID = "receiverId";
  private static final String KEY_USERNAME = "userName";
  private static final String KEY_TIMESTAMP = "timeReceived";
  private static final String KEY_LOGS = "logs";
  private static final String KEY_PROPERTIES = "properties";
  private static final String KEY_STATES = "states";

  @Override
  public Document apply(SolrDocument solrDocument) {
    if (solrDocument == null) {
      throw new IllegalArgumentException("Null SolrDocument.");
    }
    // timeReceived is required: a missing value makes timestamp.getTime() below throw
    // NullPointerException.
    final Date timestamp = (Date) solrDocument.getFieldValue(KEY_TIMESTAMP);

    return Document.builder()
        .internalId((String) solrDocument.get(KEY_INTERNAL_ID))
        .externalId((String) solrDocument.get(KEY_EXTERNAL_ID))
        .type(getType(solrDocument))
        .stateName((String) solrDocument.get(KEY_STATE_NAME))
        .senderId((String) solrDocument.get(KEY_SENDER_ID))
        .receiverId((String) solrDocument.get(KEY_RECEIVER_ID))
        .username((String) solrDocument.getFieldValue(KEY_USERNAME))
        .timestamp(timestamp.getTime())
        .logs(getSetValue(solrDocument, KEY_LOGS))
        .properties(getProperties(solrDocument))
        .states(getSetValue(solrDocument, KEY_STATES))
        .build();
  }

  private Type getType(SolrDocument document) {
    final String typeId = (String) document.get(KEY_TYPE_ID);
    final String typeName = (String) document.get(KEY_TYPE_NAME);
    return Type.create(typeId, typeName);
  }

  /**
   * A missing or single-valued field, which is not a Collection, gives an empty set. Otherwise the
   * values are copied into a HashSet, which drops duplicates, and wrapped read-only.
   */
  @SuppressWarnings("unchecked")
  private <T> Set<T> getSetValue(SolrDocument solrDocument, String key) {
    final Object value = solrDocument.getFieldValue(key);
    if (!(value instanceof Collection)) {
      return Collections.emptySet();
    }
    final Set<T> hashSet = new HashSet<>((Collection<T>) value);
    return Collections.unmodifiableSet(hashSet);
  }

  /**
   * Name matching uses contains, so Prop_ may appear anywhere in the field name; properties with
   * null values are skipped.
   */
  private Set<Property> getProperties(SolrDocument solrDocument) {
    return solrDocument.getFieldNames()
        .stream()
        .filter(field -> field.contains("Prop_"))
        .map(propName -> toProperty(solrDocument, propName))
        .filter(Objects::nonNull)
        .collect(Collectors.toSet());
  }

  @VisibleForTesting
  Property toProperty(SolrDocument solrDocument, String propName) {
    final Object propValue = solrDocument.getFieldValue(propName);
    if (propValue == null) {
      return null;
    }
    final String key = propName.substring(propName.indexOf('_') + 1);
    final String value = String.valueOf(propValue);
    return Property.create(key, value);
  }
}
