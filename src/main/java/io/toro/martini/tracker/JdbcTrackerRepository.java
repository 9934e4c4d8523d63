/*
 * Stores tracked documents, their types, states, logs and key/value properties in five relational
 * tables through Spring's NamedParameterJdbcTemplate. The paged finders each run a count query
 * first and then a fetch with OFFSET and FETCH FIRST, and the document finders share one base
 * SELECT that joins documents to their types. Save methods check for an existing row first and
 * then choose an INSERT or UPDATE, requiring exactly one affected row. State content passes
 * through a Codec: saveState encodes it into a blob and records the raw byte count in a second
 * statement, while StateMapper decodes it into a caller's output stream on read.
 * findDocumentByInternalId builds a full document by combining the base row with states,
 * properties and logs read by separate queries.
 */
package io.toro.martini.tracker;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.CountingInputStream;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.DataAccessException;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobCreator;

/**
 * Package-private, and built either with the default GZipCodec or with an explicit Codec; both
 * fields are final and set once in the constructors.
 */
class JdbcTrackerRepository implements TrackerRepository {

    /**
     * Used only for the warnings in saveState and saveLogs about caller-supplied ids that are
     * ignored.
     */
    private static final Logger logger = LoggerFactory.getLogger(JdbcTrackerRepository.class);

    /* Used as temporary value while the Input Stream has not yet been consumed */
    private static final int UNKNOWN_SIZE = -1;

    /**
     * These names are concatenated straight into the SQL strings below. The document, state, log
     * and property tables are all matched on internal_id, while the type table is keyed by
     * doc_type_id.
     */
    private static final String TABLE_DOCUMENT = "toro_tracker_document";
    private static final String TABLE_DOCUMENT_TYPE = "toro_tracker_document_type";
    private static final String TABLE_DOCUMENT_STATE = "toro_tracker_document_state";
    private static final String TABLE_DOCUMENT_LOG = "toro_tracker_document_log";
    private static final String TABLE_DOCUMENT_PROPERTY = "toro_tracker_document_property";

    /**
     * Counts every document with no predicate; only findDocuments uses it, since the other finders
     * build filtered counts of their own.
     */
    private static final String COUNT_FROM_DOCUMENTS =
            "SELECT count(*) FROM " + TABLE_DOCUMENT;

    /**
     * The LEFT JOIN keeps documents whose doc_type_id has no matching type row, and those rows
     * come back with null type_id and type_name. The type_id and type_name aliases are the column
     * names DocumentRowMapper reads. There is no WHERE or ORDER BY, so each caller appends its own
     * predicate, ordering and paging.
     */
    private static final String QUERY_FROM_DOCUMENTS =
            "SELECT \n" +
            " document.internal_id AS internal_id, \n" +
            " external_id, \n" +
            " type.doc_type_id     AS type_id, \n" +
            " type.doc_type_name   AS type_name, \n" +
            " sender_id, \n" +
            " receiver_id, \n" +
            " user_name, \n" +
            " time_received \n" +
            "FROM " + TABLE_DOCUMENT + " document \n" +
            "    LEFT JOIN " + TABLE_DOCUMENT_TYPE + " type \n" +
            "           ON document.doc_type_id=type.doc_type_id \n";

    private final NamedParameterJdbcTemplate jdbcTemplate;
    /**
     * Shared by saveState, which encodes, and StateMapper, which decodes, so content written with
     * one codec must be read back through a compatible one.
     */
    private final Codec codec;

    /**
     * Creates a new instance with given {@link DataSource}
     * which will be used for creating a {@link NamedParameterJdbcTemplate}.
     * @param dataSource to be used for creating the {@link NamedParameterJdbcTemplate},
     *                   must not be null
     */
    JdbcTrackerRepository(DataSource dataSource) {
        Preconditions.checkNotNull(dataSource, "null dataSource");
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        // Without an explicit codec, GZipCodec is used to encode and decode state content.
        this.codec = new GZipCodec();
    }

    /**
     * Creates a new instance with given {@link DataSource}
     * which will be used for creating a {@link NamedParameterJdbcTemplate}.
     * @param dataSource to be used for creating the {@link NamedParameterJdbcTemplate},
     *                   must not be null
     */
    JdbcTrackerRepository(DataSource dataSource, Codec codec) {
        Preconditions.checkNotNull(dataSource, "null dataSource");
        Preconditions.checkNotNull(codec, "null codec");
        this.jdbcTemplate = new NamedParameterJdbcTemplate(dataSource);
        this.codec = codec;
    }

