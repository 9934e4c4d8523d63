package io.toro.martini.tracker;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Optional;

/**
 * An abstract implementation of a TrackerFactory.
 *
 * @param <T> the source object type.
 */
public abstract class RepositoryRecordingTrackerFactory<T> implements TrackerFactory {

  protected final TrackerRepository repository;

  /**
   * Constructs a {@link RepositoryRecordingTrackerFactory}.
   *
   * @param repository the actual repository that will handle the requests.
   */
  protected RepositoryRecordingTrackerFactory(TrackerRepository repository) {
    this.repository = Preconditions.checkNotNull(repository, "null repository");
  }

  /**
   * {@inheritDoc}
   */
  public final Optional<Tracker> load(String id) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "null id");

    return repository.findDocumentByInternalId(id)
        .map(d -> new RepositoryRecordingTracker(repository, d.internalId()));
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public final Tracker create(String id, Object source) {
    Preconditions.checkArgument(!Strings.isNullOrEmpty(id), "null id");
    Preconditions.checkArgument(source != null, "null source");

    final Document document = createDocument(id, (T) source);
    repository.saveDocument(document);
    return new RepositoryRecordingTracker(repository, document.internalId());
  }

  /**
   * Creates the {@link Document} that will be stored in the repository.
   *
   * @param id the operation tracking identifier.
   * @param source the source of input.
   * @return the new document.
   */
  protected abstract Document createDocument(String id, T source);

  /**
   * Returns the {@link Document.Type} from the repository if it exists or creates a new one.
   *
   * @param typeId the document type identifier.
   * @return the type.
   */
  protected Document.Type createOrGetType(String typeId) {
    Document.Type type = repository.findTypeById(typeId).orElse(null);
    if (type == null) {
      type = Document.Type.create(typeId, typeId);
      repository.saveType(type);
    }
    return type;
  }
}
