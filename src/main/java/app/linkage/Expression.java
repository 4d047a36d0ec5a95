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

	int encodeValue(ConstPool frame, CtClass target, ASTree context) {
		if (target.isPrimitive()) {
			if (context instanceof IntConst) {
				long value = ((IntConst) context).get();
				if (target == CtClass.doubleType) {
					return frame.addDoubleInfo((double) value);
				}
				if (target == CtClass.floatType) {
					return frame.addFloatInfo((float) value);
				}
				if (target == CtClass.longType) {
					return frame.addLongInfo(value);
				}
				if (target == CtClass.voidType)
					return 0;
				return frame.addIntegerInfo((int) value);
			}
			if (context instanceof DoubleConst) {
				double value = ((DoubleConst) context).get();
				if (target == CtClass.floatType) {
					return frame.addFloatInfo((float) value);
				}
				if (target == CtClass.doubleType) {
					return frame.addDoubleInfo(value);
				}
			}
		} else if (context instanceof StringL) {
			if (target.getName().equals("java.lang.String")) {
				return frame.addStringInfo(((StringL) context).get());
			}
		}
		return 0;
	}

	abstract void prepare(Javac env) throws CompileError;

	@Override
	int evaluateWith(CtClass target, String name, Bytecode scope, Javac env) throws CannotCompileException {
		try {
			prepare(env);
			scope.addPutstatic(Bytecode.THIS, name, Descriptor.of(target));
			return scope.getMaxStack();
		} catch (CompileError exception) {
			throw new CannotCompileException(exception);
		}
	}

	@Override
	int evaluateWithArgs(CtClass target, String name, Bytecode scope, CtClass[] args,
			Javac env) throws CannotCompileException {
		try {
			scope.addAload(0);
			prepare(env);
			scope.addPutfield(Bytecode.THIS, name,
					Descriptor.of(target));
			return scope.getMaxStack();
		} catch (CompileError exception) {
			throw new CannotCompileException(exception);
		}
	}

}
