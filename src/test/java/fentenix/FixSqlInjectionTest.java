package fentenix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import org.junit.jupiter.api.Test;

import java.util.List;

class FixSqlInjectionTest {
    @Test
    void rewritesConcatenatedQueryIntoPreparedStatement() {
        CompilationUnit cu = new FixSqlInjection().apply(StaticJavaParser.parse("class Dao { void find(String username) {"
                + " String sql = \"SELECT * FROM users WHERE username = '\" + username + \"'\";"
                + " Statement stmt = conn.createStatement();"
                + " ResultSet rs = stmt.executeQuery(sql); } }"));

        List<String> body = cu.findFirst(MethodDeclaration.class).get().getBody().get().getStatements()
                .stream().map(Object::toString).toList();
        assertEquals(List.of(
                "String sql = \"SELECT * FROM users WHERE username = ?\";",
                "PreparedStatement stmt = conn.prepareStatement(sql);",
                "stmt.setString(1, username);",
                "ResultSet rs = stmt.executeQuery();"), body);
    }

    @Test
    void leavesMethodWhoseSqlHasNoPlusUnchanged() {
        CompilationUnit cu = StaticJavaParser.parse("class Dao { void find() {"
                + " String sql = \"SELECT * FROM users\";"
                + " Statement stmt = conn.createStatement();"
                + " ResultSet rs = stmt.executeQuery(sql); } }");
        String before = cu.toString();

        assertEquals(before, new FixSqlInjection().apply(cu).toString());
    }
}
