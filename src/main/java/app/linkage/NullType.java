package app.linkage;

public class NullType extends BaseType {
	public NullType() {
		super("null-type");
	}

	@Override
	public TypeRef withDimensions(int dimensions) {
		return this;
	}

	@Override
	public int getCode() {
		return 5;
	}

	@Override
	public int getSizeIn(Frame2 frame) {
		return 0;
	}

	@Override
	public boolean isNullable() {
		return true;
	}

}
