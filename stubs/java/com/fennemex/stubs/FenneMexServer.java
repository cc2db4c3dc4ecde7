// Stand-in for a FenneMex data server, for the tests and for trying the importer. It implements the
// DataService calls the importer makes, for real but in memory: collections from a YAML file, a
// bearer token, listing, scan, and bulk imports (begin, records, commit or abort).
package com.fennemex.stubs;

import com.fennemex.proto.v1.AbortBulkImportRequest;
import com.fennemex.proto.v1.AbortBulkImportResponse;
import com.fennemex.proto.v1.ApplyOutcome;
import com.fennemex.proto.v1.BeginBulkImportRequest;
import com.fennemex.proto.v1.BeginBulkImportResponse;
import com.fennemex.proto.v1.BulkImportRequest;
import com.fennemex.proto.v1.BulkImportResponse;
import com.fennemex.proto.v1.Collection;
import com.fennemex.proto.v1.CollectionKind;
import com.fennemex.proto.v1.CommitBulkImportRequest;
import com.fennemex.proto.v1.CommitBulkImportResponse;
import com.fennemex.proto.v1.DataServiceGrpc;
import com.fennemex.proto.v1.Field;
import com.fennemex.proto.v1.FieldType;
import com.fennemex.proto.v1.ImportError;
import com.fennemex.proto.v1.ImportRecord;
import com.fennemex.proto.v1.ListCollectionsRequest;
import com.fennemex.proto.v1.ListCollectionsResponse;
import com.fennemex.proto.v1.ScanRequest;
import com.fennemex.proto.v1.ScanResponse;
import com.fennemex.proto.v1.Schema;
import com.google.protobuf.ByteString;

import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.yaml.snakeyaml.Yaml;

public final class FenneMexServer extends DataServiceGrpc.DataServiceImplBase implements AutoCloseable {

    private static final Metadata.Key<String> REASON =
            Metadata.Key.of("fennemex-error-reason", Metadata.ASCII_STRING_MARSHALLER);
    private static final Metadata.Key<String> AUTHORIZATION =
            Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    private record Staged(Collection collection, List<ImportRecord> records) { }

    /** By "namespace.name". */
    private final Map<String, Collection> collections = new LinkedHashMap<>();
    private final Map<String, Map<Object, ImportRecord>> stored = new HashMap<>();
    private final Map<String, Staged> imports = new HashMap<>();
    private final Set<ByteString> online = new HashSet<>();
    private final Server server;

