/*
 * Wraps the LocalVariableTypeTable class-file attribute. It can be built from raw bytes, read from
 * a class-file stream, or made as an empty table. create copies into this same type, and both
 * substitute overloads hand signature renaming to Errors.
 */
package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import javassist.bytecode.ByteArray;
import javassist.bytecode.ConstPool;

public class LocalVariableTypeTableAttribute extends Attribute {
   private LocalVariableTypeTableAttribute(ConstPool cp, byte[] info) {
      super(cp, NAME, info);
   }

   LocalVariableTypeTableAttribute(ConstPool cp, int nameIndex, DataInputStream in) throws IOException {
      super(cp, nameIndex, in);
   }

   public LocalVariableTypeTableAttribute(ConstPool cp) {
      super(cp, NAME, new byte[2]);
      // The two bytes hold the 16-bit entry count, written as zero, so a new table has no entries.
      ByteArray.write16bit(0, get(), 0);
   }

   @Override
   Attribute create(ConstPool cp, byte[] info) {
      return new LocalVariableTypeTableAttribute(cp, info);
   }

   @Override
   String substitute(String signature, Map<String, String> map) {
      return Errors.substitute(signature, map);
   }

   @Override
   String substitute(String signature, String from, String to) {
      return Errors.substitute(signature, from, to);
   }

   public static final String NAME = "LocalVariableTypeTable";
}
