package app.linkage;

import javassist.bytecode.Descriptor;

/**
 * Turns JVM type descriptors into Java-style text. A method descriptor such as
 * (I[Ljava/lang/String;)V becomes (int,java.lang.String[]), and a field descriptor becomes one
 * type name. formatSignature walks the parameter list and passes each type to appendType, which
 * returns the index just past the type it read.
 */
class DescriptorFormatter {
     static String formatSignature(String descriptor) {
        StringBuffer stringBuilder = new StringBuffer();
        // Only the parameter list is printed for method descriptors; the return type after ')' is
        // never read.
        if (descriptor.charAt(0) == '(') {
          stringBuilder.append('(');
          int index = 1;
          while (descriptor.charAt(index) != ')') {
            // An index above 1 means at least one parameter has already been written, so a comma
            // is needed.
            if (index > 1) {
              stringBuilder.append(',');
            }
            index = appendType(stringBuilder, index, descriptor);
          }
          stringBuilder.append(')');
        } else {
          appendType(stringBuilder, 0, descriptor);
        }
        return stringBuilder.toString();
      }

      /**
       * Leading '[' characters are counted as array dimensions and printed as trailing "[]" pairs.
       * Primitive letters go through Descriptor.toString. Class names are copied with '/' turned
       * into '.'.
       */
      static int appendType(StringBuffer stringBuilder, int index, String descriptor) {
        char c;
        int dimensions = 0;
        for (c = descriptor.charAt(index); c == '['; c = descriptor.charAt(index)) {
          ++dimensions;
          ++index;
        }
        if (c == 'L') {
          while (true) {
            char ch;
            // The pre-increment skips the 'L'. The loop stops with index on ';', so returning
            // index + 1 moves past it.
            if ((ch = descriptor.charAt(++index)) == ';') {
              break;
            }
            if (ch == '/') {
              ch = '.';
            }
            stringBuilder.append(ch);
          }
        } else {
          stringBuilder.append(Descriptor.toString(String.valueOf(c)));
        }
        while (dimensions-- > 0) {
          stringBuilder.append("[]");
        }
        return index + 1;
      }
   
}
