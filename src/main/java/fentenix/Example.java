package fentenix;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Parses each Java file named on the command line, applies every fixer to it and prints the fixed
 * source to standard output.
 */
public class Example {
    public static void main(String[] args) throws IOException {
        FixerRegistry registry = new FixerRegistry();
        for (String file : args) {
            CompilationUnit cu = StaticJavaParser.parse(Path.of(file));
            System.out.println(registry.applyAllFixes(cu));
        }
    }
}
