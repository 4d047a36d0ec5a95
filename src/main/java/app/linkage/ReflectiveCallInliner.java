/*
 * Rewrites the bytecode of an accessor class so that its bridge methods reach their target members
 * directly instead of going through helper objects. execute walks each method of the class node
 * and keeps those with exactly one field instruction. It reads that field's value from the wrapped
 * accessor instance and replaces the method body with a direct call or field access, built from
 * the member name and descriptor that value reports. The static helpers keep two parallel
 * five-slot tables of packed strings and resolved classes, methods and fields, and build method
 * handles and mutable call sites from them. LinkageCell caches each bootstrap handle, call site or
 * linkage failure in an eleven-slot atomic array. The decodeText methods supply the text constants
 * used by execute; each links its call site on first use and then invokes it exactly.
 */
package app.linkage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import jdk.internal.org.objectweb.asm.Label;
import jdk.internal.org.objectweb.asm.Opcodes;
import jdk.internal.org.objectweb.asm.tree.AbstractInsnNode;
import jdk.internal.org.objectweb.asm.tree.FieldInsnNode;
import jdk.internal.org.objectweb.asm.tree.InsnList;
import jdk.internal.org.objectweb.asm.tree.InsnNode;
import jdk.internal.org.objectweb.asm.tree.LabelNode;
import jdk.internal.org.objectweb.asm.tree.LocalVariableNode;
import jdk.internal.org.objectweb.asm.tree.MethodInsnNode;
import jdk.internal.org.objectweb.asm.tree.MethodNode;
import jdk.internal.org.objectweb.asm.tree.TypeInsnNode;
import jdk.internal.org.objectweb.asm.tree.VarInsnNode;

/**
 * Works on one accessor instance at a time: the class being rewritten comes from the runtime class
 * handed to ClassTransformer, and field values are read from wrapped.
 */
public class ReflectiveCallInliner extends ClassTransformer {
  /**
   * Instance whose fields hold the ReflectiveCallSite or Accessor objects that describe each
   * bridge's target; it is read only during execute.
   */
  private BaseAccessor wrapped;

