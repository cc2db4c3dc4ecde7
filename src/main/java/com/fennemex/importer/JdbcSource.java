package com.fennemex.importer;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Reads rows from a JDBC database through a forward-only cursor. The
 * connection is opened read-only with auto-commit off: the importer never
 * writes to a source.
 *
 * <p>SQLite and H2 are opened only if they already exist — a missing database
 * file is an error, not an empty import — and SQLite read-only.</p>
 */
final class JdbcSource implements RowSource {

    private final Plan.Source source;
    private final Plan.From from;
    private final Connection conn;

    JdbcSource(Plan.Source source, Plan.From from, Driver driver) throws ImportException {
        this.source = source;
        this.from = from;
        var props = new Properties();
        // User and password are set only when the plan gives them, so the URL may carry its own.
        if (source.user() != null) props.setProperty("user", source.user());
        if (source.password() != null) props.setProperty("password", source.password());
        String url = source.url();
        switch (source.type()) {
            case SQLITE -> props.setProperty("open_mode", "1"); // read-only
            // Appending IFEXISTS=TRUE makes H2 refuse a missing database instead of creating an
            // empty one. A URL that already sets IFEXISTS is left as written.
            case H2 -> { if (!url.toUpperCase(Locale.ROOT).contains("IFEXISTS=")) url += ";IFEXISTS=TRUE"; }
            default -> { }
        }
        try {
            Connection opened = driver.connect(url, props);
            // Driver.connect returns null for a URL that this driver does not handle.
            if (opened == null) {
                throw new ImportException("The " + source.type() + " driver does not accept the URL "
                        + source.describe());
            }
            conn = opened;
            // With auto-commit off, the whole read runs in one transaction, which close rolls
            // back.
            try {
                conn.setReadOnly(true);
                conn.setAutoCommit(false);
            } catch (SQLException e) {
                // The caller gets no source to close, so the connection is closed here.
                try { opened.close(); } catch (SQLException ignored) { }
                throw e;
            }
        } catch (SQLException e) {
            throw new ImportException("Cannot open " + source.describe() + ": " + e.getMessage()
                    + hint(e), e);
        }
    }

    /** Turns the driver's most common dead ends into what they mean. */
    private String hint(SQLException e) {
        // String.valueOf because a SQLException may have no message.
        String msg = String.valueOf(e.getMessage()).toLowerCase(Locale.ROOT);
        if (source.type() == Plan.SourceType.H2
                && (msg.contains("not found") || msg.contains("does not exist"))) {
            return ". Check the path in source.url (without the .mv.db ending).";
        }
        if (source.type() == Plan.SourceType.H2 && msg.contains("locked")) {
            return ". The database is in use: stop the server that has it open, then run the import again.";
        }
        if (source.type() == Plan.SourceType.SQLITE && msg.contains("unable to open")) {
            return ". Check the path in source.url.";
        }
        return "";
    }

    /**
     * Calls consumer once per result row, in result order. A plan column that the result lacks
     * ends the read with an ImportException listing the columns.
     */
    @Override
    public void forEach(RowConsumer consumer) throws ImportException {
        // The plan's query if it has one, otherwise the whole table.
        String sql = from.query() != null ? from.query() : "SELECT * FROM " + from.table();
        // Only a SELECT is run, so the source is never changed.
        if (!Sql.isSelect(sql)) {
            throw new ImportException("Only SELECT queries are allowed: the importer never changes the source");
        }
        try (PreparedStatement ps = conn.prepareStatement(sql,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY)) {
            // MySQL streams only with this exact magic value; for the rest a
            // modest fetch size keeps memory flat.
            ps.setFetchSize(source.type() == Plan.SourceType.MYSQL ? Integer.MIN_VALUE : 1000);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                // Column labels, case-insensitive; of duplicate labels the first wins.
                var index = new HashMap<String, Integer>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    index.putIfAbsent(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), i);
                }
                long row = 0;
                while (rs.next()) {
                    row++;
                    // Rows are numbered from 1 in result order; skip reports show this number.
                    final long where = row;
                    // Values are copied out before the cursor moves, so a Row stays usable after
                    // next is called. Slot 0 is unused so that indexes match JDBC's 1-based
                    // columns.
                    final var values = new Object[meta.getColumnCount() + 1];
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values[i] = rs.getObject(i);
                    }
                    consumer.accept(new Row() {
                        @Override
                        public Object get(String column) {
                            Integer i = index.get(column.toLowerCase(Locale.ROOT));
                            // Unchecked, so it passes through the consumer; it is caught below and
                            // turned into an ImportException.
                            if (i == null) throw new MissingColumn(column, index.keySet());
                            return values[i];
                        }

                        @Override
                        public String where() {
                            return "row " + where;
                        }
                    });
                }
            }
        } catch (SQLException e) {
            throw new ImportException("Cannot read " + from.describe() + " from "
                    + source.describe() + ": " + e.getMessage(), e);
        } catch (MissingColumn e) {
            // The column names are listed sorted and lowercased.
            throw new ImportException(from.describe() + " has no column \"" + e.column
                    + "\"; its columns are: " + String.join(", ", new TreeSet<>(e.columns)));
        }
    }

    /** A column the plan names that the result does not have, carried out
     * of the row consumer. */
    private static final class MissingColumn extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String column;
        final transient Set<String> columns;
        MissingColumn(String column, Set<String> columns) {
            // No stack trace or suppression: the exception only carries the column out of the
            // consumer.
            super(column, null, false, false);
            this.column = column;
            this.columns = columns;
        }
    }

    Connection connection() {
        return conn;
    }

    @Override
    public void close() {
        // Rollback ends the open read transaction before closing. Each step ignores its own error,
        // so close is always attempted.
        try { conn.rollback(); } catch (SQLException ignored) { }
        try { conn.close(); } catch (SQLException ignored) { }
    }
}
