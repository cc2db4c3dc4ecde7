/*
 * Parses a YAML plan file into immutable records: a Target for the FenneMex connection, a Source,
 * and one Import for each import: section. load reads the YAML, then resolve walks the whole tree
 * once, replacing ${NAME} from env and turning every map key into text, so the map, text and
 * optional helpers can cast safely afterwards. load then checks fennemex, source and the import
 * list in that order, and section validates each entry against the source type. The first problem
 * found ends loading with an ImportException whose message starts with a path such as
 * import[2].into.
 */
package com.fennemex.importer;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * What to import: the FenneMex to load into, the source to read, and one {@code import:} section
 * per collection. docs/importing.md describes the file.
 */
record Plan(Path file, Target fennemex, Source source, List<Import> imports) {

    /**
     * host and token are required by load, so neither is null; tls is true only when the plan says
     * true.
     */
    record Target(String host, int port, boolean tls, String token) { }

    enum SourceType { MONGODB, YAML, SQLITE, H2, MYSQL }

    /**
     * load always sets type and url; user, password and database stay null when the plan leaves
     * them out.
     */
    record Source(SourceType type, String url, String user, String password, String database) {
        /** For example "sqlite jdbc:sqlite:plugins/Economy/data.db". */
        String describe() {
            return type.name().toLowerCase(Locale.ROOT) + " " + url;
        }
    }

    /** Exactly the entries that fit the source type are set; the rest are null. */
    record From(String table, String query, String collection, Map<String, Object> filter, String file) {
        String describe() {
            // Checks table, query and collection in that order and falls back to file, which
            // section requires for a YAML source.
            if (table != null) return "table " + table;
            if (query != null) return "query \"" + query + "\"";
            if (collection != null) return "collection " + collection + (filter != null ? " " + filter : "");
            return "file " + file;
        }
    }

    enum KeyFormat { ID, UUID, OFFLINE_UUID }

    /** format is null when the plan leaves it to the collection's kind. */
    record Key(String from, KeyFormat format) { }

    /** as is null, "seconds", "millis" or "offline-uuid". */
    record Field(String from, String as) { }

    record Import(From from, String namespace, String collection, Key key, Map<String, Field> fields) {
        /**
         * namespace is the text before the first dot of into and collection the rest, so this
         * rebuilds the plan's into value.
         */
        String into() {
            return namespace + "." + collection;
        }
    }

