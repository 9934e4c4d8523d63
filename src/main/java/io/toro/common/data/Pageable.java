package io.toro.common.data;

/**
 * A page request: the page number and the number of elements a page holds.
 */
public interface Pageable {

    int getPageNumber();

    int getPageSize();

    /**
     * The index of the page's first element, counting pages from 0.
     */
    default long getOffset() {
        return (long) getPageNumber() * getPageSize();
    }

    static Pageable create(int page, int size) {
        return new Pageable() {
            @Override
            public int getPageNumber() {
                return page;
            }

            @Override
            public int getPageSize() {
                return size;
            }
        };
    }
}
