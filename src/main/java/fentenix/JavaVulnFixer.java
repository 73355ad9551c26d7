/*
 * Contract for a rewrite that takes and returns a compilation unit.
 */
package fentenix;

import com.github.javaparser.ast.CompilationUnit;

public interface JavaVulnFixer {
    CompilationUnit apply(CompilationUnit cu);
}
