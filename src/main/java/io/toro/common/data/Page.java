package io.toro.common.data;

import java.util.Collections;
import java.util.List;

/**
 * One page of a larger result, with the total it was taken from.
 */
public interface Page<T> {

    static <T> Page<T> empty() {
        return new DefaultPage<>(Collections.emptyList(), Pageable.create(0, 0), 0L);
    }

    List<T> getContent();

    int getNumber();

    int getSize();

    int getNumberOfElements();

    long getTotalElements();

    int getTotalPages();

    boolean hasNext();

    Pageable nextPageable();
}
