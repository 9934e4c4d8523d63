package io.toro.martini.tracker;

public final class DocumentTrackerFactory extends RepositoryRecordingTrackerFactory<Document> {

    public DocumentTrackerFactory(TrackerRepository repository) {
        super(repository);
    }

    /**
     * The type must exist in the repository before the document is saved. The source is returned
     * unchanged.
     */
    @Override
    protected Document createDocument(String id, Document source) {
        // create document's type in repository (if not exist) before trying to save the source document
        createOrGetType(source.type().id());
        return source;
    }

    /**
     * Subclasses of Document are accepted too. A null source throws a NullPointerException.
     */
    public boolean supports(Object source) {
        return Document.class.isAssignableFrom(source.getClass());
    }
}
