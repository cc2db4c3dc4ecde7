/*
 * Wraps an in-process FenneMexServer and calls Main.run with captured streams, so tests can check
 * the exit code and printed text of whole runs. plan writes a plan whose fennemex section points
 * at that server. run executes it with env, which a test may swap between runs, and out and err
 * keep only the latest run's text.
 */
package com.fennemex.importer;

import com.fennemex.stubs.FenneMexServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Runs Main as the command line does, against the FenneMex stand-in started in-process. */
final class Harness implements AutoCloseable {
    static final Map<String, String> ENV = Map.of("FENNEMEX_TOKEN", "test-token");

    final FenneMexServer fennemex;
    final Path dir;
    Map<String, String> env = ENV;
    String out, err;

    Harness(Path dir, UUID... online) throws IOException {
        this.dir = dir;
        // The token given to the server matches the value ENV supplies for the plan's
        // ${FENNEMEX_TOKEN}; the UUIDs are passed on as given.
        fennemex = new FenneMexServer(0, "test-token", Path.of("stubs/collections.yml"), List.of(online));
    }

    /** Writes plan.yml: the fennemex part, pointing at the stand-in, then the text given. */
    Path plan(String sourceAndImports) throws IOException {
        // The token is written as ${FENNEMEX_TOKEN}, so every run also goes through Plan's
        // variable substitution with the current env.
        return Files.writeString(dir.resolve("plan.yml"), "fennemex: {host: 127.0.0.1, port: " + fennemex.port()
                + ", token: \"${FENNEMEX_TOKEN}\"}\n" + sourceAndImports);
    }

    /** Runs Main with the plan and args; out and err hold what it printed. */
    int run(Path plan, String... args) {
        var o = new ByteArrayOutputStream();
        var e = new ByteArrayOutputStream();
        var outStream = new PrintStream(o, true, StandardCharsets.UTF_8);
        String[] all = new String[args.length + 1];
        all[0] = plan.toString();
        System.arraycopy(args, 0, all, 1, args.length);
        // The plan path is always the first argument. The same out stream goes to
        // Drivers.standard, so its driver line lands in out.
        int code = Main.run(all, outStream, new PrintStream(e, true, StandardCharsets.UTF_8), env, Drivers.standard(outStream));
        out = o.toString(StandardCharsets.UTF_8);
        err = e.toString(StandardCharsets.UTF_8);
        return code;
    }

    @Override
    public void close() {
        fennemex.close();
    }
}
