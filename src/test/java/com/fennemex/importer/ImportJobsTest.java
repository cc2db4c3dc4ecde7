/*
 * Runs whole imports through Harness with a YAML source built in a temporary folder: a players
 * folder with one file per UUID, and a shops.yml file of entries. PLAYERS and SHOPS are import:
 * sections that plan joins after the source line, and each test checks the exit code, the printed
 * report and what the in-process server stored. Together the tests cover dry runs, --apply,
 * skipped rows with --allow-skips, mismatches with the server's collections, connection errors,
 * online players, and a second section into a collection already filled.
 */
package com.fennemex.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennemex.proto.v1.ImportRecord;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dry run, apply and FenneMex's answers, through Main.run with a YAML source. */
class ImportJobsTest {
    static final String ALEX = "3f1c2a9e-8b4d-4e6f-9a01-2b3c4d5e6f70", STEVE = "7d2e4b60-1c3a-4f8e-b5d7-9e0f1a2b3c4d";
    static final String SOURCE = "source: {type: yaml, url: \"%s\"}\nimport:\n";
    /**
     * Reads the key from _id as a uuid, a number into a double, the dotted path stats.kills, and
     * last-login as seconds into a timestamp.
     */
    static final String PLAYERS = "  - from: {file: players}\n    into: survival.players\n    key: {from: _id, as: uuid}\n"
            + "    fields:\n      name: {from: name}\n      balance: {from: money}\n      kills: {from: stats.kills}\n"
            + "      last_seen: {from: last-login, as: seconds}\n";
    /**
     * The shops key has no as, so its format is left to the collection; shops.yml names a single
     * file of entries.
     */
    static final String SHOPS = "  - from: {file: shops.yml}\n    into: survival.shops\n    key: {from: _id}\n"
            + "    fields: {owner: {from: owner}, price: {from: price}}\n";

    @TempDir Path dir;

    /** A folder of players, Alex and Steve and the files given, and a file of two shops. */
    private Path data(Map<String, String> more) throws Exception {
        Path players = Files.createDirectories(dir.resolve("data/players"));
        Files.writeString(players.resolve(ALEX + ".yml"), "name: Alex\nmoney: 1520.75\nstats: {kills: 42}\nlast-login: 1764547200\n");
        // The second player has no last-login, so last_seen is set for one row in two, the 50%
        // that the dry run reports.
        Files.writeString(players.resolve(STEVE + ".yml"), "name: Steve\nmoney: 80\nstats: {kills: 3}\n");
        // Extra files named in more go into the players folder beside the two fixed ones and add
        // rows to the same section.
        for (var f : more.entrySet()) Files.writeString(players.resolve(f.getKey()), f.getValue());
        // The second shop has no owner, so that field is null for it.
        Files.writeString(dir.resolve("data/shops.yml"), "spawn-1: {owner: " + ALEX + ", price: 250.0}\nmarket-7: {price: 2.5}\n");
        return dir.resolve("data");
    }

    private Path plan(Harness h, String... sections) throws Exception {
        // The source url is the data folder's path, formatted into SOURCE; no extra player files
        // are added.
        return h.plan(String.format(SOURCE, data(Map.of())) + String.join("", sections));
    }

    private static ImportRecord player(Harness h, String uuid) {
        // Finds a stored record by comparing its player bytes as text; orElseThrow fails the test
        // if none matches.
        return h.fennemex.records("survival.players").stream()
                .filter(r -> Importer.uuidString(r.getPlayer().toByteArray()).equals(uuid)).findFirst().orElseThrow();
    }

