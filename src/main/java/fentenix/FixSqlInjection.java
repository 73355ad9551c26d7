/*
 * Parameterises a local variable named sql whose initializer is a '+' concatenation, in every
 * method that declares one. The initializer becomes a single literal with placeholders. Each
 * Statement variable created via createStatement is retyped to PreparedStatement and prepared from
 * sql. A setString call per value is inserted before the first statement running
 * `executeQuery(sql)`, and that call's argument is then removed. The inserted code refers to
 * `conn` and `stmt` as literal text, so it relies on the method using those names.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.NodeList;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.body.VariableDeclarator;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.IntegerLiteralExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.ExpressionStmt;
import com.github.javaparser.ast.stmt.Statement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class FixSqlInjection implements JavaVulnFixer {
    @Override
    public CompilationUnit apply(CompilationUnit cu) {
        cu.findAll(MethodDeclaration.class).forEach(method -> {
            // Only the first variable named sql that has an initializer is considered, in the
            // order findAll visits declarations; later ones are left alone.
            Optional<VariableDeclarator> sqlVarOpt = method.findAll(VariableDeclarationExpr.class).stream()
                    .flatMap(v -> v.getVariables().stream())
                    .filter(v -> v.getNameAsString().equals("sql") && v.getInitializer().isPresent())
                    .findFirst();

            if (sqlVarOpt.isPresent()) {
                VariableDeclarator sqlVar = sqlVarOpt.get();
                Expression sqlValue = sqlVar.getInitializer().get();

                // Only an initializer that is a '+' concatenation triggers the rewrite.
                if (sqlValue instanceof BinaryExpr binary && binary.getOperator() == BinaryExpr.Operator.PLUS) {
                    System.out.println("[SQLI] Rewriting vulnerable SQL string");
                    // The query keeps its text, with a placeholder for each concatenated value,
                    // which the inserted setString calls bind in order.
                    StringBuilder query = new StringBuilder();
                    List<Expression> values = new ArrayList<>();
                    // For `"SELECT * FROM u WHERE id = '" + id + "'"`, the initializer becomes
                    // `"SELECT * FROM u WHERE id = ?"` and values holds `[id]`.
                    parameterise(binary, query, values);
                    sqlVar.setInitializer(new StringLiteralExpr(query.toString()));

                    // Every matching Statement variable in the method is rewritten, not just one;
                    // the new initializer is parsed from text and references `conn`.
                    method.findAll(VariableDeclarator.class).stream()
                            .filter(v -> v.getTypeAsString().equals("Statement") && v.getInitializer().isPresent() &&
                                    v.getInitializer().get().toString().contains("createStatement"))
                            .forEach(v -> {
                                v.setType("PreparedStatement");
                                v.setInitializer("conn.prepareStatement(sql)");
                            });

                    // The call is looked for in expression statements and in try-with-resources
                    // headers; for the latter, setString goes before the try.
                    method.findAll(Statement.class).stream()
                            .filter(e -> e.isExpressionStmt() && e.toString().contains("executeQuery(sql)")
                                    || e.isTryStmt() && e.asTryStmt().getResources().toString().contains("executeQuery(sql)"))
                            .findFirst()
                            .ifPresent(e -> {
                                // Insertion needs the statement to sit directly in a block;
                                // otherwise no setString calls are added, though the argument is
                                // still removed below.
                                e.getParentNode().ifPresent(parent -> {
                                    if (parent instanceof BlockStmt block) {
                                        for (int i = 0; i < values.size(); i++) {
                                            ExpressionStmt setStmt = new ExpressionStmt(
                                                new MethodCallExpr(new NameExpr("stmt"), "setString", 
                                                NodeList.nodeList(new IntegerLiteralExpr(i + 1), values.get(i)))
                                            );
                                            // indexOf(e) is recomputed on each pass, so each new
                                            // call lands just before e and after the previous one,
                                            // keeping parameter indices ascending. With two values
                                            // the block reads `setString(1, a); setString(2, b);`
                                            // and then e.
                                            block.addStatement(block.getStatements().indexOf(e), setStmt);
                                        }
                                    }
                                });

                                // Replace executeQuery(sql) with executeQuery()
                                (e.isTryStmt() ? e.asTryStmt().getResources() : NodeList.nodeList(e))
                                        .forEach(node -> node.findAll(MethodCallExpr.class).forEach(call -> {
                                    // Only one-argument executeQuery calls are emptied, so the
                                    // PreparedStatement runs its prepared SQL; zero-argument calls
                                    // are untouched.
                                    if (call.getNameAsString().equals("executeQuery") && call.getArguments().size() == 1) {
                                        call.getArguments().clear();
                                    }
                                }));
                            });
                }
            }
        });

        return cu;
    }

    // String literals of a '+' chain are kept, without the quotes around a value, and every other
    // operand becomes a "?" added to values.
    private static void parameterise(BinaryExpr concatenation, StringBuilder query, List<Expression> values) {
        // Sharing the helpers with FixJdbcTemplateInjection makes both fixers build placeholder
        // text the same way.
        for (Expression part : FixJdbcTemplateInjection.flattenBinaryExpression(concatenation)) {
            if (part instanceof StringLiteralExpr literal) {
                FixJdbcTemplateInjection.appendLiteral(query, literal.getValue());
            } else {
                query.append('?');
                values.add(part);
            }
        }
    }
}
