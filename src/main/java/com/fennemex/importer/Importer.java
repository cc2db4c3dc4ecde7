/*
 * Checks and loads each import section of a plan into an existing, empty server collection, then
 * builds a text report of what happened. run first gives every section a Pass: prepare looks up
 * the collection and checks the plan's fields, key format and emptiness, and read streams the
 * source through convert without writing, counting rows, refusals, field ranges and sample
 * records. Only when apply is set and no section is blocked does run give each section a fresh
 * Pass, whose load re-reads the source inside one server transaction, sends records in batches and
 * commits. Live progress goes to a separate stream, while the report is returned in the Outcome.
 */
package com.fennemex.importer;

import com.google.protobuf.ByteString;
import com.fennemex.proto.v1.Collection;
import com.fennemex.proto.v1.CollectionKind;
import com.fennemex.proto.v1.FieldType;
import com.fennemex.proto.v1.ImportRecord;
import com.fennemex.proto.v1.Value;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Reads every {@code import:} section, checks it against the server's
 * collection (the collection must already exist and be empty), and loads the
 * records in one transaction per section, so a failed section stores nothing.
 *
 * <p>Every problem of every section is collected before anything is written
 * (the batch rule: refuse as a whole). With {@code --allow-skips} rows that
 * cannot be imported are dropped and reported; without it they refuse the run.</p>
 */
final class Importer {

    /**
     * A batch is sent once it holds 5000 records or its serialized size reaches 4 MiB, whichever
     * comes first.
     */
    static final int BATCH_RECORDS = 5000;
    /**
     * The size is checked after a record is added, so a batch can pass 4,194,304 bytes by up to
     * one record.
     */
    static final int BATCH_BYTES = 4 * 1024 * 1024;
    /**
     * At most this many row locations are kept per skip reason; describe adds ", ..." when a
     * reason has more.
     */
    private static final int EXAMPLES = 3;
    /**
     * The first this many converted records are rendered into the report as examples.
     */
    private static final int SAMPLES = 3;

    private final Plan plan;
    private final FenneMexTarget target;
    private final Sources sources;
    /**
     * Receives live progress lines; the report is built separately and returned in the Outcome.
     */
    private final PrintStream progress;

    Importer(Plan plan, FenneMexTarget target, Sources sources, PrintStream progress) {
        this.plan = plan;
        this.target = target;
        this.sources = sources;
        this.progress = progress;
    }

    /** The production sources: MongoDB, YAML, and JDBC through the driver
     * for the source's type. */
    static Sources sources(Drivers drivers) {
        // Any type other than MONGODB or YAML is read through JDBC, with the driver looked up on
        // each open.
        return (source, from) -> switch (source.type()) {
            case MONGODB -> new MongoSource(source, from);
            case YAML -> new YamlSource(source, from);
            default -> new JdbcSource(source, from, drivers.driverFor(source));
        };
    }

    /**
     * Each read of a section opens a new RowSource, so an applied run reads every source twice:
     * once to check and once to load.
     */
    interface Sources {
        RowSource open(Plan.Source source, Plan.From from) throws ImportException;
    }

    /** Whether the run succeeded, and its report. */
    record Outcome(boolean ok, String report) {}