    @Test
    void dryRunReportsEverySectionAndWritesNothing() throws Exception {
        try (var h = new Harness(dir)) {
            Path plan = plan(h, PLAYERS, SHOPS);
            // Without --apply the run is a dry run: exit 0, a report for each section, and nothing
            // stored.
            assertEquals(0, h.run(plan), h.out);
            assertTrue(h.out.contains("[1] file players -> survival.players (player collection)\n    rows read:     2\n"
                    + "    would import:  2 records\n    skipped:       0\n"), h.out);
            assertTrue(h.out.contains("      balance          double    from money            2 rows (100%)   min 80 max 1520.75\n"), h.out);
            // The one row with last-login shows its seconds converted to a timestamp; the other
            // row has no value.
            assertTrue(h.out.contains("      last_seen        timestamp from last-login       1 rows (50%)   2025-12-01T00:00:00Z"), h.out);
            assertTrue(h.out.contains("    first records:\n      \"spawn-1\": owner=" + ALEX + ", price=250.0\n"), h.out);
            assertTrue(h.out.contains("Result: ready. Nothing was written."), h.out);
            // A dry run also writes plan-report.txt beside the plan; --report names another file.
            assertTrue(Files.readString(dir.resolve("plan-report.txt")).contains("would import:  2 records"));
            assertEquals(0, h.run(plan, "--report", dir.resolve("other.txt").toString()));
            assertTrue(Files.exists(dir.resolve("other.txt")));
            // Neither dry run stored a record in either collection.
            assertEquals(0, h.fennemex.records("survival.players").size() + h.fennemex.records("survival.shops").size());
        }
    }

    @Test
    void applyStoresTheConvertedValuesOnce() throws Exception {
        try (var h = new Harness(dir)) {
            Path plan = plan(h, PLAYERS, SHOPS);
            assertEquals(0, h.run(plan, "--apply"), h.out);
            assertTrue(h.out.contains("Result: imported survival.players: 2 records, survival.shops: 2 records."), h.out);
            ImportRecord alex = player(h, ALEX);
            assertEquals("Alex", alex.getFieldsOrThrow("name").getStringValue());
            // The stored values are the converted ones: 1520.75 as a double, 42 as an int, and
            // 1764547200 seconds as 1764547200000 milliseconds.
            assertEquals(1520.75, alex.getFieldsOrThrow("balance").getDoubleValue());
            assertEquals(42, alex.getFieldsOrThrow("kills").getIntValue());
            assertEquals(1764547200000L, alex.getFieldsOrThrow("last_seen").getTimestampValue());
            assertEquals(80.0, player(h, STEVE).getFieldsOrThrow("balance").getDoubleValue());
            assertEquals("spawn-1", h.fennemex.records("survival.shops").get(0).getId());
            // A second run, even a dry one, exits 1, because the collection is no longer empty.
            assertEquals(1, h.run(plan));
            assertTrue(h.out.contains("PROBLEM: survival.players already has records."), h.out);
        }
    }

    @Test
    void aRowThatCannotBeConvertedIsSkippedOnlyWhenAllowed() throws Exception {
        try (var h = new Harness(dir)) {
            String kai = "c5a7e9f1-3b5d-4c7e-8f0a-1b2c3d4e5f60";
            // A third player's kills is the text many, which the int conversion refuses, so that
            // row is skipped.
            Path plan = h.plan(String.format(SOURCE, data(Map.of(kai + ".yml", "money: 12\nstats: {kills: many}\n"))) + PLAYERS);
            assertEquals(0, h.run(plan), h.out);
            // The skip line gives the count, the field, the refusal message and the row's where,
            // here the file name.
            assertTrue(h.out.contains("    skipped:       1\n      1 x kills: text that is no number (" + kai + ".yml)\n"), h.out);
            assertTrue(h.out.contains("Result: ready, but some rows would be skipped"), h.out);
            // --apply alone stores nothing while any row would be skipped, and the server stays
            // empty.
            assertEquals(1, h.run(plan, "--apply"));
            assertTrue(h.out.contains("Result: nothing was imported, because of the skipped rows above"), h.out);
            assertEquals(0, h.fennemex.records("survival.players").size());
            // --allow-skips stores the two good rows and still prints the skip.
            assertEquals(0, h.run(plan, "--apply", "--allow-skips"), h.out);
            assertTrue(h.out.contains("1 x kills: text that is no number"), h.out);
            assertEquals(2, h.fennemex.records("survival.players").size());
        }
    }

