/*
 * Runs one plan, with a table section and a query section, against SQLite, H2, a MySQL server
 * named by the environment, and an in-memory MongoDB, then checks the records the server
 * committed. fill builds the same rows in every SQL database, so importsTablesAndQueries can hold
 * the shared expectations. Each test opens its Harness in try-with-resources, which closes it
 * after the run. The SQLite and H2 tests also check that bad input is refused before anything is
 * imported.
 */
package com.fennemex.importer;

import static com.fennemex.importer.ImportJobsTest.ALEX;
import static com.fennemex.importer.ImportJobsTest.STEVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fennemex.proto.v1.ImportRecord;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;

import org.bson.Document;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each source type read through Main.run into the FenneMex stand-in. */
class SourcesTest {
    /**
     * A plain table copy keyed by id. market-7 has a NULL owner, and it is still expected among
     * the imported shops.
     */
    static final String SHOPS = "  - from: {table: shops}\n    into: survival.shops\n    key: {from: id}\n"
            + "    fields: {owner: {from: owner}, price: {from: price}}\n";
    /**
     * The WHERE clause tests the stored money, not the doubled value. Alex has 10.25 > 1 and is
     * kept, giving balance 20.5; Steve has 0.5 and is dropped, so one player record is expected.
     * last_login is read as seconds, so 1764547200 is expected back as 1764547200000 milliseconds.
     */
    static final String PLAYERS = "  - from: {query: \"SELECT uuid, money * 2 AS money, last_login FROM players WHERE money > 1\"}\n"
            + "    into: survival.players\n    key: {from: uuid}\n"
            + "    fields: {balance: {from: money}, last_seen: {from: last_login, as: seconds}}\n";

    @TempDir Path dir;

    /** Fills a database with two shops and two players, one of whom the query leaves out. */
    private static void fill(String url, String user, String password) throws Exception {
        // Dropping both tables first means a database that is filled again, such as the shared
        // MySQL one, starts from exactly these rows.
        try (var c = DriverManager.getConnection(url, user, password); var s = c.createStatement()) {
            s.execute("DROP TABLE IF EXISTS shops");
            s.execute("DROP TABLE IF EXISTS players");
            s.execute("CREATE TABLE shops (id VARCHAR(40), owner VARCHAR(40), price DOUBLE)");
            s.execute("CREATE TABLE players (uuid VARCHAR(40), money DOUBLE, last_login BIGINT)");
            s.execute("INSERT INTO shops VALUES ('spawn-1', '" + ALEX + "', 250), ('market-7', NULL, 2.5)");
            s.execute("INSERT INTO players VALUES ('" + ALEX + "', 10.25, 1764547200), ('" + STEVE + "', 0.5, NULL)");
        }
    }

    /** Imports both sections from the source and checks what FenneMex stored. */
    private void importsTablesAndQueries(Harness h, String source) throws Exception {
        // --apply makes the run write to the server. The captured output is the failure message,
        // so a failing run shows its own report.
        assertEquals(0, h.run(h.plan(source + "import:\n" + SHOPS + PLAYERS), "--apply"), h.out);
        // The expected list fixes the order as well as the content: spawn-1 comes before market-7,
        // as in the source rows.
        assertEquals(List.of("spawn-1", "market-7"), h.fennemex.records("survival.shops").stream().map(ImportRecord::getId).toList());
        ImportRecord alex = h.fennemex.records("survival.players").get(0);
        assertEquals(1, h.fennemex.records("survival.players").size());
        // The player key is stored as bytes, so it is turned back into UUID text before it is
        // compared with ALEX.
        assertEquals(ALEX, Importer.uuidString(alex.getPlayer().toByteArray()));
        assertEquals(20.5, alex.getFieldsOrThrow("balance").getDoubleValue());
        assertEquals(1764547200000L, alex.getFieldsOrThrow("last_seen").getTimestampValue());
    }

    @Test
    void sqlite() throws Exception {
        String url = "jdbc:sqlite:" + dir.resolve("eco.db");
        fill(url, null, null);
        try (var h = new Harness(dir)) {
            // The regex runs from SELECT to the last quote on the first line, which closes the
            // query, so the section's query becomes a DELETE.
            String notSelect = PLAYERS.replaceFirst("SELECT .*\"", "DELETE FROM players\"");
            // Exit code 1 with a PROBLEM line. The later import still finds Alex, which shows the
            // DELETE never ran.
            assertEquals(1, h.run(h.plan("source: {type: sqlite, url: \"" + url + "\"}\nimport:\n" + notSelect)));
            assertTrue(h.out.contains("PROBLEM: Only SELECT queries are allowed: the importer never changes the source"), h.out);
            // Replacing eco with none points the URL at a database file that fill never created.
            assertEquals(1, h.run(h.plan("source: {type: sqlite, url: \"" + url.replace("eco", "none") + "\"}\nimport:\n" + SHOPS)));
            assertTrue(h.out.contains("PROBLEM: Cannot open sqlite " + url.replace("eco", "none")) && h.out.contains(". Check the path in source.url.\n"), h.out);
            importsTablesAndQueries(h, "source: {type: sqlite, url: \"" + url + "\"}\n");
            // The run's output names the JDBC driver class it read with.
            assertTrue(h.out.contains("  reading with org.sqlite.JDBC"), h.out);
        }
    }