    /**
     * Runs the importer. {@code apply} false changes nothing but still reads
     * the whole source and reports exactly what {@code apply} would do.
     */
    Outcome run(boolean apply, boolean allowSkips) {
        var r = new StringBuilder();
        r.append(apply ? "FenneMex import" : "FenneMex import dry run (nothing is written)").append('\n');
        r.append("Plan:   ").append(plan.file()).append('\n');
        r.append("Source: ").append(plan.source().describe()).append('\n');
        r.append("Into:   FenneMex at ").append(plan.fennemex().host())
                .append(':').append(plan.fennemex().port()).append("\n\n");

        // Each section's Pass is kept after checking, because the load step reuses its collection
        // and record count.
        var checked = new ArrayList<Pass>();
        boolean blocked = false;
        // Every section is checked even after an earlier one fails, so a single report lists all
        // problems.
        for (int i = 0; i < plan.imports().size(); i++) {
            Plan.Import imp = plan.imports().get(i);
            progress.println("Checking " + imp.from().describe() + " -> " + imp.into() + " ...");
            Pass p = new Pass(imp);
            try {
                p.prepare(apply);
                // The source is read only when prepare found nothing wrong; a null sink means rows
                // are converted and counted but sent nowhere.
                if (p.problem == null) p.read(null);
            } catch (ImportException e) {
                // A failure while opening or reading becomes this section's problem instead of
                // ending the loop.
                p.problem = e.getMessage();
            }
            checked.add(p);
            p.describe(r, i + 1);
            // For example, a section with 2 skipped rows blocks the run without allowSkips but not
            // with it; a problem blocks either way.
            blocked |= p.problem != null || (p.skipped > 0 && !allowSkips);
        }

        // A dry run's ok depends only on problems, so skipped rows alone still return ok true with
        // the "ready, but" message.
        if (!apply) {
            boolean problems = checked.stream().anyMatch(p -> p.problem != null);
            boolean skips = checked.stream().anyMatch(p -> p.skipped > 0);
            r.append(problems
                    ? "Result: not ready. Fix the problems above, then run the dry run again.\n"
                    : (skips
                    ? "Result: ready, but some rows would be skipped (see above). Fix them in the source, or run with --apply --allow-skips to import the rest.\n"
                    : "Result: ready. Nothing was written. Run again with --apply to import.\n"));
            return new Outcome(!problems, r.toString());
        }

        // When problems and skipped rows both exist, the message names the problems, and the
        // --allow-skips hint appears only when skips alone are the cause.
        if (blocked) {
            r.append("Result: nothing was imported, because of the ")
                    .append(checked.stream().anyMatch(p -> p.problem != null) ? "problems" : "skipped rows")
                    .append(" above").append(
                            checked.stream().anyMatch(p -> p.problem != null) ? "" : " (run with --allow-skips to import the rest)")
                    .append(".\n");
            return new Outcome(false, r.toString());
        }

        // Sections load in plan order; a failed section stores nothing.
        var stored = new ArrayList<String>();
        for (Pass p : checked) {
            progress.println("Importing " + p.imp.from().describe() + " -> " + p.imp.into() + " ...");
            try {
                // A new Pass starts its counters and key sets at zero; the checked collection is
                // reused and the checked record count becomes the expected count.
                long n = new Pass(p.imp).load(p.col, p.records, allowSkips);
                stored.add(p.imp.into() + ": " + n + " records");
            } catch (ImportException e) {
                // Sections loaded before this one were already committed and stay stored, so the
                // report names them.
                r.append("Result: the import into ").append(p.imp.into())
                        .append(" failed and stored nothing: ").append(e.getMessage()).append('\n');
                r.append(stored.isEmpty() ? "Nothing was imported.\n"
                        : "Imported before it: " + String.join(", ", stored) + ".\n");
                return new Outcome(false, r.toString());
            }
        }
        r.append("Result: imported ").append(String.join(", ", stored)).append(".\n");
        return new Outcome(true, r.toString());
    }

    // --- one section ---

    private final class Pass {

        final Plan.Import imp;
        /**
         * Stays null when the server has no such collection, and describe then leaves out the
         * collection kind.
         */
        Collection col;
        boolean player;
        /**
         * Filled from the collection schema in schema order, which is also the order the "its
         * fields:" list is printed in.
         */
        final Map<String, FieldType> types = new LinkedHashMap<>();

