/*
 * Builds a sidebar view with a header panel and a left list, and a footer panel and a right list;
 * tickers go to the left list when enabled and to the right list otherwise, and 25 placeholder
 * rows fill the left list at start. Label texts come from static read helpers: each builds a call
 * site once, keeps it in a seven-slot atomic cache, and invokes it with an (int, long) pair. A
 * call site's first call runs invokeLinked. That resolves a field or method handle from a
 * descriptor held in the resolved and names arrays, then installs the handle as the site's target
 * so later calls skip resolution.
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

/**
 * Inherits paging and sizing from BaseView; the overrides below reach into the four panels, so
 * those fields must be set before resize or setHeight runs.
 */
public class MarketView extends BaseView {
    private Row headerPanel;
    private Row footerPanel;
    /**
     * Receives enabled tickers through addItem and holds the placeholder rows.
     */
    private Container leftList;
    /**
     * Receives tickers whose isEnabled is false.
     */
    private Container rightList;
    /**
     * Slots indexed by the top bits of a key; each holds a masked String until resolveClass,
     * resolveField or resolveMethod replaces it with the Class, Field or Method it names.
     */
    private static final Object[] resolved = new Object[5];
    /**
     * Parallel to resolved: holds the unmasked descriptor text once decodeIndex has produced it,
     * and a non-null entry makes decodeIndex return at once.
     */
    private static final String[] names = new String[5];

    public MarketView() {
        // The right side is built before the left, so the footer panel and right list are added to
        // the content ahead of the header and left list; setHeight and resize then reach all four.
        super(Strings.get(841), false);
        getContent().setBorder(new Border(0, 0, 5000, 1, new Insets(0, 0, 0, 0)));
        initRightSide();
        initLeftSide();
        setHeight(90);
        resize(20);
        addListener(new MarketListener(this));
    }

    private void initLeftSide() {
        headerPanel = new Row(false);
        headerPanel.setBorder(new Border(0, 0, 5000, 1, new Insets(0, 0, 0, 0)));
        add(headerPanel);

        // The int argument selects a string table entry and the long key carries the masking
        // parameters read by decodeIndex.
        TextLabel2 header = new TextLabel2(readHeaderTitle(843, 282988920164112L), StateCodes.STATE_0, 0.7);
        header.setText("");
        header.addListener(new LinkedAccessor2(this, header));
        header.setHeight(85);
        header.resize(12);

        headerPanel.add(header);

        leftList = new Container(false);
        leftList.setHeight(100);
        leftList.resize(70);
        add(leftList);

        // Fill the left list with placeholder rows
        for (int i = 0; i < 25; i++) {
            // Each placeholder is a bare TickerRow added to the list without a wrapping Row, so
            // names run prefix+0 through prefix+24.
            Ticker t = new Ticker(readPlaceholderPrefix(844, 282988920164112L) + i, readPlaceholderDetail(845, 282988920164112L));
            TickerRow row = new TickerRow(t, 85);
            leftList.add(row);
            // Refreshes after every add rather than once after the loop.
            leftList.refresh();
        }
    }


    private void initRightSide() {
        footerPanel = new Row(false);
        // The only border here with a non-zero inset (2 on the left edge), unlike the header
        // border.
        footerPanel.setBorder(new Border(0, 0, 5000, 1, new Insets(0, 2, 0, 0)));
        add(footerPanel);

        TextLabel2 footer = new TextLabel2(readFooterTitle(842, 282988920164112L), StateCodes.STATE_0, 0.7);
        footer.setHeight(85);
        footer.resize(12);

        footerPanel.add(footer);

        rightList = new Container(false);
        rightList.setHeight(100);
        rightList.resize(70);
        add(rightList);
    }

    @Override
    public void refresh() {
        setScrollable(false);
        setResizable(false);
        getContent().setAutoHide(false);
        // Width is the cache's header height plus footer height plus 3, e.g. 40 + 30 + 3 = 73.
        setWidth(SidebarManager.imageCache.getHeaderHeight() + SidebarManager.imageCache.getFooterHeight() + 3.0);
        getPadding().setHorizontal(SidebarManager.imageCache.getSpacing());

        // Resizing with the cache padding calls the override below, which also resizes both lists
        // and panels before the base refresh runs.
        resize(SidebarManager.imageCache.getPadding());
        super.refresh();
    }