    /** Starts on 127.0.0.1:port (0 for a free one); the players in online are on a server now. */
    public FenneMexServer(int port, String token, Path collectionsFile, List<UUID> online) throws IOException {
        try (Reader in = Files.newBufferedReader(collectionsFile)) {
            Map<String, Map<String, Object>> file = new Yaml().load(in);
            file.forEach((into, c) -> {
                @SuppressWarnings("unchecked") var fields = (Map<String, String>) c.get("fields");
                var schema = Schema.newBuilder();
                fields.forEach((name, type) -> schema.addFields(Field.newBuilder().setName(name)
                        .setType(FieldType.valueOf("FIELD_TYPE_" + type.toUpperCase(Locale.ROOT)))));
                collections.put(into, Collection.newBuilder()
                        .setNamespace(into.substring(0, into.indexOf('.'))).setName(into.substring(into.indexOf('.') + 1))
                        .setKind(CollectionKind.valueOf("COLLECTION_KIND_" + c.get("kind").toString().toUpperCase(Locale.ROOT)))
                        .setSchema(schema).build());
                stored.put(into, new LinkedHashMap<>());
            });
        }
        for (UUID u : online) this.online.add(uuid(u));
        ServerInterceptor auth = new ServerInterceptor() {
            @Override
            public <Q, R> ServerCall.Listener<Q> interceptCall(ServerCall<Q, R> call, Metadata headers,
                                                               ServerCallHandler<Q, R> next) {
                if (("Bearer " + token).equals(headers.get(AUTHORIZATION))) return next.startCall(call, headers);
                call.close(Status.UNAUTHENTICATED.withDescription("unknown token"), new Metadata());
                return new ServerCall.Listener<>() { };
            }
        };
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port))
                .maxInboundMessageSize(16 * 1024 * 1024)
                .addService(ServerInterceptors.intercept(this, auth)).build().start();
    }

    public int port() {
        return server.getPort();
    }

    /** The committed records of "namespace.name", in the order they were imported. */
    public synchronized List<ImportRecord> records(String into) {
        return List.copyOf(stored.get(into).values());
    }

    @Override
    public synchronized void listCollections(ListCollectionsRequest req, StreamObserver<ListCollectionsResponse> out) {
        var res = ListCollectionsResponse.newBuilder();
        for (Collection c : collections.values()) {
            if (req.getNamespace().isEmpty() || req.getNamespace().equals(c.getNamespace())) res.addCollections(c);
        }
        reply(out, res.build());
    }

    @Override
    public synchronized void scan(ScanRequest req, StreamObserver<ScanResponse> out) {
        var records = stored.get(req.getNamespace() + "." + req.getCollection());
        if (records == null) {
            out.onError(Status.NOT_FOUND.withDescription("no such collection").asRuntimeException());
            return;
        }
        reply(out, ScanResponse.newBuilder().addAllRecords(records.values().stream()
                .limit(req.getPageSize() > 0 ? req.getPageSize() : Long.MAX_VALUE).toList()).build());
    }

    @Override
    public synchronized void beginBulkImport(BeginBulkImportRequest req, StreamObserver<BeginBulkImportResponse> out) {
        String into = req.getNamespace() + "." + req.getCollection();
        if (!collections.containsKey(into)) {
            out.onError(Status.NOT_FOUND.withDescription("no collection " + into).asRuntimeException());
        } else if (!stored.get(into).isEmpty()) {
            out.onError(failed(into + " has records", "COLLECTION_NOT_EMPTY"));
        } else {
            String id = UUID.randomUUID().toString();
            imports.put(id, new Staged(collections.get(into), new ArrayList<>()));
            reply(out, BeginBulkImportResponse.newBuilder().setImportId(id).build());
        }
    }

    @Override
    public synchronized void bulkImport(BulkImportRequest req, StreamObserver<BulkImportResponse> out) {
        Staged staged = imports.get(req.getImportId());
        if (staged == null) {
            out.onError(Status.NOT_FOUND.withDescription("no import " + req.getImportId()).asRuntimeException());
            return;
        }
        for (ImportRecord r : req.getRecordsList()) {
            if (r.hasPlayer() && online.contains(r.getPlayer())) {
                out.onError(failed("a player is online", "PLAYER_ONLINE"));
                return;
            }
        }
        var res = BulkImportResponse.newBuilder();
        for (ImportRecord r : req.getRecordsList()) {
            ImportError error = check(staged.collection(), r);
            if (error == null) staged.records().add(r);
            res.addResults(error == null ? ApplyOutcome.getDefaultInstance() : ApplyOutcome.newBuilder().setError(error).build());
        }
        reply(out, res.build());
    }

    @Override
    public synchronized void commitBulkImport(CommitBulkImportRequest req, StreamObserver<CommitBulkImportResponse> out) {
        Staged staged = imports.remove(req.getImportId());
        if (staged == null) {
            out.onError(Status.NOT_FOUND.withDescription("no import " + req.getImportId()).asRuntimeException());
            return;
        }
        String into = staged.collection().getNamespace() + "." + staged.collection().getName();
        for (ImportRecord r : staged.records()) stored.get(into).put(r.hasPlayer() ? r.getPlayer() : r.getId(), r);
        System.out.println("committed " + staged.records().size() + " records into " + into);
        reply(out, CommitBulkImportResponse.newBuilder().setImported(staged.records().size()).build());
    }

    @Override
    public synchronized void abortBulkImport(AbortBulkImportRequest req, StreamObserver<AbortBulkImportResponse> out) {
        Staged staged = imports.remove(req.getImportId());
        if (staged != null) {
            System.out.println("aborted the import into " + staged.collection().getNamespace() + "." + staged.collection().getName());
        }
        reply(out, AbortBulkImportResponse.getDefaultInstance());
    }

    /** Null when the record fits the collection: the key's kind, every field known and of its type. */
    private static ImportError check(Collection c, ImportRecord r) {
        boolean player = c.getKind() == CollectionKind.COLLECTION_KIND_PLAYER;
        if (player ? !r.hasPlayer() || r.getPlayer().size() != 16 : !r.hasId()) {
            return error(player ? "a player collection is keyed by a 16-byte UUID" : "a global collection is keyed by a text id", "WRONG_KEY");
        }
        for (var f : r.getFieldsMap().entrySet()) {
            FieldType type = c.getSchema().getFieldsList().stream().filter(s -> s.getName().equals(f.getKey()))
                    .map(Field::getType).findFirst().orElse(null);
            if (type == null) return error("no field " + f.getKey(), "UNKNOWN_FIELD");
            // FIELD_TYPE_INT holds an INT_VALUE, and so on.
            if (!f.getValue().getKindCase().name().equals(type.name().substring("FIELD_TYPE_".length()) + "_VALUE")) {
                return error(f.getKey() + " holds " + type + ", not " + f.getValue().getKindCase(), "WRONG_TYPE");
            }
        }
        return null;
    }

    private static ImportError error(String message, String reason) {
        return ImportError.newBuilder().setMessage(message).setReason(reason).build();
    }

    private static StatusRuntimeException failed(String message, String reason) {
        var trailers = new Metadata();
        trailers.put(REASON, reason);
        return Status.FAILED_PRECONDITION.withDescription(message).asRuntimeException(trailers);
    }

    private static <T> void reply(StreamObserver<T> out, T response) {
        out.onNext(response);
        out.onCompleted();
    }

    private static ByteString uuid(UUID u) {
        return ByteString.copyFrom(ByteBuffer.allocate(16).putLong(u.getMostSignificantBits())
                .putLong(u.getLeastSignificantBits()).array());
    }

    @Override
    public void close() {
        server.shutdownNow();
    }

    /** --port 7000 --token TOKEN [--collections stubs/collections.yml] [--online UUID,UUID] */
    public static void main(String[] args) throws Exception {
        var opts = new HashMap<String, String>();
        for (int i = 0; i + 1 < args.length; i += 2) opts.put(args[i], args[i + 1]);
        if (!opts.containsKey("--token")) {
            System.err.println("Usage: FenneMexServer --port 7000 --token TOKEN [--collections stubs/collections.yml] [--online UUID,UUID]");
            System.exit(2);
        }
        var online = new ArrayList<UUID>();
        for (String u : opts.getOrDefault("--online", "").split(",")) if (!u.isBlank()) online.add(UUID.fromString(u.strip()));
        var fennemex = new FenneMexServer(Integer.parseInt(opts.getOrDefault("--port", "7000")), opts.get("--token"),
                Path.of(opts.getOrDefault("--collections", "stubs/collections.yml")), online);
        System.out.println("FenneMex stand-in listening on 127.0.0.1:" + fennemex.port());
        fennemex.server.awaitTermination();
    }
}