        /**
         * Null means the section can proceed; any text makes describe print only this message.
         */
        String problem;
        /**
         * rows counts every row read, which splits into records (converted) and skipped (refused).
         */
        long rows, records, skipped;
        /**
         * Keyed by refusal message, with a one-element array as a mutable counter; the TreeMap
         * sorts the report lines by message.
         */
        final Map<String, long[]> skipCounts = new TreeMap<>();
        final Map<String, List<String>> skipWhere = new TreeMap<>();
        final Map<String, FieldStats> stats = new LinkedHashMap<>();
        final List<String> samples = new ArrayList<>();

        /** Keys already seen, so a duplicate is refused by the importer and the
         * apply never meets a duplicate key. */
        final Set<String> idKeys = new HashSet<>();
        /**
         * Holds player keys as 16-byte UUIDs, while idKeys holds the text ids of global
         * collections.
         */
        final UuidSet uuidKeys = new UuidSet();

        Pass(Plan.Import imp) { this.imp = imp; }

        /** Finds the collection and checks that the plan fits it. */
        void prepare(boolean apply) throws ImportException {
            col = target.collection(imp.namespace(), imp.collection());
            if (col == null) {
                problem = "FenneMex has no collection " + imp.into()
                        + " yet. Start the plugin that stores it once with FenneMex (it creates"
                        + " the collection and its fields), then run the import again.";
                return;
            }
            // Fills player and types, which the field and key checks below rely on.
            use(col);

            List<String> bad = new ArrayList<>();
            // Every plan field is checked and all faults are collected, so one run reports them
            // all joined by "; ".
            for (var f : imp.fields().entrySet()) {
                FieldType type = types.get(f.getKey());
                if (type == null) {
                    bad.add("\"" + f.getKey() + "\" is not a field of " + imp.into()
                            + " (its fields: " + String.join(", ", types.keySet()) + ")");
                } else if (!Convert.importable(type)) {
                    bad.add("\"" + f.getKey() + "\" holds " + typeName(type)
                            + "s, which cannot be imported; leave it out");
                }
            }
            var keyFormat = imp.key().format();
            // A null key format is allowed for both kinds; for a player collection, convert then
            // parses the key as a UUID.
            if (player && keyFormat == Plan.KeyFormat.ID) {
                bad.add(imp.into() + " is a player collection: its key must be a UUID"
                        + " (key as: uuid or offline-uuid)");
            } else if (!player && keyFormat != null && keyFormat != Plan.KeyFormat.ID) {
                bad.add(imp.into() + " is a global collection: its key is a text id"
                        + " (key as: id)");
            }
            if (!bad.isEmpty()) {
                problem = String.join("; ", bad);
                return;
            }

            // Emptiness is asked of the server only after the plan fits the collection.
            if (!target.isEmpty(imp.namespace(), imp.collection())) {
                problem = imp.into() + " already has records. A bulk import only loads an"
                        + " empty collection, so nothing already there can be overwritten.";
            }
        }

        void use(Collection c) {
            col = c;
            // This decides both the key check in prepare and whether convert produces a player
            // UUID or a text id.
            player = c.getKind() == CollectionKind.COLLECTION_KIND_PLAYER;
            for (var f : c.getSchema().getFieldsList()) types.put(f.getName(), f.getType());
        }