    @Test
    void h2() throws Exception {
        // An H2 file URL carries no file extension. The error hint checked below refers to the
        // .mv.db ending.
        String url = "jdbc:h2:file:" + dir.resolve("eco");
        fill(url, "sa", "");
        try (var h = new Harness(dir)) {
            // Appending 2 names a database that fill never created, and the run must fail with the
            // path hint.
            assertEquals(1, h.run(h.plan("source: {type: h2, url: \"" + url + "2\", user: sa}\nimport:\n" + SHOPS)));
            assertTrue(h.out.contains(". Check the path in source.url (without the .mv.db ending)."), h.out);
            importsTablesAndQueries(h, "source: {type: h2, url: \"" + url + "\", user: sa}\n");
        }
    }

    /** A MySQL server: .ci/run starts MariaDB and names it in MYSQL_URL, MYSQL_USER and MYSQL_PASSWORD. */
    @Test
    void mysql() throws Exception {
        String url = System.getenv("MYSQL_URL");
        // The test is skipped, not failed, when no MySQL server is configured.
        assumeTrue(url != null, "MYSQL_URL is not set");
        fill(url, System.getenv("MYSQL_USER"), System.getenv("MYSQL_PASSWORD"));
        try (var h = new Harness(dir)) {
            // The password is quoted in the YAML so it stays one string even with special
            // characters. The user is written bare.
            importsTablesAndQueries(h, "source: {type: mysql, url: \"" + url + "\", user: " + System.getenv("MYSQL_USER")
                    + ", password: \"" + System.getenv("MYSQL_PASSWORD") + "\"}\n");
        }
    }

    @Test
    void mongodb() throws Exception {
        // An in-memory MongoDB bound to a free port, which is read back for the connection URL.
        var server = new MongoServer(new MemoryBackend());
        int port = server.bind().getPort();
        // A generated ObjectId, kept so the stored id can be compared with its hex text.
        var shop = new ObjectId();
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port); var h = new Harness(dir)) {
            var db = client.getDatabase("plugin");
            // Player ids are Binary subtype 4 holding the 16 UUID bytes from Convert.uuidBytes, so
            // the importer must read a binary _id as a player key.
            db.getCollection("players").insertMany(List.of(
                    new Document("_id", new Binary((byte) 4, Convert.uuidBytes(ALEX, null)))
                            .append("active", true).append("stats", new Document("kills", 42)),
                    new Document("_id", new Binary((byte) 4, Convert.uuidBytes(STEVE, null)))
                            .append("active", false).append("stats", new Document("kills", 3))));
            db.getCollection("shops").insertOne(new Document("_id", shop).append("item", new Document("type", "BREAD")));
            // The filter keeps only the active player, Alex. The dotted names stats.kills and
            // item.type reach into nested documents.
            Path plan = h.plan("source: {type: mongodb, url: \"mongodb://127.0.0.1:" + port + "/plugin\"}\nimport:\n"
                    + "  - from: {collection: players, filter: {active: true}}\n    into: survival.players\n"
                    + "    key: {from: _id}\n    fields: {kills: {from: stats.kills}}\n"
                    + "  - from: {collection: shops}\n    into: survival.shops\n    key: {from: _id}\n"
                    + "    fields: {item: {from: item.type}}\n");
            assertEquals(0, h.run(plan, "--apply"), h.out);
            ImportRecord alex = h.fennemex.records("survival.players").get(0);
            assertEquals(1, h.fennemex.records("survival.players").size());
            assertEquals(ALEX, Importer.uuidString(alex.getPlayer().toByteArray()));
            assertEquals(42, alex.getFieldsOrThrow("kills").getIntValue());
            ImportRecord bread = h.fennemex.records("survival.shops").get(0);
            // An ObjectId key becomes a text id holding its hex string.
            assertEquals(shop.toHexString(), bread.getId());
            assertEquals("BREAD", bread.getFieldsOrThrow("item").getStringValue());
        } finally {
            // In finally, so the server stops even when an assertion fails. The client and harness
            // are closed first by the try.
            server.shutdownNow();
        }
    }
}