    @Override
    public Page<Document> findDocuments(Pageable pageable) {
        // A null pageable is rejected with IllegalArgumentException before any query runs.
        Preconditions.checkArgument(pageable != null, "null pageable");
        // The count runs first; when it is zero, Page.empty() is returned and the fetch query is
        // never issued.
        long total = jdbcTemplate.queryForObject(COUNT_FROM_DOCUMENTS, Collections.emptyMap(), Long.class);
        if(total <= 0) return Page.empty();
        StringBuilder query = new StringBuilder(QUERY_FROM_DOCUMENTS);
        // Rows come back oldest first. With offset 40 and page size 20, the fetch returns the 41st
        // through 60th oldest documents.
        query.append(" ORDER BY time_received ASC \n");
        query.append("OFFSET :offset ROWS \n");
        query.append("FETCH FIRST :limit ROWS ONLY ");
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("offset", pageable.getOffset());
        params.addValue("limit", pageable.getPageSize());
        List<Document> documents = jdbcTemplate.query(query.toString(), params, new DocumentRowMapper());
        // The page carries the total from the count query, not the size of the fetched list, so
        // callers can work out how many pages exist.
        return new DefaultPage<>(documents, pageable, total);
    }

    @Override
    public Page<Document> findDocumentsByType(String typeId, Pageable pageable) {
        Preconditions.checkArgument(typeId != null, "null type id");
        Preconditions.checkArgument(pageable != null, "null pageable");
        // The count uses the same join and LIKE predicate as the fetch, so its total matches the
        // rows the fetch pages through. Because the predicate is LIKE, a typeId containing % or _
        // acts as a pattern: 'inv%' matches every type id that starts with 'inv'.
        String countQuery = new StringBuilder("SELECT COUNT(*) ")
                .append("FROM ").append(TABLE_DOCUMENT).append(" document \n")
                .append("    LEFT JOIN ").append(TABLE_DOCUMENT_TYPE).append(" type \n")
                .append("           ON document.doc_type_id=type.doc_type_id \n")
                .append(" WHERE type.doc_type_id LIKE :type_id ").toString();
        // One parameter source serves both queries; the count query simply leaves offset and limit
        // unreferenced.
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("type_id", typeId);
        params.addValue("offset", pageable.getOffset());
        params.addValue("limit", pageable.getPageSize());
        long total = jdbcTemplate.queryForObject(countQuery, params, Long.class);
        if(total <= 0) return Page.empty();
        StringBuilder query = new StringBuilder(QUERY_FROM_DOCUMENTS);
        query.append(" WHERE type.doc_type_id LIKE :type_id ");
        query.append("ORDER BY time_received ASC \n");
        query.append("OFFSET :offset ROWS \n");
        query.append("FETCH FIRST :limit ROWS ONLY ");
        List<Document> documents = jdbcTemplate.query(query.toString(), params, new DocumentRowMapper());
        return new DefaultPage<>(documents, pageable, total);
    }

    @Override
    public Page<Document> findDocumentsLaterThan(LocalDateTime localDateTime, Pageable pageable) {
        Preconditions.checkArgument(pageable != null, "null pageable");
        Preconditions.checkArgument(localDateTime != null, "null localDateTime");
        // The comparison is strictly greater, so a document received exactly at localDateTime is
        // excluded.
        String countQuery = new StringBuilder("SELECT count(*) ")
                .append("FROM ").append(TABLE_DOCUMENT)
                .append(" WHERE time_received > :time_received ").toString();
        MapSqlParameterSource params = new MapSqlParameterSource();
        // Timestamp.valueOf interprets the LocalDateTime in the JVM's default time zone, so the
        // same wall-clock value can match different rows on servers set to different zones.
        params.addValue("time_received", Timestamp.valueOf(localDateTime));
        params.addValue("offset", pageable.getOffset());
        params.addValue("limit", pageable.getPageSize());
        long total = jdbcTemplate.queryForObject(countQuery, params, Long.class);
        if(total <= 0) return Page.empty();
        StringBuilder query = new StringBuilder(QUERY_FROM_DOCUMENTS);
        query.append(" WHERE time_received > :time_received ");
        query.append("ORDER BY time_received ASC \n");
        query.append("OFFSET :offset ROWS \n");
        query.append("FETCH FIRST :limit ROWS ONLY ");
        List<Document> documents = jdbcTemplate.query(query.toString(), params, new DocumentRowMapper());
        return new DefaultPage<>(documents, pageable, total);
    }