    /**
     * Captures the text between ${ and the first }, which may be empty or hold any other
     * character; a $ with no brace after it is left as it is.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]*)}");

    /**
     * Reads and checks the plan. ${NAME} anywhere in a value is taken from env. A problem is an
     * ImportException that names where it stands, e.g. "import[2].into: ...".
     */
    static Plan load(Path file, Map<String, String> env) throws ImportException {
        // NoSuchFileException is caught before the wider IOException, so a wrong path gets its own
        // message; a YAML syntax error arrives as YAMLException.
        Object doc;
        try (Reader in = Files.newBufferedReader(file)) {
            doc = new Yaml().load(in);
        } catch (NoSuchFileException e) {
            throw new ImportException("there is no file " + file, e);
        } catch (IOException | YAMLException e) {
            throw new ImportException("cannot read " + file + ": " + e.getMessage(), e);
        }
        // resolve runs before any check, so a variable missing from env is reported even in a part
        // no later check reads. An empty file loads as null and fails here as "the plan: missing".
        var root = map(resolve(doc, "", env), "the plan");

        var fm = map(root.get("fennemex"), "fennemex");
        int port;
        try {
            // text turns a YAML number into its text, so port: 7000 and port: "7000" both parse;
            // anything that is not a whole number within int range gets the hint message.
            port = Integer.parseInt(text(fm, "port", "fennemex"));
        } catch (NumberFormatException e) {
            throw new ImportException("fennemex.port: write the port number FenneMex listens on, e.g. 7000");
        }
        // An absent tls means false. Otherwise a YAML boolean or the exact text true or false is
        // accepted, and any other value, a different case included, is refused.
        String tls = fm.get("tls") == null ? "false" : text(fm, "tls", "fennemex");
        if (!tls.equals("true") && !tls.equals("false")) {
            throw new ImportException("fennemex.tls: write true or false");
        }
        var target = new Target(text(fm, "host", "fennemex"), port, tls.equals("true"), text(fm, "token", "fennemex"));

        var sm = map(root.get("source"), "source");
        SourceType type;
        try {
            // Upper-casing makes the match case-insensitive. An unknown name makes valueOf throw,
            // and that becomes a message listing the accepted types.
            type = SourceType.valueOf(text(sm, "type", "source").toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new ImportException("source.type: unknown type \"" + sm.get("type")
                    + "\"; use sqlite, h2, mysql, mongodb or yaml");
        }
        var source = new Source(type, text(sm, "url", "source"), optional(sm, "user", "source"),
                optional(sm, "password", "source"), optional(sm, "database", "source"));

        // A missing import entry, one that is not a list and an empty list all get the same
        // message.
        if (!(root.get("import") instanceof List<?> sections) || sections.isEmpty()) {
            throw new ImportException("import: list the sections to import, each starting with \"- from:\"");
        }
        var imports = new ArrayList<Import>();
        for (int i = 0; i < sections.size(); i++) {
            // Positions count from 1 in messages, so the second section is named import[2]. Each
            // section is checked against the source type parsed above.
            imports.add(section(map(sections.get(i), "import[" + (i + 1) + "]"), "import[" + (i + 1) + "]", type));
        }
        // List.copyOf makes the imports list unmodifiable, so a loaded Plan cannot gain or lose
        // sections.
        return new Plan(file, target, source, List.copyOf(imports));
    }

    private static Import section(Map<String, Object> m, String where, SourceType type) throws ImportException {
        // from must itself be a map; its keys are checked against the source type before any value
        // is read.
        var fm = map(m.get("from"), where + ".from");
        // Each source type reads its own kind of from; anything else in it is a mistake.
        List<String> allowed = switch (type) {
            case MONGODB -> List.of("collection", "filter");
            case YAML -> List.of("file");
            default -> List.of("table", "query");
        };
        // fits needs two things: no key outside the allowed list, and the required entry present.
        // For SQL sources the inequality is an exclusive or, so {table: t} and {query: q} pass,
        // while both or neither fail.
        boolean fits = allowed.containsAll(fm.keySet()) && switch (type) {
            case MONGODB -> fm.get("collection") != null;
            case YAML -> fm.get("file") != null;
            default -> (fm.get("table") == null) != (fm.get("query") == null);
        };
        if (!fits) {
            throw new ImportException(where + ".from: a " + type.name().toLowerCase(Locale.ROOT) + " source reads "
                    + switch (type) {
                        case MONGODB -> "a collection, with an optional filter: {collection: NAME}";
                        case YAML -> "a file or folder under source.url: {file: NAME}";
                        default -> "a table or a query, one of them: {table: NAME} or {query: SELECT ...}";
                    });
        }
        // optional gives null for the keys a type does not use, which keeps From's rule that only
        // the fitting entries are set. A filter is only allowed for MongoDB, and it must be a map.
        var from = new From(optional(fm, "table", where + ".from"), optional(fm, "query", where + ".from"),
                optional(fm, "collection", where + ".from"),
                fm.get("filter") == null ? null : map(fm.get("filter"), where + ".from.filter"),
                optional(fm, "file", where + ".from"));

        String into = text(m, "into", where);
        int dot = into.indexOf('.');
        // The first dot splits namespace from collection. A dot at the start or end, or no dot at
        // all (indexOf gives -1), is refused, while "a.b.c" passes with namespace a and collection
        // b.c.
        if (dot <= 0 || dot == into.length() - 1) {
            throw new ImportException(where + ".into: write it as namespace.collection");
        }

        var km = map(m.get("key"), where + ".key");
        String as = optional(km, "as", where + ".key");
        // A missing key.as leaves format null. The text is matched exactly, in lower case, so
        // "UUID" is refused.
        KeyFormat format = as == null ? null : switch (as) {
            case "id" -> KeyFormat.ID;
            case "uuid" -> KeyFormat.UUID;
            case "offline-uuid" -> KeyFormat.OFFLINE_UUID;
            default -> throw new ImportException(where + ".key.as: unknown \"" + as + "\"; use uuid, offline-uuid or id");
        };

        // LinkedHashMap keeps the fields in the plan's order. Each field must be a map with a from
        // and an optional as from the fixed list below.
        var fields = new LinkedHashMap<String, Field>();
        for (var e : map(m.get("fields"), where + ".fields").entrySet()) {
            String at = where + ".fields." + e.getKey();
            var f = map(e.getValue(), at);
            String fieldAs = optional(f, "as", at);
            if (fieldAs != null && !List.of("seconds", "millis", "offline-uuid").contains(fieldAs)) {
                throw new ImportException(at + ".as: unknown \"" + fieldAs + "\"; use seconds, millis or offline-uuid");
            }
            fields.put(e.getKey(), new Field(text(f, "from", at), fieldAs));
        }
        return new Import(from, into.substring(0, dot), into.substring(dot + 1),
                new Key(text(km, "from", where + ".key"), format), fields);
    }

    /** Replaces ${NAME} in every text value; keys become text, so nested maps are Map<String, Object>. */
    private static Object resolve(Object node, String where, Map<String, String> env) throws ImportException {
        // Each match is replaced by its env value in turn, and quoteReplacement keeps $ and \ in
        // the value literal. The matcher goes on scanning the original text, so a value that
        // itself holds ${X} is inserted unchanged.
        if (node instanceof String s) {
            Matcher m = VARIABLE.matcher(s);
            var out = new StringBuilder();
            while (m.find()) {
                String value = env.get(m.group(1));
                if (value == null) {
                    // where is the dotted path built below, e.g. fennemex.token, so the message
                    // shows which value needs the variable.
                    throw new ImportException(where + ": the environment variable " + m.group(1) + " is not set");
                }
                m.appendReplacement(out, Matcher.quoteReplacement(value));
            }
            return m.appendTail(out).toString();
        }
        // Keys of any YAML type become text through String.valueOf, so a numeric key 1 is stored
        // as "1"; if two keys give the same text, the later one replaces the earlier.
        if (node instanceof Map<?, ?> map) {
            var out = new LinkedHashMap<String, Object>();
            for (var e : map.entrySet()) {
                String key = String.valueOf(e.getKey());
                out.put(key, resolve(e.getValue(), where.isEmpty() ? key : where + "." + key, env));
            }
            return out;
        }
        if (node instanceof List<?> list) {
            var out = new ArrayList<>();
            // List positions count from 1 in these paths, matching the import[n] names that load
            // uses.
            for (int i = 0; i < list.size(); i++) out.add(resolve(list.get(i), where + "[" + (i + 1) + "]", env));
            return out;
        }
        // Numbers, booleans, null and other scalars pass through unchanged, so later helpers see
        // their original types.
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object node, String where) throws ImportException {
        // null means the key was absent or empty in the YAML. A list or a single value where a map
        // is needed is refused with the form to write.
        if (node == null) throw new ImportException(where + ": missing");
        if (!(node instanceof Map)) throw new ImportException(where + ": write it as entries (name: value)");
        // The unchecked cast holds because resolve has already made every key a String.
        return (Map<String, Object>) node;
    }

    private static String text(Map<String, Object> m, String name, String where) throws ImportException {
        // An absent required value gives "where.name: missing", e.g. "source.url: missing".
        String s = optional(m, name, where);
        if (s == null) throw new ImportException(where + "." + name + ": missing");
        return s;
    }

    private static String optional(Map<String, Object> m, String name, String where) throws ImportException {
        Object v = m.get(name);
        // Lists and maps are refused, so a value is never their toString; numbers and booleans
        // become their text, so true becomes "true".
        if (v instanceof Map || v instanceof List) {
            throw new ImportException(where + "." + name + ": write a single value");
        }
        return v == null ? null : String.valueOf(v);
    }
}