        /** Runs through the source and converts every row; skipped rows are
         * counted with a few examples, good rows go to {@code sink} (nothing on a dry run). */
        @SuppressWarnings("resource")
        void read(Consumer<ImportRecord> sink) throws ImportException {
            // try-with-resources closes the source even when the consumer throws, as load's send
            // can.
            try (RowSource src = sources.open(plan.source(), imp.from())) {
                src.forEach(row -> {
                    // Counted before conversion, so the progress line and the "rows read" total
                    // include refused rows.
                    rows++;
                    ImportRecord rec;
                    try {
                        rec = convert(row);
                    } catch (Convert.Refused refused) {
                        skipped++;
                        // Rows refused with an identical message share one counter, so, for
                        // example, five duplicates of the same id count separately from duplicates
                        // of another id.
                        skipCounts.computeIfAbsent(refused.getMessage(), k -> new long[1])[0]++;
                        var where = skipWhere.computeIfAbsent(refused.getMessage(), k -> new ArrayList<>());
                        // Only the first three locations per reason are kept; later rows still
                        // raise the count.
                        if (where.size() < EXAMPLES) where.add(row.where());
                        return;
                    }
                    records++;
                    // Counted only now that the row is a record, so a refused row adds to no field.
                    rec.getFieldsMap().forEach((k, v) -> stats.computeIfAbsent(k, x -> new FieldStats()).add(v));
                    if (samples.size() < SAMPLES) samples.add(render(rec));
                    if (sink != null) sink.accept(rec);
                    // With rows at 200,000, for example, a line is printed, regardless of whether
                    // that row was skipped.
                    if (rows % 100_000 == 0) progress.println("  " + rows + " rows read");
                });
            }
        }

        /** Turns one row into an {@link ImportRecord}; a {@link Convert.Refused}
         * is a row that cannot be imported, not a failure of the run. */
        private ImportRecord convert(RowSource.Row row) throws Convert.Refused {
            ImportRecord.Builder rec = ImportRecord.newBuilder();
            Object key = row.get(imp.key().from());
            // A null key refuses only this row; the run goes on.
            if (key == null) throw new Convert.Refused("no key (" + imp.key().from() + " is empty)");
            if (player) {
                // OFFLINE_UUID derives the UUID from the key value, while any other format parses
                // the key as a UUID.
                byte[] uuid = imp.key().format() == Plan.KeyFormat.OFFLINE_UUID
                        ? Convert.offlineUuid(key) : Convert.uuidBytes(key, null);
                rec.setPlayer(ByteString.copyFrom(uuid));
            } else {
                rec.setId(Convert.id(key));
            }
            for (var f : imp.fields().entrySet()) {
                Object v = row.get(f.getValue().from());
                // A null source value leaves the field out of the record, so it counts toward
                // neither the field's presence nor its range.
                if (v == null) continue; // missing or empty: the field stays unset
                Value value;
                try {
                    // The schema type and the plan's optional "as" setting together pick the
                    // conversion.
                    value = Convert.value(v, types.get(f.getKey()), f.getValue().as());
                } catch (Convert.Refused refused) {
                    // Names the field the refusal is about.
                    throw new Convert.Refused(f.getKey() + ": " + refused.getMessage());
                }
                rec.putFields(f.getKey(), value);
            }
            // The key is recorded as seen only once the row is a record, so a row refused for a
            // field leaves its key to a later row.
            if (player && !uuidKeys.add(rec.getPlayer().toByteArray())) {
                throw new Convert.Refused("the same player twice (" + uuidString(rec.getPlayer().toByteArray()) + "); the first is kept");
            }
            if (!player && !idKeys.add(rec.getId())) {
                throw new Convert.Refused("the same id twice (\"" + rec.getId() + "\"); the first is kept");
            }
            return rec.build();
        }