    @Override
    public Page<Document> findDocumentsBetween(LocalDateTime startDate,
                                               LocalDateTime endDate,
                                               Pageable pageable) {
        Preconditions.checkArgument(startDate != null, "Start date should not be null.");
        Preconditions.checkArgument(endDate != null, "End date should not be null.");
        // Equal start and end dates are accepted and give a window of a single instant.
        Preconditions.checkArgument(endDate.isAfter(startDate) ||
                        endDate.isEqual(startDate),
                "End date cannot be earlier than start date.");
        // Both bounds are inclusive, unlike findDocumentsLaterThan. The same predicate string goes
        // into both the count and the fetch so that their totals agree.
        String selectPredicate = " WHERE time_received >= :start_time " +
                "AND time_received <= :end_time ";
        String countQuery = new StringBuilder("SELECT count(*) ")
                .append("FROM ").append(TABLE_DOCUMENT)
                .append(selectPredicate).toString();
        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("start_time", Timestamp.valueOf(startDate));
        params.addValue("end_time", Timestamp.valueOf(endDate));
        params.addValue("offset", pageable.getOffset());
        params.addValue("limit", pageable.getPageSize());
        long total = jdbcTemplate.queryForObject(countQuery, params, Long.class);
        if(total <= 0) return Page.empty();
        StringBuilder query = new StringBuilder(QUERY_FROM_DOCUMENTS);
        query.append(selectPredicate);
        query.append("ORDER BY time_received ASC \n");
        query.append("OFFSET :offset ROWS \n");
        query.append("FETCH FIRST :limit ROWS ONLY ");
        List<Document> documents = jdbcTemplate.query(query.toString(), params, new DocumentRowMapper());
        return new DefaultPage<>(documents, pageable, total);
    }

    @Override
    public Page<Document.Type> findTypes(Pageable pageable) {
        // Delegates with DocumentTypeSearchParam.empty() so that both overloads share one query
        // path.
        return findTypes(DocumentTypeSearchParam.empty(), pageable);
    }

    @Override
    public Page<Document.Type> findTypes(DocumentTypeSearchParam params, Pageable pageable) {
        Preconditions.checkArgument(pageable != null, "null pageable");
        MapSqlParameterSource sqlParams = new MapSqlParameterSource();
        sqlParams.addValue("offset", pageable.getOffset());
        sqlParams.addValue("limit", pageable.getPageSize());
        // Wrapping the name in % makes this a substring match: the name 'inv' becomes '%inv%'. A
        // null name becomes '%%', which matches every non-null type name.
        sqlParams.addValue("type_name", "%" + Strings.nullToEmpty(params.name()) + "%");
        final String offset = " OFFSET :offset ROWS";
        final String limit = " FETCH FIRST :limit ROWS ONLY";
        final String selectPredicate = " WHERE doc_type_name LIKE :type_name";
        final String countQuery = "SELECT count (*) FROM " + TABLE_DOCUMENT_TYPE + selectPredicate;
        // SELECT * relies on the table having doc_type_id and doc_type_name columns, which
        // DocumentTypeMapper reads by name.
        final String fetchQuery = "SELECT * FROM " + TABLE_DOCUMENT_TYPE + selectPredicate + offset + limit;
        long total = jdbcTemplate.queryForObject(countQuery, sqlParams, Long.class);
        if(total <= 0) return Page.empty();
        List<Document.Type> docTypes = jdbcTemplate.query(fetchQuery, sqlParams, new DocumentTypeMapper());
        return new DefaultPage<>(docTypes, pageable, total);
    }


