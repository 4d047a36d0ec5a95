package app.linkage;

public class ArrayCreationExpr extends Scope implements Visitable {
   public ArrayCreationExpr(Scope type, Scope init) {
      super(type, new Scope(init));
      this.isArray = false;
      this.dimensions = 307;
   }

   public ArrayCreationExpr(int dimensions, Scope type, Initializer init) {
      super(null, new Scope(type));
      this.isArray = true;
      this.dimensions = dimensions;
      if (init != null) {
         attach((Scope)this, (Context)init);
      }

   }

   public Scope getTarget() {
      return (Scope)this.getChild();
   }

   public boolean isArray() {
      return this.isArray;
   }

   public static ArrayCreationExpr create(Scope type, Scope init, Initializer initializer) {
      ArrayCreationExpr expr = new ArrayCreationExpr(type, init);
      expr.isArray = true;
      if (initializer != null) {
         attach((Scope)expr, (Context)initializer);
      }

      return expr;
   }

   @Override
   public void accept(Visitor visitor) throws BaseException {
      visitor.visit(this);
   }

   protected String getKeyword() {
      return this.isArray ? "new[]" : "new";
   }

   public Initializer getInitializer() {
      Context context = this.getContext().getNext();
      return context == null ? null : (Initializer)context.getValue();
   }

   public Scope getElementType() {
      return (Scope)this.getContext().getValue();
   }

   public Scope getComponent() {
      return this.getElementType();
   }

   public int getDimensions() {
      return this.dimensions;
   }

   protected boolean isArray;
   protected int dimensions;
   private static final long serialVersionUID = 1L;
}
