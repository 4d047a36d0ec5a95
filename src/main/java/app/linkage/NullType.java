/*
 * Stack-map type for null: it reports the NULL tag, needs no constant-pool index, and returns
 * itself as the array type of any dimension.
 */
package app.linkage;

import javassist.bytecode.ConstPool;
import javassist.bytecode.StackMapTable;
import javassist.bytecode.stackmap.TypeData;

public class NullType extends TypeData.ClassName {
	public NullType() {
		super("null-type");
	}

	@Override
	public TypeData getArrayType(int dimensions) {
		return this;
	}

	@Override
	public int getTypeTag() {
		return StackMapTable.NULL;
	}

	@Override
	public int getTypeData(ConstPool frame) {
		return 0;
	}

	@Override
	public boolean isNullType() {
		return true;
	}

}
