package app.linkage;

abstract class Expression extends Term {

	int encodeValue(Frame2 frame, Target2 target, Context context) {
		if (target.isPrimitive()) {
			if (context instanceof LongConstant) {
				long value = ((LongConstant) context).getValue();
				if (target == Target2.DOUBLE) {
					return frame.addDouble((double) value);
				}
				if (target == Target2.FLOAT) {
					return frame.addFloat((float) value);
				}
				if (target == Target2.LONG) {
					return frame.addLong(value);
				}
				if (target == Target2.VOID)
					return 0;
				return frame.addInt((int) value);
			}
			if (context instanceof DoubleConstant) {
				double value = ((DoubleConstant) context).getValue();
				if (target == Target2.FLOAT) {
					return frame.addFloat((float) value);
				}
				if (target == Target2.DOUBLE) {
					return frame.addDouble(value);
				}
			}
		} else if (context instanceof StringConstant) {
			if (target.getName().equals("java.lang.String")) {
				return frame.addString(((StringConstant) context).getValue());
			}
		}
		return 0;
	}

	abstract void prepare(Env env) throws BaseException;

	@Override
	int evaluateWith(Target2 target, String name, Scope scope, Env env) throws EvalException {
		try {
			prepare(env);
			scope.addPutStatic(Scope.SELF, name, Encoding.describe(target));
			return scope.getMaxStack();
		} catch (BaseException exception) {
			throw new EvalException(exception);
		}
	}

	@Override
	int evaluateWithArgs(Target2 target, String name, Scope scope, Target2[] args,
			Env env) throws EvalException {
		try {
			scope.addLoadReference(0);
			prepare(env);
			scope.addPutField(Scope.SELF, name,
					Encoding.describe(target));
			return scope.getMaxStack();
		} catch (BaseException exception) {
			throw new EvalException(exception);
		}
	}

}