        /** Loads the records into the already checked collection and commits.
         *
         * <p>A refused batch is carried out of the reading lambda and thrown
         * here; anything not committed is aborted.</p>
         *
         * @return the committed record count
         */
        long load(Collection checkedCollection, long expected, boolean allowSkips)
                throws ImportException {
            // Sets player and types for convert without asking the server again.
            use(checkedCollection);
            // The returned id names the server transaction that all later add, commit and abort
            // calls use.
            String id = target.begin(imp.namespace(), imp.collection());
            // Set immediately after commit, so the finally block aborts only a transaction that
            // was never committed, even when the count check below throws.
            boolean committed = false;
            try {
                var batch = new ArrayList<ImportRecord>();
                // One-element arrays let the reading lambda update these counters.
                var bytes = new int[]{0};
                var sent = new long[]{0};
                read(rec -> {
                    batch.add(rec);
                    bytes[0] += rec.getSerializedSize();
                    // For example, the 5000th record, or the record that brings the total to 4 MiB
                    // or more, sends the batch.
                    if (batch.size() >= BATCH_RECORDS || bytes[0] >= BATCH_BYTES) {
                        send(id, batch, sent);
                        // send clears the batch only on success; a refusal leaves the loop through
                        // an exception, so no reset is needed then.
                        bytes[0] = 0;
                    }
                });
                // Sends the remainder; send returns at once when nothing is left.
                send(id, batch, sent);
                // The check pass had no skips or allowed them, so skipped rows appearing here
                // without allowSkips mean the source changed in between.
                if (skipped > 0 && !allowSkips) {
                    throw new ImportException("the source changed since it was checked: "
                            + skipped + " rows now have to be skipped. Run the dry run again.");
                }
                // A different record count only adds a note; the records actually sent are still
                // committed.
                if (records != expected) {
                    progress.println("  note: the source changed since it was checked: "
                            + records + " records instead of " + expected);
                }
                progress.println("  storing " + sent[0] + " records ...");
                long n = target.commit(id);
                committed = true;
                // The server's stored count must match what was sent; on a mismatch the
                // transaction is already committed and is not aborted.
                if (n != sent[0]) {
                    throw new ImportException("FenneMex stored " + n + " records, but "
                            + sent[0] + " were sent");
                }
                return n;
            } catch (UncheckedImport wrapped) {
                // Unwraps the refusal that send raised inside the read callback, so the caller
                // gets the ImportException itself.
                throw wrapped.cause;
            } finally {
                if (!committed) target.abort(id);
            }
        }

        private void send(String id, List<ImportRecord> batch, long[] sent) {
            // Avoids a server call for an empty batch.
            if (batch.isEmpty()) return;
            try {
                // Results are matched to records by position, so result i describes batch.get(i).
                var results = target.add(id, batch);
                for (int i = 0; i < results.size(); i++) {
                    if (results.get(i).hasError()) {
                        var e = results.get(i).getError();
                        // The first error refuses the whole batch, and neither the sent count nor
                        // the batch is changed.
                        throw new ImportException("FenneMex refused the record "
                                + render(batch.get(i)) + ": " + e.getMessage()
                                + (e.getReason().isEmpty() ? "" : " (" + e.getReason() + ")"));
                    }
                }
                sent[0] += batch.size();
                batch.clear();
            } catch (ImportException e) {
                // The read callback cannot throw a checked exception, so the refusal is wrapped
                // until load unwraps it.
                throw new UncheckedImport(e);
            }
        }

        /**
         * n is the section's one-based place in the plan.
         */
        void describe(StringBuilder r, int n) {
            r.append('[').append(n).append("] ").append(imp.from().describe())
                    .append(" -> ").append(imp.into());
            if (col != null) r.append(" (").append(player ? "player" : "global").append(" collection)");
            r.append('\n');
            // A section with a problem shows only the message, since its counts are incomplete or
            // zero.
            if (problem != null) {
                r.append("    PROBLEM: ").append(problem).append("\n\n");
                return;
            }
            // Locale.ROOT with %,d groups digits with commas, so 12345 prints as 12,345 whatever
            // the default locale is.
            r.append(String.format(Locale.ROOT,
                    "    rows read:     %,d%n    would import:  %,d records%n    skipped:       %,d%n", rows, records, skipped));
            for (var e : skipCounts.entrySet()) {
                // For example: "4 x no key (...) (row 1, row 2, row 3, ...)", where the ellipsis
                // shows that there are more rows than the three kept.
                r.append(String.format(Locale.ROOT, "      %,d x %s (%s%s)%n",
                        e.getValue()[0], e.getKey(), String.join(", ", skipWhere.get(e.getKey())),
                        e.getValue()[0] > EXAMPLES ? ", ..." : ""));
            }
            r.append("    fields:\n");
            for (var f : imp.fields().entrySet()) {
                FieldStats s = stats.get(f.getKey());
                // A field absent from every record has no stats, so it shows 0 rows and no range.
                long present = s == null ? 0 : s.count;
                // The percentage is relative to converted records: for example, 3 of 8 gives 37.5,
                // which rounds to 38; with no records it shows 0.
                r.append(String.format(Locale.ROOT,
                        "      %-16s %-9s from %-16s %,d rows (%d%%)%s%n",
                        f.getKey(), typeName(types.get(f.getKey())), f.getValue().from(),
                        present, records == 0 ? 0 : Math.round(100.0 * present / records),
                        s == null ? "" : s.range()));
            }
            if (!samples.isEmpty()) {
                r.append("    first records:\n");
                samples.forEach(s -> r.append("      ").append(s).append('\n'));
            }
            r.append('\n');
        }
    }