    @Override
    public void saveDocument(Document document) {
        Preconditions.checkArgument(document != null, "null document");
        final String sql;

        // documentExists returns false for a null or empty id, so such a document always takes the
        // insert branch.
        if (!documentExists(document.internalId())) {
            sql = "insert into " + TABLE_DOCUMENT + " (" +
                    "internal_id, external_id, doc_type_id, state_name, sender_id, receiver_id, user_name, time_received" +
                    ") VALUES (" +
                    ":internal_id, :external_id, :doc_type_id, :state_name, :sender_id, :receiver_id, :user_name, :time_received" +
                    ")";

        } else {
            // internal_id identifies the row and is not itself changed by the update.
            sql = "update " + TABLE_DOCUMENT + " SET " +
                    "external_id=:external_id, " +
                    "doc_type_id=:doc_type_id, " +
                    "state_name=:state_name, " +
                    "sender_id=:sender_id, " +
                    "receiver_id=:receiver_id, " +
                    "user_name=:user_name, " +
                    "time_received=:time_received " +
                    "WHERE internal_id=:internal_id";
        }

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("internal_id", document.internalId());
        params.addValue("external_id", document.externalId());
        // Only the type's id is stored on the document row. The type name lives in the type table
        // and is written separately by saveType.
        params.addValue("doc_type_id", document.type().id());
        // This stored state_name is not what findDocumentByInternalId returns, because that method
        // overwrites it with the name of the newest row in the state table.
        params.addValue("state_name", document.stateName());
        params.addValue("sender_id", document.senderId());
        params.addValue("receiver_id", document.receiverId());
        params.addValue("user_name", document.username());
        // timestamp() is taken as epoch milliseconds, which is what the Timestamp constructor
        // expects.
        params.addValue("time_received", new Timestamp(document.timestamp()));

        // Any result other than one row throws IllegalStateException. The statement has already
        // executed by then, so the check reports the outcome rather than preventing the change.
        int rowsAffected = jdbcTemplate.update(sql, params);
        Preconditions.checkState(rowsAffected == 1,
                "Expecting 1 row to be affected while persisting document '%s', but got %s",
                document.internalId(), rowsAffected);
    }

    @Override
    public boolean documentExists(String documentInternalId) {
        // A null or empty id short-circuits to false without querying.
        if(Strings.isNullOrEmpty(documentInternalId)) return false;
        String sql = "select count(*) from " + TABLE_DOCUMENT + " where internal_id=:internal_id";
        Map<String, String> params = Collections.singletonMap("internal_id", documentInternalId);
        return jdbcTemplate.queryForObject(sql, params, Integer.class) > 0;
    }

