/*
 * Runs a background update check for one row. The thread sets the row's primary button label to an
 * in-progress text and posts the model's name and version through HttpClient. It then writes a
 * failure text, a trimmed server error, or the new version to the label, and on success stores the
 * parsed update info in ClientCore. After a two-second pause it clears the shared started flag and
 * puts the saved label text back. The label texts come from decodeStringN helpers, which lazily
 * link call sites through LinkageCell; the remaining static members resolve classes, fields and
 * methods from per-slot descriptor tables and build method handles that relink mutable call sites
 * on their first call.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Sends a request in the background, shows the outcome on the row's primary button
 * and restores the button's text afterwards.
 */
class UpdateThread extends Thread {
    /**
     * The row whose primary button label is changed and restored, and whose model supplies the
     * name and version sent in the request.
     */
    final ActionRow actionRow;

    /**
     * Per-slot cache shared by all resolvers: a slot holding a String is still unresolved, and
     * once resolved it holds the Class, Field or Method found, so later lookups for that slot
     * return it directly.
     */
    private static final Object[] resolvedMembers = new Object[5];
    /**
     * Decoded descriptor text per slot, null until decodeIndex has decoded that slot; indices
     * match resolvedMembers.
     */
    private static final String[] encodedNames = new String[5];

    UpdateThread(ActionRow actionRow) {
        this.actionRow = actionRow;
    }

    @Override // java.lang.Thread, java.lang.Runnable
    public void run() {
        // Read before anything changes the label, so the last step can put this text back whatever
        // the outcome.
        String primaryButtonText = ActionRow.getPrimaryButton(this.actionRow).getLabel().getText();
        // The started flag is static on ActionRow, so every row shares it; it stays set for the
        // whole request plus the two-second pause.
        ActionRow.setStarted(true);
        // Any exception from the request or the response handling is swallowed by the empty catch
        // below, so the pause and restore always run.
        try {
            // Shown while the request runs; if the request throws, this text stays until the
            // restore step.
            ActionRow.getPrimaryButton(this.actionRow).getLabel().setText(decodeString0(2420, 332477569464130L));
            // Built from the model's name and version as they are at this moment.
            UpdateRequest updateRequest = new UpdateRequest(ActionRow.getModelOf(this.actionRow).getName(), ActionRow.getModelOf(this.actionRow).getVersion());
            // Posts the request and parses the reply into UpdateResponse; a null result is handled
            // as its own failure case below.
            UpdateResponse updateResponse = new HttpClient().post(decodeString1(2421, 332477569464130L), updateRequest, UpdateResponse.class);
            if (updateResponse == null) {
                // No parsed reply: shows the prefix followed by a fixed failure text.
                ActionRow.getPrimaryButton(this.actionRow).getLabel().setText(Config.PREFIX + decodeString2(2422, 332477569464130L));
            } else if (updateResponse.getError() != null) {
                String error = updateResponse.getError();
                // String.split treats its argument as a regular expression; for a reply like
                // "x<sep>y<sep>z" the parts are x, y and z and only y is shown, while a single
                // part keeps the full error.
                if (error.contains(decodeString3(2423, 332477569464130L))) {
                    String[] split = error.split(decodeString4(2424, 332477569464130L));
                    error = split.length >= 2 ? split[1] : error;
                }
                ActionRow.getPrimaryButton(this.actionRow).getLabel().setText(Config.PREFIX + decodeString5(2425, 332477569464130L) + error);
            } else {
                // The last argument picks one of two texts depending on whether the server marks
                // the update as forced.
                UpdateInfo updateInfo = UpdateInfo.create(updateResponse.getData().getVersion(), updateResponse.getData().getUrl(), updateResponse.getMessage(),
                        updateResponse.getData().isForced() ? decodeString6(2426, 332477569464130L) : decodeString7(2427, 332477569464130L));
                // Stored globally so code outside this thread can act on the found update after
                // the label has been restored.
                ClientCore.setUpdateInfo(updateInfo);
                // Shows the prefix, a fixed text and the version taken from the stored info rather
                // than from the raw response.
                ActionRow.getPrimaryButton(this.actionRow).getLabel().setText(Config.PREFIX + decodeString8(2428, 332477569464130L) + updateInfo.getVersion());
            }
        } catch (Exception e) {
        }
        // Keeps the outcome visible for two seconds; an interrupt ends the pause early and the
        // restore runs at once.
        try {
            sleep(2000L);
        } catch (Exception e2) {
        }
        // Both the flag reset and the label restore run on this background thread.
        ActionRow.setStarted(false);
        ActionRow.getPrimaryButton(this.actionRow).getLabel().setText(primaryButtonText);
    }

