package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

import javassist.bytecode.ByteArray;
import javassist.bytecode.ConstPool;

public class LocalVariableTypeTableAttribute extends Attribute {
   private LocalVariableTypeTableAttribute(ConstPool i, byte[] b) {
      super(i, "LocalVariableTypeTable", b);
   }

   LocalVariableTypeTableAttribute(ConstPool i, int l, DataInputStream in) throws IOException {
      super(i, l, in);
   }

   public LocalVariableTypeTableAttribute(ConstPool i) {
      super(i, "LocalVariableTypeTable", new byte[2]);
      ByteArray.write16bit(0, get(), 0);
   }

   @Override
   Attribute create(ConstPool i, byte[] b) {
      return new LocalVariableTypeTableAttribute(i, b);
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
