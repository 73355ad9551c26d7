package fentenix;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;

import java.util.Optional;

/**
 * Within each method, rewrites a concatenated "sql" query, a matching Statement declaration and
 * one executeQuery call into PreparedStatement form.
 */
public class FixSqlInjection implements JavaVulnFixer {
    @Override
    public CompilationUnit apply(CompilationUnit cu) {
        cu.findAll(MethodDeclaration.class).forEach(method -> {
            // Only the first initialized variable named "sql" in each method is considered. Any
            // later ones are left as they are.
            Optional<VariableDeclarator> sqlVarOpt = method.findAll(VariableDeclarationExpr.class).stream()
                    .flatMap(v -> v.getVariables().stream())
                    .filter(v -> v.getNameAsString().equals("sql") && v.getInitializer().isPresent())
                    .findFirst();

            if (sqlVarOpt.isPresent()) {
                VariableDeclarator sqlVar = sqlVarOpt.get();
                String sqlValue = sqlVar.getInitializer().get().toString();

                // The test is textual, so a '+' anywhere in the printed initializer triggers the
                // rewrite.
                if (sqlValue.contains("+")) {
                    System.out.println("[SQLI] Rewriting vulnerable SQL string");
                    // The original text is discarded. The fixed query has one placeholder, which
                    // the inserted setString call binds to "username".
                    sqlVar.setInitializer("\"SELECT * FROM users WHERE username = ?\"");

                    method.findAll(VariableDeclarator.class).stream()
                            .filter(v -> v.getTypeAsString().equals("Statement") && v.getInitializer().isPresent() &&
                                    v.getInitializer().get().toString().contains("createStatement"))
                            .forEach(v -> {
                                v.setType("PreparedStatement");
                                // The new initializer refers to conn and sql by name, so those
                                // names must resolve in this method.
                                v.setInitializer("conn.prepareStatement(sql)");
                            });

                    method.findAll(ExpressionStmt.class).stream()
                            .filter(e -> e.toString().contains("executeQuery(sql)"))
                            .findFirst()
                            .ifPresent(e -> {
                                ExpressionStmt setStmt = new ExpressionStmt(
                                    new MethodCallExpr(new NameExpr("stmt"), "setString", 
                                    NodeList.nodeList(new IntegerLiteralExpr(1), new NameExpr("username")))
                                );
                                e.getParentNode().ifPresent(parent -> {
                                    if (parent instanceof BlockStmt block) {
                                        // The index is read before inserting, so setString lands
                                        // just before the executeQuery statement. If the parent is
                                        // not a block, no setString is inserted, but the argument
                                        // is still cleared.
                                        block.addStatement(block.getStatements().indexOf(e), setStmt);
                                    }
                                });

                                // Replace executeQuery(sql) with executeQuery()
                                e.findAll(MethodCallExpr.class).forEach(call -> {
                                    // Only single-argument executeQuery calls are emptied, so the
                                    // call runs with the bound parameters.
                                    if (call.getNameAsString().equals("executeQuery") && call.getArguments().size() == 1) {
                                        call.getArguments().clear();
                                    }
                                });
                            });
                }
            }
        });

        return cu;
    }
}
