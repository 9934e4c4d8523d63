package io.toro.martini;

import com.google.auto.value.AutoValue;

import java.util.List;

/**
 * A facet of a search: the field it counts and the count of each of its values.
 */
@AutoValue
public abstract class Facet {

    public static Facet create(String name, List<Field> fields) {
        return new AutoValue_Facet(name, fields);
    }

    public abstract String name();

    public abstract List<Field> fields();

    @AutoValue
    public abstract static class Field {

        public static Field create(String name, long count) {
            return new AutoValue_Facet_Field(name, count);
        }

        public abstract String name();

        public abstract long count();
    }
}