    /** Carries a refusal out of an {@code add} call inside the reading
     * lambda, to where it is an answer instead of a crash. */
    private static final class UncheckedImport extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final transient ImportException cause;
        UncheckedImport(ImportException cause) {
            // A false writableStackTrace skips capturing a stack trace, and a false
            // enableSuppression turns off suppression; the message and cause are kept.
            super(cause.getMessage(), cause, false, false);
            this.cause = cause;
        }
    }

    /**
     * Counts how many records set a field and tracks the range of its numeric or timestamp values.
     */
    private static final class FieldStats {
        long count;
        /**
         * These stay null until a numeric value arrives, which is how range knows whether to print
         * anything.
         */
        Double min, max;
        /**
         * Once any timestamp is seen, the range prints as instants rather than numbers.
         */
        boolean time;

        void add(Value v) {
            count++;
            double number;
            switch (v.getKindCase()) {
                case INT_VALUE -> number = v.getIntValue();
                case LONG_VALUE -> number = v.getLongValue();
                case DOUBLE_VALUE -> number = v.getDoubleValue();
                case TIMESTAMP_VALUE -> {
                    // Timestamps are epoch milliseconds, matching the Instant.ofEpochMilli
                    // conversion in range and in render.
                    number = v.getTimestampValue();
                    time = true;
                }
                // Other kinds, such as strings or lists, are counted but have no range.
                default -> { return; }
            }
            min = min == null ? number : Math.min(min, number);
            max = max == null ? number : Math.max(max, number);
        }

        String range() {
            if (min == null) return "";
            if (time) return "   " + Instant.ofEpochMilli(min.longValue())
                    + " to " + Instant.ofEpochMilli(max.longValue());
            return "   min " + num(min) + " max " + num(max);
        }

        private static String num(double d) {
            // Whole values below 1e15 print grouped as integers, so 1234.0 becomes "1,234", while
            // 2.5 stays "2.5".
            return d == Math.rint(d) && Math.abs(d) < 1e15
                    ? String.format(Locale.ROOT, "%,d", (long) d) : String.valueOf(d);
        }
    }

    /** An open-addressing set of 16-byte UUIDs, each stored as two longs
     * without boxing. */
    static final class UuidSet {
        /**
         * Slot i keeps its two halves at 2i and 2i+1, so this array is twice the length of used,
         * with 1024 slots at first.
         */
        private long[] table = new long[1 << 11];
        private boolean[] used = new boolean[1 << 10];
        private int size;

        /** Adds a 16-byte UUID; false if it was already there. */
        boolean add(byte[] uuid) {
            // Expects at least 16 bytes, read big-endian as two longs; ByteBuffer throws if fewer
            // are given.
            var buf = ByteBuffer.wrap(uuid);
            long hi = buf.getLong(), lo = buf.getLong();
            // The table doubles once it is half full, for example at 512 of 1024 slots, which
            // keeps probe runs short and guarantees insert finds a free slot.
            if (size * 2 >= used.length) grow();
            return insert(hi, lo);
        }

        private boolean insert(long hi, long lo) {
            int mask = used.length - 1;
            // Both halves are folded into one hash; masking works because the slot count is always
            // a power of two.
            int i = (int) (mix(hi ^ (lo * 0x9E3779B97F4A7C15L)) & mask);
            // Linear probing walks forward from the hashed slot, wrapping around, until it finds
            // the same UUID or an empty slot.
            while (used[i]) {
                if (table[2 * i] == hi && table[2 * i + 1] == lo) return false;
                i = (i + 1) & mask;
            }
            used[i] = true;
            table[2 * i] = hi;
            table[2 * i + 1] = lo;
            size++;
            return true;
        }

        private void grow() {
            long[] oldTable = table;
            boolean[] oldUsed = used;
            table = new long[oldTable.length * 2];
            used = new boolean[oldUsed.length * 2];
            // insert counts each entry again as it places it in the larger table.
            size = 0;
            for (int i = 0; i < oldUsed.length; i++) {
                if (oldUsed[i]) insert(oldTable[2 * i], oldTable[2 * i + 1]);
            }
        }

        private static long mix(long x) {
            // Shifts and multiplies spread the high bits into the low bits that the mask keeps.
            x ^= x >>> 33; x *= 0xff51afd7ed558ccdL;
            x ^= x >>> 33; return x;
        }
    }

    // --- showing records ---

    /** Renders a record for the report; values that can be large are cut. */
    static String render(ImportRecord rec) {
        var s = new StringBuilder(rec.hasPlayer()
                ? uuidString(rec.getPlayer().toByteArray()) : "\"" + rec.getId() + "\"");
        s.append(":");
        // Copying into a TreeMap orders fields by name, so the same record always renders the same
        // way.
        new TreeMap<>(rec.getFieldsMap()).forEach((k, v) ->
                s.append(' ').append(k).append('=').append(render(v)).append(','));
        // Drops the trailing comma; a record with no fields renders as its key followed by ":".
        if (s.charAt(s.length() - 1) == ',') s.setLength(s.length() - 1);
        return s.toString();
    }

    private static String render(Value v) {
        return switch (v.getKindCase()) {
            case INT_VALUE -> String.valueOf(v.getIntValue());
            case LONG_VALUE -> String.valueOf(v.getLongValue());
            case DOUBLE_VALUE -> String.valueOf(v.getDoubleValue());
            case TIMESTAMP_VALUE -> Instant.ofEpochMilli(v.getTimestampValue()).toString();
            case BOOL_VALUE -> String.valueOf(v.getBoolValue());
            // Strings over 40 characters are cut to 40 and marked with "...".
            case STRING_VALUE -> "\"" + (v.getStringValue().length() > 40
                    ? v.getStringValue().substring(0, 40) + "..." : v.getStringValue()) + "\"";
            case UUID_VALUE -> uuidString(v.getUuidValue().toByteArray());
            case LIST_VALUE -> "[" + v.getListValue().getValuesCount() + " items]";
            case MAP_VALUE -> "{" + v.getMapValue().getEntriesCount() + " entries}";
            case BYTES_VALUE -> v.getBytesValue().size() + " bytes";
            // An unset or unlisted kind prints its enum name.
            default -> v.getKindCase().toString();
        };
    }

    static String uuidString(byte[] uuid) {
        var buf = ByteBuffer.wrap(uuid);
        // The first eight bytes become the most significant half of the UUID, the same split that
        // UuidSet.add uses.
        return new UUID(buf.getLong(), buf.getLong()).toString();
    }

    private static String typeName(FieldType t) {
        // Removes the "FIELD_TYPE_" prefix and lowercases the rest, so FIELD_TYPE_ABC shows as
        // "abc"; a null type shows as "?".
        return t == null ? "?" : t.name().substring("FIELD_TYPE_".length()).toLowerCase(Locale.ROOT);
    }
}