    @Override
    public void resize(double cellSize) {
        super.resize(cellSize);
        // Subtracts 24 and gives each list half of the rest, e.g. a cell size of 64 leaves 40 and
        // each list is resized to 20; panels stay fixed at 12.
        double itemResize = cellSize - 24;

        leftList.resize(itemResize * 0.5);
        rightList.resize(itemResize * 0.5);
        headerPanel.resize(12);
        footerPanel.resize(12);
    }

    @Override
    public void setHeight(double height) {
        super.setHeight(height);
        // Walks only the top-level items and one level inside each Container; deeper elements keep
        // their heights.
        List<GuiElement> containerItems = getContent().getItems();
        for(GuiElement container : containerItems) {
            container.setHeight(height);
            if(container instanceof Container) {
                for(GuiElement children : ((Container) container).getContent().getItems()) {
                    // Children sit 4 below their container, e.g. a height of 90 gives children of
                    // 86.
                    children.setHeight(height - 4);
                }
            }
        }
    }

    /**
     * Matches by comparing ticker UUID strings case-insensitively, looking only at Row elements
     * whose first item is a TickerRow, so bare placeholder rows never match.
     */
    public void removeItem(Ticker t) {
        GuiElement found = null;
        for (GuiElement row : rightList.getContent().getItems()) {
            if (row instanceof Row) {
                Row r = (Row) row;
                if (!r.getItems().isEmpty() && r.getItems().get(0) instanceof TickerRow) {
                    if (((TickerRow) r.getItems().get(0)).getTicker().getUuid().toString().equalsIgnoreCase(t.getUuid().toString())) {
                        // No break, so with duplicate UUIDs the last matching row in the list
                        // wins.
                        found = row;
                    }
                }
            }
        }
        // The left list is searched only when the right list had no match.
        if (found == null) {
            for (GuiElement row : leftList.getContent().getItems()) {
                if (row instanceof Row) {
                    Row r = (Row) row;
                    if (!r.getItems().isEmpty() && r.getItems().get(0) instanceof TickerRow) {
                        if (((TickerRow) r.getItems().get(0)).getTicker().getUuid().toString().equalsIgnoreCase(t.getUuid().toString())) {
                            found = row;
                        }
                    }
                }
            }
        }
        if (found != null) {
            // Removal is attempted from both lists because the code does not record which list the
            // match came from.
            rightList.getContent().remove(found);
            rightList.refresh();
            leftList.getContent().remove(found);
            leftList.refresh();
        }
    }

    public void addItem(Ticker t) {
        // A ticker whose name equals the looked-up skip name, ignoring case, is dropped before any
        // row is made.
        if(t.getName().equalsIgnoreCase(readSkippedName(846, 282988920164112L))) {
            return;
        }
        // Wrapping the TickerRow in a Row makes it the shape removeItem searches for.
        Row container = new Row(false);
        container.setBorder(new Border(0, 0, 1, 1, new Insets(1, 2, 1, 2)));
        container.add(new TickerRow(t, 85));
        if (t.isEnabled()) {
            leftList.add(container);
            leftList.refresh();
        } else {
            rightList.add(container);
            rightList.refresh();
        }
    }

    @Override
    public void setActive(boolean active) {
        // Ignores the argument and always passes false, so this view never becomes active through
        // this call.
        super.setActive(false);
    }

    public Container getLeftList() {
        return leftList;
    }

    public Container getRightList() {
        return rightList;
    }

