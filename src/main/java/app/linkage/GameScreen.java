/*
 * Builds a settings screen with an editor, a text input, a size slider, save and reset buttons, a
 * list of setting rows and a message label that hides itself. The input's placeholder, the
 * slider's labels and the buttons' texts come from the textSite methods. Each of these links a
 * call site on first use, stores it in a LinkageCell slot and then calls its target with an int
 * and a long. The rest of the class turns packed long descriptors into members: decodeSlot
 * XOR-decodes a slot's stored string once, resolveClass, resolveField and resolveMethod turn that
 * text into reflective objects cached in resolvedCells, and resolveHandle makes method handles
 * that bootstrapInvoke installs as a call site's target. The static initializer must fill both
 * caches before any of this runs.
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
import java.awt.Insets;
import java.util.concurrent.atomic.AtomicReferenceArray;

public class GameScreen extends BaseView {

    /**
     * Per-slot cell. It holds an encoded String until resolved, then the Class, Field or Method
     * that replaces it. The instanceof String test is what marks a slot as unresolved. The five
     * slots are indexed by the descriptor's top bits.
     */
    private static final Object[] resolvedCells = new Object[5];
    /**
     * Decoded text for each slot, filled by decodeSlot. A non-null entry tells decodeSlot to skip
     * decoding.
     */
    private static final String[] decodedNames = new String[5];

    static {
        // Runs at class load, so both caches hold their starting values before any descriptor is
        // resolved.
        initCaches();
    }
    /**
     * Message label. update hides it whenever its text is empty and clears it once two seconds
     * have passed since the timer was last reset.
     */
    private final TextLabel2 textBox;

    /**
     * Measures how long the current message has been up. Code in the package reaches it through
     * getCooldown.
     */
    private final Timer cooldown = new Timer();

    /**
     * Holds one Row per setting; addLine adds rows and removeLine removes them.
     */
    private Container container;

    public GameScreen() {
        // Title comes from Strings by id; the boolean's meaning is defined in BaseView.
        super(Strings.get(554), false);

        getContent().setBorder(new Border(0.0, 0.0, 5000, 1, new Insets(0, 0, 0, 0)));

        setWidth(100.0);
        setHeight(20.0);

        Module2 module = ClientCore.instance.getModules().get(Module2.class);

        Row otherPanel = new Row(false);
        otherPanel.setBorder(new Border(0.0, 3.0, 5000, 1, new Insets(0, 2, 2, 2)));
        // otherPanel takes the screen's width, and every child below is sized from otherWidth
        // rather than from the screen.
        otherPanel.setWidth(getWidth());
        add(otherPanel);

        double otherWidth = otherPanel.getWidth();
        // The editor fills the panel's full width.
        otherPanel.add(new EditorView(ClientCore.instance.getModules().get(Module2.class))).setWidth(otherWidth);

        KeyAdapter bindInput = new KeyAdapter(64);

        bindInput.setWidth(otherWidth);
        bindInput.setHeight(12.0);
        // The placeholder text comes from a linked call site. The first call of each textSite
        // method links it, and later calls reuse the stored site.
        bindInput.setPlaceholder(textSite0(555, 296908898073241L));

        otherPanel.add(bindInput);

        // The two label texts come from separate call sites. Each textSite method owns its own
        // LinkageCell index, so the same long argument can be passed to all of them.
        Slider sizeSlider = new Slider(10.0, 1.0, "", textSite1(556, 296908898073241L), textSite2(557, 296908898073241L));
        sizeSlider.setValue(1.0);
        sizeSlider.setWidth(otherWidth);
        sizeSlider.setHeight(8.0);
        otherPanel.add(sizeSlider);

        // Buttons panel
        Row buttonsPanel = new Row(false);
        buttonsPanel.setBackgroundVisible(false);
        // alignment is not declared in this class, so it comes from a superclass.
        buttonsPanel.setAlignment(alignment);
        buttonsPanel.setBorder(new Border(2.0, 0.0, 1, 2, new Insets(0, 0, 0, 0)));
        buttonsPanel.setWidth(otherWidth);
        otherPanel.add(buttonsPanel);

        // Save button
        Button saveButton = new Button(textSite3(558, 296908898073241L), true);
        // Save takes half the row width and reset takes half minus 2.0, so together they leave 2.0
        // unused. With a width of 100 that is 50 + 48 = 98.
        saveButton.setWidth(buttonsPanel.getWidth() / 2.0);
        saveButton.setHeight(12.0);

        saveButton.setBackgroundVisible(false);

        saveButton.setTooltip(textSite4(559, 296908898073241L));
        // The live input and slider objects are passed, not their current values, so whatever the
        // handler reads from them is current when it runs.
        saveButton.setClickHandler(new SaveAction(this, bindInput, module, sizeSlider));

        buttonsPanel.add(saveButton);

        // Reset button
        Button resetButton = new Button(textSite5(560, 296908898073241L), true);
        resetButton.setWidth(buttonsPanel.getWidth() / 2.0 - 2.0);
        resetButton.setHeight(12.0);

        resetButton.setBackgroundVisible(false);

        resetButton.setTooltip(textSite6(561, 296908898073241L));
        // Reset gets the input and module but not the slider.
        resetButton.setClickHandler(new ResetAction2(this, bindInput, module));

        buttonsPanel.add(resetButton);

        // container sits below otherPanel and is 80.0 high; setting rows go into it.
        container = new Container(false);
        container.setHeight(80.0);
        container.setWidth(otherWidth);
        add(container);

        // Message label
        textBox = new TextLabel2("", StateCodes.STATE_1, 0.8);
        // Starts hidden and empty. update shows it only once some code puts text in it.
        textBox.setWidth(otherWidth);
        textBox.setHeight(15.0);
        textBox.setVisible(false);
        add(textBox);
    }


    /**
     * Removes the row whose Binding2 matches setting by equals or by case-insensitive name. The
     * break leaves only the inner loop, so the outer scan goes on and a later matching row
     * replaces found. At most one row is removed. Items that are not Rows, and rows with no
     * Binding2, are skipped. With no match the container is unchanged.
     */
    public void removeLine(ModuleSetting setting) {
        GuiElement found = null;

        for (GuiElement row : container.getContent().getItems()) {
            if (!(row instanceof Row)) continue;

            for (GuiElement child : row.getItems()) {
                if (!(child instanceof Binding2)) continue;

                Binding2 binding = (Binding2) child;

                // setting must be non-null, since its getName is called. The name fallback matches
                // a different ModuleSetting object whose name differs only in case.
                if (binding.getSetting().equals(setting) || binding.getSetting().getName().equalsIgnoreCase(setting.getName())) {
                    found = row;
                    break;
                }
            }
        }

        if (found != null)
            container.getContent().remove(found);
    }

    @Override
    public void update() {
        // The base class update runs first, then the message handling.
        super.update();

        // The 2000 ms are counted from the timer's last reset, not from when the text was set.
        // Clearing the text resets the timer again.
        if (textBox.isVisible() && cooldown.hasElapsed(2000L)) {
            textBox.setText("");
            cooldown.reset();
        }

        // Visibility follows the text: any non-empty text shows the label on the next update, so
        // setting text is enough to make it appear.
        if (textBox.getText().isEmpty()) textBox.setVisible(false);
        else textBox.setVisible(true);
    }

    /**
     * The row width uses the screen's own width, not the panel's otherWidth. The Binding2 is not
     * stored; removeLine later finds the row by scanning its items for a Binding2.
     */
    public void addLine(ModuleSetting setting) {
        double otherWidth = getWidth();

        Row row = new Row(false);
        row.setWidth(otherWidth);

        row.setBorder(new Border(1.0, 1.0, 2, 2, new Insets(0, 0, 0, 0)));
        new Binding2(row, setting, null);
        container.add(row);
    }

    /**
     * Package-level access to the private label; getCooldown does the same for the timer.
     */
    static TextLabel2 getTextBox(GameScreen screen) {
        return screen.textBox;
    }

    static Timer getCooldown(GameScreen screen) {
        return screen.cooldown;
    }

    // Decodes the masked name stored in the descriptor's slot once and caches it.
    private static int decodeSlot(long descriptor) {
        int slot = (int) (descriptor >>>46);

        if (decodedNames[slot] != null) {
            return slot;
        }

        Object value = resolvedCells[slot];

        if (!(value instanceof String)) {
            return slot;
        }

        int index = 0;
        int shift = 0;

        // The selector is bits 42..47 of the descriptor, a value from 0 to 63. Each value picks a
        // shift, and 63 takes the default. The selector's top two bits overlap the slot bits.
        switch ((int)(descriptor >>> (48 - 6) & 63)) {
            case 0: {
                shift = 9;
                break;
            }
            case 1: {
                shift = 26;
                break;
            }
            case 2: {
                shift = 49;
                break;
            }
            case 3: {
                shift = 24;
                break;
            }
            case 4: {
                shift = 30;
                break;
            }
            case 5: {
                shift = 14;
                break;
            }
            case 6: {
                shift = 19;
                break;
            }
            case 7: {
                shift = 1;
                break;
            }
            case 8: {
                shift = 3;
                break;
            }
            case 9: {
                shift = 60;
                break;
            }
            case 10: {
                shift = 56;
                break;
            }
            case 11: {
                shift = 27;
                break;
            }
            case 12: {
                shift = 8;
                break;
            }
            case 13: {
                shift = 31;
                break;
            }
            case 14: {
                shift = 61;
                break;
            }
            case 15: {
                shift = 58;
                break;
            }
            case 16: {
                shift = 43;
                break;
            }
            case 17: {
                shift = 7;
                break;
            }
            case 18: {
                shift = 33;
                break;
            }
            case 19: {
                shift = 47;
                break;
            }
            case 20: {
                shift = 25;
                break;
            }
            case 21: {
                shift = 59;
                break;
            }
            case 22: {
                shift = 42;
                break;
            }
            case 23: {
                shift = 12;
                break;
            }
            case 24: {
                shift = 45;
                break;
            }
            case 25: {
                shift = 17;
                break;
            }
            case 26: {
                shift = 41;
                break;
            }
            case 27: {
                shift = 21;
                break;
            }
            case 28: {
                shift = 0;
                break;
            }
            case 29: {
                shift = 22;
                break;
            }
            case 30: {
                shift = 39;
                break;
            }
            case 31: {
                shift = 35;
                break;
            }
            case 32: {
                shift = 6;
                break;
            }
            case 33: {
                shift = 57;
                break;
            }
            case 34: {
                shift = 40;
                break;
            }
            case 35: {
                shift = 48;
                break;
            }
            case 36: {
                shift = 62;
                break;
            }
            case 37: {
                shift = 2;
                break;
            }
            case 38: {
                shift = 23;
                break;
            }
            case 39: {
                shift = 53;
                break;
            }
            case 40: {
                shift = 34;
                break;
            }
            case 41: {
                shift = 5;
                break;
            }
            case 42: {
                shift = 63;
                break;
            }
            case 43: {
                shift = 11;
                break;
            }
            case 44: {
                shift = 16;
                break;
            }
            case 45: {
                shift = 51;
                break;
            }
            case 46: {
                shift = 28;
                break;
            }
            case 47: {
                shift = 52;
                break;
            }
            case 48: {
                shift = 4;
                break;
            }
            case 49: {
                shift = 37;
                break;
            }
            case 50: {
                shift = 29;
                break;
            }
            case 51: {
                shift = 10;
                break;
            }
            case 52: {
                shift = 54;
                break;
            }
            case 53: {
                shift = 18;
                break;
            }
            case 54: {
                shift = 38;
                break;
            }
            case 55: {
                shift = 50;
                break;
            }
            case 56: {
                shift = 15;
                break;
            }
            case 57: {
                shift = 46;
                break;
            }
            case 58: {
                shift = 20;
                break;
            }
            case 59: {
                shift = 13;
                break;
            }
            case 60: {
                shift = 55;
                break;
            }
            case 61: {
                shift = 32;
                break;
            }
            case 62: {
                shift = 36;
                break;
            }
            default: {
                shift = 44;
                break;
            }
        }

        // Six 7-bit keys taken from the low bits of the descriptor
        int[] keys = new int[6];

        while (index < 6) {
            // Key 0 takes bits 35..41 and key 5 takes bits 0..6. Subtracting the shift and adding
            // 128 when the result is negative keeps each key in 0..127. For example, a group of 5
            // with shift 9 gives 5 - 9 = -4, then 124.
            int key = (int) (descriptor >>> (7 * (5 - index)) & 127) - shift;

            if (key < 0) {
                key += 128;
            }

            keys[index] = key;
            ++index;
        }

        char[] chars = ((String) value).toCharArray();
        index = 0;

        while (index < chars.length) {
            // The keys repeat every six chars, so char 6 uses keys[0] again.
            int mask = keys[index % keys.length];

            // A zero key stops decoding, which leaves that char and every later one unchanged.
            if (mask == 0) {
                break;
            }

            chars[index] ^= mask;
            ++index;
        }

        // Only the decoded text is cached here. resolvedCells still holds the encoded String until
        // a resolve method replaces it.
        decodedNames[slot] = new String(chars);
        return slot;
    }

    /**
     * Matches an exact name and an identical type, looking only at fields declared directly on
     * hostClass. Returns the first hit in getDeclaredFields order, or null.
     */
    private static Field findDeclaredField(Class hostClass, String fieldName, Class fieldType) {
        Field[] fields = hostClass.getDeclaredFields();
        for (Field field : fields) {
            if (field.getName().equals(fieldName) && field.getType() == fieldType) {
                return field;
            }
        }
        return null;
    }

    /**
     * The method's arity is checked against parameterCount before parameterTypes is indexed, so
     * parameterTypes needs at least parameterCount entries. Types are compared by identity, so
     * there is no widening or subtype matching.
     */
    private static Method findDeclaredMethod(Class hostClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method[] methods = hostClass.getDeclaredMethods();
        for (Method method : methods) {
            if (!method.getName().equals(methodName) || method.getReturnType() != returnType) continue;
            Class[] methodParameterTypes = method.getParameterTypes();
            if (methodParameterTypes.length != parameterCount) continue;
            boolean match = true;
            int idx = 0;
            while (idx < parameterCount) {
                if (methodParameterTypes[idx] != parameterTypes[idx]) {
                    match = false;
                    break;
                }
                ++idx;
            }
            if (!match) continue;
            return method;
        }
        return null;
    }

    /**
     * Searches hostClass, then each of its interfaces recursively, depth-first in getInterfaces
     * order. Superclasses are not visited here.
     */
    private static Field findInheritedField(Class hostClass, String fieldName, Class fieldType) {
        Field field = GameScreen.findDeclaredField(hostClass, fieldName, fieldType);
        if (field != null) {
            return field;
        }
        Class[] hostClassInterfaces = hostClass.getInterfaces();
        if (hostClassInterfaces != null) {
            for (int i = 0; i < hostClassInterfaces.length; ++i) {
                field = GameScreen.findInheritedField(hostClassInterfaces[i], fieldName, fieldType);
                if (field == null) continue;
                return field;
            }
        }
        return null;
    }

    // Decoded form: owner class id, field name and field type id, separated by char 8.
    private static Field resolveField(long descriptor) {
        // decodeSlot fills decodedNames only while the cell is still a String, so the decoded text
        // is read only inside that branch.
        int slot = GameScreen.decodeSlot(descriptor);
        Object value = resolvedCells[slot];
        if (value instanceof String) {
            int lastIndex;
            int nextIndex;
            String decodedName = decodedNames[slot];
            int firstIndex = decodedName.indexOf(8);
            // Class ids are base-36 longs that are themselves descriptors, so resolving one field
            // can resolve and cache other slots first.
            Class hostClass = GameScreen.resolveClass(Long.parseLong(decodedName.substring(0, firstIndex), 36));
            nextIndex = firstIndex + 1;
            lastIndex = decodedName.indexOf(8, nextIndex);
            String fieldName = decodedName.substring(nextIndex, lastIndex);
            Class fieldType = GameScreen.resolveClass(Long.parseLong(decodedName.substring(++lastIndex), 36));
            Class currentClass = hostClass;
            // For each class the search checks its declared fields, then its interfaces' fields,
            // then moves to the superclass. The first hit is cached in the slot, so later calls
            // return it without decoding.
            while (true) {
                Field field = GameScreen.findDeclaredField(currentClass, fieldName, fieldType);
                if (field != null) {
                    resolvedCells[slot] = field;
                    return field;
                }
                Class[] hostInterfaces = currentClass.getInterfaces();
                if (hostInterfaces != null) {
                    for (int interfaceIndex = 0; interfaceIndex < hostInterfaces.length; ++interfaceIndex) {
                        Field interfaceField = GameScreen.findInheritedField(hostInterfaces[interfaceIndex], fieldName, fieldType);
                        if (interfaceField == null) continue;
                        resolvedCells[slot] = interfaceField;
                        return interfaceField;
                    }
                }
                // Reaching Object without a match throws a RuntimeException naming the host class,
                // the field type and the field name.
                if (currentClass.getName().equals("java.lang.Object")) {
                    StringBuffer descriptorBuilder = new StringBuffer();
                    descriptorBuilder.append("NoSuchFieldException in ").append(hostClass.getName()).append(' ').append(fieldType.getName()).append(' ').append(fieldName);
                    throw new RuntimeException(descriptorBuilder.toString());
                }
                currentClass = currentClass.getSuperclass();
                if (currentClass != null) continue;
                // When getSuperclass returns null, as for an interface, the walk continues from
                // the class resolved by this fixed descriptor.
                currentClass = GameScreen.resolveClass(267729827773576L);
            }
        }
        return (Field)value;
    }

    /**
     * The same depth-first interface walk as findInheritedField, applied to methods.
     */
    private static Method findInheritedMethod(Class hostClass, String methodName, Class returnType, int parameterCount, Class[] parameterTypes) {
        Method method = GameScreen.findDeclaredMethod(hostClass, methodName, returnType, parameterCount, parameterTypes);
        if (method != null) {
            return method;
        }
        Class[] hostClassInterfaces = hostClass.getInterfaces();
        if (hostClassInterfaces != null) {
            for (int i = 0; i < hostClassInterfaces.length; ++i) {
                method = GameScreen.findInheritedMethod(hostClassInterfaces[i], methodName, returnType, parameterCount, parameterTypes);
                if (method == null) continue;
                return method;
            }
        }
        return null;
    }

    // Decoded form: owner class id, method name, parameter type ids and the return type id last, separated by char 8.
    private static Method resolveMethod(long descriptor) {
        int parameterCount;
        int parameterIndex;
        int slot = GameScreen.decodeSlot(descriptor);
        Object value = resolvedCells[slot];
        if (value instanceof String) {
            int lastIndex;
            int firstIndex;
            Class currentClass;
            String decodedName = decodedNames[slot];
            firstIndex = decodedName.indexOf(8);
            Class hostClass = GameScreen.resolveClass(Long.parseLong(decodedName.substring(0, firstIndex), 36));
            lastIndex = firstIndex + 1;
            firstIndex = decodedName.indexOf(8, lastIndex);
            String methodName = decodedName.substring(lastIndex, firstIndex);
            parameterCount = -1;
            // Counts the separators after the one that ends the name. Every id, the return id
            // included, must end with a char 8, because each id is cut at the next separator. For
            // example, a name followed by two parameter ids and a return id, each ending in char
            // 8, gives parameterCount 3.
            int scanIndex = firstIndex;
            do {
                ++parameterCount;
            } while ((scanIndex = decodedName.indexOf(8, scanIndex + 1)) > -1);
            // One entry fewer than parameterCount, because the last id parsed becomes returnType
            // and is not stored as a parameter.
            Class[] parameterTypes = new Class[parameterCount - 1];
            Class returnType = null;
            lastIndex = firstIndex + 1;
            parameterIndex = 0;
            while (parameterIndex < parameterCount) {
                firstIndex = decodedName.indexOf(8, lastIndex);
                // Every parsed id is assigned to returnType, but only the ids before the last are
                // copied into parameterTypes. After the loop returnType holds the last id.
                returnType = GameScreen.resolveClass(Long.parseLong(decodedName.substring(lastIndex, firstIndex), 36));
                if (parameterIndex < parameterCount - 1) {
                    parameterTypes[parameterIndex] = returnType;
                }
                lastIndex = firstIndex + 1;
                ++parameterIndex;
            }
            currentClass = hostClass;
            // The first pass checks only declared methods along the superclass chain up to Object.
            // Interfaces are searched only after that whole chain fails, so a class method wins
            // over an interface method.
            while (true) {
                Method method = GameScreen.findDeclaredMethod(currentClass, methodName, returnType, parameterCount - 1, parameterTypes);
                if (method != null) {
                    resolvedCells[slot] = method;
                    return method;
                }
                if (currentClass.getName().equals("java.lang.Object")) break;
                if ((currentClass = currentClass.getSuperclass()) != null) continue;
                currentClass = GameScreen.resolveClass(267729827773576L);
            }
            currentClass = hostClass;
            // The second pass walks the same chain and searches each class's interfaces
            // recursively. The first hit is cached in the slot.
            while (true) {
                Class[] hostInterfaces;
                if ((hostInterfaces = currentClass.getInterfaces()) != null) {
                    for (parameterIndex = 0; parameterIndex < hostInterfaces.length; ++parameterIndex) {
                        Method interfaceMethod = GameScreen.findInheritedMethod(hostInterfaces[parameterIndex], methodName, returnType, parameterCount - 1, parameterTypes);
                        if (interfaceMethod == null) continue;
                        resolvedCells[slot] = interfaceMethod;
                        return interfaceMethod;
                    }
                }
                if (currentClass.getName().equals("java.lang.Object")) break;
                if ((currentClass = currentClass.getSuperclass()) != null) continue;
                currentClass = GameScreen.resolveClass(267729827773576L);
            }
            // With no match anywhere, the message lists the host class, return type, name and the
            // comma-separated parameter types.
            StringBuffer descriptorBuilder = new StringBuffer();
            descriptorBuilder.append("NoSuchMethodException in ").append(hostClass.getName()).append(' ').append(returnType.getName()).append(' ').append(methodName).append('(');
            parameterIndex = 0;
            while (parameterIndex < parameterCount - 1) {
                descriptorBuilder.append(parameterTypes[parameterIndex].getName());
                if (++parameterIndex >= parameterCount - 1) continue;
                descriptorBuilder.append(", ");
            }
            descriptorBuilder.append(')');
            throw new RuntimeException(descriptorBuilder.toString());
        }
        return (Method)value;
    }

    /**
     * Class.forName takes the decoded text as the class name. Any failure, ClassNotFoundException
     * included, becomes a RuntimeException that carries only its text. A cell that already holds a
     * Class is returned as it is.
     */
    private static Class resolveClass(long descriptor) {
        int slot = GameScreen.decodeSlot(descriptor);
        Object value = resolvedCells[slot];
        try {
            if (value instanceof String) {
                Class resolvedClass = Class.forName(decodedNames[slot]);
                resolvedCells[slot] = resolvedClass;
                return resolvedClass;
            }
        }
        catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
        return (Class)value;
    }

    private static void initCaches() {
        resolvedCells[0] = "";
        // Slot 1 is preset to the int class with its name already filled in, so resolveClass
        // returns it without decoding or loading.
        resolvedCells[1] = Integer.TYPE;
        decodedNames[1] = "java/lang/Integer";
        resolvedCells[2] = "";
        resolvedCells[3] = "";
        resolvedCells[4] = "";
    }

    /**
     * On first use this looks in cell 0 and, if it is empty, builds the call site through the
     * bootstrap handle. It stores either the site or the LinkageError, and get rethrows a stored
     * error on every later call. invokeExact needs the target type to be exactly (int,
     * long)String, which LinkageCell.site checks.
     */
    private static String textSite0(int nonce, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(GameScreen.textBootstrap(), MethodHandles.lookup(), "", GameScreen.textType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(nonce, key);
        }
        catch (Throwable thrown) {
            // Throwables from the target pass through unchanged and unwrapped, checked ones
            // included.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the linkerType signature and keeps it in cell 1.
     * Reflective failures become LinkageErrors, so they can be stored and rethrown on every call.
     */
    private static MethodHandle textBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup().findStatic(GameScreen.class, "", GameScreen.linkerType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The shape (Lookup, String, MethodType)CallSite, which is the shape bootstrapLink has.
     */
    private static MethodType linkerType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The shape (int, long)String, which every textSite call site must have.
     */
    private static MethodType textType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like textSite0 but uses its own cell, 2. Cells 2 through 7 belong to textSite1 through
     * textSite6, so each method keeps its own site.
     */
    private static String textSite1(int nonce, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(GameScreen.textBootstrap(), MethodHandles.lookup(), "", GameScreen.textType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(nonce, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String textSite2(int nonce, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(GameScreen.textBootstrap(), MethodHandles.lookup(), "", GameScreen.textType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(nonce, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String textSite3(int nonce, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(GameScreen.textBootstrap(), MethodHandles.lookup(), "", GameScreen.textType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(nonce, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String textSite4(int nonce, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(GameScreen.textBootstrap(), MethodHandles.lookup(), "", GameScreen.textType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(nonce, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    private static String textSite5(int nonce, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(GameScreen.textBootstrap(), MethodHandles.lookup(), "", GameScreen.textType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(nonce, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Cell 7 is the last text site. Cell 8 holds the invoke bootstrap, which makes nine cells in
     * use.
     */
    private static String textSite6(int nonce, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(GameScreen.textBootstrap(), MethodHandles.lookup(), "", GameScreen.textType()), null);
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(nonce, key);
        }
        catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up a static method of this class with the invokeType signature and caches it in cell
     * 8, converting reflective failures the same way textBootstrap does.
     */
    private static MethodHandle invokeBootstrap() {
        LinkageCell linked = LinkageCell.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(8, MethodHandles.lookup().findStatic(GameScreen.class, "", GameScreen.invokeType()), null);
            }
            catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(8, null, LinkageCell.failure(error));
            }
            catch (LinkageError error) {
                linked = LinkageCell.keep(8, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Builds a mutable call site whose first target collects all call arguments into an Object[].
     * That array is passed, after the lookup, the site itself, the name and the type, to the
     * invoke bootstrap handle. explicitCastArguments then fits that handle to invokedType. Because
     * the site itself is passed, the handle that resolves the member can replace this site's
     * target.
     */
    private static CallSite bootstrapLink(MethodHandles.Lookup lookup, String name, MethodType invokedType) {
        CallSite callSite = new MutableCallSite(invokedType);
        try {
            MethodHandle target = MethodHandles.insertArguments(GameScreen.invokeBootstrap().asCollector(Object[].class, invokedType.parameterCount()), 0, lookup, callSite, name, invokedType);
            target = MethodHandles.explicitCastArguments(target, invokedType);
            ((MutableCallSite)callSite).setTarget(target);
            return callSite;
        }
        catch (Exception e) {
            throw new RuntimeException("" + " : " + name + " : " + invokedType.toString(), e);
        }
    }

    /**
     * The shape (Lookup, MutableCallSite, String, MethodType, Object[])Object, which
     * bootstrapInvoke has.
     */
    private static MethodType invokeType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
        return MethodType.methodType(Object.class, parameters);
    }

    // The descriptor is passed as the last argument; the resolved handle replaces the call site's target.
    private static Object bootstrapInvoke(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType invokedType, Object[] args) {
        try {
            // The (Long) cast needs the last argument to be a boxed long. After setTarget, later
            // calls at this site go straight to the resolved member. This first call still spreads
            // every argument, the descriptor included, into the new handle, whose dropped trailing
            // long absorbs it.
            MethodHandle mh = resolveHandle(lookup, callSite, name, invokedType, (Long)args[args.length - 1]);
            callSite.setTarget(MethodHandles.explicitCastArguments(mh, invokedType));
            return mh.asSpreader(Object[].class, args.length).invoke(args);
        }
        catch (Throwable t) {
            throw GameScreen.rethrow(t);
        }
    }

    /**
     * The unchecked cast to a type variable lets any Throwable, checked or not, escape without a
     * throws clause. The RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // The first char of the name selects the access kind: field getter/setter, static getter/setter, or a method call.
    private static MethodHandle resolveHandle(MethodHandles.Lookup lookup, MutableCallSite callSite, String name, MethodType invokedType, long descriptor) {
        char kind = name.charAt(0);
        Field field = null;
        Method method = null;
        MethodHandle mh = null;
        try {
            Class cls;
            if (kind == 'H' || kind == 'O' || kind == '\u00ee' || kind == '\u00a3') {
                field = GameScreen.resolveField(descriptor);
                cls = field.getDeclaringClass();
                String fieldName = field.getName();
                Class fieldType = field.getType();
                mh = kind == 'H' ? lookup.findGetter(cls, fieldName, fieldType) : (kind == 'O' ? lookup.findSetter(cls, fieldName, fieldType) : (kind == '\u00ee' ? lookup.findStaticGetter(cls, fieldName, fieldType) : lookup.findStaticSetter(cls, fieldName, fieldType)));
            } else {
                method = GameScreen.resolveMethod(descriptor);
                cls = method.getDeclaringClass();
                String methodName = method.getName();
                MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
                mh = kind == 'b' ? lookup.findVirtual(cls, methodName, methodType) : (kind == 'G' ? lookup.findStatic(cls, methodName, methodType) : lookup.findSpecial(cls, methodName, methodType, lookup.lookupClass()));
            }
            // Drops a long at the last position of invokedType, so the resolved handle accepts and
            // ignores the descriptor argument that every call passes last.
            mh = MethodHandles.dropArguments(mh, invokedType.parameterCount() - 1, Long.TYPE);
            return mh;
        }
        catch (Exception e) {
            StringBuilder sb = new StringBuilder();
            // The message names the exception class, then the field or method found (or null if
            // resolving it failed), then the exception text.
            sb.append(e.getClass().getName()).append(" : ").append(field != null ? field.toString() : (method != null ? method.toString() : " null ")).append(" : ").append(e.toString());
            throw new RuntimeException(sb.toString());
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking, one per index in a shared
     * array.
     */
    private static final class LinkageCell {
        private static final AtomicReferenceArray<LinkageCell> cells;
        final Object value;
        final LinkageError error;

        static {
            // Nine cells: 0 and 2..7 for the text sites, 1 for textBootstrap and 8 for
            // invokeBootstrap.
            cells = new AtomicReferenceArray<>(9);
        }

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell. When threads race, the first cell stored
         * wins and every caller gets that one back.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link is remembered: every later get throws the same error instead of retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap and checks that it returned a CallSite whose target type exactly
         * equals the requested type. Errors propagate as they are, and any other Throwable is
         * wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, MethodHandles.Lookup caller, String site, MethodType type) {
            try {
                Object linked = bootstrap.invokeWithArguments(caller, site, type);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)linked).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters, the first being Lookup. Its result is
         * passed through identity(type), which casts it to type. Error handling is the same as in
         * site.
         */
        static Object constant(MethodHandle bootstrap, MethodHandles.Lookup caller, String site, Class type) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(caller, site, type));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, and IncompatibleClassChangeError otherwise. A
         * cause that is already a LinkageError is returned directly. The new error's cause is the
         * exception's cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? (Throwable)thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as GameScreen.rethrow, used by the textSite methods to pass
         * target failures through.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
