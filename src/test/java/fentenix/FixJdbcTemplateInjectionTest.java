/*
 * Checks the rewrite of jdbcTemplate.query calls whose SQL is a concatenation: each joined value
 * becomes a ? placeholder and is appended after the mapper as an argument, in SQL order, while
 * other receivers and unconcatenated SQL are left alone.
 */
package fentenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.expr.MethodCallExpr;
import org.junit.jupiter.api.Test;

class FixJdbcTemplateInjectionTest {
    /**
     * Wraps the call in a one-method class so it parses, then prints the first, outermost method
     * call of the fixed unit.
     */
    private static String fix(String call) {
        return new FixJdbcTemplateInjection().apply(StaticJavaParser.parse("class Dao { Object find() { return " + call + "; } }"))
                .findFirst(MethodCallExpr.class).get().toString();
    }

    @Test
    void replacesConcatenatedValuesWithPlaceholdersAndArguments() {
        // The quotes around name are dropped together with the value, leaving name = ? rather than
        // a quoted placeholder.
        assertEquals("jdbcTemplate.query(\"SELECT * FROM \\\"users\\\" WHERE id = ? AND name = ?\", mapper, id, name)",
                fix("jdbcTemplate.query(\"SELECT * FROM \\\"users\\\" WHERE id = \" + id + \" AND name = '\" + name + \"'\", mapper)"));
    }

    @Test
    void leavesOtherReceiversAndUnconcatenatedQueriesUnchanged() {
        assertEquals("template.query(\"SELECT * FROM users WHERE id = \" + id, mapper)",
                fix("template.query(\"SELECT * FROM users WHERE id = \" + id, mapper)"));
        assertEquals("jdbcTemplate.query(sql, mapper)", fix("jdbcTemplate.query(sql, mapper)"));
    }

    @Test
    void operandJoinedByAnotherOperatorBecomesOnePlaceholder() {
        // Since * binds tighter than +, a * b is one operand and so gets one placeholder and one
        // argument.
        assertEquals("jdbcTemplate.query(\"SELECT * FROM t WHERE total = ? AND id = ?\", mapper, a * b, id)",
                fix("jdbcTemplate.query(\"SELECT * FROM t WHERE total = \" + a * b + \" AND id = \" + id, mapper)"));
    }
}