    @Override
    public Optional<Document> findDocumentByInternalId(String documentInternalId) {
        if (Strings.isNullOrEmpty(documentInternalId)) return Optional.empty();
        // Appends the id predicate to the shared join query, so the type name arrives with the
        // document row.
        String sql = QUERY_FROM_DOCUMENTS + " WHERE document.internal_id=:internal_id";
        Map<String, String> params = Collections.singletonMap("internal_id", documentInternalId);
        try {
            // queryForObject throws EmptyResultDataAccessException when no row matches, and the
            // catch below turns that into Optional.empty().
            Document document = jdbcTemplate.queryForObject(sql, params, new DocumentRowMapper());
            /* The named query doesn't fetch States, Properties, or Logs,
             * so retrieve from other tables and inject them into the result document. */
            Collection<Document.State> states = findStates(documentInternalId);
            // findStates orders newest first, so the first element is the latest state. With no
            // state rows the name stays 'Unset', the same placeholder that DocumentRowMapper sets.
            String currentState = states.isEmpty() ? "Unset" : states.iterator().next().name();
            Collection<Document.Property> properties = findProperties(documentInternalId);
            Collection<Document.Log> logs = findLogs(documentInternalId);
            // toBuilder keeps the base fields and replaces only the state name, states, properties
            // and logs.
            document = document.toBuilder()
                    .stateName(currentState)
                    .states(states)
                    .properties(properties)
                    .logs(logs)
                    .build();
            return Optional.of(document);
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public boolean deleteDocumentByInternalId(String documentInternalId) {
        // There is no null check here. A null id is bound as a parameter, and in SQL a comparison
        // with NULL matches no rows, so every delete removes nothing and the method returns false.
        MapSqlParameterSource params = new MapSqlParameterSource("internal_Id", documentInternalId);
        // State, log and property rows go first so that none are left referring to a document that
        // has already been removed.
        String sql = "DELETE FROM " + TABLE_DOCUMENT_STATE + " WHERE internal_Id=:internal_Id";
        jdbcTemplate.update(sql, params);
        jdbcTemplate.update("DELETE FROM " + TABLE_DOCUMENT_LOG + " WHERE internal_Id=:internal_Id", params);
        jdbcTemplate.update("DELETE FROM " + TABLE_DOCUMENT_PROPERTY + " WHERE internal_Id=:internal_Id", params);
        sql = "DELETE FROM " + TABLE_DOCUMENT + " WHERE internal_Id=:internal_Id";
        // This returns true only if exactly one document row was deleted. A missing id gives
        // false, even if some state, log or property rows were removed.
        return jdbcTemplate.update(sql, params) == 1;
    }

    @Override
    public void saveType(Document.Type type) {
        // A null type is rejected with IllegalArgumentException before any query runs.
        Preconditions.checkArgument(type != null, "type is null");
        final String sql;

        // typeExists returns false for a null or empty id, so such a type always takes the insert
        // branch.
        if (!typeExists(type.id())) {
            sql = "insert into " + TABLE_DOCUMENT_TYPE +
                    " (doc_type_id, doc_type_name) VALUES (:doc_type_id, :doc_type_name)";

        } else {
            sql = "update " + TABLE_DOCUMENT_TYPE +
                    " SET doc_type_name=:doc_type_name WHERE doc_type_id=:doc_type_id";
        }

        MapSqlParameterSource params = new MapSqlParameterSource();
        params.addValue("doc_type_id", type.id());
        params.addValue("doc_type_name", type.name());

        // As in saveDocument, a count other than one throws IllegalStateException after the
        // statement has already run.
        int rowsAffected = jdbcTemplate.update(sql, params);
        Preconditions.checkState(rowsAffected == 1,
                "Expecting 1 row to be affected while persisting document type" +
                        "'%s', but got %s", type, rowsAffected);
    }

    @Override
    public boolean deleteType(String documentTypeId) {
        // A null or empty id returns false without touching either table.
        if(Strings.isNullOrEmpty(documentTypeId)) return false;

        final MapSqlParameterSource params = new MapSqlParameterSource("doc_type_id", documentTypeId);

        // Deletion is refused rather than cascading when any documents still reference the type.
        // For example, 3 documents of type 'invoice' lead to an UnsupportedOperationException
        // whose message reports 3.
        String sql = "SELECT count(*) from " + TABLE_DOCUMENT + " WHERE doc_type_id=:doc_type_id";
        Integer dependentDocs = jdbcTemplate.queryForObject(sql, params, Integer.class);

        if (dependentDocs > 0) {
            String message = String.format("Deleting types with associated documents is not yet supported." +
                    " Found '%d' for type '%s'", dependentDocs, documentTypeId);
            throw new UnsupportedOperationException(message);
        }

        sql = "DELETE FROM " + TABLE_DOCUMENT_TYPE + " WHERE doc_type_id=:doc_type_id";
        // Returns true only when exactly one type row was removed; an unknown id gives false.
        return jdbcTemplate.update(sql, params) == 1;
    }

    @Override
    public boolean typeExists(String documentTypeId) {
        if (Strings.isNullOrEmpty(documentTypeId)) return false;
        String sql = "select count(*) from " + TABLE_DOCUMENT_TYPE + " where doc_type_id=:doc_type_id";
        Map<String, String> params = Collections.singletonMap("doc_type_id", documentTypeId);
        return jdbcTemplate.queryForObject(sql, params, Integer.class) > 0;
    }

    @Override
    public Optional<Document.Type> findTypeById(String typeId) {
        if(Strings.isNullOrEmpty(typeId)) return Optional.empty();
        String sql = "select doc_type_id, doc_type_name from " + TABLE_DOCUMENT_TYPE + " " +
                "where doc_type_id=:doc_type_id";
        Map<String, String> params = Collections.singletonMap("doc_type_id", typeId);
        try {
            // The lambda maps columns by name, in the same way as DocumentTypeMapper.
            Document.Type type = jdbcTemplate.queryForObject(sql, params, (rs, i) -> {
                String id = rs.getString("doc_type_id");
                String name = rs.getString("doc_type_name");
                return Document.Type.create(id, name);
            });
            return Optional.of(type);
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public void saveState(String documentInternalId, Document.State state, InputStream content) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(documentInternalId), "Document internalId is not provided");
        Preconditions.checkArgument(content != null, "Content is null");
        Preconditions.checkArgument(state != null, "State is null");
        // Any uid on the incoming state is logged and dropped. The database assigns
        // document_state_id, which comes back through the KeyHolder.
        if (state.uid() != null) {
            logger.warn("ID is auto-generated. State UID '{}' will be ignored.", state.uid());
        }
        final String insertSql = "INSERT INTO " + TABLE_DOCUMENT_STATE +
                " (internal_id, state_name, time_received, content, document_size)" +
                " VALUES (?, ?, ?, ?, ?)";
        // The counter wraps the raw content before encoding, so it measures the caller's bytes,
        // not the length of the encoded blob.
        final CountingInputStream inputStream = new CountingInputStream(content);
        final InputStream encodedContent = codec.encode(inputStream);
        KeyHolder keyHolder = new GeneratedKeyHolder();
        // The plain JdbcOperations and a PreparedStatementCreator are used so that the blob can be
        // set from a stream and the generated document_state_id collected into keyHolder.
        jdbcTemplate.getJdbcOperations().update(connection -> {
            PreparedStatement ps = connection.prepareStatement(insertSql, Statement.RETURN_GENERATED_KEYS);
            ps.setString(1, documentInternalId);
            ps.setString(2, state.name());
            ps.setTimestamp(3, new Timestamp(state.timeReceived()));
            ps.setBlob(4, encodedContent);
            // The size column starts at -1 because the byte count is only known once the content
            // has been read through the counting stream.
            ps.setInt(5, UNKNOWN_SIZE);
            return ps;
        }, keyHolder);
        // This second statement must run after the insert, because only then has the counting
        // stream seen the content. Once the whole payload has been read, a 5000-byte input gives a
        // count of 5000, while before the insert the count is 0.
        final String updateSql = "UPDATE " + TABLE_DOCUMENT_STATE + " SET document_size = ? WHERE document_state_id = ?";
        // The LOB handler is required by the callback's constructor, although setValues here only
        // binds numeric values.
        final DefaultLobHandler lobHandler = new DefaultLobHandler();
        jdbcTemplate.getJdbcOperations().execute(updateSql,
                new AbstractLobCreatingPreparedStatementCallback(lobHandler) {
                    @Override
                    protected void setValues(PreparedStatement ps, LobCreator lobCreator) throws SQLException,
                            DataAccessException {
                        ps.setLong(1, inputStream.getCount());
                        // getKey() returns the id generated by the insert above, and intValue
                        // narrows it to an int for the WHERE clause.
                        ps.setInt(2, keyHolder.getKey().intValue());
                    }
                });
    }

    @Override
    public Optional<Document.State> findCurrentState(String documentInternalId, OutputStream outputStream) {
        // A null or empty id returns empty and leaves outputStream untouched.
        if (Strings.isNullOrEmpty(documentInternalId)) return Optional.empty();
        // Newest first with a single row returned, so the state with the latest time_received is
        // chosen.
        String sql = "select document_state_id, state_name, time_received, content, document_size from " +
                TABLE_DOCUMENT_STATE + " where internal_id=:internal_id order by time_received DESC limit 1";
        Map<String, String> params = Collections.singletonMap("internal_id", documentInternalId);
        try {
            // StateMapper decodes the chosen row's content into outputStream while mapping the
            // row, so the stream has been written by the time the Optional is returned.
            Document.State state = jdbcTemplate.queryForObject(sql, params, new StateMapper(outputStream));
            return Optional.of(state);
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Optional<Document.State> findState(Long stateId, OutputStream outputStream) {
        // A null id returns empty without querying or writing to outputStream.
        if (stateId == null) return Optional.empty();
        String sql = "select document_state_id, state_name, time_received, content, document_size from " +
                TABLE_DOCUMENT_STATE + " where document_state_id=:state_id";
        Map<String, Long> params = Collections.singletonMap("state_id", stateId );
        try {
            // On success, outputStream holds the decoded content of exactly this state.
            Document.State state = jdbcTemplate.queryForObject(sql, params, new StateMapper(outputStream));
            return Optional.of(state);
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public Collection<Document.State> findStates(String documentInternalId) {
        if (Strings.isNullOrEmpty(documentInternalId)) return Collections.emptySet();
        // The newest-first order is what findDocumentByInternalId relies on to pick the current
        // state name.
        String sql = "select document_state_id, state_name, time_received, content, document_size from " +
                TABLE_DOCUMENT_STATE + " where internal_id=:internal_id order by time_received desc";
        Map<String, String> params = Collections.singletonMap("internal_id", documentInternalId);
        // A NullOutputStream makes StateMapper skip decoding, so listing states reads only
        // metadata even though the content column is selected.
        return jdbcTemplate.query(sql, params, new StateMapper(new NullOutputStream()));
    }

    @Override
    public void saveLogs(String documentInternalId, Collection<Document.Log> logs) {
        // A null or empty log collection returns before the id is validated, so an empty id with
        // no logs is not an error.
        if (logs == null || logs.isEmpty()) return;
        Preconditions.checkArgument(!Strings.isNullOrEmpty(documentInternalId), "Document internalId is not provided");
        final SqlParameterSource[] params = logs.stream()
                /* Filter/revoke (do not persist) the input Log objects that already have an ID */
                .filter(log -> log.uid() == null)
                .map(log -> {
                    // Each remaining log becomes one parameter set, and every set is bound to the
                    // same document id.
                    MapSqlParameterSource param = new MapSqlParameterSource();
                    param.addValue("internal_id", documentInternalId);
                    param.addValue("time_received", new Timestamp(log.timeReceived()));
                    param.addValue("log_type", log.type());
                    param.addValue("log_message", log.message());
                    return param;
                })
                .toArray(SqlParameterSource[]::new);
        // A mismatch means some logs already carried a uid. For example, 5 logs with 2 uids give 3
        // inserted rows and a warning reporting 3 out of 5.
        if (params.length != logs.size()) {
            logger.warn("Some candidate logs to be saved for document '{}' contained an ID, " +
                    "so they were not included in the persistence step. Appending only {} out of {}",
                    documentInternalId, params.length, logs.size());
        }
        // document_log_id is not in the insert list; it is assigned by the database and later read
        // back by findLogs.
        String sql = "insert into " + TABLE_DOCUMENT_LOG + " (internal_id, time_received, log_type, log_message)" +
                " VALUES (:internal_id, :time_received, :log_type, :log_message)";
        // All remaining logs are sent in a single batch rather than as one statement per log.
        jdbcTemplate.batchUpdate(sql, params);
    }

    @Override
    public Collection<Document.Log> findLogs(String documentInternalId) {
        if (Strings.isNullOrEmpty(documentInternalId)) return Collections.emptyList();
        String sql = "select document_log_id, time_received, log_type, log_message from " +
                TABLE_DOCUMENT_LOG + " where internal_id=:internal_id";
        Map<String, String> params = Collections.singletonMap("internal_id", documentInternalId);
        // time_received is converted back to epoch milliseconds, mirroring the Timestamp that
        // saveLogs built from log.timeReceived().
        return jdbcTemplate.query(sql, params, (rs, i) ->
                Document.Log.create(rs.getLong("document_log_id"), rs.getTimestamp("time_received").getTime(),
                        rs.getString("log_type"), rs.getString("log_message")));
    }

    @Override
    public Optional<String> getProperty(String documentInternalId, String key) {
        // A missing id or a missing key gives empty without a query.
        if (Strings.isNullOrEmpty(documentInternalId) || Strings.isNullOrEmpty(key)) return Optional.empty();
        String sql = "select property_value from " + TABLE_DOCUMENT_PROPERTY +
                " where internal_id=:internal_id and property_key=:property_key";
        Map<String, String> params = ImmutableMap.of("internal_id", documentInternalId, "property_key", key);
        try {
            // queryForObject expects a single row; no row becomes Optional.empty() through the
            // catch below.
            String found = jdbcTemplate.queryForObject(sql, params, String.class);
            return Optional.of(found);
        } catch (EmptyResultDataAccessException ex) {
            return Optional.empty();
        }
    }

    @Override
    public void saveProperty(String documentInternalId, String key, String value) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(documentInternalId), "Document internalId is not provided");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "Key is not provided");
        // Null values are refused, but an empty string is allowed and stored as a real value.
        Preconditions.checkArgument(value != null, "Value can't be null");
        // The previous value decides between insert and update, which keeps one row per document
        // and key as long as writes go through this method.
        Optional<String> previousValue = getProperty(documentInternalId, key);
        final String sql;
        if (!previousValue.isPresent()) {
            sql = "insert into " + TABLE_DOCUMENT_PROPERTY +
                    " (internal_id, property_key, property_value)" +
                    " VALUES ( :internal_id, :property_key, :property_value)";
        } else {
            sql = "update " + TABLE_DOCUMENT_PROPERTY +
                    " set property_value=:property_value" +
                    " where internal_id=:internal_id" +
                    " and property_key=:property_key";
        }
        Map<String, String> params = ImmutableMap.of("internal_id", documentInternalId,
                "property_key", key, "property_value", value);
        // A count other than one throws IllegalStateException after the write has executed.
        int rowsAffected = jdbcTemplate.update(sql, params);
        Preconditions.checkState(rowsAffected == 1,
                "Expecting 1 row to be affected while persisting property '%s' for document '%s', but got %s",
                key, documentInternalId, rowsAffected);
    }

    @Override
    public String removeProperty(String documentInternalId, String key) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(documentInternalId), "Document internalId is not provided");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(key), "Key is not provided");
        // Reading first lets the method return the removed value. An absent key returns null
        // instead of throwing, and no delete is issued in that case.
        Optional<String> previousValue = getProperty(documentInternalId, key);
        if (!previousValue.isPresent()) return null;
        String sql = "delete from " + TABLE_DOCUMENT_PROPERTY + " where internal_id=:internal_id and property_key=:property_key";
        Map<String, String> params = ImmutableMap.of("internal_id", documentInternalId, "property_key", key);
        jdbcTemplate.update(sql, params);
        return previousValue.get();
    }