    static {
		resolved[0] = "";
		// Slot 1 is preset to the primitive int class and has a names entry, so decodeIndex and
		// resolveClass return it without any lookup.
		resolved[1] = int.class;
names[1] = "java/lang/Integer";
		resolved[2] = "";
		resolved[3] = "";
		resolved[4] = "";
}

/**
 * Uses cache slot 1: the first call builds a call site from the bootstrap handle with type (int,
 * long) to String, and a LinkageError is stored instead so every later call rethrows that same
 * error from get.
 */
private static String readHeaderTitle(int index, long key) {

LinkageCell site = LinkageCell.cells.get(1);
if (site == null) {
try {
site = LinkageCell.keep(1,  LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
} catch (LinkageError error) {
site = LinkageCell.keep(1, null, error);
}
}
try {
// invokeExact needs the exact static type, which the String cast plus int and long arguments give,
// matching stringType.
return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
} catch (Throwable t) {
// pass rethrows the Throwable unchanged, checked exceptions included, with no wrapping.
throw LinkageCell.pass(t);
}

}
/**
 * Same scheme as readHeaderTitle, on cache slot 3.
 */
private static String readPlaceholderPrefix(int index, long key) {

LinkageCell site = LinkageCell.cells.get(3);
if (site == null) {
try {
site = LinkageCell.keep(3,  LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
} catch (LinkageError error) {
site = LinkageCell.keep(3, null, error);
}
}
try {
return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
} catch (Throwable t) {
throw LinkageCell.pass(t);
}

}
/**
 * Same scheme as readHeaderTitle, on cache slot 4.
 */
private static String readPlaceholderDetail(int index, long key) {

LinkageCell site = LinkageCell.cells.get(4);
if (site == null) {
try {
site = LinkageCell.keep(4,  LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
} catch (LinkageError error) {
site = LinkageCell.keep(4, null, error);
}
}
try {
return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
} catch (Throwable t) {
throw LinkageCell.pass(t);
}

}
/**
 * Same scheme as readHeaderTitle, on cache slot 5.
 */
private static String readSkippedName(int index, long key) {

LinkageCell site = LinkageCell.cells.get(5);
if (site == null) {
try {
site = LinkageCell.keep(5,  LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
} catch (LinkageError error) {
site = LinkageCell.keep(5, null, error);
}
}
try {
return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
} catch (Throwable t) {
throw LinkageCell.pass(t);
}

}
/**
 * Same scheme as readHeaderTitle, on cache slot 6.
 */
private static String readFooterTitle(int index, long key) {

LinkageCell site = LinkageCell.cells.get(6);
if (site == null) {
try {
site = LinkageCell.keep(6,  LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
} catch (LinkageError error) {
site = LinkageCell.keep(6, null, error);
}
}
try {
return (String) ((CallSite) site.get()).getTarget().invokeExact(index, key);
} catch (Throwable t) {
throw LinkageCell.pass(t);
}

}
/**
 * Holds either a linked value or the LinkageError raised while linking it; slots are 0 for the
 * invokeLinked handle, 2 for the bootstrap handle and 1, 3, 4, 5, 6 for the read helpers.
 */
private static final class LinkageCell {
static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(7);

final Object value;
final LinkageError error;
LinkageCell(Object value, LinkageError error) {
this.value = value;
this.error = error;
}

Object get() {
if (error != null) {
throw error;
}
return value;
}
static LinkageCell keep(int cell,  Object value, LinkageError error) {
LinkageCell created = new LinkageCell(value, error);
// compareAndSet keeps the first cell stored in a slot, so when threads race the losers discard
// their own cell and all callers share one result.
cells.compareAndSet(cell, null, created);
return cells.get(cell);
}
static Object site(MethodHandle bootstrap, Object... arguments) {
try {
Object result = bootstrap.invokeWithArguments(arguments);
if (!(result instanceof CallSite)) {
throw new ClassCastException();
}
// arguments[2] is the requested MethodType; a site whose target type differs is rejected before it
// is cached.
if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
throw new WrongMethodTypeException();
}
return result;
} catch (Error error) {
throw error;
} catch (Throwable error) {
throw new BootstrapMethodError(error);
}
}
static Object constant(MethodHandle bootstrap, Object... arguments) {
try {
// Demands a bootstrap of at least two parameters whose first is a Lookup.
if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
throw new BootstrapMethodError();
}
// The identity handle on the class in arguments[2] checks the bootstrap result against that type.
return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
} catch (Error error) {
throw error;
} catch (Throwable error) {
throw new BootstrapMethodError(error);
}
}

/**
 * Maps a reflective exception to the matching LinkageError subtype, reusing a LinkageError cause
 * when one exists, and falls back to IncompatibleClassChangeError.
 */
static LinkageError failure(ReflectiveOperationException error) {
if (error.getCause() instanceof LinkageError) {
return (LinkageError) error.getCause();
}
LinkageError result = new IncompatibleClassChangeError(error.getMessage());
if (error instanceof IllegalAccessException) {
result = new IllegalAccessError(error.getMessage());
}
if (error instanceof NoSuchMethodException) {
result = new NoSuchMethodError(error.getMessage());
}
if (error instanceof NoSuchFieldException) {
result = new NoSuchFieldError(error.getMessage());
}
// The cause is the original exception's cause when it has one, otherwise the exception itself.
result.initCause(error.getCause() == null ? error : error.getCause());
return result;
}

/**
 * The unchecked cast to T lets any Throwable leave without a throws clause; the RuntimeException
 * return type lets callers write throw pass(t).
 */
static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
throw (T) error;
}
}

// Unmasks the descriptor stored in the key's slot once and caches it in names
private static int decodeIndex(long key) {
    // The index is the top 18 bits of the key.
    int index = (int) (key >>> 46);
    if (names[index] != null) {
        return index;
    }
    Object resolvedValue = resolved[index];
    if (!(resolvedValue instanceof String)) {
        return index;
    }
    int shift = 0;
    // Bits 42 to 47 select one of 64 shift amounts from the table below.
    switch ((int) ((key >>> 42) & 63)) {
        case 0: shift = 29; break;
        case 1: shift = 52; break;
        case 2: shift = 63; break;
        case 3: shift = 43; break;
        case 4: shift = 60; break;
        case 5: shift = 8; break;
        case 6: shift = 53; break;
        case 7: shift = 26; break;
        case 8: shift = 45; break;
        case 9: shift = 39; break;
        case 10: shift = 14; break;
        case 11: shift = 47; break;
        case 12: shift = 9; break;
        case 13: shift = 57; break;
        case 14: shift = 3; break;
        case 15: shift = 31; break;
        case 16: shift = 33; break;
        case 17: shift = 20; break;
        case 18: shift = 54; break;
        case 19: shift = 27; break;
        case 20: shift = 62; break;
        case 21: shift = 6; break;
        case 22: shift = 25; break;
        case 23: shift = 28; break;
        case 24: shift = 50; break;
        case 25: shift = 49; break;
        case 26: shift = 11; break;
        case 27: shift = 40; break;
        case 28: shift = 22; break;
        case 29: shift = 38; break;
        case 30: shift = 2; break;
        case 31: shift = 48; break;
        case 32: shift = 32; break;
        case 33: shift = 10; break;
        case 34: shift = 18; break;
        case 35: shift = 30; break;
        case 36: shift = 41; break;
        case 37: shift = 1; break;
        case 38: shift = 4; break;
        case 39: shift = 13; break;
        case 40: shift = 15; break;
        case 41: shift = 44; break;
        case 42: shift = 58; break;
        case 43: shift = 17; break;
        case 44: shift = 16; break;
        case 45: shift = 34; break;
        case 46: shift = 56; break;
        case 47: shift = 0; break;
        case 48: shift = 36; break;
        case 49: shift = 55; break;
        case 50: shift = 35; break;
        case 51: shift = 51; break;
        case 52: shift = 5; break;
        case 53: shift = 61; break;
        case 54: shift = 59; break;
        case 55: shift = 23; break;
        case 56: shift = 12; break;
        case 57: shift = 46; break;
        case 58: shift = 42; break;
        case 59: shift = 24; break;
        case 60: shift = 19; break;
        case 61: shift = 37; break;
        case 62: shift = 21; break;
        case 63: shift = 7; break;
    }
    int[] offsets = new int[6];
    for (int i = 0; i < offsets.length; i++) {
        // Six 7-bit groups from the low 42 bits become offsets, wrapped into 0 to 127; e.g. a
        // group of 10 with shift 29 gives 10 - 29 = -19, then 109.
        int offset = (int) ((key >>> (7 * (5 - i))) & 127) - shift;
        if (offset < 0) {
            offset += 128;
        }
        offsets[i] = offset;
    }
    char[] chars = ((String) resolvedValue).toCharArray();
    for (int i = 0; i < chars.length; i++) {
        // The offsets are used in turn, so the seventh char reuses the first; a zero offset stops
        // the XOR and leaves the remaining chars as they are.
        int offset = offsets[i % offsets.length];
        if (offset == 0) {
            break;
        }
        chars[i] = (char) (chars[i] ^ offset);
    }
    String resolvedString = new String(chars);
    names[index] = resolvedString;
    return index;
}


/**
 * Caches in slot 0 a handle to a static method of this class with the invokeLinked signature,
 * turning a reflective failure into the matching LinkageError.
 */
private static MethodHandle invokeLinkedHandle() {
LinkageCell site = LinkageCell.cells.get(0);
if (site == null) {
try {
site = LinkageCell.keep(0, MethodHandles.lookup().findStatic(MarketView.class, "", invokeLinkedType()), null);
} catch (ReflectiveOperationException error) {
site = LinkageCell.keep(0, null, LinkageCell.failure(error));
} catch (LinkageError error) {
site = LinkageCell.keep(0, null, error);
}
}
return (MethodHandle) site.get();
}

private static MethodType invokeLinkedType() {
Class<?>[] parameters = {MethodHandles.Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
return MethodType.methodType(Object.class, parameters);
}

private static CallSite bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
MutableCallSite site = new MutableCallSite(type);
try {
// The target binds caller, site, name and type as leading arguments and gathers the call's own
// arguments into an Object array, so the first call runs invokeLinked.
site.setTarget(MethodHandles.explicitCastArguments(MethodHandles.insertArguments(invokeLinkedHandle().asCollector(Object[].class, type.parameterCount()), 0, caller, site, name, type), type));
} catch (Exception error) {
throw new RuntimeException("" + " : " + name + " : " + type.toString(), error);
}
return site;
}
/**
 * The first char of name picks the kind: y, u, H and Þ give instance getter, instance setter,
 * static getter and static setter; ð gives virtual, £ gives static, and any other char a special
 * method in the caller's class.
 */
private static MethodHandle resolveHandle(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, long key) {
char opcode = name.charAt(0);
Method method = null;
Field field = null;
MethodHandle resolved = null;
Class owner = null;
String memberName = null;
try {
if (opcode == 'y' || opcode == 'u' || opcode == 'H' || opcode == 'Þ') {
field = resolveField(key);
owner = field.getDeclaringClass();
memberName = field.getName();
Class fieldType = field.getType();
if (opcode == 'y') {
resolved = caller.findGetter(owner, memberName, fieldType);
} else if (opcode == 'u') {
resolved = caller.findSetter(owner, memberName, fieldType);
} else if (opcode == 'H') {
resolved = caller.findStaticGetter(owner, memberName, fieldType);
} else {
resolved = caller.findStaticSetter(owner, memberName, fieldType);
}
} else {
method = resolveMethod(key);
owner = method.getDeclaringClass();
memberName = method.getName();
MethodType methodType = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
if (opcode == 'ð') {
resolved = caller.findVirtual(owner, memberName, methodType);
} else if (opcode == '£') {
resolved = caller.findStatic(owner, memberName, methodType);
} else {
resolved = caller.findSpecial(owner, memberName, methodType, caller.lookupClass());
}
}
// Adds an ignored long parameter in the last position, because every call through these sites
// passes the key as its final argument.
return MethodHandles.dropArguments(resolved, type.parameterCount() - 1, long.class);
} catch (Exception error) {
StringBuilder message = new StringBuilder();
message
.append(error.getClass().getName())
.append(" : ")
.append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
.append(" : ")
.append(error.toString());
// Only the exception text goes into the message; the exception itself is not attached as a cause.
throw new RuntimeException(message.toString());
}
}

private static Object invokeLinked(MethodHandles.Lookup caller, MutableCallSite site, String name, MethodType type, Object[] arguments) {
try {
// The key is the boxed last element of the gathered arguments.
MethodHandle resolved = resolveHandle(caller, site, name, type, (Long) arguments[arguments.length - 1]);
// Installing the resolved handle means later calls through this site go to the member directly.
site.setTarget(MethodHandles.explicitCastArguments(resolved, type));
// The current call still needs a result, so it spreads the same arguments into the new handle.
return (Object) resolved.asSpreader(Object[].class, arguments.length).invoke(arguments);
} catch (Throwable error) {
throw rethrow(error);
}
}
private static Class resolveClass(long key) {
Object resolvedValue = null;
Class result = null;
int methodId = decodeIndex(key);
resolvedValue = resolved[methodId];
try {
// A String slot is loaded by name once and replaced by its Class; any other slot is assumed to
// already hold a Class.
if (resolvedValue instanceof String) {
result = Class.forName(names[methodId]);
resolved[methodId] = result;
return result;
}
} catch (Exception error) {
throw new RuntimeException(error.toString());
}
result = (Class) resolvedValue;
return result;
}

private static Field resolveField(long key) {
int fieldId = decodeIndex(key);
Object resolvedValue = resolved[fieldId];
if (resolvedValue instanceof String) {
String resolvedString = names[fieldId];
// The descriptor has three parts split by char 8: a base-36 key for the owner, the field name, and
// a base-36 key for the field type.
int offset = resolvedString.indexOf(8);
Class owner = resolveClass(Long.parseLong(resolvedString.substring(0, offset), 36));
offset++;
int nextOffset = resolvedString.indexOf(8, offset);
String name = resolvedString.substring(offset, nextOffset);
nextOffset++;
Class fieldType = resolveClass(Long.parseLong(resolvedString.substring(nextOffset), 36));
Class currentClass = owner;
// At each class the declared fields are checked before its interfaces (searched recursively) and
// then the superclass, until java.lang.Object has been checked.
while (true) {
Field field = findDeclaredField(currentClass, name, fieldType);
if (field != null) {
resolved[fieldId] = field;
return field;
}
Class[] interfaces = currentClass.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
Field interfaceField = findInheritedField(interfaces[i], name, fieldType);
if (interfaceField != null) {
resolved[fieldId] = interfaceField;
return interfaceField;
}
}
}
if (currentClass.getName().equals("java.lang.Object")) {
break;
}
currentClass = currentClass.getSuperclass();
if (currentClass == null) {
// A null superclass, as for an interface, switches to the class resolved from this fixed key so
// the walk can continue.
currentClass = resolveClass(221411050709753L);
}
}
StringBuffer error = new StringBuffer();
// Raised as a RuntimeException rather than NoSuchFieldException, and the failure is not cached, so
// the next call searches again.
error.append("NoSuchFieldException in ").append(owner.getName()).append(' ').append(fieldType.getName()).append(' ').append(name);
throw new RuntimeException(error.toString());
}
return (Field) resolvedValue;
}

private static Method resolveMethod(long key) {
int methodId = decodeIndex(key);
Object resolvedValue = resolved[methodId];
if (resolvedValue instanceof String) {
String resolvedString = names[methodId];
// The descriptor is owner key, name, then type keys, each followed by char 8.
int offset = resolvedString.indexOf(8);
Class owner = resolveClass(Long.parseLong(resolvedString.substring(0, offset), 36));
offset++;
int nextOffset = resolvedString.indexOf(8, offset);
String name = resolvedString.substring(offset, nextOffset);
int segments = -1;
int cursor = nextOffset;
do {
segments++;
cursor++;
} while ((cursor = resolvedString.indexOf(8, cursor)) > -1);
Class[] parameterTypes = new Class[segments - 1];
// The last type segment is the return type
Class returnType = null;
nextOffset++;
for (int i = 0; i < segments; i++) {
int next = resolvedString.indexOf(8, nextOffset);
// Every segment is resolved into returnType, so after the loop it holds the last one while the
// earlier ones fill parameterTypes.
returnType = resolveClass(Long.parseLong(resolvedString.substring(nextOffset, next), 36));
if (i < parameterTypes.length) {
parameterTypes[i] = returnType;
}
nextOffset = next + 1;
}
Class currentClass = owner;
// First pass: declared methods up the superclass chain; the second pass below tries interfaces
// only if this finds nothing.
while (true) {
Method method = findDeclaredMethod(currentClass, name, returnType, parameterTypes.length, parameterTypes);
if (method != null) {
resolved[methodId] = method;
return method;
}
if (currentClass.getName().equals("java.lang.Object")) {
break;
}
if ((currentClass = currentClass.getSuperclass()) == null) {
currentClass = resolveClass(221411050709753L);
}
}
Class current = owner;
// Checks each class's interfaces, with their superinterfaces, walking up the superclass chain.
while (true) {
Class[] interfaces;
if ((interfaces = current.getInterfaces()) != null) {
for (int i = 0; i < interfaces.length; i++) {
Method method = findInheritedMethod(interfaces[i], name, returnType, parameterTypes.length, parameterTypes);
if (method != null) {
resolved[methodId] = method;
return method;
}
}
}
if (current.getName().equals("java.lang.Object")) {
break;
}
if ((current = current.getSuperclass()) == null) {
current = resolveClass(221411050709753L);
}
}
StringBuffer error = new StringBuffer();
error.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ').append(name).append('(');
for (int i = 0; i < parameterTypes.length; i++) {
error.append(parameterTypes[i].getName());
if (i + 1 < parameterTypes.length) {
error.append(", ");
}
}
error.append(')');
throw new RuntimeException(error.toString());
}
return (Method) resolvedValue;
}
/**
 * The (Lookup, String, MethodType) to CallSite shape matches the bootstrap method and the
 * arguments site passes.
 */
private static MethodType bootstrapType() {
Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
return MethodType.methodType(CallSite.class, parameters);
}

/**
 * Same caching as invokeLinkedHandle, but in slot 2 and for the bootstrap signature.
 */
private static MethodHandle bootstrapHandle() {
LinkageCell site = LinkageCell.cells.get(2);
if (site == null) {
try {
site = LinkageCell.keep(2, MethodHandles.lookup().findStatic(MarketView.class, "", bootstrapType()), null);
} catch (ReflectiveOperationException error) {
site = LinkageCell.keep(2, null, LinkageCell.failure(error));
} catch (LinkageError error) {
site = LinkageCell.keep(2, null, error);
}
}
return (MethodHandle) site.get();
}

private static Field findDeclaredField(Class owner, String name, Class type) {
Field[] fields = owner.getDeclaredFields();
for (int i = 0; i < fields.length; i++) {
Field field = fields[i];
// Matching needs an exact name and the identical type class; subtypes do not count.
if (field.getName().equals(name) && field.getType() == type) {
return field;
}
}
return null;
}

/**
 * Searches the class itself, then each superinterface depth first, and returns the first match.
 */
private static Field findInheritedField(Class owner, String name, Class type) {
Field field = findDeclaredField(owner, name, type);
if (field != null) {
return field;
}
Class[] interfaces = owner.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
Field interfaceField = findInheritedField(interfaces[i], name, type);
if (interfaceField != null) {
return interfaceField;
}
}
}
return null;
}

