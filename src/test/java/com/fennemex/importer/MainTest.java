/*
 * Exercises Main.run as a command-line program, passing it in-memory output and error streams, a
 * fixed environment and the standard driver set, then checking the exit code and the text written.
 * Exit code 0 answers --help, 2 marks a misused argument line, and 1 marks a plan file that parses
 * but breaks a rule.
 */
package com.fennemex.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {
    @TempDir Path dir;
    /**
     * Both buffers serve every call, so run resets them first and each assertion sees only the
     * latest call's text.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();

    private int run(String... args) {
        out.reset();
        err.reset();
        var o = new PrintStream(out, true, StandardCharsets.UTF_8);
        // The environment map stands in for the process environment: plans that write "${TOKEN}"
        // resolve to "t", and any other variable counts as unset. The driver set gets the same
        // output stream as Main.
        return Main.run(args, o, new PrintStream(err, true, StandardCharsets.UTF_8), Map.of("TOKEN", "t"), Drivers.standard(o));
    }

    @Test
    void usage() {
        assertEquals(0, run("--help"));
        assertTrue(out.toString().contains("[--apply [--allow-skips]] [--report <file>]"), out.toString());
        // With no arguments at all, the reason and the usage go to standard error, not standard
        // output.
        assertEquals(2, run());
        assertTrue(err.toString().startsWith("name the plan file\nUsage:"), err.toString());
        assertEquals(2, run("plan.yml", "--dry"));
        assertTrue(err.toString().contains("unknown argument --dry"));
        assertEquals(2, run("plan.yml", "--allow-skips"));
        assertTrue(err.toString().contains("--allow-skips only goes with --apply"));
        // --report with no file after it is also an argument error.
        assertEquals(2, run("plan.yml", "--report"));
        // After the rejected --report call, standard output is still empty, so an argument error
        // writes only to standard error.
        assertEquals("", out.toString());
    }

    @Test
    void aPlanThatIsNotValidIsNamedWhereItStands() throws Exception {
        // Together these three pieces make a valid plan; each case below breaks exactly one of
        // them.
        String fennemex = "fennemex: {host: localhost, port: 7000, token: \"${TOKEN}\"}\n";
        String source = "source: {type: sqlite, url: \"jdbc:sqlite:x.db\"}\n";
        String section = "  - from: {table: t}\n    into: survival.players\n    key: {from: uuid}\n    fields: {kills: {from: k}}\n";
        // Each key is the start of the expected error, and each value is the plan that should
        // produce it. Sections are counted from 1, so appending a second section whose into lacks
        // a namespace gives import[2].
        Map<String, String> cases = Map.of(
                "source.url: missing", fennemex + "source: {type: sqlite}\nimport:\n" + section,
                "fennemex.token: the environment variable NOPE is not set",
                fennemex.replace("TOKEN", "NOPE") + source + "import:\n" + section,
                "import[2].into: write it as namespace.collection",
                fennemex + source + "import:\n" + section + section.replace("survival.players", "players"),
                "source.type: unknown type \"csv\"", fennemex + source.replace("sqlite", "csv") + "import:\n" + section,
                "import[1].from: a yaml source reads a file", fennemex + source.replace("sqlite", "yaml") + "import:\n" + section,
                "import[1].key.as: unknown \"name\"", fennemex + source + "import:\n" + section.replace("uuid}", "uuid, as: name}"),
                "import[1].fields.kills.as: unknown \"hours\"", fennemex + source + "import:\n" + section.replace("k}", "k, as: hours}"));
        // Every case overwrites the same plan.yml, so the map's unordered iteration does not
        // matter.
        for (var c : cases.entrySet()) {
            Path plan = dir.resolve("plan.yml");
            Files.writeString(plan, c.getValue());
            assertEquals(1, run(plan.toString()), c.getKey());
            assertTrue(err.toString().startsWith("The plan is not valid: " + c.getKey()), err.toString());
        }
    }
}
