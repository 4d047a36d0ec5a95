/*
 * Models a Javassist "new" expression node on top of NewExpr, for either an object creation or an
 * array creation. The constructors and create() set isArray and dimensions. getTag turns that flag
 * into "new[]" or "new", and accept sends every node to the visitor's atNewExpr. The getters read
 * fixed positions in the tree: the left subtree is the target list, the right's left is the
 * element type, and the right's right holds an optional ArrayInit.
 */
package app.linkage;

import javassist.compiler.CompileError;
import javassist.compiler.ast.ASTList;
import javassist.compiler.ast.ASTree;
import javassist.compiler.ast.ArrayInit;
import javassist.compiler.ast.NewExpr;
import javassist.compiler.ast.Visitor;

public class ArrayCreationExpr extends NewExpr {
   public ArrayCreationExpr(ASTList type, ASTList init) {
      super(type, init);
      // Object form: dimensions gets the fixed value 307, and create may set isArray afterwards.
      this.isArray = false;
      this.dimensions = 307;
   }

   public ArrayCreationExpr(int arrayType, ASTList arraySize, ArrayInit init) {
      super(arrayType, arraySize, null);
      this.isArray = true;
      // For the array form, dimensions keeps the arrayType code that was passed in.
      this.dimensions = arrayType;
      if (init != null) {
         // append places the initializer after the size list, which is where getInitializer looks
         // for it.
         append(this, init);
      }

   }

   public ASTList getTarget() {
      return (ASTList)this.getLeft();
   }

   public boolean isArray() {
      return this.isArray;
   }

   public static ArrayCreationExpr create(ASTList type, ASTList init, ArrayInit initializer) {
      ArrayCreationExpr expr = new ArrayCreationExpr(type, init);
      // Marks the result as an array but keeps the dimensions set by the object-form constructor.
      expr.isArray = true;
      if (initializer != null) {
         append(expr, initializer);
      }

      return expr;
   }

   @Override
   public void accept(Visitor visitor) throws CompileError {
      visitor.atNewExpr(this);
   }

   protected String getTag() {
      return this.isArray ? "new[]" : "new";
   }

   public ArrayInit getInitializer() {
      // Returns null when the right list has no element after its first.
      ASTree context = this.getRight().getRight();
      return context == null ? null : (ArrayInit)context.getLeft();
   }

   public ASTList getElementType() {
      return (ASTList)this.getRight().getLeft();
   }

   public ASTList getComponent() {
      return this.getElementType();
   }

   public int getDimensions() {
      return this.dimensions;
   }

   protected boolean isArray;
   protected int dimensions;
   private static final long serialVersionUID = 1L;
}