    @Override
    public Collection<Document.Property> findProperties(String documentInternalId) {
        if (Strings.isNullOrEmpty(documentInternalId)) return Collections.emptyList();
        String sql = "select property_key, property_value from " + TABLE_DOCUMENT_PROPERTY +
                " where internal_id=:internalId";
        Map<String, String> params = ImmutableMap.of("internalId", documentInternalId);
        // Properties are returned as key/value pairs in whatever order the database yields them,
        // since the query has no ORDER BY.
        return jdbcTemplate.query(sql, params, (rs, i) ->
                Document.Property.create(rs.getString("property_key"), rs.getString("property_value")));
    }

    /**
     * This method and the other parent and child link methods below throw
     * UnsupportedOperationException on every call, so callers cannot use parent or child links
     * with this repository.
     */
    @Override
    public void addParent(String documentInternalId, String parentDocumentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public Collection<String> findParents(String documentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public boolean removeParent(String documentInternalId, String parentDocumentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public void addChild(String documentInternalId, String childDocumentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public Collection<String> findChildren(String documentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    @Override
    public boolean removeChild(String documentInternalId, String childDocumentInternalId) {
        throw new UnsupportedOperationException("Intentionally unimplemented.");
    }

    /* Maps a row of the toro_tracker_document / toro_tracker_document_type join to a Document object. */
    private class DocumentRowMapper implements RowMapper<Document> {
        @Override
        public Document mapRow(ResultSet rs, int rowNum) throws SQLException {
            // stateName is set to the placeholder 'Unset' because the join does not read state
            // rows; findDocumentByInternalId replaces it. When the LEFT JOIN finds no type row,
            // Type.create receives a null id and a null name.
            return Document.builder()
                    .internalId(rs.getString("internal_id"))
                    .externalId(rs.getString("external_id"))
                    .type(Document.Type.create(rs.getString("type_id"), rs.getString("type_name")))
                    .stateName("Unset")
                    .senderId(rs.getString("sender_id"))
                    .receiverId(rs.getString("receiver_id"))
                    .username(rs.getString("user_name"))
                    .timestamp(rs.getTimestamp("time_received").getTime())
                    .build();
        }
    }

    /* Maps a row of the toro_tracker_document_type table to a Document.Type object. */
    private class DocumentTypeMapper implements RowMapper<Document.Type> {
        @Override
        public Document.Type mapRow(ResultSet rs, int rowNum) throws SQLException {
            // The column names must match what findTypes' SELECT * returns from the type table.
            String id = rs.getString("doc_type_id");
            String name = rs.getString("doc_type_name");
            return Document.Type.create(id, name);
        }
    }

    /* Maps a row of the toro_tracker_document_state table to a Document.State object,
     * decoding the content into the output stream unless it is a NullOutputStream. */
    private class StateMapper implements RowMapper<Document.State> {
        /**
         * Decoding happens during row mapping, so in a multi-row query every row's content would
         * be written into this one stream in turn. findStates, the only multi-row caller, passes a
         * NullOutputStream to avoid that.
         */
        private final OutputStream outputStream;
        private StateMapper(OutputStream outputStream) {
            this.outputStream = outputStream;
        }
        @Override
        public Document.State mapRow(ResultSet rs, int rowNum) throws SQLException {
            // Only this instanceof check decides whether content is read, so any other kind of
            // discarding stream would still cause a full decode.
            if (!(outputStream instanceof NullOutputStream)) {
                // Try-with-resources closes the content stream after decoding. An IOException is
                // rethrown unchecked because mapRow may only throw SQLException.
                try (InputStream content = rs.getBinaryStream("content")) {
                    codec.decode(content, outputStream);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            // contentSize comes from document_size, which saveState sets to the raw byte count. It
            // still reads -1 if the follow-up update in saveState did not run.
            return Document.State.builder()
                    .uid(rs.getLong("document_state_id"))
                    .name(rs.getString("state_name"))
                    .timeReceived(rs.getTimestamp("time_received").getTime())
                    .contentSize(rs.getLong("document_size"))
                    .build();
        }
    }
}
