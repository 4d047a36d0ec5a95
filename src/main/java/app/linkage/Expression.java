/*
 * Base for initializers that compile a value into a field. A subclass's prepare emits the bytecode
 * that produces the value; evaluateWith then stores it in a static field with putstatic, and
 * evaluateWithArgs stores it in an instance field with putfield. encodeValue turns a literal into
 * a constant-pool entry matching the target type, or returns 0 when no entry fits.
 */
package app.linkage;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;
import javassist.compiler.ast.ASTree;
import javassist.compiler.ast.DoubleConst;
import javassist.compiler.ast.IntConst;
import javassist.compiler.ast.StringL;

abstract class Expression extends Term {

	/**
	 * Example: IntConst 3 with a double target adds double 3.0, and with int, short or boolean it
	 * adds an Integer entry. A void target, a DoubleConst with an int target, or a non-String
	 * reference target all yield 0.
	 */
	int encodeValue(ConstPool constPool, CtClass target, ASTree tree) {
		if (target.isPrimitive()) {
			if (tree instanceof IntConst) {
				long value = ((IntConst) tree).get();
				if (target == CtClass.doubleType) {
					return constPool.addDoubleInfo((double) value);
				}
				if (target == CtClass.floatType) {
					return constPool.addFloatInfo((float) value);
				}
				if (target == CtClass.longType) {
					return constPool.addLongInfo(value);
				}
				if (target == CtClass.voidType)
					return 0;
				return constPool.addIntegerInfo((int) value);
			}
			if (tree instanceof DoubleConst) {
				double value = ((DoubleConst) tree).get();
				if (target == CtClass.floatType) {
					return constPool.addFloatInfo((float) value);
				}
				if (target == CtClass.doubleType) {
					return constPool.addDoubleInfo(value);
				}
			}
		} else if (tree instanceof StringL) {
			if (target.getName().equals("java.lang.String")) {
				return constPool.addStringInfo(((StringL) tree).get());
			}
		}
		return 0;
	}

	abstract void prepare(Javac env) throws CompileError;

	@Override
	int evaluateWith(CtClass target, String name, Bytecode code, Javac env) throws CannotCompileException {
		try {
			prepare(env);
			// putstatic consumes the value prepare left on the stack; the result is the largest
			// stack depth the buffer has recorded.
			code.addPutstatic(Bytecode.THIS, name, Descriptor.of(target));
			return code.getMaxStack();
		} catch (CompileError exception) {
			throw new CannotCompileException(exception);
		}
	}

	@Override
	int evaluateWithArgs(CtClass target, String name, Bytecode code, CtClass[] args,
			Javac env) throws CannotCompileException {
		try {
			// Loads this before prepare, so the receiver sits beneath the value, the order
			// putfield needs.
			code.addAload(0);
			prepare(env);
			code.addPutfield(Bytecode.THIS, name,
					Descriptor.of(target));
			return code.getMaxStack();
		} catch (CompileError exception) {
			throw new CannotCompileException(exception);
		}
	}

}
