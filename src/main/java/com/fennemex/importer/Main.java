/*
 * Command-line front end: parses the arguments, loads the plan with the environment, runs an
 * Importer against a FenneMexTarget, prints the report and writes it to a file. run returns the
 * exit code instead of exiting: 0 when the outcome is ok, 1 when the plan is invalid or the
 * outcome is not ok, 2 for a usage error. Taking streams, environment and drivers as parameters
 * lets main only pass in the System ones.
 */
package com.fennemex.importer;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Command-line entry point. Reads a plan, checks it, and - with {@code --apply} - imports.
 */
public final class Main {
    private Main() { }

    public static void main(String[] args) {
        System.exit(run(args, System.out, System.err, System.getenv(), Drivers.standard(System.out)));
    }

    /** {@code drivers} supplies the database drivers the sources are read with. */
    static int run(String[] args, PrintStream out, PrintStream err,
                   Map<String, String> env, Drivers drivers) {
        Path planFile = null;
        boolean apply = false;
        boolean allowSkips = false;
        Path reportFile = null;

        // Exactly one argument not starting with "-" is taken as the plan file; a second one is an
        // error.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--apply" -> apply = true;
                case "--allow-skips" -> allowSkips = true;
                case "--report" -> {
                    // ++i moves onto the file name; if --report was the last argument there is
                    // none.
                    if (++i == args.length) return usage(err, "--report needs a file name");
                    reportFile = Path.of(args[i]);
                }
                // Help prints to out and exits 0, ignoring usage's return value of 2.
                case "-h", "--help" -> { usage(out, null); return 0; }
                default -> {
                    if (args[i].startsWith("-") || planFile != null) {
                        return usage(err, "unknown argument " + args[i]);
                    }
                    planFile = Path.of(args[i]);
                }
            }
        }
        if (planFile == null) return usage(err, "name the plan file");
        if (allowSkips && !apply) {
            return usage(err, "--allow-skips only goes with --apply");
        }

        Plan plan;
        try {
            plan = Plan.load(planFile, env);
        } catch (ImportException e) {
            err.println("The plan is not valid: " + e.getMessage());
            return 1;
        }

        Importer.Outcome outcome;
        // try-with-resources closes the gRPC channel as soon as the import finishes, before the
        // report is written.
        try (FenneMexTarget target = new FenneMexTarget(plan.fennemex())) {
            outcome = new Importer(plan, target, Importer.sources(drivers), out).run(apply, allowSkips);
        }

        out.println();
        out.print(outcome.report());
        // Writing the report can fail without changing the exit code, which still comes from the
        // outcome.
        Path report = reportFile != null ? reportFile : reportNextTo(planFile);
        try {
            Files.writeString(report, outcome.report(), StandardCharsets.UTF_8);
            out.println("The report is in " + report);
        } catch (IOException e) {
            err.println("Could not write the report to " + report + ": " + e.getMessage());
        }
        return outcome.ok() ? 0 : 1;
    }

    private static Path reportNextTo(Path plan) {
        String name = plan.getFileName().toString();
        // Strips only the last extension: "move.yml" gives "move-report.txt", "a.b.yml" gives
        // "a.b-report.txt", "plan" gives "plan-report.txt".
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        // toAbsolutePath makes getParent non-null for a bare file name such as "plan.yml".
        return plan.toAbsolutePath().getParent().resolve(base + "-report.txt");
    }

    private static int usage(PrintStream to, String problem) {
        if (problem != null) to.println(problem);
        to.println("Usage: java -jar fennemex-import.jar <plan.yml> [--apply [--allow-skips]] [--report <file>]");
        to.println("  Without --apply, a dry run: everything is checked and nothing is written.");
        to.println("  See docs/importing.md for how to write a plan.");
        return 2;
    }
}
