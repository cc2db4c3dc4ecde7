/*
 * Connects to a FenneMex server over gRPC and runs the steps of a bulk import: look up a
 * collection, check that it is empty, begin an import to get an id, send batches of records under
 * that id, then commit or abort. Every call goes through one blocking stub that sends the bearer
 * token, and each call gets its own deadline from stub(seconds). A gRPC failure becomes an
 * ImportException through failure, except in abort, which swallows it. close shuts the channel
 * down, so no call works afterwards.
 */
package com.fennemex.importer;

import com.fennemex.proto.v1.AbortBulkImportRequest;
import com.fennemex.proto.v1.ApplyOutcome;
import com.fennemex.proto.v1.BeginBulkImportRequest;
import com.fennemex.proto.v1.BulkImportRequest;
import com.fennemex.proto.v1.Collection;
import com.fennemex.proto.v1.CommitBulkImportRequest;
import com.fennemex.proto.v1.DataServiceGrpc;
import com.fennemex.proto.v1.ImportRecord;
import com.fennemex.proto.v1.ListCollectionsRequest;
import com.fennemex.proto.v1.ScanRequest;

import io.grpc.ManagedChannel;
import io.grpc.Metadata;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder;
import io.grpc.stub.MetadataUtils;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The running FenneMex the rows go into, reached over gRPC.
 */
final class FenneMexTarget implements AutoCloseable {

    /**
     * Trailer key read from a failed call; its value picks the special hints in failure.
     */
    private static final Metadata.Key<String> REASON =
            Metadata.Key.of("fennemex-error-reason", Metadata.ASCII_STRING_MARSHALLER);

    private final Plan.Target target;
    private final ManagedChannel channel;
    private final DataServiceGrpc.DataServiceBlockingStub data;

    FenneMexTarget(Plan.Target target) {
        this.target = target;
        // Responses may be up to 16 * 1024 * 1024 = 16,777,216 bytes, which covers large
        // listCollections or bulkImport result lists.
        NettyChannelBuilder builder = NettyChannelBuilder.forAddress(target.host(), target.port())
                .maxInboundMessageSize(16 * 1024 * 1024);
        if (target.tls()) builder.useTransportSecurity(); else builder.usePlaintext();
        this.channel = builder.build();
        Metadata headers = new Metadata();
        // Built once and attached to every call by the interceptor below, so all requests carry
        // the same "Bearer " + token header.
        headers.put(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER),
                "Bearer " + target.token());
        this.data = DataServiceGrpc.newBlockingStub(channel)
                .withInterceptors(MetadataUtils.newAttachHeadersInterceptor(headers));
    }

    /**
     * withDeadlineAfter returns a new stub, so data itself never holds a deadline and each call's
     * clock starts when this is called, just before the request.
     */
    private DataServiceGrpc.DataServiceBlockingStub stub(int seconds) {
        return data.withDeadlineAfter(seconds, TimeUnit.SECONDS);
    }

    /** The collection, or null if it does not exist yet. */
    Collection collection(String namespace, String collection) throws ImportException {
        try {
            // The request already names the namespace, yet each entry's namespace and name are
            // still compared; the first match is returned.
            for (Collection c : stub(30).listCollections(ListCollectionsRequest.newBuilder()
                    .setNamespace(namespace).build()).getCollectionsList()) {
                if (c.getNamespace().equals(namespace) && c.getName().equals(collection)) return c;
            }
            return null;
        } catch (StatusRuntimeException e) {
            throw failure("list the collections", e);
        }
    }

    /** True when the collection holds no records. */
    boolean isEmpty(String namespace, String collection) throws ImportException {
        try {
            // A page size of 1 is enough, since only whether at least one record comes back
            // matters.
            return stub(30).scan(ScanRequest.newBuilder()
                    .setNamespace(namespace).setCollection(collection).setPageSize(1).build())
                    .getRecordsCount() == 0;
        } catch (StatusRuntimeException e) {
            throw failure("read " + namespace + "." + collection, e);
        }
    }

    String begin(String namespace, String collection) throws ImportException {
        try {
            return stub(60).beginBulkImport(BeginBulkImportRequest.newBuilder()
                    .setNamespace(namespace).setCollection(collection).build()).getImportId();
        } catch (StatusRuntimeException e) {
            throw failure("start the import into " + namespace + "." + collection, e);
        }
    }

    List<ApplyOutcome> add(String importId, List<ImportRecord> records) throws ImportException {
        try {
            // A 300-second deadline covers one whole batch; the results list is returned as the
            // server sends it.
            return stub(300).bulkImport(BulkImportRequest.newBuilder()
                    .setImportId(importId).addAllRecords(records).build()).getResultsList();
        } catch (StatusRuntimeException e) {
            throw failure("send records", e);
        }
    }

    long commit(String importId) throws ImportException {
        try {
            // Commit gets the longest deadline, an hour, and returns the number of records the
            // server reports as imported.
            return stub(3600).commitBulkImport(CommitBulkImportRequest.newBuilder()
                    .setImportId(importId).build()).getImported();
        } catch (StatusRuntimeException e) {
            throw failure("store the import", e);
        }
    }

    /** Best effort: a failed abort must not hide the error that caused it. */
    void abort(String importId) {
        try {
            // The error is dropped so the caller can still report the failure that led to the
            // abort.
            stub(60).abortBulkImport(AbortBulkImportRequest.newBuilder().setImportId(importId).build());
        } catch (StatusRuntimeException ignored) { }
    }

    private ImportException failure(String what, StatusRuntimeException e) {
        Status status = e.getStatus();
        // Trailers may be absent; reason then stays null and only the status-code hint applies.
        String reason = e.getTrailers() == null ? null : e.getTrailers().get(REASON);
        String hint = switch (status.getCode()) {
            case UNAVAILABLE, DEADLINE_EXCEEDED ->
                    " Is FenneMex running at " + target.host() + ":" + target.port() + "?";
            case UNAUTHENTICATED -> " The token is not valid.";
            case PERMISSION_DENIED ->
                    " The token may not do this; use one that may write every field of the collection,"
                            + " for example the admin token.";
            default -> "";
        };
        // A known reason replaces the status-code hint, e.g. PERMISSION_DENIED with reason
        // PLAYER_ONLINE shows only the player hint.
        if ("PLAYER_ONLINE".equals(reason)) {
            hint = " Some of the players are online on a server right now. Stop the Minecraft servers"
                    + " (or wait until those players have left), then run the import again. Nothing was stored.";
        } else if ("COLLECTION_NOT_EMPTY".equals(reason)) {
            hint = " A bulk import only loads an empty collection, so nothing already there can be overwritten.";
        }
        // For example: "Could not send records: UNAVAILABLE (io exception). Is FenneMex running at
        // db:7000?"
        return new ImportException("Could not " + what + ": " + status.getCode()
                + (status.getDescription() != null ? " (" + status.getDescription() + ")" : "") + "." + hint, e);
    }

    @Override
    public void close() {
        // shutdownNow cancels calls still running; the wait is capped at five seconds, and an
        // interrupt is passed on by setting the thread's flag again.
        channel.shutdownNow();
        try {
            channel.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