    @Test
    void aSkippedRowNeitherCountsItsFieldsNorKeepsItsKey() throws Exception {
        try (var h = new Harness(dir)) {
            String uuid = UUID.randomUUID().toString();
            // This section reads its key from the uuid column with no as, and both files carry the
            // same uuid.
            Path plan = h.plan(String.format(SOURCE, data(Map.of())) + "  - from: {file: more}\n    into: survival.players\n"
                    + "    key: {from: uuid}\n    fields: {balance: {from: money}, kills: {from: kills}}\n");
            Files.createDirectories(dir.resolve("data/more"));
            Files.writeString(dir.resolve("data/more/a.yml"), "uuid: " + uuid + "\nmoney: 5\nkills: many\n");
            Files.writeString(dir.resolve("data/more/b.yml"), "uuid: " + uuid + "\nmoney: 7\nkills: 1\n");
            // a.yml is refused for kills: many, so only b.yml is stored; the skipped row does not
            // claim the shared key first.
            assertEquals(0, h.run(plan, "--apply", "--allow-skips"), h.out);
            // 1 rows with min 7 max 7 shows that the skipped row's money of 5 was not counted.
            assertTrue(h.out.contains("balance          double    from money            1 rows (100%)   min 7 max 7"), h.out);
            assertEquals(7.0, player(h, uuid).getFieldsOrThrow("balance").getDoubleValue());
        }
    }

    @Test
    void everyMismatchWithTheCollectionIsReportedBeforeAnythingIsWritten() throws Exception {
        try (var h = new Harness(dir)) {
            // Four faulty sections (an unknown collection, an unknown field, a list field, and an
            // id key for a player collection) come before one valid SHOPS.
            Path plan = plan(h, PLAYERS.replace("survival.players", "survival.nothing"),
                    PLAYERS.replace("name: {from: name}", "color: {from: name}"),
                    PLAYERS.replace("name: {from: name}", "homes: {from: name}"),
                    PLAYERS.replace("as: uuid", "as: id"), SHOPS);
            // All four problems are printed in one run, and even the valid shops section stores
            // nothing.
            assertEquals(1, h.run(plan, "--apply"));
            assertTrue(h.out.contains("PROBLEM: FenneMex has no collection survival.nothing yet."), h.out);
            assertTrue(h.out.contains("PROBLEM: \"color\" is not a field of survival.players (its fields: name, balance,"), h.out);
            assertTrue(h.out.contains("PROBLEM: \"homes\" holds lists, which cannot be imported; leave it out"), h.out);
            assertTrue(h.out.contains("PROBLEM: survival.players is a player collection: its key must be a UUID"), h.out);
            assertTrue(h.out.contains("Result: nothing was imported, because of the problems above."), h.out);
            assertEquals(0, h.fennemex.records("survival.shops").size());
        }
    }

    @Test
    void aWrongTokenOrNoServerIsExplained() throws Exception {
        try (var h = new Harness(dir)) {
            Path plan = plan(h, SHOPS);
            // Changing env after the plan was written changes the token that the next run
            // substitutes.
            h.env = Map.of("FENNEMEX_TOKEN", "wrong");
            assertEquals(1, h.run(plan));
            assertTrue(h.out.contains("PROBLEM: Could not list the collections: UNAUTHENTICATED (unknown token). The token is not valid."), h.out);
            int port = h.fennemex.port();
            // After the server closes, the next run finds nothing at the port, and the report
            // names the host and port.
            h.close();
            h.env = Harness.ENV;
            assertEquals(1, h.run(plan));
            assertTrue(h.out.contains("UNAVAILABLE") && h.out.contains("Is FenneMex running at 127.0.0.1:" + port + "?"), h.out);
        }
    }

    @Test
    void aPlayerOnlineStopsTheImport() throws Exception {
        // The second player's UUID is given to the server, and the apply stops with nothing
        // stored.
        try (var h = new Harness(dir, UUID.fromString(STEVE))) {
            assertEquals(1, h.run(plan(h, PLAYERS), "--apply"));
            assertTrue(h.out.contains("Some of the players are online on a server right now."), h.out);
            assertEquals(0, h.fennemex.records("survival.players").size());
        }
    }

    @Test
    void aSecondSectionIntoTheSameCollectionFindsItNotEmpty() throws Exception {
        try (var h = new Harness(dir)) {
            // The first SHOPS section stores 2 records; the second finds survival.shops not empty
            // and fails, and the result lists what was stored before it.
            assertEquals(1, h.run(plan(h, SHOPS, SHOPS), "--apply"));
            assertTrue(h.out.contains("Result: the import into survival.shops failed and stored nothing: Could not start the import"
                    + " into survival.shops: FAILED_PRECONDITION (survival.shops has records). A bulk import only loads an empty"
                    + " collection, so nothing already there can be overwritten.\nImported before it: survival.shops: 2 records."), h.out);
        }
    }
}
