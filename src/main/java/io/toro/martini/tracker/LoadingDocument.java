/*
 * Wraps a Document so that identity fields (ids, sender, receiver, username, timestamp) come from
 * the wrapped document. Type, state name, states, logs, properties, parents and children are
 * fetched from the TrackerRepository on each call, so they follow changes made after wrapping.
 * States are wrapped in LoadingState, whose writeContent streams content through
 * repository.findState by uid. Its builder rewraps built states so they keep that link. toBuilder
 * on the document itself is blocked, so create is the only way to obtain one.
 */
package io.toro.martini.tracker;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * A decorator object that automatically loads data from the repository.
 */
final class LoadingDocument extends Document {

  private final Document delegate;

  private final TrackerRepository repository;

  private LoadingDocument(Document delegate, TrackerRepository repository) {
    this.delegate = checkNotNull(delegate, "null delegate");
    this.repository = checkNotNull(repository, "null repository");
  }

  static Document create(Document delegate, TrackerRepository repository) {
    return new LoadingDocument(delegate, repository);
  }

  @Override
  public String internalId() {
    return delegate.internalId();
  }

  @Override
  public String externalId() {
    return delegate.externalId();
  }

  @Override
  public Type type() {
    Type delegateType = delegate.type();
    // Looks the type up by the wrapped type's id on every call. Throws IllegalStateException once
    // that type has been deleted from the repository.
    return repository
        .findTypeById(delegateType.id())
        .orElseThrow(() -> new IllegalStateException("Document type of document '" + this
            .internalId() + "' does not exist."));
  }

  @Override
  public String stateName() {
    // The state with the latest timeReceived wins. The wrapped document's stateName is used only
    // when the repository has no states for it.
    Optional<Document.State> state = repository.findStates(internalId())
        .stream()
        .max(Comparator.comparingLong(Document.State::timeReceived));

    if (!state.isPresent()) {
      return delegate.stateName();
    }

    return state.get().name();
  }

  @Override
  public String senderId() {
    return delegate.senderId();
  }

  @Override
  public String receiverId() {
    return delegate.receiverId();
  }

  @Override
  public String username() {
    return delegate.username();
  }

  @Override
  public long timestamp() {
    return delegate.timestamp();
  }

  @Override
  public Collection<String> parentIds() {
    // Delegates straight to the repository; with InMemoryTrackerRepository this and childIds throw
    // UnsupportedOperationException.
    return repository.findParents(internalId());
  }

  @Override
  public Collection<String> childIds() {
    return repository.findChildren(internalId());
  }

  @Override
  public Set<Log> logs() {
    Collection<Log> results = repository.findLogs(internalId());
    // A Set result is returned as is. Anything else, including the unmodifiable collection
    // InMemoryTrackerRepository returns, is copied into a read-only HashSet, merging elements that
    // are equal.
    if (results instanceof Set) {
      return (Set<Log>) results;
    }

    Set<Log> logs = new HashSet<>(results);
    return Collections.unmodifiableSet(logs);
  }

  @Override
  public Set<Property> properties() {
    Collection<Property> results = repository.findProperties(internalId());
    // InMemoryTrackerRepository returns Collections.emptySet() for an unknown document, which
    // takes this cast path.
    if (results instanceof Set) {
      return (Set<Property>) results;
    }

    Set<Property> props = new HashSet<>(results);
    return Collections.unmodifiableSet(props);
  }

  @Override
  public Set<State> states() {
    Collection<Document.State> results = repository.findStates(internalId());
    // Builds new LoadingState wrappers on every call, sharing this document's repository.
    return results
        .stream()
        .map(s -> LoadingState.create(s, repository))
        .collect(Collectors.toSet());
  }

  @Override
  public Builder toBuilder() {
    throw new UnsupportedOperationException("Can only construct using factory method "
        + "'create'");
  }

  static class LoadingState extends State {

    private final State delegate;
    private final TrackerRepository repository;

    private LoadingState(State delegate, TrackerRepository repository) {
      this.delegate = checkNotNull(delegate, "null delegate");
      this.repository = checkNotNull(repository, "null repository");
    }

    static State create(Document.State state, TrackerRepository repository) {
      return new LoadingState(state, repository);
    }

    @Override
    public @Nullable Long uid() {
      return delegate.uid();
    }

    @Override
    public String name() {
      return delegate.name();
    }

    @Override
    public long timeReceived() {
      return delegate.timeReceived();
    }

    @Override
    public boolean canBeResubmitted() {
      return delegate.canBeResubmitted();
    }

    @Override
    public @Nullable String contentFileName() {
      return delegate.contentFileName();
    }

    @Override
    public long contentSize() {
      return delegate.contentSize();
    }

    @Override
    public boolean indexed() {
      return delegate.indexed();
    }

    @Override
    public Builder toBuilder() {
      // The wrapped builder starts from the delegate's values, and the repository is carried along
      // so built states can still load content.
      return new Builder(delegate.toBuilder(), repository);
    }

    @Override
    public void writeContent(OutputStream outputStream) throws IOException {
      // Content is found through the state's uid. A null uid or a uid the repository no longer
      // holds ends in IllegalStateException. When a state exists but has no content file,
      // InMemoryTrackerRepository writes nothing.
      repository.findState(uid(), outputStream)
          .orElseThrow(() -> new IllegalStateException("Expecting state '" + uid() + "' to "
              + "exist, but didn't"));
    }

    static class Builder extends State.Builder {

      /**
       * Each setter forwards to this builder and returns the wrapper, so chained calls stay on the
       * wrapper and end in its build.
       */
      private final State.Builder delegate;

      private final TrackerRepository repository;

      Builder(State.Builder delegate, TrackerRepository repository) {
        this.delegate = delegate;
        this.repository = repository;
      }

      @Override
      public State.Builder uid(Long id) {
        delegate.uid(id);
        return this;
      }

      @Override
      public State.Builder name(String name) {
        delegate.name(name);
        return this;
      }

      @Override
      public State.Builder timeReceived(long timeReceived) {
        delegate.timeReceived(timeReceived);
        return this;
      }

      @Override
      public State.Builder canBeResubmitted(boolean canBeResubmitted) {
        delegate.canBeResubmitted(canBeResubmitted);
        return this;
      }

      @Override
      public State.Builder contentFileName(String contentFileName) {
        delegate.contentFileName(contentFileName);
        return this;
      }

      @Override
      public State.Builder contentSize(long contentSize) {
        delegate.contentSize(contentSize);
        return this;
      }

      @Override
      public State.Builder indexed(boolean indexed) {
        delegate.indexed(indexed);
        return this;
      }

      @Override
      public State build() {
        // The plain state is built first, then wrapped with the same repository.
        Document.State original = delegate.build();
        return LoadingState.create(original, repository);
      }

    }

  }

}
