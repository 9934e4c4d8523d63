package io.toro.martini.tracker;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.function.Supplier;

/**
 * Supplies a reference LocalDateTime that callers can also replace through set.
 */
interface DateReference extends Supplier<LocalDateTime> {

    // default value for the date reference (the epoch in the system's time zone)
    LocalDateTime DEFAULT_DATE = LocalDateTime.ofInstant(Instant.ofEpochMilli(0), ZoneId.systemDefault());

    @Override
    LocalDateTime get();

    void set(LocalDateTime date);
}
