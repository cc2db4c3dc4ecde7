/*
 * Checks that Sql.isSelect passes exactly one SELECT statement, allowing semicolons inside
 * comments or quotes and one trailing semicolon, and refuses other statements, a second statement,
 * and a statement hidden behind a comment.
 */
package com.fennemex.importer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SqlTest {
    @Test
    void onlyOneSelectPasses() {
        assertTrue(Sql.isSelect("SELECT * FROM balances"));
        assertTrue(Sql.isSelect("  select uuid, money -- the ; here is a comment\n from balances;"));
        assertTrue(Sql.isSelect("SELECT 'a;b', \"it''s\" FROM t"));
        assertFalse(Sql.isSelect("UPDATE balances SET money = 0"));
        assertFalse(Sql.isSelect("SELECT 1; DELETE FROM balances"));
        assertFalse(Sql.isSelect("/* SELECT */ DELETE FROM balances"));
        assertFalse(Sql.isSelect("SELECT 'x\\'; DROP TABLE t; --'"));
    }
}
