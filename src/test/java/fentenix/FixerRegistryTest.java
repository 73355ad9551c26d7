/*
 * Runs the registry over one class holding both a Statement-based query and a jdbcTemplate.query
 * call, and checks by substring that each was rewritten, passing the fixed source as the failure
 * message.
 */
package fentenix;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.javaparser.StaticJavaParser;
import org.junit.jupiter.api.Test;

class FixerRegistryTest {
    @Test
    void appliesBothFixersToOneUnit() {
        String fixed = new FixerRegistry().applyAllFixes(StaticJavaParser.parse("class Dao {"
                + " void find(String username) { String sql = \"SELECT * FROM users WHERE username = \" + username;"
                + " Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(sql); }"
                + " Object byId() { return jdbcTemplate.query(\"SELECT * FROM users WHERE id = \" + id, mapper); } }"))
                .toString();

        // Only the prepareStatement line is checked here; the setString bindings are checked in
        // FixSqlInjectionTest.
        assertTrue(fixed.contains("PreparedStatement stmt = conn.prepareStatement(sql);"), fixed);
        assertTrue(fixed.contains("jdbcTemplate.query(\"SELECT * FROM users WHERE id = ?\", mapper, id)"), fixed);
    }
}
