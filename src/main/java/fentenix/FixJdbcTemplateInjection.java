/*
 * Rewrites `query` calls on a jdbcTemplate scope whose SQL is a concatenation. The literals are
 * joined with a "?" for each other operand, and those operands become extra call arguments, in
 * order. The unit is changed in place, and FixSqlInjection reuses the static helpers.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.BinaryExpr;
import com.github.javaparser.ast.expr.Expression;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.StringLiteralExpr;

import java.util.ArrayList;
import java.util.List;

public class FixJdbcTemplateInjection implements JavaVulnFixer {
    @Override
    public CompilationUnit apply(CompilationUnit cu) {
        cu.findAll(MethodCallExpr.class).forEach(call -> {
            if (!call.getNameAsString().equals("query")) return;
            // Matching is on the scope's source text, so a call without a scope yields an empty
            // string and is skipped.
            if (!call.getScope().map(Object::toString).orElse("").contains("jdbcTemplate")) return;

            Expression query = call.getArgument(0);
            if (!(query instanceof BinaryExpr)) return;

            System.out.println("[JdbcTemplate] Detected SQL concatenation vulnerability, rewriting...");

            List<Expression> expressions = flattenBinaryExpression((BinaryExpr) query);
            StringBuilder newQuery = new StringBuilder();
            List<Expression> parameters = new ArrayList<>();

            for (Expression expr : expressions) {
                if (expr instanceof StringLiteralExpr) {
                    appendLiteral(newQuery, ((StringLiteralExpr) expr).getValue());
                } else {
                    newQuery.append("?");
                    parameters.add(expr);
                }
            }

            // The parameters are appended after every existing argument, so `query(sql,
            // rowMapper)` becomes `query("...?", rowMapper, name)`.
            call.setArgument(0, new StringLiteralExpr(newQuery.toString()));
            for (Expression param : parameters) {
                call.addArgument(param);
            }
        });
        return cu;
    }

    // Quotes around a value ('" + x + "') are dropped, as its placeholder stands bare.
    static void appendLiteral(StringBuilder query, String text) {
        // For example, if the query ends `name = '?` and the text is `' AND a=1`, the quote before
        // the "?" is deleted and the text's leading quote is skipped, giving `name = ? AND a=1`.
        boolean quoted = text.startsWith("'") && query.toString().endsWith("'?");
        if (quoted) query.deleteCharAt(query.length() - 2);
        query.append(quoted ? text.substring(1) : text);
    }

    static List<Expression> flattenBinaryExpression(BinaryExpr expr) {
        List<Expression> parts = new ArrayList<>();
        collect(expr, parts);
        return parts;
    }

    private static void collect(Expression expr, List<Expression> out) {
        // Visiting left then right keeps source order: `a + b + c` parses as `(a + b) + c` and
        // yields `[a, b, c]`. A parenthesised part is not a BinaryExpr and stays one operand.
        if (expr instanceof BinaryExpr && ((BinaryExpr) expr).getOperator() == BinaryExpr.Operator.PLUS) {
            collect(((BinaryExpr) expr).getLeft(), out);
            collect(((BinaryExpr) expr).getRight(), out);
        } else {
            out.add(expr);
        }
    }
}
