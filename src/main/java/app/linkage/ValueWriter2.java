/*
 * Writes tagged values in the element_value layout of the JVM class-file annotation format: a
 * one-byte tag followed by two-byte constant pool indices, adding constants to the given ConstPool
 * as needed. The writer keeps no structure, so callers must emit tags, counts and nested values in
 * the right order.
 */
package app.linkage;

import java.io.IOException;
import java.io.OutputStream;

import javassist.bytecode.ByteArray;
import javassist.bytecode.ConstPool;

public class ValueWriter2 {

   protected OutputStream out;
   private ConstPool pool;

   public ValueWriter2(OutputStream out, ConstPool pool)
   {
      this.out = out;
      this.pool = pool;
   }

   public ConstPool getPool()
   {
      return pool;
   }


   /**
    * Writes the 'c' tag and then the given pool index; writeClassName supplies a Utf8 entry for
    * the name.
    */
   public void writeClassIndex(int index) throws IOException
   {
      out.write('c');
      writeU2(index);
   }

   public void writeClassName(String name) throws IOException
   {
      writeClassIndex(pool.addUtf8Info(name));
   }

   /**
    * Writes the 'e' tag, then the type-name index, then the constant-name index.
    */
   public void writeEnum(int type, int value) throws IOException
   {
      out.write('e');
      writeU2(type);
      writeU2(value);
   }

   public void writeRawInt(int index) throws IOException
   {
      writeU2(index);
   }

   public void writeStringIndex(String value) throws IOException
   {
      writeRawInt(pool.addUtf8Info(value));
   }

   /**
    * OutputStream.write keeps only the low 8 bits of tag.
    */
   public void writeTagged(int tag, int index) throws IOException
   {
      out.write(tag);
      writeU2(index);
   }

   public void writeMarker() throws IOException
   {
      out.write('@');
   }

   public void writeByte(int value) throws IOException
   {
      out.write(value);
   }

   public void writeIntValue(int value) throws IOException
   {
      writeTagged('I', pool.addIntegerInfo(value));
   }

   public void writeStringPair(String type, String value) throws IOException
   {
      writeEnum(pool.addUtf8Info(type), pool.addUtf8Info(value));
   }

   /**
    * Two untagged indices; writeNamedInt uses this for a name index followed by a value.
    */
   public void writeIntPair(int index, int value) throws IOException
   {
      writeU2(index);
      writeU2(value);
   }

   public void writeString(String value) throws IOException
   {
      writeTagged('s', pool.addUtf8Info(value));
   }

   public void writeDouble(double value) throws IOException
   {
      writeTagged('D', pool.addDoubleInfo(value));
   }

   public void writeNamedInt(String value, int index) throws IOException
   {
      writeIntPair(pool.addUtf8Info(value), index);
   }

   public void writeInt(int value) throws IOException
   {
      writeU2(value);
   }

   public void close() throws IOException
   {
      // Closes the underlying stream as well.
      out.close();
   }

   /**
    * Byte, char, short and boolean values are all stored as Integer constants and differ only in
    * their tag.
    */
   public void writeByteValue(byte value) throws IOException
   {
      writeTagged('B', pool.addIntegerInfo(value));
   }

   public void writeChar(char value) throws IOException
   {
      writeTagged('C', pool.addIntegerInfo(value));
   }

   public void writeShort(short value) throws IOException
   {
      writeTagged('S', pool.addIntegerInfo(value));
   }

   public void writeFloat(float value) throws IOException
   {
      writeTagged('F', pool.addFloatInfo(value));
   }

   public void writeLong(long value) throws IOException
   {
      writeTagged('J', pool.addLongInfo(value));
   }

   public void writeBoolean(boolean value) throws IOException
   {
      // A boolean is stored as the Integer constant 1 or 0.
      writeTagged('Z', pool.addIntegerInfo(value ? 1 : 0));
   }

   /**
    * Only the count is written; the caller must then write exactly that many values.
    */
   public void writeArrayStart(int count) throws IOException
   {
      out.write('[');
      writeU2(count);
   }

   // Writes the value as two bytes.
   protected void writeU2(int value) throws IOException
   {
      byte[] bytes = new byte[2];
      // write16bit stores the high byte first, so 300 becomes 0x01 0x2C; only the low 16 bits of
      // value are kept.
      ByteArray.write16bit(value, bytes, 0);
      out.write(bytes);
   }

}
