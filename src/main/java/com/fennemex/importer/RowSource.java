/*
 * Defines the contract each source type follows: a source is opened for one section, pushes each
 * row to a RowConsumer in its own order, and is then closed. A Row gives values by the plan's
 * column or path name, together with a location for the report. path is the shared lookup into
 * nested map data.
 */
package com.fennemex.importer;

import java.util.Map;

/**
 * Where the rows of one {@code import:} section come from. Opened for one read and closed after
 * it.
 */
interface RowSource extends AutoCloseable {

    /** Calls consumer once per row, in the source's order. */
    void forEach(RowConsumer consumer) throws ImportException;

    /** Closing never fails the import: the rows have been read by then. */
    @Override
    void close();

    /** One row; only valid while the consumer has it, unless the source says otherwise. */
    interface Row {
        /** The value named by the plan's {@code from}, or null when it is missing or empty. */
        Object get(String column);

        /** Where the row stands in the source, for the report, e.g. "row 12". */
        String where();
    }

    @FunctionalInterface
    interface RowConsumer {
        void accept(Row row);
    }

    /**
     * Follows a dotted path such as "stats.kills" into nested maps; null when a step is absent or
     * is not a map.
     */
    static Object path(Map<?, ?> map, String path) {
        Object at = map;
        // The limit -1 keeps empty steps, so "stats." ends by looking up an empty key. For {stats:
        // {kills: 42}}, "stats.kills" gives 42, while "name.first" gives null when name is text.
        for (String step : path.split("\\.", -1)) {
            if (!(at instanceof Map<?, ?> m)) return null;
            at = m.get(step);
        }
        return at;
    }
}
