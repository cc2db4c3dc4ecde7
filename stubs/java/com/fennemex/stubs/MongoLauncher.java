// Starts an in-memory MongoDB (mongo-java-server with its memory backend) for trying a mongodb plan,
// after loading documents from JSON files, one document a line, into collections.
package com.fennemex.stubs;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.Document;

/**
 * Arguments are read in pairs, so a lone trailing flag is ignored; the port is taken before
 * binding, so flags may come in any order, and after loading main blocks forever.
 */
public final class MongoLauncher {
    private MongoLauncher() { }

    /** --port 27017 [--load database.collection=file.jsonl]... */
    public static void main(String[] args) throws Exception {
        int port = 27017;
        var server = new MongoServer(new MemoryBackend());
        for (int i = 0; i + 1 < args.length; i += 2) if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
        server.bind("127.0.0.1", port);
        // The client writes {"$uuid": ...} as a standard UUID.
        try (MongoClient client = MongoClients.create("mongodb://127.0.0.1:" + port + "/?uuidRepresentation=standard")) {
            for (int i = 0; i + 1 < args.length; i += 2) {
                if (!args[i].equals("--load")) continue;
                String into = args[i + 1].substring(0, args[i + 1].indexOf('='));
                var collection = client.getDatabase(into.substring(0, into.indexOf('.')))
                        .getCollection(into.substring(into.indexOf('.') + 1));
                long n = 0;
                for (String line : Files.readAllLines(Path.of(args[i + 1].substring(into.length() + 1)))) {
                    if (line.isBlank()) continue;
                    collection.insertOne(Document.parse(line));
                    n++;
                }
                System.out.println("loaded " + n + " documents into " + into);
            }
        } catch (Exception e) {
            // The server's threads would keep the launcher running.
            server.shutdownNow();
            throw e;
        }
        System.out.println("MongoDB stand-in at mongodb://127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
