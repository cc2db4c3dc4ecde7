/*
 * Reads YAML data from the file or folder named by from.file under source.url and hands each entry
 * to the consumer as a Row. The constructor fixes the path and fails early if it does not exist.
 * forEach then decides on each call whether the path is a folder, read file by file in sorted
 * order, or one file whose top-level map gives the rows. Every file is opened and closed inside
 * load, so no handle outlives a call and close has nothing to release.
 */
package com.fennemex.importer;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads a plugin's YAML data under source.url. A folder: each .yml file is one row, its _id the
 * file's name without the ending. A file: each entry of its top-level map is one row, its _id the
 * entry's key. Fields are dotted paths into the row's map.
 */
final class YamlSource implements RowSource {

    private final Path path;

    YamlSource(Plan.Source source, Plan.From from) throws ImportException {
        // Path.resolve puts from.file under source.url; an absolute from.file replaces source.url
        // instead.
        path = Path.of(source.url()).resolve(from.file());
        if (!Files.exists(path)) {
            throw new ImportException("Cannot read " + path + ": there is no such file or folder."
                    + " Check source.url and the section's from.file.");
        }
    }

    @Override
    public void forEach(RowConsumer consumer) throws ImportException {
        if (Files.isDirectory(path)) {
            List<Path> files;
            // Sorted, so the check and the load see the rows in the same order.
            try (var list = Files.list(path)) {
                // Only names ending in .yml count, so .yaml files are passed over; sorting uses
                // the paths' natural order.
                files = list.filter(f -> f.getFileName().toString().endsWith(".yml")).sorted().toList();
            } catch (IOException e) {
                throw new ImportException("Cannot list " + path + ": " + e.getMessage(), e);
            }
            for (Path f : files) {
                String name = f.getFileName().toString();
                // The id drops the .yml ending, so abc.yml gives the id abc; the row's where is
                // the full file name, which the report shows after a skip.
                consumer.accept(row(name.substring(0, name.length() - ".yml".length()), load(f), name));
            }
            return;
        }
        Object top = load(path);
        // An empty file loads as null and gives no rows rather than an error.
        if (top == null) return;
        if (!(top instanceof Map<?, ?> entries)) {
            throw new ImportException(path + " does not hold a map of entries: name a folder of files, or a file of entries");
        }
        for (var e : entries.entrySet()) {
            // Keys become text for _id. An entry whose value is not a map still arrives as a row,
            // with every column but _id null.
            consumer.accept(row(String.valueOf(e.getKey()), e.getValue(), "entry " + e.getKey()));
        }
    }

    private static Object load(Path file) throws ImportException {
        // Plugin data files can be far larger than SnakeYAML's default limit of 3 MB.
        var options = new LoaderOptions();
        // Raising the limit to the largest int leaves a file's size bounded only by memory.
        options.setCodePointLimit(Integer.MAX_VALUE);
        try (Reader in = Files.newBufferedReader(file)) {
            return new Yaml(options).load(in);
        } catch (IOException | YAMLException e) {
            throw new ImportException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    private static Row row(String id, Object data, String where) {
        return new Row() {
            @Override
            public Object get(String column) {
                // _id is answered from the file name or entry key before the data is looked at, so
                // a data field named _id is never read.
                if (column.equals("_id")) return id;
                // Other columns are dotted paths into the row's map; a missing step, or data that
                // is not a map, gives null.
                return data instanceof Map<?, ?> m ? RowSource.path(m, column) : null;
            }

            @Override
            public String where() {
                return where;
            }
        };
    }

    @Override
    public void close() { }
}
