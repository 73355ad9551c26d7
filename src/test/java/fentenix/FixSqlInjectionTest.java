/*
 * Checks that a Statement run on concatenated SQL becomes a PreparedStatement: joined values turn
 * into ? placeholders, createStatement becomes prepareStatement(sql), one setString per value
 * binds it by 1-based position, and executeQuery drops its argument. SQL without a plus stays
 * untouched.
 */
package fentenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import org.junit.jupiter.api.Test;

import java.util.List;

class FixSqlInjectionTest {
    /**
     * Parses the method inside a class, applies the fixer and returns the printed top-level
     * statements of the first method's body, so nested statements are compared as part of their
     * parent.
     */
    private static List<String> fixBody(String method) {
        CompilationUnit cu = new FixSqlInjection().apply(StaticJavaParser.parse("class Dao { " + method + " }"));
        return cu.findFirst(MethodDeclaration.class).get().getBody().get().getStatements()
                .stream().map(Object::toString).toList();
    }

    @Test
    void rewritesConcatenatedQueryIntoPreparedStatement() {
        assertEquals(List.of(
                "String sql = \"SELECT * FROM users WHERE username = ?\";",
                "PreparedStatement stmt = conn.prepareStatement(sql);",
                "stmt.setString(1, username);",
                "ResultSet rs = stmt.executeQuery();"),
                fixBody("void find(String username) {"
                + " String sql = \"SELECT * FROM users WHERE username = '\" + username + \"'\";"
                + " Statement stmt = conn.createStatement();"
                + " ResultSet rs = stmt.executeQuery(sql); }"));
    }

    @Test
    void keepsOtherQueriesAndBindsEachValueBeforeTryWithResources() {
        // The bindings go right after prepareStatement, before the try-with-resources that runs
        // the query, and follow the order values appear in the SQL: customer is 1, status is 2;
        // the quotes around customer vanish with its value.
        assertEquals(List.of(
                "String sql = \"SELECT * FROM orders WHERE customer = ? AND status = ?\";",
                "PreparedStatement stmt = conn.prepareStatement(sql);",
                "stmt.setString(1, customer);",
                "stmt.setString(2, status);",
                "try (ResultSet rs = stmt.executeQuery()) {\n}"),
                fixBody("void find(String customer, String status) {"
                + " String sql = \"SELECT * FROM orders WHERE customer = '\" + customer + \"' AND status = \" + status;"
                + " Statement stmt = conn.createStatement();"
                + " try (ResultSet rs = stmt.executeQuery(sql)) { } }"));
    }

    @Test
    void leavesMethodWhoseSqlHasNoPlusUnchanged() {
        CompilationUnit cu = StaticJavaParser.parse("class Dao { void find() {"
                + " String sql = \"SELECT * FROM users\";"
                + " Statement stmt = conn.createStatement();"
                + " ResultSet rs = stmt.executeQuery(sql); } }");
        // The text is captured before apply runs, so the comparison still holds if apply edits cu
        // itself instead of returning a copy.
        String before = cu.toString();

        assertEquals(before, new FixSqlInjection().apply(cu).toString());
    }
}