  /**
   * Passes the accessor's runtime class rather than a declared type, so the bytecode rewritten
   * belongs to the concrete class whose fields are later read from acc.
   */
  public ReflectiveCallInliner(BaseAccessor acc) {
    super(acc.getClass());
    this.wrapped = acc;
  }
  /**
   * Rewrites methods in place on classNode. The single try around the whole loop means that one
   * failing method logs the exception and stops the pass, leaving methods already rewritten in
   * their new form.
   */
  @Override
  public void execute() {
    try {
      // The label lets the inner scans abandon the current method and move on as soon as its
      // helper value is null or its arity does not fit.
      nextMethod: for (Iterator ms = classNode.methods.iterator();
                   ms.hasNext();) {
          MethodNode mn = (MethodNode) ms.next();
          // 1 = bridge to a method, 2 = bridge to a field
          int bridgeKind = 0;
          // These locals are reset for every method, so nothing carries over from a method that
          // was skipped earlier.
          int fieldInsns = 0;
          // Set to 1 when the helper reports a static call site or a direct field; this switches
          // the emitted code to the static opcodes and drops the receiver load.
          int staticTarget = 0;
          String targetName = "";
          String targetMember = "";
          String targetDesc = "";
          // Methods whose name equals this decoded text are left untouched.
          if (mn.name.equals(decodeText0(57, 344095018908645L)))
            continue;
          // only methods with exactly one field access are rewritten
          for (Iterator insns = mn.instructions.iterator();
               insns.hasNext();) {
              if (insns.next() instanceof FieldInsnNode)
                fieldInsns++;
          }
          if (fieldInsns != 1)
            continue;
          for (Iterator insns = mn.instructions.iterator();
               insns.hasNext();) {
              AbstractInsnNode ain = (AbstractInsnNode) insns.next();
              if (ain instanceof FieldInsnNode) {
                  FieldInsnNode fin = (FieldInsnNode) ain;
                  // A field whose descriptor equals Reflect.typeName of ReflectiveCallSite marks a
                  // method bridge. Its value is read from wrapped through a fresh Accessor on the
                  // field named by the instruction.
                  if (fin.desc.equals(Reflect.typeName(ReflectiveCallSite.class))) {
                      Accessor fieldRef =
                        new Accessor(targetClass, fin.name, false, false, fin.desc);
                      ReflectiveCallSite callSite = (ReflectiveCallSite) fieldRef.get(wrapped);
                      // A null helper means this instance has no target for the bridge, so the
                      // method keeps its body.
                      if (callSite == null) continue nextMethod;
                      if (callSite.isStatic()) staticTarget = 1;
                      bridgeKind = 1;
                      // The owner used by the emitted instructions is the wrapped accessor's
                      // target class name, with one decoded text replaced by another throughout.
                      targetName =
                        wrapped.getTargetClass().getName().replace(decodeText1(58,
                                                                               344095018908645L),
                                                                   decodeText2(59,
                                                                               344095018908645L));
                      targetMember = callSite.getMemberName();
                      targetDesc = callSite.getDescriptor();
                      List targetArgs = Descriptors.parseArgs(targetDesc);
                      List methodArgs = Descriptors.parseArgs(mn.desc);
                      // The bridge takes the target object as an extra leading argument, so the
                      // target must have exactly one parameter fewer. Example: a target taking
                      // (int, int) fits a bridge taking (Object, int, int), since 2 == 3 - 1; any
                      // other arity skips the method.
                      if (targetArgs.size() != methodArgs.size() - 1) continue nextMethod;
                  }
                  // A field typed Accessor marks a field bridge; isDirect on the stored Accessor
                  // selects the static form.
                  if (fin.desc.equals(Reflect.typeName(Accessor.class))) {
                      Accessor fieldRef =
                        new Accessor(targetClass, fin.name, false, false, fin.desc);
                      Accessor a = (Accessor) fieldRef.get(wrapped);
                      if (a == null) continue nextMethod;
                      if (a.isDirect()) staticTarget = 1;
                      bridgeKind = 2;
                      targetName =
                        wrapped.getTargetClass().getName().replace(decodeText3(60,
                                                                               344095018908645L),
                                                                   decodeText4(61,
                                                                               344095018908645L));
                      targetMember = a.getMemberName();
                      targetDesc = a.getDescriptor();
                  }
              }
          }
          // Method bridge: the old body is discarded and replaced by a call to the target,
          // followed by the return opcode that Descriptors picks for the target descriptor.
          if (bridgeKind == 1) {
              // New start and end labels bracket the whole new body. Every local variable range is
              // moved onto them, because its old labels are no longer in the instruction list.
              LabelNode l0 = new LabelNode(new Label());
              LabelNode l1 = new LabelNode(new Label());
              for (Iterator vars = mn.localVariables.iterator();
                   vars.hasNext();) {
                  LocalVariableNode lvn =
                    (LocalVariableNode) vars.next();
                  lvn.start = l0;
                  lvn.end = l1;
              }
              InsnList ins = new InsnList();
              ins.add(l0);
              // Static target: INVOKESTATIC on the owner class, then the matching return.
              if (staticTarget != 0) {
                  ins.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                                             targetName, targetMember,
                                             targetDesc, false));
                  ins.add(new InsnNode(Descriptors.returnOpcode(targetDesc)));
              }
              else {
                  // Instance target: slot 1 holds the target object, cast to the owner class so
                  // the verifier accepts INVOKEVIRTUAL on it.
                  ins.add(new VarInsnNode(Opcodes.ALOAD, 1));
                  ins.add(new TypeInsnNode(Opcodes.CHECKCAST,
                                           targetName));
                  List targetArgs = Descriptors.parseArgs(targetDesc);
                  // the arguments follow this and the target, in order, whatever slots they take
                  int argIndex = 0;
                  for (Iterator vars = mn.localVariables.iterator();
                       vars.hasNext();) {
                      LocalVariableNode lvn =
                        (LocalVariableNode) vars.next();
                      // Entries beyond the target's parameter count are ignored, and the order of
                      // the local variable table decides which parameter type pairs with which
                      // slot. Example: a target taking (int, long) with locals at slots 2 and 3
                      // loads slot 2 with the int opcode and slot 3 with the long one.
                      if (lvn.index > 1 && argIndex < targetArgs.size()) {
                          String type = (String) targetArgs.get(argIndex++);
                          // Types starting with the decoded prefix lose their first and last
                          // characters before the load opcode is chosen. A result longer than one
                          // character also gets a CHECKCAST, so the loaded value has the parameter
                          // type the target call expects.
                          if (type.startsWith(decodeText5(62,
                                                          344095018908645L)))
                            type =
                                type.substring(1, type.length() - 1);
                          ins.add(new VarInsnNode(Descriptors.loadOpcode(type),
                                                  lvn.index));
                          if (type.length() > 1) ins.add(new TypeInsnNode(Opcodes.CHECKCAST,
                                                   type));
                      }
                  }
                  ins.add(new MethodInsnNode(Opcodes.INVOKEVIRTUAL,
                                             targetName, targetMember,
                                             targetDesc, false));
                  ins.add(new InsnNode(Descriptors.returnOpcode(targetDesc)));
              }
              // The closing label ends every variable range, and assigning the new list replaces
              // the method's instructions wholesale.
              ins.add(l1);
              mn.instructions = ins;
          }
          // A method whose descriptor does not end with this decoded text counts as a getter,
          // otherwise as a setter. This is computed for every method but used only in the field
          // branch.
          boolean isGetter = !mn.desc.endsWith(decodeText6(63, 344095018908645L));
          // Field bridge: a getter returns the target field's value, and a setter stores its
          // argument into the field and returns void.
          if (bridgeKind == 2) {
              LabelNode l0 = new LabelNode(new Label());
              LabelNode l1 = new LabelNode(new Label());
              for (Iterator vars = mn.localVariables.iterator();
                   vars.hasNext();) {
                  LocalVariableNode lvn =
                    (LocalVariableNode) vars.next();
                  lvn.start = l0;
                  lvn.end = l1;
              }
              InsnList ins = new InsnList();
              ins.add(l0);
              // Static field: there is no receiver, so a setter's value sits in slot 1.
              if (staticTarget != 0) {
                  if (isGetter) {
                      ins.add(new FieldInsnNode(Opcodes.GETSTATIC,
                                                targetName, targetMember,
                                                targetDesc));
                      ins.add(new InsnNode(Descriptors.returnOpcode(targetDesc)));
                  }
                  else {
                      // The setter value is loaded with the opcode for the field descriptor. A
                      // descriptor with the decoded prefix is trimmed and cast, so PUTSTATIC
                      // receives the field's declared type.
                      ins.add(new VarInsnNode(Descriptors.loadOpcode(targetDesc),
                                              1));
                      String type = targetDesc;
                      if (type.startsWith(decodeText7(64,
                                                      344095018908645L))) {
                          type =
                                type.substring(1, type.length() - 1);
                          ins.add(new TypeInsnNode(Opcodes.CHECKCAST,
                                                   type));
                      }
                      ins.add(new FieldInsnNode(Opcodes.PUTSTATIC,
                                                targetName, targetMember,
                                                targetDesc));
                      ins.add(new InsnNode(Opcodes.RETURN));
                  }
              }
              else {
                  // Instance field: the receiver in slot 1 is cast to the owner before GETFIELD or
                  // PUTFIELD, so a setter's value moves to slot 2.
                  ins.add(new VarInsnNode(Opcodes.ALOAD, 1));
                  ins.add(new TypeInsnNode(Opcodes.CHECKCAST,
                                           targetName));
                  if (isGetter) {
                      ins.add(new FieldInsnNode(Opcodes.GETFIELD,
                                                targetName, targetMember,
                                                targetDesc));
                      ins.add(new InsnNode(Descriptors.returnOpcode(targetDesc)));
                  }
                  else {
                      ins.add(new VarInsnNode(Descriptors.loadOpcode(targetDesc),
                                              2));
                      String type = targetDesc;
                      if (type.startsWith(decodeText8(65,
                                                      344095018908645L))) {
                          type =
                                type.substring(1, type.length() - 1);
                          ins.add(new TypeInsnNode(Opcodes.CHECKCAST,
                                                   type));
                      }
                      ins.add(new FieldInsnNode(Opcodes.PUTFIELD,
                                                targetName, targetMember,
                                                targetDesc));
                      // A setter ends in a plain RETURN regardless of the bridge's declared return
                      // type.
                      ins.add(new InsnNode(Opcodes.RETURN));
                  }
              }
              ins.add(l1);
              mn.instructions = ins;
          }
      }
    }
    catch (Exception e) {
        // Failures from reflection, descriptor parsing or reading fields all end here; the class
        // node keeps whatever changes were made before the failure.
        ErrorReporter.logException(e);
    }
  }
  
  
  /**
   * Fills the shared tables. String entries are decoded later by decodeSlot, while slot 1 is
   * stored already resolved with its name set, so decodeSlot returns it at once and resolveClass
   * hands back that Class as is.
   */
  private static void initTables() {
    Object[] objs = cache;
    int i = 0;
    objs[i++] = "";
    objs[i++] = int.class;
    names[i - 1] = "java/lang/Integer";
    objs[i++] = "";
    objs[i++] = "";
    objs[i++] = "";
  }
    
  // Decodes the table entry addressed by the packed key in place and returns its slot.
  private static int decodeSlot(long data) {
    // The top 18 bits of the key give the table slot. A slot whose name is already filled was
    // decoded before and is returned unchanged, and so is one whose cache entry is no longer a
    // String.
    int slot = (int) (data >>> 46);
    if (names[slot] != null) return slot;
    Object resolved = cache[slot];
    if (!(resolved instanceof String)) return slot;
    int mask2 = 0;
    // Bits 42 to 47 select a mask from this table; the only selector the cases leave out, 63,
    // falls to the default.
    switch ((int) (data >>> 42 & 0x3F)) {
    case  0 : mask2 =  8; break;
    case  1 : mask2 = 34; break;
    case  2 : mask2 = 40; break;
    case  3 : mask2 = 33; break;
    case  4 : mask2 = 36; break;
    case  5 : mask2 =  4; break;
    case  6 : mask2 = 11; break;
    case  7 : mask2 = 61; break;
    case  8 : mask2 =  3; break;
    case  9 : mask2 = 15; break;
    case 10 : mask2 = 51; break;
    case 11 : mask2 = 42; break;
    case 12 : mask2 = 32; break;
    case 13 : mask2 = 62; break;
    case 14 : mask2 = 49; break;
    case 15 : mask2 = 45; break;
    case 16 : mask2 = 19; break;
    case 17 : mask2 = 37; break;
    case 18 : mask2 = 56; break;
    case 19 : mask2 = 52; break;
    case 20 : mask2 = 14; break;
    case 21 : mask2 = 27; break;
    case 22 : mask2 = 26; break;
    case 23 : mask2 =  9; break;
    case 24 : mask2 = 55; break;
    case 25 : mask2 = 41; break;
    case 26 : mask2 =  2; break;
    case 27 : mask2 = 53; break;
    case 28 : mask2 = 35; break;
    case 29 : mask2 = 23; break;
    case 30 : mask2 = 20; break;
    case 31 : mask2 = 46; break;
    case 32 : mask2 = 60; break;
    case 33 : mask2 = 44; break;
    case 34 : mask2 =  7; break;
    case 35 : mask2 = 63; break;
    case 36 : mask2 = 50; break;
    case 37 : mask2 =  1; break;
    case 38 : mask2 = 24; break;
    case 39 : mask2 = 12; break;
    case 40 : mask2 = 16; break;
    case 41 : mask2 = 58; break;
    case 42 : mask2 = 21; break;
    case 43 : mask2 = 30; break;
    case 44 : mask2 = 10; break;
    case 45 : mask2 = 47; break;
    case 46 : mask2 = 43; break;
    case 47 : mask2 = 29; break;
    case 48 : mask2 = 22; break;
    case 49 : mask2 = 38; break;
    case 50 : mask2 =  6; break;
    case 51 : mask2 = 31; break;
    case 52 : mask2 = 48; break;
    case 53 : mask2 = 28; break;
    case 54 : mask2 =  5; break;
    case 55 : mask2 = 25; break;
    case 56 : mask2 = 57; break;
    case 57 : mask2 = 39; break;
    case 58 : mask2 = 59; break;
    case 59 : mask2 =  0; break;
    case 60 : mask2 = 54; break;
    case 61 : mask2 = 17; break;
    case 62 : mask2 = 18; break;
    default : mask2 = 13; break;
    }
    int mask = mask2;
    // Six 7-bit fields from the low 42 bits, highest first, each become a key by subtracting the
    // mask modulo 128. Example: a field of 5 with a mask of 8 gives 5 - 8 + 128 = 125.
    int[] keys = new int[6];
    for (int i = 0, n = keys.length - 1; i < keys.length; i++) {
      int key = (int) (data >>> (7 * (n - i)) & 0x7F);
      key -= mask;
      if (key < 0) key += 128;
      keys[i] = key;
    }
    String decoded = (String) resolved;
    char[] chars = decoded.toCharArray();
    // Characters are XORed with the keys in turn, cycling every six. A zero key ends the loop and
    // leaves that character and all after it as stored.
    for (int i = 0; i < chars.length; i++) {
      int key = keys[i % keys.length];
      if (key == 0) break;
      chars[i] ^= key;
    }
    // The decoded text goes into names, not cache, so cache still holds the encoded String; the
    // resolve methods use that to tell an unresolved entry from a resolved one.
    names[slot] = new String(chars);
    return slot;
  }
    
  /**
   * Looks only at the class's own declared fields and needs an exact name and the identical type
   * object, so a field typed with a subtype or supertype does not match.
   */
  private static Field findDeclaredField(Class target, String name, Class type) {
    for (Field f: target.getDeclaredFields()) {
      if (f.getName().equals(name) && f.getType() == type) return f;
    }
    return null;
  }
  /**
   * Searches the class and its superinterfaces depth-first and returns the first match;
   * superclasses are not searched here.
   */
  private static Field findFieldInInterfaces(Class target, String name, Class type) {
    Field f = findDeclaredField(target, name, type);
    if (f != null)
      return f;
    Class[] intfs = target.getInterfaces();
    if (intfs != null) {
      for (int i = 0; i < intfs.length; i++) {
        Field result = findFieldInInterfaces(intfs[i], name, type);
        if (result != null) return result;
      }
    }
    return null;
  }
  
  /**
   * Resolves a packed key to a Class, loading it by its decoded name on first use. The Class is
   * then stored in cache, so later calls skip Class.forName. A load failure becomes a
   * RuntimeException carrying only the exception's text.
   */
  private static Class resolveClass(long data) {
    int slot = decodeSlot(data);
    Object resolved = cache[slot];
    try {
        if (resolved instanceof String) {
            Class target = Class.forName(names[slot]);
            cache[slot] = target;
            return target;
        }
    }
    catch (Exception e) {
       throw new RuntimeException(e.toString());
    }
    return (Class) resolved;
  }
  
  
  /**
   * Parallel tables indexed by slot: names holds decoded text, and cache holds the encoded String
   * until it is replaced by the resolved Class, Method or Field.
   */
  private static final String[] names = new String[5];
  private static final Object[] cache = new Object[5];

  static {
    // Runs after both arrays above are assigned, because static initializers run in source order;
    // placed above them, initTables would find null arrays.
    initTables();
  }

  /**
   * Matches declared methods by name, identical return type and identical parameter types;
   * argTypes must hold at least argCount entries. If several match, the first in
   * getDeclaredMethods order wins.
   */
  private static Method findDeclaredMethod(Class target, String name, Class returnType, int argCount, Class[] argTypes) {
    for (Method m: target.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getReturnType() == returnType) {
        Class[] types = m.getParameterTypes();
        if (types.length == argCount) {
          boolean match = true;
          for (int i = 0; i < argCount; i++) {
            if (types[i] != argTypes[i]) {
              match = false;
              break;
            }
          }
          if (match) return m;
        }
      }
    }
    return null;
  }
  /**
   * Same depth-first search as findFieldInInterfaces: the class first, then each superinterface in
   * turn.
   */
  private static Method findMethodInInterfaces(Class target, String name, Class returnType, int argCount, Class[] argTypes) {
    Method m = findDeclaredMethod(target, name, returnType, argCount, argTypes);
    if (m != null)
      return m;
    Class[] intfs = target.getInterfaces();
    if (intfs != null) {
      for (int i = 0; i < intfs.length; i++) {
        Method result = findMethodInInterfaces(intfs[i], name, returnType, argCount, argTypes);
        if (result != null) return result;
      }
    }
    return null;
  }
  /**
   * The decoded text holds the owner key, the name, each parameter key and finally the return key.
   * Every part ends in the char 8 separator, and keys are written in base 36. Example: owner,
   * name, A, B and R each followed by a separator leave three separators after the name, so types
   * gets A and B and the return type is R.
   */
  private static Method resolveMethod(long data) {
    int slot = decodeSlot(data);
    Object resolved = cache[slot];
    if (resolved instanceof String) {
        String info = names[slot];
        int colon = info.indexOf(8);
        String type = info.substring(0, colon);
        Class target = resolveClass(Long.parseLong(type, 36));
        colon += 1;
        int next = info.indexOf(8, colon);
        String name = info.substring(colon, next);
        next += 1;
        // Counts separators from the first type key onward; because each key ends in one, count is
        // the number of type keys including the return type.
        int count = -1;
        int tail = next - 1;
        do {
          count += 1;
          tail += 1;
        } while ((tail = info.indexOf(8, tail)) > -1);
        Class[] types = new Class[count - 1];
        Class returnType = null;
        int start = next;
        // Each key is resolved in order; the last is left in returnType, and only the earlier ones
        // fill types.
        for (int i = 0; i < count; i++) {
          next = info.indexOf(8, start);
          type = info.substring(start, next);
          returnType = resolveClass(Long.parseLong(type, 36));
          if (i < types.length)
          types[i] = returnType;
          start = next + 1;
        }
        int typeCount = (count - 1);
        Class clazz = target;
        // First pass: declared methods up the superclass chain to java.lang.Object. When
        // getSuperclass yields null, the walk continues from a class resolved from a fixed key.
        while (true) {
          Method m = findDeclaredMethod(clazz, name, returnType, typeCount, types);
          if (m != null) {
              cache[slot] = m;
              return m;
          }
          String cname = clazz.getName();
          if (cname.equals("java.lang.Object"))
            break;
          clazz = clazz.getSuperclass();
          if (clazz == null) {
            clazz = resolveClass(276315371768535L);
          }
        }
        // Second pass: the interfaces of each class in the same chain, each searched depth-first.
        clazz = target;
        while (true) {
          Class[] intfs = clazz.getInterfaces();
          if (intfs != null) {
            for (int i = 0; i < intfs.length; i++) {
              Method result = findMethodInInterfaces(intfs[i], name, returnType, typeCount, types);
              if (result != null) {
                  cache[slot]= result;
                  return result;
              }
            }
          }
          String cname = clazz.getName();
          if (cname.equals("java.lang.Object"))
            break;
          clazz = clazz.getSuperclass();
          if (clazz == null)
            clazz = resolveClass(276315371768535L);
        }
        // Nothing was found. The message lists owner, return type, name and parameter types, and
        // no cache entry is written, so the next call searches again.
        StringBuffer sb = new StringBuffer();
        sb.append("NoSuchMethodException in ").append(target.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        for (int i = 0; i < typeCount; i++) {
          sb.append((types[i].getName()));
          if (i + 1 < typeCount)
            sb.append(", ");
        }
        sb.append(')');
        throw new RuntimeException(sb.toString());
    }
    return (Method) resolved;
  }
    
  /**
   * The decoded text holds the owner key, the name and the field type key, separated by char 8,
   * with no separator after the type. At each level of the superclass chain, declared fields are
   * checked before that class's interfaces, so a class field shadows an interface field of the
   * same name.
   */
  private static Field resolveField(long data) {
    int slot = decodeSlot(data);
    Object resolved = cache[slot];
    if (resolved instanceof String) {
        String info = names[slot];
        int colon = info.indexOf(8);
        String type = info.substring(0, colon);
        Class target = resolveClass(Long.parseLong(type, 36));
        colon += 1;
        int next = info.indexOf(8, colon);
        String name = info.substring(colon, next);
        next += 1;
        type = info.substring(next);
        Class fieldType = resolveClass(Long.parseLong(type, 36));
        Class clazz = target;
        while (true) {
          Field f = findDeclaredField(clazz, name, fieldType);
          if (f != null) {
            cache[slot] = f;
            return f;
          }
          Class[] intfs = clazz.getInterfaces();
          if (intfs != null) {
            for (int i = 0; i < intfs.length; i++) {
              Field result = findFieldInInterfaces(intfs[i], name, fieldType);
              if (result != null) {
                cache[slot]= result;
                return result;
              }
            }
          }
          // Reaching java.lang.Object without a match throws with owner, type and name; as with
          // methods, the failure is not cached.
          String cname = clazz.getName();
          if (cname.equals("java.lang.Object")) {
            StringBuffer sb = new StringBuffer();
            sb.append("NoSuchFieldException in ").append(target.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
            throw new RuntimeException(sb.toString());
          }
          clazz = clazz.getSuperclass();
          if (clazz == null)
            clazz = resolveClass(276315371768535L);
        }
    }
    return (Field) resolved;
  }

  /**
   * Throws any Throwable without declaring it: the unchecked cast to T lets checked exceptions
   * escape methods that have no throws clause. The RuntimeException return type only lets callers
   * write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

  /**
   * Cell 0 caches the bootstrap handle. A failed lookup is cached as a LinkageError, so each later
   * call throws the same error without retrying.
   */
  private static MethodHandle lookupBootstrap0() {
    LinkageCell c = LinkageCell.cells.get(0);
    if (c == null) try {
      MethodHandle mh = bootstrap0();
      c = LinkageCell.keep(0, mh, null);
    }
    catch (ReflectiveOperationException e) {
      c = LinkageCell.keep(0, null, LinkageCell.failure(e));
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(0, null, e);
    }
    return (MethodHandle) c.get();
  }

  /**
   * Looks up a static method of this class with the shape bootstrapType0 gives, using this class's
   * own lookup so private members are reachable.
   */
  private static MethodHandle bootstrap0() throws ReflectiveOperationException {
    MethodHandles.Lookup l = MethodHandles.lookup();
    return l.findStatic(ReflectiveCallInliner.class, "", bootstrapType0());
  }

  /**
   * Object (Lookup, MutableCallSite, String, MethodType, Object[]), the same shape that
   * invokeBootstrap has.
   */
  private static MethodType bootstrapType0() {
    return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class});
  }

  /**
   * Runs on a site's first call; the last argument is the packed member key. The resolved handle,
   * cast to the site type, becomes the site's target, so later calls bypass this method. This
   * first call is answered by spreading every argument, the key included, into the new handle. Any
   * throwable passes out unchanged.
   */
  private static Object invokeBootstrap(MethodHandles.Lookup l, MutableCallSite cs, String name, MethodType mt, Object[] data) {
    try {
      long td = (Long) data[data.length - 1];
      MethodHandle mh = resolveHandle(l, cs, name, mt, td);
      cs.setTarget(MethodHandles.explicitCastArguments(mh, mt));
      return mh.asSpreader(Object[].class, data.length).invoke(data);
    }
    catch (Throwable t) {
      throw rethrow(t);
    }
  }

  /**
   * Builds a MutableCallSite of type mt whose first target collects all call arguments into an
   * Object[], with l, the site itself, name and mt prebound, and passes them to the cell 0
   * bootstrap handle. explicitCastArguments adapts that generic shape back to mt. Example: for
   * (int, long) returning String, both values are gathered into a two-element array.
   */
  private static CallSite bootstrapCallSite(MethodHandles.Lookup l, String name, MethodType mt) {
    MutableCallSite cs = new MutableCallSite(mt);
    try {
      MethodHandle mh = lookupBootstrap0().asCollector(Object[].class, mt.parameterCount());
      mh = MethodHandles.insertArguments(mh, 0, new Object[]{l, cs, name, mt});
      mh = MethodHandles.explicitCastArguments(mh, mt);
      cs.setTarget(mh);
      return cs;
    }
    catch (Exception e) {
      // Errors from building the handle chain are wrapped with the site name and type in the
      // message.
      throw new RuntimeException("" + " : " + name + " : " + mt.toString(), e);
    }
  }

  // The first character of insn selects the kind of member handle to look up.
  private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite site, String insn, MethodType siteType, final long td) {
    // Char 253 gives an instance getter, 'D' (68) an instance setter, 'C' (67) a static getter and
    // 's' (115) a static setter; any other first char resolves a method instead.
    char c0 = insn.charAt(0);
    Method m = null;
    Field f = null;
    try {
      MethodHandle mh = null;
      if (c0 == 253 || c0 == 68 || c0 == 67 || c0 == 115) {
        f = resolveField(td);
        Class owner = f.getDeclaringClass();
        String fname = f.getName();
        Class ft = f.getType();
        boolean target = c0 == 253;
        if (target) {
          mh = lookup.findGetter(owner, fname, ft);
        }
        else if (c0 == 68) {
          mh = lookup.findSetter(owner, fname, ft);
        }
        else if (c0 == 67) {
          mh = lookup.findStaticGetter(owner, fname, ft);
        }
        else {
          mh = lookup.findStaticSetter(owner, fname, ft);
        }
      }
      else {
        // Method kinds: '¢' is virtual, 'Æ' is static, and anything else is a special call checked
        // against the lookup's own class.
        m = resolveMethod(td);
        Class owner = m.getDeclaringClass();
        String name = m.getName();
        MethodType type = MethodType.methodType(m.getReturnType(), m.getParameterTypes());
        if (c0 == '¢') {
          mh = lookup.findVirtual(owner, name, type);
        }
        else if (c0 == 'Æ') {
          mh = lookup.findStatic(owner, name, type);
        }
        else {
          mh = lookup.findSpecial(owner, name, type, lookup.lookupClass());
        }
      }
      // Adds a trailing long parameter that is ignored, so the handle accepts the packed key each
      // site passes last; invokeBootstrap relies on this when it spreads all arguments.
      mh = MethodHandles.dropArguments(mh, siteType.parameterCount() - 1, new Class[]{long.class});
      return mh;
    }
    catch (Exception e) {
      // The message names the exception class and whichever member was resolved before the
      // failure, or null if none was.
      throw new RuntimeException(((e.getClass().getName() + " : " + (f != null ? f.toString() : m != null ? m.toString() : " null ")) + " : " + e.toString()));
    }
  }



  
  /**
   * Holds the result of one lazy link: a value or a LinkageError. Cell 0 is the first bootstrap
   * handle, cell 2 the second, and cells 1 and 3 to 10 hold the call sites of decodeText0 to
   * decodeText8.
   */
  private static final class LinkageCell {
    static final AtomicReferenceArray<LinkageCell> cells;
    final java.lang.Object value;
    final java.lang.LinkageError error;

    static {
      // Eleven cells, matching the highest index, 10, used by decodeText8.
      cells = new AtomicReferenceArray<>(11);
    }

    LinkageCell(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet keeps only the first cell stored at an index. A thread that loses the race
     * gets the winner's cell back, so all callers see one value or one error.
     */
    static LinkageCell keep(int index, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(index, null, new LinkageCell(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is thrown again on each call instead of relinking.
     */
    java.lang.Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * Invokes a bootstrap handle with data and checks that the result is a CallSite whose target
     * type equals data[2]. Errors pass through; anything else becomes BootstrapMethodError, which
     * callers catch as a LinkageError and cache.
     */
    static java.lang.Object site(final MethodHandle loader, final java.lang.Object... data)
    {
      java.lang.Object site = null;
      try {
        site = loader.invokeWithArguments(data);
        if (!(site instanceof CallSite)) throw new ClassCastException();
        MethodType mt = ((CallSite)site).getTarget().type();
        if (!(mt.equals(data[2]))) throw new WrongMethodTypeException();
      }
      catch (Error e) { throw e; }
      catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
      return site;
    }

    /**
     * Requires a loader with at least two parameters, the first a Lookup. Its result goes through
     * an identity handle of the class in data[2], which casts it to that type; failures are
     * handled as in site.
     */
    static java.lang.Object constant(final MethodHandle loader, final java.lang.Object... data)
    {
          try {
            if (loader.type().parameterCount() < 2 || loader.type().parameterType(0) != MethodHandles.Lookup.class)
              throw new BootstrapMethodError();
            MethodHandle mh = MethodHandles.identity((Class) data[2]);
            return mh.invoke(loader.invokeWithArguments(data));
          }
          catch (Error e) { throw e; }
          catch (Throwable th) {
            throw new BootstrapMethodError(th);
          }
    }



    /**
     * Maps a reflective failure to a linkage error. A LinkageError cause is reused as is.
     * Otherwise, IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
     * their Error counterparts and anything else becomes IncompatibleClassChangeError, with its
     * cause set to the exception's own cause or, if that is null, the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException oe)
    {
      LinkageError result = null;
          if (oe.getCause() instanceof LinkageError)
            result = (LinkageError) oe.getCause();
          else {
            result = new IncompatibleClassChangeError(oe.getMessage());
            if (oe instanceof IllegalAccessException)
              result = new IllegalAccessError(oe.getMessage());
            if (oe instanceof NoSuchMethodException)
              result = new NoSuchMethodError(oe.getMessage());
            if (oe instanceof NoSuchFieldException)
              result = new NoSuchFieldError(oe.getMessage());
            result.initCause(oe.getCause() == null ? oe : oe.getCause());
          }
      return result;
    }
    /**
     * The same unchecked rethrow as rethrow, used by the decodeText methods after invokeExact.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }

/**
 * Cell 2 caches the second bootstrap handle, with failures cached as in lookupBootstrap0.
 */
private static MethodHandle lookupBootstrap1() {
  LinkageCell c = LinkageCell.cells.get(2);
    if (c == null) try {
      MethodHandle mh = bootstrap1();
      c = LinkageCell.keep(2, mh, null);
    }
    catch (ReflectiveOperationException e) {
      c = LinkageCell.keep(2, null, LinkageCell.failure(e));
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(2, null, e);
    }
    return (MethodHandle) c.get();
  }

  /**
   * Looks up a static method of this class with the shape bootstrapType1 gives.
   */
  private static MethodHandle bootstrap1() throws ReflectiveOperationException {
    MethodHandles.Lookup l = MethodHandles.lookup();
    return l.findStatic(ReflectiveCallInliner.class, "", bootstrapType1());
  }

  /**
   * CallSite (Lookup, String, MethodType), the same shape that bootstrapCallSite has.
   */
  private static MethodType bootstrapType1() {
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

/**
 * Links a call site of type stringType into cell 1 on first use through LinkageCell.site, then
 * calls its target with invokeExact. The int and long arguments and the String cast must match
 * stringType exactly, or invokeExact throws WrongMethodTypeException. Only LinkageErrors are
 * cached; any other error escapes, and the next call tries linking again.
 */
private static String decodeText0(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(1);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(1, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(1, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

  /**
   * Takes an int and a long and returns String; every decodeText site is linked with this type,
   * and each invokeExact call depends on it.
   */
  private static MethodType stringType() {
    return MethodType.methodType(String.class, new Class[]{int.class, long.class});
  }

/**
 * Same scheme as decodeText0, with its call site kept in cell 3.
 */
private static String decodeText1(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(3);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(3, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(3, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

/**
 * Same scheme as decodeText0, with its call site kept in cell 4.
 */
private static String decodeText2(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(4);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(4, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(4, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

/**
 * Same scheme as decodeText0, cached in cell 5; a cached LinkageError is rethrown by get before
 * any invocation.
 */
private static String decodeText3(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(5);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(5, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(5, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

/**
 * Same scheme as decodeText0, cached in cell 6.
 */
private static String decodeText4(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(6);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(6, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(6, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

/**
 * Same scheme as decodeText0, cached in cell 7; its result is the prefix test applied to
 * method-bridge argument types.
 */
private static String decodeText5(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(7);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(7, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(7, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

/**
 * Same scheme as decodeText0, cached in cell 8; its result decides getter or setter for field
 * bridges.
 */
private static String decodeText6(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(8);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(8, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(8, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

/**
 * Same scheme as decodeText0, cached in cell 9; used for the static setter's type trimming.
 */
private static String decodeText7(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(9);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(9, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(9, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

/**
 * Same scheme as decodeText0, cached in cell 10, the last index the cells array holds; used for
 * the instance setter's type trimming.
 */
private static String decodeText8(final int slot, final long data) {
  LinkageCell c = LinkageCell.cells.get(10);
    if (c == null) try {
      MethodHandles.Lookup l = MethodHandles.lookup();
      Object target = LinkageCell.site(lookupBootstrap1(), l, "", stringType());
      c = LinkageCell.keep(10, target, null);
    }
    catch (LinkageError e) {
      c = LinkageCell.keep(10, null, e);
    }
    try {
      return (String) ((CallSite)c.get()).getTarget().invokeExact(slot, data);
    }
    catch (Throwable t) { throw LinkageCell.pass(t); }
  }

}
