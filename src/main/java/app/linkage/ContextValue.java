package app.linkage;

import javassist.compiler.CompileError;
import javassist.compiler.Javac;
import javassist.compiler.ast.ASTree;

// Field initializer given as an already parsed expression tree (Term.ofContext).
class ContextValue extends Expression {
    ASTree tree;

    ContextValue(ASTree tree) {
        this.tree = tree;
    }

    @Override
    void prepare(Javac env) throws CompileError {
        env.compileExpr(tree);
    }
}
