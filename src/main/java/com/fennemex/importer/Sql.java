/*
 * Decides whether a plan's query text is one SELECT statement. isSelect copies the text, writing
 * one space in place of each quoted string, line comment or block comment. It then checks that
 * what remains has no semicolon apart from an optional last one and begins with the word select.
 */
package com.fennemex.importer;

import java.util.regex.Pattern;

/** What the importer allows a plan's query to be. */
final class Sql {
    private Sql() { }

    private static final Pattern SELECT = Pattern.compile("(?is)\\s*select\\b.*");

    /**
     * True for a single SELECT statement. Quoted text and comments are blanked first, so a
     * semicolon or keyword inside them counts for nothing; one trailing semicolon is allowed.
     */
    static boolean isSelect(String sql) {
        var code = new StringBuilder(sql.length());
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            int end;
            if (c == '\'' || c == '"' || c == '`') {
                // A doubled quote is an escaped one and keeps the text open. A backslash escapes
                // nothing, as in SQLite; for MySQL that only errs towards refusing.
                end = i + 1;
                // The loop stops at a quote character that is not followed by another of the same
                // kind. For 'it''s' the doubled pair is stepped over two at a time, and end lands
                // on the final quote.
                while (end < sql.length() && (sql.charAt(end) != c
                        || (end + 1 < sql.length() && sql.charAt(end + 1) == c))) {
                    end += sql.charAt(end) == c ? 2 : 1;
                }
            } else if (sql.startsWith("--", i)) {
                // A line comment ends at its newline, which is blanked with it; with no newline,
                // indexOf gives -1 and the comment runs to the end.
                end = sql.indexOf('\n', i);
            } else if (sql.startsWith("/*", i)) {
                end = sql.indexOf("*/", i + 2);
                if (end >= 0) end++;
            } else {
                code.append(c);
                continue;
            }
            // Unclosed quotes and comments run to the end.
            if (end < 0 || end >= sql.length()) end = sql.length() - 1;
            code.append(' ');
            // The loop's i++ then resumes right after end.
            i = end;
        }
        String s = code.toString().strip();
        if (s.endsWith(";")) s = s.substring(0, s.length() - 1);
        // "select 1; drop t" keeps its inner semicolon and is refused. The \b in SELECT refuses
        // words that only begin with select, such as "selected".
        return s.indexOf(';') < 0 && SELECT.matcher(s).matches();
    }
}
