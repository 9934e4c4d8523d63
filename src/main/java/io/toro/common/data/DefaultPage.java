/*
 * Wraps one page's content with the request that produced it and the overall total, taking page
 * number and size from that request and deriving the page count from total and size.
 */
package io.toro.common.data;

import java.util.List;

/**
 * A page holding its content, the pageable that requested it and the total number of elements.
 */
public class DefaultPage<T> implements Page<T> {

    private final List<T> content;
    private final Pageable pageable;
    private final long total;

    public DefaultPage(List<T> content, Pageable pageable, long total) {
        this.content = content;
        this.pageable = pageable;
        this.total = total;
    }

    @Override
    public List<T> getContent() {
        return content;
    }

    @Override
    public int getNumber() {
        return pageable.getPageNumber();
    }

    @Override
    public int getSize() {
        return pageable.getPageSize();
    }

    @Override
    public int getNumberOfElements() {
        return content.size();
    }

    @Override
    public long getTotalElements() {
        return total;
    }

    @Override
    public int getTotalPages() {
        // Rounds up, so 5 elements at size 2 give 3 pages; a size below 1 gives 0 pages instead of
        // dividing by zero.
        return getSize() < 1 ? 0 : (int) Math.ceil(total / (double) getSize());
    }

    @Override
    public boolean hasNext() {
        // Page numbers count from 0 here, so page 1 of 3 pages still has a next one.
        return getNumber() + 1 < getTotalPages();
    }

    @Override
    public Pageable nextPageable() {
        return Pageable.create(getNumber() + 1, getSize());
    }
}
