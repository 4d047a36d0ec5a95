package app.linkage;

import javassist.compiler.CompileError;
import javassist.compiler.Javac;

// Field initializer given as Java source text, compiled by the bytecode compiler (Term.ofStringNode).
class StringNode extends Expression {
    String source;

    StringNode(String source) {
        this.source = source;
    }

    @Override
    void prepare(Javac env) throws CompileError {
        env.compileExpr(source);
    }
}
