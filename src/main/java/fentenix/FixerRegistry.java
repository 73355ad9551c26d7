/*
 * Holds the fixers and runs them in turn over one compilation unit, the SQL-variable rewrite first
 * and then the JdbcTemplate rewrite, each receiving the previous result.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;

import java.util.ArrayList;
import java.util.List;

public class FixerRegistry {
    private final List<JavaVulnFixer> fixers = new ArrayList<>();

    public FixerRegistry() {
        fixers.add(new FixSqlInjection());
        fixers.add(new FixJdbcTemplateInjection());
    }

    public CompilationUnit applyAllFixes(CompilationUnit cu) {
        for (JavaVulnFixer fixer : fixers) {
            cu = fixer.apply(cu);
        }
        return cu;
    }
}
