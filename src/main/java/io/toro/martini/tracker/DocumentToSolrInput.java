/*
 * Flattens a tracked document into a Solr input document. apply copies the identity fields, then
 * adds the received time and its year, month and day, the log messages, the related ids, one typed
 * field per property and the name of the latest state, and last the processed content of indexed
 * states. Each property's field name carries a prefix picked from the number type its value parses
 * to, and getPropertyKey computes the same name for a single property, so the two must stay in
 * step. State content is turned into text by a replaceable StateContentProcessor.
 */
package io.toro.martini.tracker;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.tika.parser.EmptyParser;
import org.apache.tika.parser.Parser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class DocumentToSolrInput implements Function<Document, SolrInputDocument> {
    private static final Logger logger = LoggerFactory.getLogger(DocumentToSolrInput.class);
    /**
     * Prefixes that place each dynamic property in a field by value type; addDynamicProperties and
     * getPropertyKey both choose from them.
     */
    private static final String
            DOUBLE_PROPERTIES_PREFIX = "doubleProp_",
            FLOAT_PROPERTIES_PREFIX = "floatProp_",
            INTEGER_PROPERTIES_PREFIX = "intProp_",
            LONG_PROPERTIES_PREFIX = "longProp_",
            STRING_PROPERTIES_PREFIX = "stringProp_";

    /**
     * Turns a state's content into the text stored in docContent; kept non-null by the constructor
     * and the setter.
     */
    private StateContentProcessor stateContentProcessor;

    /**
     * Create a new instance of {@code DocumentToSolrInput} with a {@link TikaStateContentProcessor} using an empty
     * {@link Parser} implementation.
     */
    DocumentToSolrInput() {
        this(EmptyParser.INSTANCE, -1);
    }

    /**
     * Create a new instance of {@code DocumentToSolrInput} with a set of {@code Parser} and {@code parsedContentLimit}.
     *
     * @param parser a {@code Parser}, the parser used to parse the state's content.
     * @param parsedContentLimit an integer value, the limit applied to the parsed content
     */
    DocumentToSolrInput(Parser parser, int parsedContentLimit) {
        this(new TikaStateContentProcessor(parser, parsedContentLimit));
    }

    /**
     * Create a new instance of {@code DocumentToSolrInput} with a set of {@link StateContentProcessor}.
     *
     * @param stateContentProcessor a {@code StateContentProcessor}, must not be null
     */
    DocumentToSolrInput(StateContentProcessor stateContentProcessor) {
        this.stateContentProcessor = Objects.requireNonNull(stateContentProcessor, "null state content processor");
    }

    void setStateContentProcessor(StateContentProcessor stateContentProcessor) {
        // Null is rejected here with IllegalArgumentException, while the constructor throws
        // NullPointerException.
        Preconditions.checkArgument(stateContentProcessor != null, "null state content processor");
        this.stateContentProcessor = stateContentProcessor;
    }

    @Override
    public SolrInputDocument apply(Document document) {
        SolrInputDocument input = new SolrInputDocument();
        input.addField("internalId", document.internalId());
        input.addField("externalId", document.externalId());
        input.addField("documentTypeId", document.type().id());
        input.addField("documentTypeName", document.type().name());
        input.addField("senderId", document.senderId());
        input.addField("receiverId", document.receiverId());
        input.addField("userName", document.username());

        addDecomposedDate(input, document);
        addLogs(input, document);
        addRelatedDocuments(input, document);
        addDynamicProperties(input, document);

        Collection<Document.State> states = document.states();
        // stateName holds only the most recent state by time received, or "Unset" when the
        // document has no states.
        input.addField("stateName", latestStateIn(states));
        addStateContents(input, states, document.internalId());

        return input;
    }

    private String latestStateIn(Collection<Document.State> states) {
        // The state with the greatest timeReceived wins; an empty collection gives an empty
        // Optional and so "Unset".
        Optional<Document.State> state = states.stream().max(Comparator.comparing(Document.State::timeReceived));
        if (!state.isPresent()) {
            return "Unset";
        } else {
            return state.get().name();
        }
    }

    @VisibleForTesting
    void addStateContents(SolrInputDocument input, Collection<Document.State> states, String internalId) {
        // Sized for the largest case of one text per state.
        List<String> contents = new ArrayList<>(states.size());

        for (Document.State state : states) {
            // process content of only indexed states with more than 0 bytes of content
            if (state.indexed() && state.contentSize() > 0) {
                try {
                    // A fresh buffer per state, so one state's output never mixes with another's.
                    try (ByteArrayOutputStream sink = new ByteArrayOutputStream()) {
                        stateContentProcessor.process(state, sink);

                        // Empty processor output adds nothing, so docContent holds only states
                        // that yielded text.
                        if (sink.size() > 0) {
                            // Bytes are decoded with the platform default charset.
                            contents.add(sink.toString());
                        }
                    }
                } catch (Exception e) {
                    // A failure skips only this state; the other states are still processed and
                    // the document is still built.
                    logger.warn("Failed to fetch content of state '{}' of document '{}' due to an exception.",
                            state.name(), internalId, e);
                }
            }
        }

        // docContent is left out entirely when no state produced text, instead of being added
        // empty.
        if (!contents.isEmpty()) {
            input.addField("docContent", contents);
        }
    }

    @VisibleForTesting
    void addDynamicProperties(SolrInputDocument input, Document document) {
        for (Document.Property property : document.properties()) {
            String key = property.key(), value = property.value();

            // NumberUtils parses the text to the narrowest type it fits, so "42" gives an Integer
            // and intProp_, "3000000000" gives a Long and longProp_, and "1.5" gives a Float and
            // floatProp_; a null or non-numeric value goes to stringProp_ as text.
            if (NumberUtils.isCreatable(value)) {
                Number n = NumberUtils.createNumber(value);

                String fieldName;
                if (n instanceof Long) {
                    fieldName = LONG_PROPERTIES_PREFIX + key;
                } else if (n instanceof Double) {
                    fieldName = DOUBLE_PROPERTIES_PREFIX + key;
                } else if (n instanceof Float) {
                    fieldName = FLOAT_PROPERTIES_PREFIX + key;
                } else {
                    // Integer lands here, and so does any other type createNumber returns, such as
                    // BigInteger or BigDecimal.
                    fieldName = INTEGER_PROPERTIES_PREFIX + key;
                }

                // The parsed Number is stored, not the original text.
                input.addField(fieldName, n);
            } else {
                input.addField(STRING_PROPERTIES_PREFIX + key, value);
            }
        }
    }

    @VisibleForTesting
    void addLogs(SolrInputDocument input, Document document) {
        List<String> logMessages = document.logs().stream()
                .map(Document.Log::message)
                .collect(Collectors.toList());

        // logMessages is added even when the document has no logs, as an empty list.
        input.addField("logMessages", logMessages);
    }

    @VisibleForTesting
    void addRelatedDocuments(SolrInputDocument input, Document document) {
        // A set, so an id listed both as parent and as child is stored once.
        Collection<String> relatedDocuments = new HashSet<>();
        try {
            // If parentIds throws, childIds is never asked; if only childIds throws, the parent
            // ids already gathered are still stored.
            relatedDocuments.addAll(document.parentIds());
            relatedDocuments.addAll(document.childIds());
        } catch (UnsupportedOperationException e) {
            // ignore unsupported to at least preserve all of the other attributes processed above
        }
        if (!relatedDocuments.isEmpty()) input.addField("relatedDocuments", relatedDocuments);
    }

    @VisibleForTesting
    void addDecomposedDate(SolrInputDocument input, Document document) {
        // The timestamp is read as milliseconds since the epoch.
        Date date = new Date(document.timestamp());
        input.addField("timeReceived", date);

        // set decomposed time field from document's timestamp
        Calendar cal = GregorianCalendar.getInstance();
        // The calendar uses the default time zone, so year, month and day follow that zone; a
        // timestamp of 0 in UTC gives year 1970, month "Jan" and day 1.
        cal.setTime(date);
        input.addField("year", cal.get(Calendar.YEAR));
        // Abbreviated month name in the default locale and time zone, such as "Jan" in English.
        input.addField("month", new SimpleDateFormat("MMM").format(cal.getTime()));
        input.addField("day", cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The prefix is chosen from the value's number type, as addDynamicProperties does. A null or
     * empty key is returned unchanged, and "name" with value "abc" becomes "stringProp_name".
     */
    static String getPropertyKey(Document.Property property) {
        String key = property.key();

        if (Strings.isNullOrEmpty(key)) {
            return key;
        }

        if (NumberUtils.isCreatable(property.value())) {
            Number number = NumberUtils.createNumber(property.value());
            // For example, a key "name" with value "3000000000" gives "longProp_name", and with
            // "42" gives "intProp_name".
            if (number instanceof Long) {
                return LONG_PROPERTIES_PREFIX + key;
            } else if (number instanceof Double) {
                return DOUBLE_PROPERTIES_PREFIX + key;
            } else if (number instanceof Float) {
                return FLOAT_PROPERTIES_PREFIX + key;
            } else {
                return INTEGER_PROPERTIES_PREFIX + key;
            }
        } else {
            return STRING_PROPERTIES_PREFIX + key;
        }
    }
}