private static Method findDeclaredMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
Method[] methods = owner.getDeclaredMethods();
for (int i = 0; i < methods.length; i++) {
Method method = methods[i];
// The return type and every parameter type must be the identical Class, in order.
if (method.getName().equals(name) && method.getReturnType() == returnType) {
Class[] actualTypes = method.getParameterTypes();
if (actualTypes.length == parameterCount) {
int matched = 0;
while (matched < parameterCount) {
if (actualTypes[matched] != parameterTypes[matched]) {
break;
}
matched++;
}
if (matched == parameterCount) {
return method;
}
}
}
}
return null;
}

/**
 * Depth-first search through the class and its superinterfaces, returning the first exact match.
 */
private static Method findInheritedMethod(Class owner, String name, Class returnType, int parameterCount, Class[] parameterTypes) {
Method method = findDeclaredMethod(owner, name, returnType, parameterCount, parameterTypes);
if (method != null) {
return method;
}
Class[] interfaces = owner.getInterfaces();
if (interfaces != null) {
for (int i = 0; i < interfaces.length; i++) {
Method interfaceMethod = findInheritedMethod(interfaces[i], name, returnType, parameterCount, parameterTypes);
if (interfaceMethod != null) {
return interfaceMethod;
}
}
}
return null;
}
/**
 * This (int, long) to String shape must match both the read helper signatures and their
 * invokeExact calls.
 */
private static MethodType stringType() {
Class<?>[] parameters = {int.class, long.class};
return MethodType.methodType(String.class, parameters);
}
/**
 * Same unchecked rethrow as LinkageCell.pass, used by invokeLinked.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable error) throws T {
throw (T) error;
}
	
    /**
     * Removes only direct children that are TickerRow, such as the placeholders; tickers wrapped
     * in a Row by addItem stay.
     */
    private void clearItems(Container c) {
        Iterator<GuiElement> it = c.getContent().getItems().iterator();
        while (it.hasNext()) {
            GuiElement row = it.next();
            if (row instanceof TickerRow) {
                // Iterator removal avoids a ConcurrentModificationException while the list is
                // being walked.
                it.remove();
            }
        }
    }

	/**
	 * Static accessors give code holding a MarketView access to its private list fields and
	 * clearItems.
	 */
	static void clearItemsOf(MarketView marketView, Container c) {
		marketView.clearItems(c);
	}

	static Container rightListOf(MarketView marketView) {
		return marketView.rightList;
	}

	static Container leftListOf(MarketView marketView) {
		return marketView.leftList;
	}

}
