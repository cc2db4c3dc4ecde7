/*
 * Reads rows from one MongoDB collection: the constructor builds a client from the source URL,
 * with optional credentials and a 15-second server selection timeout, and forEach streams the
 * documents that match the plan's filter to the consumer one by one. Each document becomes a Row
 * whose values are resolved by RowSource.path and whose where() names it by _id or position. Mongo
 * errors are turned into ImportException with the source described; close releases the client.
 */
package com.fennemex.importer;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import java.util.concurrent.TimeUnit;

import org.bson.Document;

/**
 * Reads the rows of a MongoDB collection directly.
 */
final class MongoSource implements RowSource {

    private final Plan.Source source;
    private final Plan.From from;
    private final MongoClient client;

    MongoSource(Plan.Source source, Plan.From from) throws ImportException {
        this.source = source;
        this.from = from;
        try {
            ConnectionString cs = new ConnectionString(source.url());
            MongoClientSettings.Builder builder = MongoClientSettings.builder()
                    .applyConnectionString(cs)
                    .applyToClusterSettings(b -> b.serverSelectionTimeout(15, TimeUnit.SECONDS));
            if (source.user() != null) {
                // The authentication database comes from the URL's credentials when it has them,
                // otherwise "admin".
                String authDb = cs.getCredential() != null ? cs.getCredential().getSource() : "admin";
                // A user without a password gets an empty password rather than failing here.
                builder.credential(MongoCredential.createCredential(source.user(), authDb,
                        source.password() == null ? new char[0] : source.password().toCharArray()));
            }
            this.client = MongoClients.create(builder.build());
        } catch (IllegalArgumentException | MongoException e) {
            throw new ImportException("Cannot connect to " + source.describe() + ": " + e.getMessage(), e);
        }
    }

    private MongoDatabase database() throws ImportException {
        // The plan's database wins over the one in the URL; with neither, reading fails, but only
        // once forEach runs, not in the constructor.
        String name = source.database() != null
                ? source.database()
                : new ConnectionString(source.url()).getDatabase();
        if (name == null) {
            throw new ImportException("source.database: name the MongoDB database"
                    + " (or put it in the URL: mongodb://host/database)");
        }
        return client.getDatabase(name);
    }

    @Override
    public void forEach(RowConsumer consumer) throws ImportException {
        try {
            // No filter means an empty Document, which matches every document in the collection.
            Document filter = from.filter() == null ? new Document() : new Document(from.filter());
            // Documents are fetched 1000 at a time from the server while the cursor is walked.
            var cursor = database().getCollection(from.collection()).find(filter).batchSize(1000);
            long count = 0;
            // try-with-resources closes the cursor even when the consumer throws partway through.
            try (var it = cursor.iterator()) {
                while (it.hasNext()) {
                    Document doc = it.next();
                    // The counter is 1-based; final copies let the anonymous Row capture this
                    // document's values.
                    final long row = ++count;
                    final Object id = doc.get("_id");
                    consumer.accept(new Row() {
                        @Override public Object get(String p) { return RowSource.path(doc, p); }
                        @Override public String where() {
                            // For example "document 42" when _id is 42, or "document #3" for the
                            // third document if it has no _id.
                            return "document " + (id != null ? id : "#" + row);
                        }
                    });
                }
            }
        } catch (MongoException e) {
            throw new ImportException("Cannot read collection " + from.collection()
                    + " from " + source.describe() + ": " + e.getMessage(), e);
        }
    }

    @Override public void close() { client.close(); }
}
