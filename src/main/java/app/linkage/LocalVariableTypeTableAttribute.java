package app.linkage;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

public class LocalVariableTypeTableAttribute extends Attribute {
   private LocalVariableTypeTableAttribute(Frame2 i, byte[] b) {
      super(i, "LocalVariableTypeTable", b);
   }

   LocalVariableTypeTableAttribute(Frame2 i, int l, DataInputStream in) throws IOException {
      super(i, l, in);
   }

   public LocalVariableTypeTableAttribute(Frame2 i) {
      super(i, "LocalVariableTypeTable", new byte[2]);
      ByteVector.put(0, this.nameIndex, 0);
   }

   @Override
   Attribute create(Frame2 i, byte[] b) {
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
