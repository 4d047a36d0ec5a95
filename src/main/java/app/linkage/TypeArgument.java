package app.linkage;

import javassist.bytecode.SignatureAttribute.ObjectType;

/** Represents a type argument in a parameterized type. */
public class TypeArgument {
   /** The bound, i.e. extends or super clause. */
   ObjectType bound;
   /** The kind of argument: +, -, * or space. */
   char kind;

   /** Creates a "?" wildcard type argument. */
   public TypeArgument() {
      this((ObjectType)null, '*');
   }

   /**
    * Creates a type argument that is exactly the type.
    * @param type the type
    */
   public TypeArgument(ObjectType type) {
      this(type, ' ');
   }

   TypeArgument(ObjectType bound, char kind) {
      this.bound = bound;
      this.kind = kind;
   }

   /**
    * Returns a string representation of this type argument.
    */
   @Override
   public String toString() {
      if (this.kind == '*')
         return "?";
      String s = this.bound.toString();
      if (this.kind == ' ')
         return s;
      if (this.kind == '+')
         return "? extends "+s;
      return "? super "+s;
   }

   /**
    * Returns the kind of this argument type.
    * @return '+' for "? extends Object", or '-' for "? super Object" or
    * '*' for "?" or ' ' for an exact object class or array type.
    */
   public char getKind() {
      return this.kind;
   }

   /**
    * Returns the bound type of this type argument.
    * @return null, if the kind is '*'.
    */
   public ObjectType getBound() {
      return this.bound;
   }

   /**
    * Creates a super wildcard type argument ("? super lowerBound").
    */
   public static TypeArgument superOf(ObjectType lowerBound) {
      return new TypeArgument(lowerBound, '-');
   }

   static void appendArguments(StringBuffer buf, TypeArgument[] arguments) {
      buf.append('<');
      for (int i=0; i< arguments.length; i++) {
         TypeArgument ta = arguments[i];
         if (ta.isWildcard()) {
            buf.append(ta.kind);
         }
         if (ta.getBound() != null) {
            buf.append(ta.getBound().encode());
         }
      }
      buf.append('>');
   }

   /**
    * Creates an extends wildcard type argument ("? extends upperBound").
    */
   public static TypeArgument extendsOf(ObjectType upperBound) {
      return new TypeArgument(upperBound, '+');
   }

   /**
    * Tells if this argument is a wildcard argument.
    */
   public boolean isWildcard() {
      return this.kind != ' ';
   }
}
