/*
 * Answers tracker searches and autocomplete by sending queries to a Solr client taken from a
 * supplier on each call, then turning the response into Document and Facet lists with paging
 * totals. Both search entry points end in paginateDocuments, which derives the total results and
 * the page count from the response's hit count. The free-text search and autocomplete absorb
 * client failures and return empty results, while the SearchParam search rethrows them as
 * RuntimeException. The only mutable state is a flag that limits the missing-handler warning to
 * one log line per instance.
 */
package io.toro.martini.tracker;

import com.google.common.base.Strings;

import io.toro.common.data.Pageable;
import io.toro.martini.Facet;
import io.toro.martini.FacetFieldToFacetConverter;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class SolrTrackerSearchService implements TrackerSearchService {
	private static final Logger logger = LoggerFactory.getLogger(SolrTrackerSearchService.class);

	private static final String AUTOCOMPLETE_HANDLER = "suggest_phrase";

	private final Supplier<SolrClient> clientProvider;
	private final Function<SearchParam, SolrQuery> paramToQueryConverter;
	private final Function<SolrDocument, Document> solrDocumentToDocumentConverter;
	private final Function<FacetField, Facet> facetFieldToFacetConverter;

	/**
	 * Set only through compareAndSet in autocomplete, so concurrent callers that all hit a missing
	 * suggest handler still produce the warning just once for this service instance.
	 */
	private final AtomicBoolean exceptionThrown;

	/**
	 * Builds the default converters: the facet limit and the facet fields for a SearchParam come
	 * from the two providers through SearchParamToSolrQueryConverter.
	 */
	SolrTrackerSearchService(Supplier<SolrClient> clientProvider, IntSupplier facetLimitProvider,
			Function<SearchParam, String[]> facetProvider) {
		this(clientProvider, new SearchParamToSolrQueryConverter(facetLimitProvider, facetProvider),
				new SolrDocumentToDocumentConverter(), new FacetFieldToFacetConverter());
	}

	/**
	 * Takes every collaborator as a function so each can be swapped; a null argument fails here
	 * with a NullPointerException instead of at query time.
	 */
	SolrTrackerSearchService(Supplier<SolrClient> clientProvider,
			Function<SearchParam, SolrQuery> paramToQueryConverter,
			Function<SolrDocument, Document> solrDocumentToDocumentConverter,
			Function<FacetField, Facet> facetFieldToFacetConverter) {
		this.clientProvider = Objects.requireNonNull(clientProvider, "null solr client provider");
		this.paramToQueryConverter = Objects.requireNonNull(paramToQueryConverter, "null param to solr query converter");
		this.solrDocumentToDocumentConverter = Objects.requireNonNull(solrDocumentToDocumentConverter, "null model to document converter");
		this.facetFieldToFacetConverter = Objects.requireNonNull(facetFieldToFacetConverter, "null facet field converter");
		exceptionThrown = new AtomicBoolean(false);
	}

	@Override
	public Collection<String> autocomplete(String query) {
		// The supplier is consulted on every request rather than once at construction.
		final SolrClient client = clientProvider.get();
		final SolrQuery solrQuery = new SolrQuery(query);

		// Note: requestHandler used must be the one on the solrconfig.xml used by the clientProvider
		solrQuery.setRequestHandler("/" + AUTOCOMPLETE_HANDLER);

		try {
			final QueryResponse response = client.query(solrQuery);

			// Any level of the spellcheck response may be absent. Only the alternatives of the
			// first suggestion are returned, and each missing level falls through to the empty
			// list at the end.
			if (response != null && response.getSpellCheckResponse() != null) {
				SpellCheckResponse spellCheckResponse = response.getSpellCheckResponse();
				List<SpellCheckResponse.Suggestion> suggestions = spellCheckResponse.getSuggestions();

				if (suggestions != null && ! suggestions.isEmpty()) {
					SpellCheckResponse.Suggestion suggestion = suggestions.get(0);

					if (suggestion.getAlternatives() != null) {
						return suggestion.getAlternatives();
					}
				}
			}
		} catch (Exception e) {
			// Every failure, runtime ones included, is logged instead of thrown, so autocomplete
			// always yields a collection.
			String message = e.getMessage();

			// A missing suggest handler is reported only once
			if (message != null && message.contains("unknown handler")
					&& message.contains(AUTOCOMPLETE_HANDLER)) {
				if (exceptionThrown.compareAndSet(false, true)) {
					logger.warn(
							"Autocomplete is not available. "
									+ "Enable Autocomplete request handler /" + AUTOCOMPLETE_HANDLER + " by "
									+ "enabling SuggestComponent in solrconfig.xml");
				}
			} else {
				logger.warn("Encountered error giving suggestion", e);
			}
		}

		return Collections.emptyList();
	}

	@Override
	public DocumentSearchResult search(String query, Pageable pageable) {
		return search(query, pageable, new String[0]);
	}

	@Override
	public DocumentSearchResult search(String query, Pageable pageable, String... facets) {
		// A null or empty query becomes the Solr match-all query *:*, so a blank search lists
		// every document page by page.
		if (Strings.isNullOrEmpty(query)) {
			query = "*:*";
		}

		// Page numbers are 0-based, as in every Pageable: page 3 with size 20 starts at row 60.
		final SolrQuery solrQuery = new SolrQuery(query)
				.setRows(pageable.getPageSize())
				.setStart((int) pageable.getOffset());

		// Facet fields are requested only when some are named; the two-argument search passes an
		// empty array, so it asks for no faceting.
		if (facets != null && facets.length > 0) {
			solrQuery.addFacetField(facets);
		}

		final SolrClient client = clientProvider.get();
		final QueryResponse response;

		try {
			response = client.query(solrQuery);
		} catch (SolrServerException | IOException e) {
			logger.debug("Encountered error while querying the client '{}' with '{}'. Returning empty results.", client, query);
			return DocumentSearchResult.empty();
		}

		if(response == null) {
			return DocumentSearchResult.empty();
		}

		List<FacetField> facetFields = response.getFacetFields();

		// Facet fields may be null when the response carries no faceting, so an empty list keeps
		// the stream step below uniform.
		if(facetFields == null) {
			facetFields = Collections.emptyList();
		}

		final List<Facet> resultFacets = facetFields.stream().map(facetFieldToFacetConverter).collect(Collectors.toList());
		final SolrDocumentList documentsList = response.getResults();
		final List<Document> documents = documentsList.stream().map(solrDocumentToDocumentConverter).collect(Collectors.toList());

		final PaginatedDocument paginatedDocument = paginateDocuments(documents, response, pageable);

		return DocumentSearchResult.create(paginatedDocument, resultFacets);
	}

	@Override
	public DocumentSearchResult search(SearchParam param) {
		// Here the query is built by the SearchParam converter, and a client failure propagates as
		// a RuntimeException from queryClient.
		final SolrClient client = clientProvider.get();
		final QueryResponse response = queryClient(client, param);
		final SolrDocumentList solrDocuments = response.getResults();

		// Without a result list, the page is still built from the response, giving zero total
		// results and no facets.
		if(solrDocuments == null) {
			logger.debug("No document found matching the parameters '{}', returning empty search results.", param);
			return emptySearchResult(response, param);
		}

		final List<Document> documents = solrDocuments.stream().map(solrDocumentToDocumentConverter).collect(Collectors.toList());
		List<FacetField> facetFields = response.getFacetFields();

		if(facetFields == null) {
			facetFields = Collections.emptyList();
		}

		final List<Facet> facets = facetFields.stream().map(facetFieldToFacetConverter).collect(Collectors.toList());
		final PaginatedDocument paginatedDocuments = paginateDocuments(documents, response, param);

		return DocumentSearchResult.create(paginatedDocuments, facets);
	}

	private QueryResponse queryClient(SolrClient client, SearchParam param) {
		try {
			return client.query(paramToQueryConverter.apply(param));
		} catch (SolrServerException | IOException e) {
			throw new RuntimeException("Failed to fetch documents matching the parameters '" + param + "'" +
					" from the client '" + client + "' due to exception.", e);
		}
	}

	/**
	 * The SearchParam is passed in as the Pageable, so the empty page keeps the requested page
	 * number and size.
	 */
	private DocumentSearchResult emptySearchResult(QueryResponse response, Pageable pageable) {
		final PaginatedDocument paginatedDocuments = paginateDocuments(Collections.emptyList(), response, pageable);
		return DocumentSearchResult.create(paginatedDocuments, Collections.emptyList());
	}

	private PaginatedDocument paginateDocuments(List<Document> documents, QueryResponse response, Pageable pageable) {
		final SolrDocumentList results = response.getResults();
		
		// numFound is Solr's hit count across all pages, not the size of this page's list.
		final long totalResults = results == null
				? 0
				: results.getNumFound();
		
		// Example: 45 hits with page size 20 gives ceil(2.25) = 3 pages, and 0 hits gives 0 pages.
		// A page size below 1 is reported as one page and avoids dividing by zero.
		final int totalPages = pageable.getPageSize() < 1
				? 1
				: (int) Math.ceil(totalResults / (double) pageable.getPageSize());

		return PaginatedDocument.builder()
				.totalResults(totalResults)
				.totalPages(totalPages)
				.pageable(pageable)
				.items(documents)
				.build();
	}
}