    /**
     * Resolves a field from the slot's decoded descriptor: owner, name and value type, where owner
     * and type are base-36 numbers passed back to resolveClass. At each level it checks fields
     * declared on the class, then its interfaces depth first, then moves to the superclass;
     * reaching java.lang.Object without a match throws RuntimeException. The found field is cached
     * in the slot.
     */
    private static Field resolveField(long callSiteDescriptor) {
        int descriptorIndex = decodeIndex(callSiteDescriptor);
        Object member = resolvedMembers[descriptorIndex];
        if (!(member instanceof String)) {
            return (Field) member;
        }
        String descriptor = encodedNames[descriptorIndex];
        // Character code 8 separates the parts, and the type runs to the end of the string; for
        // "a\bname\bb" the owner is base-36 a (10), the name is name and the type is base-36 b
        // (11).
        int first = descriptor.indexOf(8);
        String data = descriptor.substring(0, first);
        Class<?> currentClass = resolveClass(Long.parseLong(data, 36));
        int start = first + 1;
        int next2 = descriptor.indexOf(8, start);
        String name = descriptor.substring(start, next2);
        int next3 = next2 + 1;
        String data2 = descriptor.substring(next3);
        Class<?> type = resolveClass(Long.parseLong(data2, 36));
        // currentClass stays fixed for the error message while currentClass2 walks up the
        // hierarchy.
        Class<?> currentClass2 = currentClass;
        while (true) {
            Field field = findDeclaredField(currentClass2, name, type);
            if (field != null) {
                resolvedMembers[descriptorIndex] = field;
                return field;
            }
            Class<?>[] interfaces = currentClass2.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Field field2 = findFieldRecursive(interfaces[i], name, type);
                    if (field2 != null) {
                        resolvedMembers[descriptorIndex] = field2;
                        return field2;
                    }
                }
            }
            // Checked after the interfaces, so the interfaces at the last level are still searched
            // before giving up.
            if (currentClass2.getName().equals("java.lang.Object")) {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("NoSuchFieldException in ").append(currentClass.getName()).append(' ').append(type.getName()).append(' ').append(name);
                throw new RuntimeException(stringBuffer.toString());
            }
            Class<?> superclass = currentClass2.getSuperclass();
            currentClass2 = superclass;
            if (superclass == null) {
                currentClass2 = resolveClass(267592671512652L);
            }
        }
    }

    /**
     * Depth-first search of a type and all its superinterfaces for a declared field with this name
     * and exact type; returns the first match in getInterfaces order, or null.
     */
    private static Field findFieldRecursive(Class<?> clazz, String str, Class<?> cls) {
        Field find = findDeclaredField(clazz, str, cls);
        if (find != null) {
            return find;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i = 0; i < interfaces.length; i++) {
                Field find2 = findFieldRecursive(interfaces[i], str, cls);
                if (find2 != null) {
                    return find2;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * The same depth-first interface search as findFieldRecursive, matching a declared method by
     * name, exact return type, parameter count and exact parameter types.
     */
    private static Method findMethodRecursive(Class<?> clazz, String str, Class<?> cls, int i, Class<?>[] clsArr) {
        Method find = findDeclaredMethod(clazz, str, cls, i, clsArr);
        if (find != null) {
            return find;
        }
        Class<?>[] interfaces = clazz.getInterfaces();
        if (interfaces != null) {
            for (int i2 = 0; i2 < interfaces.length; i2++) {
                Method find2 = findMethodRecursive(interfaces[i2], str, cls, i, clsArr);
                if (find2 != null) {
                    return find2;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Loads the class named by the slot's decoded text with Class.forName and caches it; a slot
     * that no longer holds a String is returned as a Class without loading. A load failure becomes
     * a RuntimeException carrying only the exception's text.
     */
    private static Class<?> resolveClass(long callSiteDescriptor) {
        Class<?> clazz;
        int descriptorIndex = decodeIndex(callSiteDescriptor);
        Object obj = resolvedMembers[descriptorIndex];
        try {
            if (obj instanceof String) {
                clazz = Class.forName(encodedNames[descriptorIndex]);
                resolvedMembers[descriptorIndex] = clazz;
                return clazz;
            }
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        // The cast assumes the slot was resolved as a class, not as a field or method.
        clazz = (Class<?>) obj;
        return clazz;
    }

    /**
     * Decodes, once, the entry at the index held in the top bits of the descriptor.
     * The next six bits pick a key offset, the low 42 bits give the XOR key.
     */
    private static int decodeIndex(long callSiteDescriptor) {
        // The top 18 bits give the slot; they must be below 5, the size of both tables, or the
        // array access throws.
        int kind = (int) (callSiteDescriptor >>> 46);
        // A slot decoded earlier, or one whose cache no longer holds a String, returns without
        // decoding, so each slot is decoded at most once.
        if (encodedNames[kind] != null) {
            return kind;
        }
        Object obj = resolvedMembers[kind];
        if (!(obj instanceof String)) {
            return kind;
        }
        // The six-bit selector picks an offset from the table below; that offset is subtracted
        // from every 7-bit part of the key.
        int opcode = (int) ((callSiteDescriptor >>> 42) & 63);
        int key = 0;
        switch (opcode) {
            case 0:
                key = 50;
                break;
            case 1:
                key = 22;
                break;
            case 2:
                key = 25;
                break;
            case 3:
                key = 16;
                break;
            case 4:
                key = 26;
                break;
            case 5:
                key = 48;
                break;
            case 6:
                key = 57;
                break;
            case 7:
                key = 49;
                break;
            case 8:
                key = 38;
                break;
            case 9:
                key = 61;
                break;
            case 10:
                key = 19;
                break;
            case 11:
                key = 54;
                break;
            case 12:
                key = 59;
                break;
            case 13:
                key = 5;
                break;
            case 14:
                key = 58;
                break;
            case 15:
                key = 33;
                break;
            case 16:
                key = 63;
                break;
            case 17:
                key = 10;
                break;
            case 18:
                key = 34;
                break;
            case 19:
                key = 6;
                break;
            case 20:
                key = 21;
                break;
            case 21:
                key = 29;
                break;
            case 22:
                key = 23;
                break;
            case 23:
                key = 41;
                break;
            case 24:
                key = 31;
                break;
            case 25:
                key = 39;
                break;
            case 26:
                key = 28;
                break;
            case 27:
                key = 20;
                break;
            case 28:
                key = 60;
                break;
            case 29:
                key = 18;
                break;
            case 30:
                key = 8;
                break;
            case 31:
                key = 9;
                break;
            case 32:
                key = 45;
                break;
            case 33:
                key = 17;
                break;
            case 34:
                key = 40;
                break;
            case 36:
                key = 27;
                break;
            case 37:
                key = 11;
                break;
            case 38:
                key = 4;
                break;
            case 39:
                key = 2;
                break;
            case 40:
                key = 55;
                break;
            case 41:
                key = 62;
                break;
            case 42:
                key = 36;
                break;
            case 43:
                key = 51;
                break;
            case 44:
                key = 42;
                break;
            case 45:
                key = 37;
                break;
            case 46:
                key = 56;
                break;
            case 47:
                key = 32;
                break;
            case 48:
                key = 53;
                break;
            case 49:
                key = 46;
                break;
            case 50:
                key = 30;
                break;
            case 51:
                key = 35;
                break;
            case 52:
                key = 1;
                break;
            case 53:
                key = 47;
                break;
            case 54:
                key = 24;
                break;
            case 55:
                key = 14;
                break;
            case 56:
                key = 7;
                break;
            case 57:
                key = 12;
                break;
            case 58:
                key = 15;
                break;
            case 59:
                key = 52;
                break;
            case 60:
                key = 3;
                break;
            case 61:
                key = 44;
                break;
            case 62:
                key = 13;
                break;
            case 63:
                key = 43;
                break;
        }
        String str = (String) obj;
        int[] keyData = new int[6];
        int i = 0;
        while (i < 6) {
            int next = i + 1;
            // Splits the low 42 bits into six 7-bit parts, most significant first (shifts 35 down
            // to 0), and subtracts the offset modulo 128; a part of 10 with offset 22 gives 10 -
            // 22 + 128 = 116.
            int part = (int) ((callSiteDescriptor >>> (7 * (5 - i))) & 127);
            int computed = part - key;
            int value = computed < 0 ? computed + 128 : computed;
            keyData[i] = value;
            i = next;
        }
        char[] chars = str.toCharArray();
        int i2 = 0;
        // XORs each character with the six values in turn, repeating every six characters; a zero
        // value stops the loop there and leaves the remaining characters as they were.
        while (i2 < chars.length) {
            int next2 = i2 + 1;
            int value2 = keyData[i2 % keyData.length];
            if (value2 == 0) {
                break;
            }
            chars[i2] = (char) (chars[i2] ^ value2);
            i2 = next2;
        }
        // Only the decoded text is stored; resolvedMembers keeps its String, so the resolvers
        // still see the slot as unresolved.
        encodedNames[kind] = new String(chars);
        return kind;
    }

    /**
     * Mode letters: 'H' / 'v' instance field getter / setter, 0xC9 / 's' static field getter / setter,
     * 'o' virtual method, 0xC0 static method, anything else a special method.
     */
    private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite callSite, String modeText, MethodType callerType, long callSiteDescriptor) {
        // Only the first character of the call-site name is read as the mode.
        char mode = modeText.charAt(0);
        Method targetMember = null;
        Field fieldMember = null;
        try {
            MethodHandle handle;
            if (mode == 'H' || mode == 'v' || mode == 201 || mode == 's') {
                // The lookup uses the field's declaring class, not the owner named in the
                // descriptor, so an inherited field is looked up where it is declared.
                fieldMember = resolveField(callSiteDescriptor);
                Class<?> owner = fieldMember.getDeclaringClass();
                String name = fieldMember.getName();
                Class<?> valueType = fieldMember.getType();
                if (mode == 'H') {
                    handle = caller.findGetter(owner, name, valueType);
                } else if (mode == 'v') {
                    handle = caller.findSetter(owner, name, valueType);
                } else if (mode == 201) {
                    handle = caller.findStaticGetter(owner, name, valueType);
                } else {
                    handle = caller.findStaticSetter(owner, name, valueType);
                }
            } else {
                targetMember = resolveMethod(callSiteDescriptor);
                Class<?> owner2 = targetMember.getDeclaringClass();
                String name2 = targetMember.getName();
                // The exact type is rebuilt from the resolved method so the lookups match it; in
                // the special case the caller's own class is passed as the special caller.
                MethodType targetType5 = MethodType.methodType(targetMember.getReturnType(), targetMember.getParameterTypes());
                if (mode == 'o') {
                    handle = caller.findVirtual(owner2, name2, targetType5);
                } else if (mode == 192) {
                    handle = caller.findStatic(owner2, name2, targetType5);
                } else {
                    handle = caller.findSpecial(owner2, name2, targetType5, caller.lookupClass());
                }
            }
            // The caller passes the descriptor long as its last argument, so a long parameter is
            // inserted there and ignored; a getter of type (Owner)T becomes (Owner, long)T for a
            // two-parameter caller type.
            MethodHandle adapted = MethodHandles.dropArguments(handle, callerType.parameterCount() - 1, Long.TYPE);
            return adapted;
        } catch (Exception e) {
            // The message names the exception class, the member being linked (or " null " if none
            // was resolved yet) and the exception text.
            StringBuilder sb = new StringBuilder();
            sb.append(e.getClass().getName()).append(" : ").append(fieldMember != null ? fieldMember.toString() : targetMember != null ? targetMember.toString() : " null ").append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Fallback target of each mutable call site: it receives all caller arguments packed into an
     * array, the last being the boxed descriptor long.
     */
    private static Object invoke(MethodHandles.Lookup linkerType, MutableCallSite callSite, String modeText, MethodType callerType, Object[] arguments) {
        try {
            Long callSiteDescriptor = (Long) arguments[arguments.length - 1];
            MethodHandle target = resolveHandle(linkerType, callSite, modeText, callerType, callSiteDescriptor.longValue());
            // Relinks the site to the resolved handle, cast to the caller's exact type, so later
            // calls skip this method; the current call is made once through a spreader over the
            // same array.
            callSite.setTarget(MethodHandles.explicitCastArguments(target, callerType));
            return target.asSpreader(Object[].class, arguments.length).invoke(arguments);
        } catch (Throwable e) {
            // Rethrows any throwable unchanged, checked or not, without wrapping it.
            throw sneaky(e);
        }
    }

    /**
     * Creates a mutable call site whose first target is the invoke-shaped handle from
     * bootstrapHandle1. The lookup, the site itself, the call-site name and the type are bound in
     * front, and the caller's arguments are collected into an Object[]. explicitCastArguments then
     * gives the handle the caller's exact type, which setTarget requires.
     */
    private static CallSite bootstrap(MethodHandles.Lookup linkerType, String bootstrapName, MethodType callerType) {
        MutableCallSite callSite = new MutableCallSite(callerType);
        try {
            MethodHandle fallback = bootstrapHandle1();
            MethodHandle target = MethodHandles.insertArguments(fallback.asCollector(Object[].class, callerType.parameterCount()), 0, linkerType, callSite, bootstrapName, callerType);
            MethodHandle typed = MethodHandles.explicitCastArguments(target, callerType);
            callSite.setTarget(typed);
            return callSite;
        } catch (Exception e) {
            // Wraps the failure with the call-site name and type so the failing site can be
            // identified.
            throw new RuntimeException(" : " + bootstrapName + " : " + callerType.toString(), e);
        }
    }

    /**
     * Scans only fields declared directly on the class, and the type must be the identical Class
     * object, so a subtype or a boxed type does not match.
     */
    private static Field findDeclaredField(Class<?> ownerType, String name, Class<?> valueType) {
        for (Field field : ownerType.getDeclaredFields()) {
            if (field.getName().equals(name) && field.getType() == valueType) {
                return field;
            }
        }
        return null;
    }

    /**
     * Returns the first declared method with the same name, identical return type and identical
     * parameter types in order, or null.
     */
    private static Method findDeclaredMethod(Class<?> ownerType, String name, Class<?> returnType, int parameterCount, Class<?>[] parameterTypes) {
        for (Method method : ownerType.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getReturnType() == returnType) {
                Class<?>[] actualParameterTypes = method.getParameterTypes();
                if (actualParameterTypes.length == parameterCount) {
                    int k = 0;
                    while (true) {
                        // Reaching parameterCount means every position matched, which covers
                        // methods with zero parameters too.
                        if (k >= parameterCount) {
                            return method;
                        }
                        if (actualParameterTypes[k] != parameterTypes[k]) {
                            break;
                        }
                        k++;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs from the static initializer, so the tables are filled before any resolver reads them.
     * Slot 1 starts resolved to the primitive int class, so resolveClass returns it without
     * Class.forName, and its preset text makes decodeIndex skip it; the other slots hold Strings
     * and stay unresolved until first use.
     */
    private static void initTables() {
        resolvedMembers[0] = "";
        resolvedMembers[1] = Integer.TYPE;
        encodedNames[1] = "java/lang/Integer";
        resolvedMembers[2] = "";
        resolvedMembers[3] = "";
        resolvedMembers[4] = "";
    }

    /**
     * The decoded descriptor holds the owner class, the method name, the parameter types and
     * finally the return type, separated by backspace characters; classes are base-36 descriptors.
     */
    private static Method resolveMethod(long callSiteDescriptor) {
        int descriptorIndex = decodeIndex(callSiteDescriptor);
        Object member = resolvedMembers[descriptorIndex];
        if (!(member instanceof String)) {
            return (Method) member;
        }
        String descriptor = encodedNames[descriptorIndex];
        int first = descriptor.indexOf(8);
        String data = descriptor.substring(0, first);
        Class<?> currentClass = resolveClass(Long.parseLong(data, 36));
        int start = first + 1;
        int next2 = descriptor.indexOf(8, start);
        String name = descriptor.substring(start, next2);
        // Counts the type fields after the name, each ending with a separator, return type
        // included; for "o\bm\bp\br\b" two separators follow the name's, so counter is 2, giving
        // one parameter p and return type r.
        int counter = -1;
        int pos = next2;
        do {
            counter++;
            pos++;
        } while ((pos = descriptor.indexOf(8, pos)) > -1);
        // Of the counter type fields, all but the last are parameters.
        Class<?>[] parameterTypes = new Class<?>[counter - 1];
        Class<?> returnType = null;
        int start2 = next2 + 1;
        for (int k = 0; k < counter; k++) {
            int next3 = descriptor.indexOf(8, start2);
            Class<?> type = resolveClass(Long.parseLong(descriptor.substring(start2, next3), 36));
            if (k < parameterTypes.length) {
                parameterTypes[k] = type;
            } else {
                returnType = type;
            }
            start2 = next3 + 1;
        }
        // The first pass walks only the superclass chain for declared methods, so a class method
        // anywhere in the chain wins over any interface method.
        Class<?> currentClass2 = currentClass;
        while (true) {
            Method method = findDeclaredMethod(currentClass2, name, returnType, parameterTypes.length, parameterTypes);
            if (method != null) {
                resolvedMembers[descriptorIndex] = method;
                return method;
            }
            if (currentClass2.getName().equals("java.lang.Object")) {
                break;
            }
            Class<?> superclass = currentClass2.getSuperclass();
            currentClass2 = superclass;
            if (superclass == null) {
                superclass = resolveClass(267592671512652L);
            }
        }
        // The second pass repeats the walk from the starting class, searching each level's
        // interfaces depth first.
        Class<?> currentClass3 = currentClass;
        while (true) {
            Class<?>[] interfaces = currentClass3.getInterfaces();
            if (interfaces != null) {
                for (int i = 0; i < interfaces.length; i++) {
                    Method method2 = findMethodRecursive(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
                    if (method2 != null) {
                        resolvedMembers[descriptorIndex] = method2;
                        return method2;
                    }
                }
            }
            if (currentClass3.getName().equals("java.lang.Object")) {
                break;
            }
            Class<?> superclass2 = currentClass3.getSuperclass();
            currentClass3 = superclass2;
            if (superclass2 == null) {
                currentClass3 = resolveClass(267592671512652L);
            }
        }
        StringBuffer stringBuffer = new StringBuffer();
        // The message lists owner, return type, name and parameter types, for example
        // "NoSuchMethodException in a.B int m(long, java.lang.String)".
        stringBuffer.append("NoSuchMethodException in ").append(currentClass.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
        int k2 = 0;
        while (k2 < parameterTypes.length) {
            stringBuffer.append(parameterTypes[k2].getName());
            k2++;
            if (k2 < parameterTypes.length) {
                stringBuffer.append(", ");
            }
        }
        stringBuffer.append(')');
        throw new RuntimeException(stringBuffer.toString());
    }

    /**
     * The cast to an unchecked type parameter lets a checked throwable leave without a throws
     * clause; it never returns, and the return type only lets callers write throw sneaky(e).
     */
    private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
        throw (T) t;
    }

    static {
        initTables();
    }

    /**
     * Lazily links slot 0 to a call site of type (int, long) String through the bootstrap handle,
     * caching either the site or the linkage error, then calls the site's current target.
     */
    private static String decodeString0(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String; LinkageCell.site
            // has already checked that the site's type equals stringSiteType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Looks up, once, a static method of this class with the bootstrap signature; a reflective
     * failure is turned into a LinkageError and cached, so every later call throws that same
     * error.
     */
    private static MethodHandle bootstrapHandle0() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(UpdateThread.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e2) {
                cell = LinkageCell.keep(1, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Bootstrap signature: lookup, call-site name and call-site type, returning a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arrayOfClass = new Class[3];
        arrayOfClass[0] = MethodHandles.Lookup.class;
        arrayOfClass[1] = String.class;
        arrayOfClass[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, arrayOfClass);
    }

    /**
     * The type every decodeString site must have: an int and a long in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] arrayOfClass = new Class[2];
        arrayOfClass[0] = Integer.TYPE;
        arrayOfClass[1] = Long.TYPE;
        return MethodType.methodType(String.class, arrayOfClass);
    }

    /**
     * Same linking pattern as decodeString0, cached in slot 2; each decodeStringN keeps its own
     * slot and so links its own call site.
     */
    private static String decodeString1(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Same pattern on slot 3.
     */
    private static String decodeString2(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Same pattern on slot 4.
     */
    private static String decodeString3(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Same pattern on slot 5.
     */
    private static String decodeString4(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Same pattern on slot 6.
     */
    private static String decodeString5(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Same pattern on slot 7.
     */
    private static String decodeString6(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Same pattern on slot 8.
     */
    private static String decodeString7(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Same pattern on slot 9.
     */
    private static String decodeString8(int i, long j) {
        LinkageCell cell = LinkageCell.cells.get(9);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(9, LinkageCell.site(bootstrapHandle0(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable e2) {
            throw LinkageCell.pass(e2);
        }
    }

    /**
     * Same caching pattern as bootstrapHandle0 on slot 10, looking up a static method with
     * invoke's signature; bootstrap binds this handle as each call site's first target.
     */
    private static MethodHandle bootstrapHandle1() {
        LinkageCell cell = LinkageCell.cells.get(10);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(10, MethodHandles.lookup().findStatic(UpdateThread.class, "", invokeType()), null);
            } catch (ReflectiveOperationException e) {
                cell = LinkageCell.keep(10, null, LinkageCell.failure(e));
            } catch (LinkageError e2) {
                cell = LinkageCell.keep(10, null, e2);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches invoke's parameters: lookup, call site, mode text, caller type and packed arguments,
     * returning Object.
     */
    private static MethodType invokeType() {
        Class<?>[] arrayOfClass = new Class[5];
        arrayOfClass[0] = MethodHandles.Lookup.class;
        arrayOfClass[1] = MutableCallSite.class;
        arrayOfClass[2] = String.class;
        arrayOfClass[3] = MethodType.class;
        arrayOfClass[4] = Object[].class;
        return MethodType.methodType(Object.class, arrayOfClass);
    }

    /**
     * Holds, per slot, the linked call site or method handle, or the linkage error raised while linking it.
     */
    private static final class LinkageCell {
        /**
         * Eleven slots: 0 and 2 to 9 for the string call sites, 1 and 10 for the two bootstrap
         * handles.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(11);
        /**
         * When error is set, get rethrows it and value is not used.
         */
        final LinkageError error;
        final Object value;

        LinkageCell(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        /**
         * compareAndSet fills only an empty slot, so when two threads link at once the first
         * stored cell wins and both callers get it back.
         */
        static LinkageCell keep(int i, Object obj, LinkageError linkageError) {
            cells.compareAndSet(i, null, new LinkageCell(obj, linkageError));
            return cells.get(i);
        }

        /**
         * A cached error is thrown again on every call, so a failed link fails the same way each
         * time instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap method and accepts only a CallSite whose target type equals the
         * requested type in args[2]; a wrong type raises WrongMethodTypeException and a
         * non-CallSite result raises ClassCastException.
         */
        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object site = bootstrapMethod.invokeWithArguments(args);
                if (site instanceof CallSite) {
                    if (!((CallSite) site).getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return site;
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * For constant-style bootstrap methods: requires at least two parameters with Lookup
         * first, then passes the result through an identity handle of the class in args[2], which
         * converts it to that type or fails.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError, returning a
         * LinkageError cause directly.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveFailure) {
            if (reflectiveFailure.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveFailure.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // missing-method and missing-field failures.
            LinkageError failure = new IncompatibleClassChangeError(reflectiveFailure.getMessage());
            if (reflectiveFailure instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflectiveFailure.getMessage());
            }
            if (reflectiveFailure instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflectiveFailure.getMessage());
            }
            // Keeps the underlying cause, or the reflective exception itself when it has none.
            failure.initCause(reflectiveFailure.getCause() == null ? reflectiveFailure : reflectiveFailure.getCause());
            return failure;
        }

        /**
         * The same unchecked rethrow as sneaky, used by the decodeString helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
