/*
 * Holds one named, keyed snapshot of client state as JSON and moves it between the live components
 * and a serialized record. buildSnapshot and reset gather module, input, profile, session, asset
 * and HUD state into data, applySync pushes each part of data back into its component, and toJson
 * and fromJson write and read the whole record. Every JSON property name and format pattern comes
 * at run time from a linkedText helper, which builds a call site once, stores it in a shared
 * CallLink cell and then calls it with an id and a key. Call sites made by bootstrap resolve a
 * field or method on first use from an encoded long id, through decodeIndex, resolveClass,
 * resolveField and resolveMethod, and then relink themselves to the resolved handle. Those
 * resolvers share the static cache and names tables, which initTables must fill in the static
 * initializer before any lookup runs.
 */
package app.linkage;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

public class Ticker extends SyncBase {
   /**
    * Starts as a fresh random id. fromJson replaces it only when the JSON holds a non-null value,
    * and toJson writes it out via toString.
    */
   private UUID uuid = UUID.randomUUID();
   private String name;
   private String key;
   /**
    * Stays null until reset, setData or fromJson assigns it. toJson and applySync dereference it,
    * so one of those must run first.
    */
   private JsonObject data;
   private long timestamp;
   private boolean enabled;
   /**
    * Starts empty. loadStats replaces it with the modules' export, fromJson may replace it with an
    * object taken from inside data, and reset embeds it into the new data.
    */
   private JsonObject extras = new JsonObject();
   private boolean pending;
   private int count;
   private String comment;

   public boolean isEnabled() {
      return this.enabled;
   }

   public UUID getUuid() {
      return this.uuid;
   }

   public void setUuid(UUID uuid) {
      this.uuid = uuid;
   }

   public long getTimestamp() {
      return this.timestamp;
   }

   public void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   /**
    * Delegates to the three-argument constructor with enabled set to false.
    */
   public Ticker(String name, String key) {
      this(name, key, false);
   }

   /**
    * The timestamp is set from the clock here, so a new ticker has a time even before fromJson or
    * setTimestamp change it.
    */
   public Ticker(String name, String key, boolean enabled) {
      this.name = name;
      this.key = key;
      this.enabled = enabled;
      this.resetTimestamp();
   }

   public String getName() {
      return this.name;
   }

   public String getKey() {
      return this.key;
   }

   public boolean isPending() {
      return this.pending;
   }

   public void setPending(boolean pending) {
      this.pending = pending;
   }

   public int getCount() {
      return this.count;
   }

   public void setCount(int count) {
      this.count = count;
   }

   /**
    * Uses wall-clock milliseconds since the epoch, which is the unit formatTimestamp reads back.
    */
   private void resetTimestamp() {
      this.timestamp = System.currentTimeMillis();
   }

   public String getComment() {
      return this.comment;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * Pushes the current extras object into the module registry. applySync calls this only while
    * the world context reports an active state.
    */
   public void sendStats() {
      ClientCore.instance.getModules().applyExtras(this.extras);
   }

   /**
    * Filters before handing the list to the superclass, so the stored indices never hold the
    * dropped values. -98 passes because -98 + 100 = 2 is above 1, while -99 gives 1 and is
    * removed. Any non-negative value passes on the first test. The stream collects a new list, so
    * the caller's list is not changed.
    */
   @Override
    public void setIndices(List<Integer> indices) {
        // drops entries of -99 and below
        indices = indices.stream()
                .filter(i -> i >= 0 || i + 100 > 1)
                .collect(Collectors.toList());

        super.setIndices(indices);
    }

   @Override
    public void setPriority(int priority) {
        super.setPriority(priority);
    }

   /**
    * Builds a fresh object for the identity fields but reuses this.data. The sync data from
    * getSyncData is written into data itself before data is nested, so this call changes data as a
    * side effect and needs data to be non-null.
    */
   public JsonObject toJson() {
      JsonObject json = new JsonObject();
      json.addProperty(linkedText0(1184, 330711486491331L), this.uuid.toString());
      json.addProperty(linkedText1(1185, 330711486491331L), this.name);
      json.addProperty(linkedText2(1186, 330711486491331L), this.key);
      this.data.add(linkedText3(1187, 330711486491331L), this.getSyncData());
      json.add(linkedText4(1188, 330711486491331L), this.data);
      json.addProperty(linkedText5(1189, 330711486491331L), this.pending);
      json.addProperty(linkedText6(1190, 330711486491331L), this.timestamp);
      // The comment property is written only when a comment is set, so a ticker without one
      // produces JSON that lacks the property rather than holding a JSON null.
      if (this.comment != null) {
         json.addProperty(linkedText7(1191, 330711486491331L), this.comment);
      }

      return json;
   }

   /**
    * Updates this instance in place and returns it, so calls can be chained. A property that is
    * absent or JSON null leaves the current field value untouched.
    */
   public Ticker fromJson(JsonObject json) {
      // Each property goes through three separate helper calls: one for the presence test, one for
      // the null test and one for the read.
      if (json.get(linkedText8(1158, 330711486491331L)) != null && !json.get(linkedText9(1159, 330711486491331L)).isJsonNull()) {
         this.uuid = UUID.fromString(json.get(linkedText10(1160, 330711486491331L)).getAsString());
      }

      if (json.get(linkedText11(1161, 330711486491331L)) != null && !json.get(linkedText12(1162, 330711486491331L)).isJsonNull()) {
         this.name = json.get(linkedText13(1163, 330711486491331L)).getAsString();
      }

      if (json.get(linkedText14(1164, 330711486491331L)) != null && !json.get(linkedText15(1165, 330711486491331L)).isJsonNull()) {
         this.key = json.get(linkedText16(1166, 330711486491331L)).getAsString();
      }

      if (json.get(linkedText17(1167, 330711486491331L)) != null && !json.get(linkedText18(1168, 330711486491331L)).isJsonNull()) {
         this.pending = json.get(linkedText19(1169, 330711486491331L)).getAsBoolean();
      }

      // data is taken only when the value is a JSON object. A value of any other kind is skipped,
      // and data keeps its previous value, which may still be null.
      if (json.get(linkedText20(1170, 330711486491331L)) != null && !json.get(linkedText21(1171, 330711486491331L)).isJsonNull() && json.get(linkedText22(1172, 330711486491331L)).isJsonObject()) {
         this.data = json.get(linkedText23(1173, 330711486491331L)).getAsJsonObject();
         // Indices are read from an array inside data. A present value that is not an array makes
         // getAsJsonArray throw.
         if (this.data.get(linkedText24(1174, 330711486491331L)) != null && !this.data.get(linkedText25(1175, 330711486491331L)).isJsonNull()) {
            this.loadIndices(this.data.get(linkedText26(1176, 330711486491331L)).getAsJsonArray());
         }

         // Only presence is tested here, so the value must be a JSON object for getAsJsonObject to
         // succeed.
         if (this.data.has(linkedText27(1177, 330711486491331L))) {
            this.extras = this.data.getAsJsonObject(linkedText28(1178, 330711486491331L));
         }
      }

      // Only presence is tested, so the value must be numeric. getAsLong throws on a JSON null or
      // a non-number.
      if (json.get(linkedText29(1179, 330711486491331L)) != null) {
         this.setTimestamp(json.get(linkedText30(1180, 330711486491331L)).getAsLong());
      }

      if (json.get(linkedText31(1181, 330711486491331L)) != null && !json.get(linkedText32(1182, 330711486491331L)).isJsonNull()) {
         this.comment = json.get(linkedText33(1183, 330711486491331L)).getAsString();
      }

      return this;
   }

   /**
    * Formats six arguments into the pattern from the helper: the separator twice, the sync id, the
    * separator twice, then the name. The pattern's placeholders consume them in that order.
    */
   public String describe() {
      return String.format(linkedText34(1193, 330711486491331L), TextFormat.SEPARATOR, TextFormat.SEPARATOR, this.getSyncId(), TextFormat.SEPARATOR, TextFormat.SEPARATOR, this.getName());
   }

   public JsonObject getData() {
      return this.data;
   }

   public void setData(JsonObject data) {
      this.data = data;
   }

   /**
    * Replaces the key with a helper-supplied value, stamps the current time, rebuilds data from
    * live state and then attaches the current extras. Call loadStats first if extras should
    * reflect the modules' present values.
    */
   public void reset() {
      this.key = linkedText35(1156, 330711486491331L);
      this.resetTimestamp();
      this.data = this.buildSnapshot();
      this.data.add(linkedText36(1157, 330711486491331L), this.extras);
   }

   /**
    * Applies each part of data to its component in a fixed order: modules, input handler, profile,
    * session store, assets, then stats, HUD and comment. Each part is skipped when it is absent or
    * JSON null, so a partial snapshot updates only what it carries.
    */
   public void applySync() {
      if (this.data.get(linkedText37(1129, 330711486491331L)) != null && !this.data.get(linkedText38(1130, 330711486491331L)).isJsonNull()) {
         ClientCore.instance.getModules().loadJson(this.data.get(linkedText39(1131, 330711486491331L)).getAsJsonArray());
      }

      if (this.data.get(linkedText40(1132, 330711486491331L)) != null && !this.data.get(linkedText41(1133, 330711486491331L)).isJsonNull()) {
         ClientCore.instance.getInputHandler().loadJson(this.data.get(linkedText42(1134, 330711486491331L)).getAsJsonObject());
      }

      if (this.data.get(linkedText43(1135, 330711486491331L)) != null && !this.data.get(linkedText44(1136, 330711486491331L)).isJsonNull()) {
         ClientCore.instance.getProfile().loadJson(this.data.get(linkedText45(1137, 330711486491331L)).getAsJsonArray());
      }

      if (this.data.get(linkedText46(1138, 330711486491331L)) != null && !this.data.get(linkedText47(1139, 330711486491331L)).isJsonNull()) {
         ClientCore.instance.getSessionStore().loadJson(this.data.get(linkedText48(1140, 330711486491331L)).getAsJsonArray());
      }

      if (this.data.get(linkedText49(1141, 330711486491331L)) != null && !this.data.get(linkedText50(1142, 330711486491331L)).isJsonNull()) {
         JsonArray assets = this.data.get(linkedText51(1143, 330711486491331L)).getAsJsonArray();
         ClientCore.instance.getAssets().loadJson(assets);
      }

      // Stats are pushed after the modules have been loaded, and only while the world state is
      // active.
      if (ClientCore.instance.getWorldContext().state.isActive()) {
         this.sendStats();
      }

      if (this.data.get(linkedText52(1144, 330711486491331L)) != null && !this.data.get(linkedText53(1145, 330711486491331L)).isJsonNull()) {
         JsonArray entries = this.data.get(linkedText54(1146, 330711486491331L)).getAsJsonArray();
         // The HUD loader receives an outer array whose single element is the stored entries
         // array. Stored entries [a, b] reach it as [[a, b]].
         JsonArray wrapped = new JsonArray();
         wrapped.add(entries);
         ClientCore.instance.getHudManager().loadJson(wrapped);
      }

      // The comment stored inside data overwrites the ticker's own comment field.
      if (this.data.get(linkedText55(1147, 330711486491331L)) != null && !this.data.get(linkedText56(1148, 330711486491331L)).isJsonNull()) {
         this.comment = this.data.get(linkedText57(1149, 330711486491331L)).getAsString();
      }
   }

   /**
    * Interprets timestamp as epoch milliseconds in the system default time zone, so the same
    * ticker can format differently on machines with different zone settings.
    */
   public String formatTimestamp() {
      return DateTimeFormatter.ofPattern(linkedText58(1192, 330711486491331L))
              .format(
                      LocalDateTime.ofInstant(
                              Instant.ofEpochMilli(this.timestamp),
                              ZoneId.systemDefault()
                      )
              );
   }

   /**
    * Captures the current toJson output of six components under separate helper-supplied keys.
    * reset uses the result as the new data, and applySync later reads the same six components
    * back.
    */
   public JsonObject buildSnapshot() {
      JsonObject snapshot = new JsonObject();
      snapshot.add(linkedText59(1150, 330711486491331L), ClientCore.instance.getModules().toJson());
      snapshot.add(linkedText60(1151, 330711486491331L), ClientCore.instance.getInputHandler().toJson());
      snapshot.add(linkedText61(1152, 330711486491331L), ClientCore.instance.getProfile().toJson());
      snapshot.add(linkedText62(1153, 330711486491331L), ClientCore.instance.getSessionStore().toJson());
      snapshot.add(linkedText63(1154, 330711486491331L), ClientCore.instance.getAssets().toJson());
      snapshot.add(linkedText64(1155, 330711486491331L), ClientCore.instance.getHudManager().toJson());
      return snapshot;
   }

   /**
    * Hands this instance to the server info's entry list.
    */
   public void register() {
      ClientCore.instance.getServerInfo().addEntry(this);
   }

   /**
    * Returns true exactly when isReady reports false. An AppException raised inside the try goes
    * through wrapError and is rethrown.
    */
   public static boolean needsInit() {
      boolean readyNow = isReady();
      try {
         if (!readyNow) {
            return true;
         }
         return false;
      } catch (AppException e) {
         throw wrapError(e);
      }
   }

   /**
    * Replaces extras with the modules' export. Later reset calls store it inside data, and
    * sendStats pushes it back.
    */
   public void loadStats() {
      this.extras = ClientCore.instance.getModules().exportExtras();
   }

   /**
    * Returns the exception unchanged.
    */
   private static AppException wrapError(AppException e) {
      return e;
   }

   public static boolean isReady() {
      return ready;
   }

   public static void setReady(boolean value) {
      ready = value;
   }

   /**
    * Five slots shared by all resolvers. A slot holds a descriptor String until its first lookup,
    * then the resolved Class, Field or Method. Every id must therefore map through decodeIndex to
    * an index from 0 to 4.
    */
   private static final Object[] cache = new Object[5];
   /**
    * Decoded descriptor text for each slot, filled in by decodeIndex. A non-null entry marks the
    * slot as already decoded.
    */
   private static final String[] names = new String[5];
   /**
    * Static, so one flag is shared by every ticker. isReady reads it and setReady writes it.
    */
   private static boolean ready;

   /**
    * Slot 1 starts resolved to int.class, so resolveClass returns it without calling
    * Class.forName. Its names entry is also non-null, which makes decodeIndex return early for it.
    */
   private static void initTables() {
      cache[0] = "";
      cache[1] = int.class;
      names[1] = "java/lang/Integer";
      cache[2] = "";
      cache[3] = "";
      cache[4] = "";
   }

   /**
    * Runs on the first call through a call site made by bootstrap. The last argument must be a
    * Long holding the encoded id. The resolved handle then replaces the site's target, so later
    * calls skip this method, and this first call is completed by spreading args into the handle.
    */
   private static Object bootstrapInvoke(Lookup lookup, MutableCallSite callSite, String kind, MethodType type, Object[] args) {
      try {
         MethodHandle handle = resolveHandle(lookup, callSite, kind, type, ((Long)args[args.length - 1]).longValue());
         // explicitCastArguments adapts the resolved handle to the site's exact type, which
         // setTarget requires.
         callSite.setTarget(MethodHandles.explicitCastArguments(handle, type));
         return (Object)handle.asSpreader(Object[].class, args.length).invoke(args);
      } catch (Throwable thrown) {
         // Any failure, checked or not, is rethrown as it is, without wrapping.
         throw rethrow(thrown);
      }
   }

   /**
    * Creates a call site whose first target collects all call arguments into an Object[]. It
    * forwards them, with lookup, site, kind and type bound in front, to the handle from
    * linkedHandle1, whose linkedType2 shape matches bootstrapInvoke's parameters.
    */
   private static CallSite bootstrap(Lookup lookup, String kind, MethodType type) {
      MutableCallSite callSite = new MutableCallSite(type);

      try {
         MethodHandle collector = MethodHandles.insertArguments(linkedHandle1().asCollector(Object[].class, type.parameterCount()), 0, lookup, callSite, kind, type);
         callSite.setTarget(MethodHandles.explicitCastArguments(collector, type));
         return callSite;
      } catch (Exception e) {
         // The message carries kind and type, so a failed link can be traced to its call site.
         throw new RuntimeException(
                 "" + " : " + kind + " : " + type.toString(), e
         );
      }
   }

   // The first character of the kind selects a field accessor or a method lookup
   private static MethodHandle resolveHandle(Lookup lookup, MutableCallSite callSite, String kind, MethodType methodType, long encodedId) {
      char tag = kind.charAt(0);
      Field field = null;
      Method method = null;

      try {
         MethodHandle handle;
         if (tag != 'p' && tag != 'v' && tag != 'P' && tag != 'H') {
            method = resolveMethod(encodedId);
            Class owner = method.getDeclaringClass();
            String name = method.getName();
            // The type is rebuilt from the reflected method rather than taken from methodType, so
            // the lookup matches the declaration exactly.
            MethodType type = MethodType.methodType(method.getReturnType(), method.getParameterTypes());
            if (tag == '\u00c9') {
               handle = lookup.findVirtual(owner, name, type);
            } else if (tag == '\u00a5') {
               handle = lookup.findStatic(owner, name, type);
            } else {
               // findSpecial needs a caller class. Passing lookup.lookupClass() makes the call
               // dispatch like a super call made from that class.
               handle = lookup.findSpecial(owner, name, type, lookup.lookupClass());
            }
         } else {
            field = resolveField(encodedId);
            Class owner = field.getDeclaringClass();
            String name = field.getName();
            Class type = field.getType();
            if (tag == 'p') {
               handle = lookup.findGetter(owner, name, type);
            } else if (tag == 'v') {
               handle = lookup.findSetter(owner, name, type);
            } else if (tag == 'P') {
               handle = lookup.findStaticGetter(owner, name, type);
            } else {
               handle = lookup.findStaticSetter(owner, name, type);
            }
         }

         // The call site's last parameter is the long id, and dropping a long at that position
         // lets the resolved handle ignore it. For a site of type (int,long)String, parameterCount
         // is 2, so the long is dropped at index 1 and the handle sees only the int.
         return MethodHandles.dropArguments(handle, methodType.parameterCount() - 1, long.class);
      } catch (Exception e) {
         // Names the field or method being resolved when one is known, and ' null ' otherwise, so
         // a lookup failure shows what it was after.
         StringBuilder message = new StringBuilder();
         message.append(e.getClass().getName()).append(" : ")
                 .append(field != null ? field.toString() : (method != null ? method.toString() : " null "))
                 .append(" : ").append(e.toString());
         throw new RuntimeException(message.toString());
      }
   }

   /**
    * Resolves once a static method of Ticker with the (Lookup, String, MethodType) to CallSite
    * shape from linkedType0, and keeps it in cell 1. A lookup failure is stored as a LinkageError
    * and rethrown by each later call instead of being retried.
    */
   private static MethodHandle linkedHandle0() {
      CallLink linked = CallLink.cells.get(1);
      if (linked == null)
         try {
            linked = CallLink.keep(
                    1, MethodHandles.lookup().findStatic(Ticker.class, "", linkedType0()), null);
         } catch (ReflectiveOperationException error) {
            // failure converts reflective exceptions, so the cell only ever holds a LinkageError.
            linked = CallLink.keep(1, null, CallLink.failure(error));
         } catch (LinkageError error) {
            linked = CallLink.keep(1, null, error);
         }
      return (MethodHandle)linked.get();
   }

   /**
    * Follows the same pattern as linkedHandle0, but for the (Lookup, MutableCallSite, String,
    * MethodType, Object[]) to Object shape from linkedType2, stored in cell 9. bootstrap uses this
    * handle as the first target of each site.
    */
   private static MethodHandle linkedHandle1() {
      CallLink linked = CallLink.cells.get(9);
      if (linked == null)
         try {
            linked =
                    CallLink.keep(
                            9,
                            MethodHandles.lookup()
                                    .findStatic(Ticker.class, "", linkedType2()),
                            null
                    );
         } catch (ReflectiveOperationException error) {
            linked = CallLink.keep(9, null, CallLink.failure(error));
         } catch (LinkageError error) {
            linked = CallLink.keep(9, null, error);
         }

      return (MethodHandle)linked.get();
   }

   /**
    * The shape of a call-site bootstrap method: a lookup, a name and a type in, a CallSite out.
    */
   private static MethodType linkedType0() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The shape of every linkedText call site: an int id and a long key in, a String out.
    * CallLink.site checks each built site against this exact type.
    */
   private static MethodType linkedType1() {
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * The parameter and return shape of bootstrapInvoke, used by linkedHandle1 to find its handle.
    */
   private static MethodType linkedType2() {
      Class[] parameters = new Class[]{Lookup.class, MutableCallSite.class, String.class, MethodType.class, Object[].class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Lazily builds a call site in cell 0 by calling the linkedHandle0 handle with a fresh lookup,
    * a name and linkedType1, then invokes the site's current target with id and key. invokeExact
    * needs the (int,long)String shape exactly, which the argument types and the String cast
    * supply. Once the cell is set, later calls skip construction. A LinkageError from construction
    * is stored and rethrown on each later call, and any throwable from the target leaves unwrapped
    * through CallLink.pass.
    */
   private static String linkedText0(int id, long key) {
      CallLink linked = CallLink.cells.get(0);
      if (linked == null)
         try {
            linked = CallLink.keep(0, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(0, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Uses the same lazy pattern as linkedText0, kept in cell 2. toJson uses its text as the
    * property name for the ticker's name.
    */
   private static String linkedText1(int id, long key) {
      CallLink linked = CallLink.cells.get(2);
      if (linked == null)
         try {
            linked = CallLink.keep(2, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(2, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 3. toJson uses its text as the property name for the key field.
    */
   private static String linkedText2(int id, long key) {
      CallLink linked = CallLink.cells.get(3);
      if (linked == null)
         try {
            linked = CallLink.keep(3, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(3, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 4. toJson stores getSyncData under this name inside data, before data itself is
    * nested.
    */
   private static String linkedText3(int id, long key) {
      CallLink linked = CallLink.cells.get(4);
      if (linked == null)
         try {
            linked = CallLink.keep(4, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(4, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 5. toJson uses its text as the property name that holds the whole data object.
    */
   private static String linkedText4(int id, long key) {
      CallLink linked = CallLink.cells.get(5);
      if (linked == null)
         try {
            linked = CallLink.keep(5, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(5, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 6. toJson uses its text as the property name for the pending flag.
    */
   private static String linkedText5(int id, long key) {
      CallLink linked = CallLink.cells.get(6);
      if (linked == null)
         try {
            linked = CallLink.keep(6, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(6, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 7. toJson uses its text as the property name for the timestamp.
    */
   private static String linkedText6(int id, long key) {
      CallLink linked = CallLink.cells.get(7);
      if (linked == null)
         try {
            linked = CallLink.keep(7, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(7, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 8. toJson uses its text as the comment property name, and only when a comment is
    * set.
    */
   private static String linkedText7(int id, long key) {
      CallLink linked = CallLink.cells.get(8);
      if (linked == null)
         try {
            linked = CallLink.keep(8, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(8, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 10. fromJson uses it for the presence test of the uuid property.
    */
   private static String linkedText8(int id, long key) {
      CallLink linked = CallLink.cells.get(10);
      if (linked == null)
         try {
            linked = CallLink.keep(10, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(10, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 11. fromJson uses it for the JSON-null test of the uuid property.
    */
   private static String linkedText9(int id, long key) {
      CallLink linked = CallLink.cells.get(11);
      if (linked == null)
         try {
            linked = CallLink.keep(11, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(11, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 12. fromJson reads the uuid through it, and UUID.fromString then throws on a
    * malformed value.
    */
   private static String linkedText10(int id, long key) {
      CallLink linked = CallLink.cells.get(12);
      if (linked == null)
         try {
            linked = CallLink.keep(12, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(12, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 13. fromJson uses it for the presence test of the name property.
    */
   private static String linkedText11(int id, long key) {
      CallLink linked = CallLink.cells.get(13);
      if (linked == null)
         try {
            linked = CallLink.keep(13, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(13, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 14. fromJson uses it for the JSON-null test of the name property.
    */
   private static String linkedText12(int id, long key) {
      CallLink linked = CallLink.cells.get(14);
      if (linked == null)
         try {
            linked = CallLink.keep(14, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(14, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 15. fromJson reads the name through it.
    */
   private static String linkedText13(int id, long key) {
      CallLink linked = CallLink.cells.get(15);
      if (linked == null)
         try {
            linked = CallLink.keep(15, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(15, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 16. fromJson uses it for the presence test of the key property.
    */
   private static String linkedText14(int id, long key) {
      CallLink linked = CallLink.cells.get(16);
      if (linked == null)
         try {
            linked = CallLink.keep(16, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(16, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 17. fromJson uses it for the JSON-null test of the key property.
    */
   private static String linkedText15(int id, long key) {
      CallLink linked = CallLink.cells.get(17);
      if (linked == null)
         try {
            linked = CallLink.keep(17, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(17, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 18. fromJson reads the key through it.
    */
   private static String linkedText16(int id, long key) {
      CallLink linked = CallLink.cells.get(18);
      if (linked == null)
         try {
            linked = CallLink.keep(18, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(18, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 19. fromJson uses it for the presence test of the pending property.
    */
   private static String linkedText17(int id, long key) {
      CallLink linked = CallLink.cells.get(19);
      if (linked == null)
         try {
            linked = CallLink.keep(19, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(19, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 20. fromJson uses it for the JSON-null test of the pending property.
    */
   private static String linkedText18(int id, long key) {
      CallLink linked = CallLink.cells.get(20);
      if (linked == null)
         try {
            linked = CallLink.keep(20, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(20, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 21. fromJson reads the pending flag through it, which getAsBoolean then
    * converts.
    */
   private static String linkedText19(int id, long key) {
      CallLink linked = CallLink.cells.get(21);
      if (linked == null)
         try {
            linked = CallLink.keep(21, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(21, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 22. fromJson uses it for the presence test of the data property.
    */
   private static String linkedText20(int id, long key) {
      CallLink linked = CallLink.cells.get(22);
      if (linked == null)
         try {
            linked = CallLink.keep(22, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(22, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 23. fromJson uses it for the JSON-null test of the data property.
    */
   private static String linkedText21(int id, long key) {
      CallLink linked = CallLink.cells.get(23);
      if (linked == null)
         try {
            linked = CallLink.keep(23, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(23, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 24. fromJson uses it to check that the data value is a JSON object.
    */
   private static String linkedText22(int id, long key) {
      CallLink linked = CallLink.cells.get(24);
      if (linked == null)
         try {
            linked = CallLink.keep(24, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(24, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 25. fromJson reads the data object through it.
    */
   private static String linkedText23(int id, long key) {
      CallLink linked = CallLink.cells.get(25);
      if (linked == null)
         try {
            linked = CallLink.keep(25, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(25, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 26. fromJson uses it for the presence test of the indices array inside data.
    */
   private static String linkedText24(int id, long key) {
      CallLink linked = CallLink.cells.get(26);
      if (linked == null)
         try {
            linked = CallLink.keep(26, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(26, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 27. fromJson uses it for the JSON-null test of the indices array inside data.
    */
   private static String linkedText25(int id, long key) {
      CallLink linked = CallLink.cells.get(27);
      if (linked == null)
         try {
            linked = CallLink.keep(27, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(27, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 28. fromJson reads through it the array that is passed to loadIndices.
    */
   private static String linkedText26(int id, long key) {
      CallLink linked = CallLink.cells.get(28);
      if (linked == null)
         try {
            linked = CallLink.keep(28, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(28, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 29. fromJson uses it in the has test for extras inside data.
    */
   private static String linkedText27(int id, long key) {
      CallLink linked = CallLink.cells.get(29);
      if (linked == null)
         try {
            linked = CallLink.keep(29, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(29, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 30. fromJson reads through it the object that becomes extras.
    */
   private static String linkedText28(int id, long key) {
      CallLink linked = CallLink.cells.get(30);
      if (linked == null)
         try {
            linked = CallLink.keep(30, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(30, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 31. fromJson uses it for the presence test of the timestamp property.
    */
   private static String linkedText29(int id, long key) {
      CallLink linked = CallLink.cells.get(31);
      if (linked == null)
         try {
            linked = CallLink.keep(31, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(31, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 32. fromJson reads through it the timestamp that is passed to setTimestamp.
    */
   private static String linkedText30(int id, long key) {
      CallLink linked = CallLink.cells.get(32);
      if (linked == null)
         try {
            linked = CallLink.keep(32, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(32, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 33. fromJson uses it for the presence test of the comment property.
    */
   private static String linkedText31(int id, long key) {
      CallLink linked = CallLink.cells.get(33);
      if (linked == null)
         try {
            linked = CallLink.keep(33, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(33, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 34. fromJson uses it for the JSON-null test of the comment property.
    */
   private static String linkedText32(int id, long key) {
      CallLink linked = CallLink.cells.get(34);
      if (linked == null)
         try {
            linked = CallLink.keep(34, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(34, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 35. fromJson reads the comment through it.
    */
   private static String linkedText33(int id, long key) {
      CallLink linked = CallLink.cells.get(35);
      if (linked == null)
         try {
            linked = CallLink.keep(35, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(35, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 36. It supplies describe's format pattern, whose placeholders are filled from
    * the six arguments describe passes.
    */
   private static String linkedText34(int id, long key) {
      CallLink linked = CallLink.cells.get(36);
      if (linked == null)
         try {
            linked = CallLink.keep(36, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(36, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 37. It supplies the value that reset assigns to the key field.
    */
   private static String linkedText35(int id, long key) {
      CallLink linked = CallLink.cells.get(37);
      if (linked == null)
         try {
            linked = CallLink.keep(37, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(37, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 38. It supplies the name under which reset stores extras inside the new data.
    */
   private static String linkedText36(int id, long key) {
      CallLink linked = CallLink.cells.get(38);
      if (linked == null)
         try {
            linked = CallLink.keep(38, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(38, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 39. applySync uses it for the presence test of the modules array.
    */
   private static String linkedText37(int id, long key) {
      CallLink linked = CallLink.cells.get(39);
      if (linked == null)
         try {
            linked = CallLink.keep(39, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(39, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 40. applySync uses it for the JSON-null test of the modules array.
    */
   private static String linkedText38(int id, long key) {
      CallLink linked = CallLink.cells.get(40);
      if (linked == null)
         try {
            linked = CallLink.keep(40, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(40, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 41. applySync reads through it the array handed to the modules' loadJson.
    */
   private static String linkedText39(int id, long key) {
      CallLink linked = CallLink.cells.get(41);
      if (linked == null)
         try {
            linked = CallLink.keep(41, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(41, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 42. applySync uses it for the presence test of the input handler object.
    */
   private static String linkedText40(int id, long key) {
      CallLink linked = CallLink.cells.get(42);
      if (linked == null)
         try {
            linked = CallLink.keep(42, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(42, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 43. applySync uses it for the JSON-null test of the input handler object.
    */
   private static String linkedText41(int id, long key) {
      CallLink linked = CallLink.cells.get(43);
      if (linked == null)
         try {
            linked = CallLink.keep(43, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(43, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 44. applySync reads through it the object handed to the input handler.
    */
   private static String linkedText42(int id, long key) {
      CallLink linked = CallLink.cells.get(44);
      if (linked == null)
         try {
            linked = CallLink.keep(44, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(44, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 45. applySync uses it for the presence test of the profile array.
    */
   private static String linkedText43(int id, long key) {
      CallLink linked = CallLink.cells.get(45);
      if (linked == null)
         try {
            linked = CallLink.keep(45, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(45, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 46. applySync uses it for the JSON-null test of the profile array.
    */
   private static String linkedText44(int id, long key) {
      CallLink linked = CallLink.cells.get(46);
      if (linked == null)
         try {
            linked = CallLink.keep(46, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(46, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 47. applySync reads through it the array handed to the profile.
    */
   private static String linkedText45(int id, long key) {
      CallLink linked = CallLink.cells.get(47);
      if (linked == null)
         try {
            linked = CallLink.keep(47, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(47, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 48. applySync uses it for the presence test of the session store array.
    */
   private static String linkedText46(int id, long key) {
      CallLink linked = CallLink.cells.get(48);
      if (linked == null)
         try {
            linked = CallLink.keep(48, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(48, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 49. applySync uses it for the JSON-null test of the session store array.
    */
   private static String linkedText47(int id, long key) {
      CallLink linked = CallLink.cells.get(49);
      if (linked == null)
         try {
            linked = CallLink.keep(49, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(49, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 50. applySync reads through it the array handed to the session store.
    */
   private static String linkedText48(int id, long key) {
      CallLink linked = CallLink.cells.get(50);
      if (linked == null)
         try {
            linked = CallLink.keep(50, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(50, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 51. applySync uses it for the presence test of the assets array.
    */
   private static String linkedText49(int id, long key) {
      CallLink linked = CallLink.cells.get(51);
      if (linked == null)
         try {
            linked = CallLink.keep(51, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(51, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 52. applySync uses it for the JSON-null test of the assets array.
    */
   private static String linkedText50(int id, long key) {
      CallLink linked = CallLink.cells.get(52);
      if (linked == null)
         try {
            linked = CallLink.keep(52, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(52, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 53. applySync reads through it the array handed to the assets component.
    */
   private static String linkedText51(int id, long key) {
      CallLink linked = CallLink.cells.get(53);
      if (linked == null)
         try {
            linked = CallLink.keep(53, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(53, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 54. applySync uses it for the presence test of the HUD entries.
    */
   private static String linkedText52(int id, long key) {
      CallLink linked = CallLink.cells.get(54);
      if (linked == null)
         try {
            linked = CallLink.keep(54, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(54, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 55. applySync uses it for the JSON-null test of the HUD entries.
    */
   private static String linkedText53(int id, long key) {
      CallLink linked = CallLink.cells.get(55);
      if (linked == null)
         try {
            linked = CallLink.keep(55, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(55, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 56. applySync reads through it the entries array that is then wrapped for the
    * HUD manager.
    */
   private static String linkedText54(int id, long key) {
      CallLink linked = CallLink.cells.get(56);
      if (linked == null)
         try {
            linked = CallLink.keep(56, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(56, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 57. applySync uses it for the presence test of the comment inside data.
    */
   private static String linkedText55(int id, long key) {
      CallLink linked = CallLink.cells.get(57);
      if (linked == null)
         try {
            linked = CallLink.keep(57, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(57, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 58. applySync uses it for the JSON-null test of the comment inside data.
    */
   private static String linkedText56(int id, long key) {
      CallLink linked = CallLink.cells.get(58);
      if (linked == null)
         try {
            linked = CallLink.keep(58, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(58, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 59. applySync reads through it the comment that overwrites the field.
    */
   private static String linkedText57(int id, long key) {
      CallLink linked = CallLink.cells.get(59);
      if (linked == null)
         try {
            linked = CallLink.keep(59, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(59, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 60. It supplies the pattern for DateTimeFormatter.ofPattern, which throws
    * IllegalArgumentException on an invalid pattern.
    */
   private static String linkedText58(int id, long key) {
      CallLink linked = CallLink.cells.get(60);
      if (linked == null)
         try {
            linked = CallLink.keep(60, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(60, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 61. buildSnapshot stores the modules' JSON under this key.
    */
   private static String linkedText59(int id, long key) {
      CallLink linked = CallLink.cells.get(61);
      if (linked == null)
         try {
            linked = CallLink.keep(61, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(61, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 62. buildSnapshot stores the input handler's JSON under this key.
    */
   private static String linkedText60(int id, long key) {
      CallLink linked = CallLink.cells.get(62);
      if (linked == null)
         try {
            linked = CallLink.keep(62, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(62, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 63. buildSnapshot stores the profile's JSON under this key.
    */
   private static String linkedText61(int id, long key) {
      CallLink linked = CallLink.cells.get(63);
      if (linked == null)
         try {
            linked = CallLink.keep(63, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(63, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 64. buildSnapshot stores the session store's JSON under this key.
    */
   private static String linkedText62(int id, long key) {
      CallLink linked = CallLink.cells.get(64);
      if (linked == null)
         try {
            linked = CallLink.keep(64, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(64, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 65. buildSnapshot stores the assets' JSON under this key.
    */
   private static String linkedText63(int id, long key) {
      CallLink linked = CallLink.cells.get(65);
      if (linked == null)
         try {
            linked = CallLink.keep(65, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(65, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   /**
    * Kept in cell 66. buildSnapshot stores the HUD manager's JSON under this key.
    */
   private static String linkedText64(int id, long key) {
      CallLink linked = CallLink.cells.get(66);
      if (linked == null)
         try {
            linked = CallLink.keep(66, CallLink.site(linkedHandle0(), MethodHandles.lookup(), "", linkedType1()), null);
         } catch (LinkageError error) {
            linked = CallLink.keep(66, null, error);
         }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallLink.pass(thrown);
      }
   }

   static {
      // initTables must run first, because decodeIndex and the resolvers read cache and names.
      // ready is then set only when needsInit returns false, which requires isReady to report true
      // already.
      initTables();
      if (!needsInit()) {
         setReady(true);
      }
   }

   // Unmasks the descriptor in the slot named by the id's top bits and caches the result
   private static int decodeIndex(long id) {
      // The top 18 bits pick the slot. An id whose top bits give 5 or more would fall outside the
      // five-slot tables.
      int index = (int)(id >>> 46);
      // Returns early when the slot was decoded before or already holds a resolved Class, Field or
      // Method, so each descriptor is unmasked at most once.
      if (names[index] != null) {
         return index;
      } else if (!(cache[index] instanceof String)) {
         return index;
      } else {
         int shift;
         // Bits 42 to 47 select one of 64 offsets: the cases list values 0 to 62, and default
         // covers 63. For example, when those bits are 0 the offset is 32.
         switch ((int)(id >>> 42 & 63L)) {
            case 0 -> shift = 32;
            case 1 -> shift = 16;
            case 2 -> shift = 61;
            case 3 -> shift = 51;
            case 4 -> shift = 11;
            case 5 -> shift = 50;
            case 6 -> shift = 60;
            case 7 -> shift = 8;
            case 8 -> shift = 52;
            case 9 -> shift = 44;
            case 10 -> shift = 7;
            case 11 -> shift = 29;
            case 12 -> shift = 35;
            case 13 -> shift = 41;
            case 14 -> shift = 48;
            case 15 -> shift = 4;
            case 16 -> shift = 57;
            case 17 -> shift = 62;
            case 18 -> shift = 20;
            case 19 -> shift = 19;
            case 20 -> shift = 10;
            case 21 -> shift = 42;
            case 22 -> shift = 37;
            case 23 -> shift = 15;
            case 24 -> shift = 5;
            case 25 -> shift = 2;
            case 26 -> shift = 0;
            case 27 -> shift = 6;
            case 28 -> shift = 24;
            case 29 -> shift = 33;
            case 30 -> shift = 34;
            case 31 -> shift = 3;
            case 32 -> shift = 49;
            case 33 -> shift = 30;
            case 34 -> shift = 63;
            case 35 -> shift = 27;
            case 36 -> shift = 26;
            case 37 -> shift = 17;
            case 38 -> shift = 9;
            case 39 -> shift = 25;
            case 40 -> shift = 21;
            case 41 -> shift = 59;
            case 42 -> shift = 14;
            case 43 -> shift = 54;
            case 44 -> shift = 28;
            case 45 -> shift = 38;
            case 46 -> shift = 13;
            case 47 -> shift = 56;
            case 48 -> shift = 31;
            case 49 -> shift = 22;
            case 50 -> shift = 43;
            case 51 -> shift = 46;
            case 52 -> shift = 45;
            case 53 -> shift = 12;
            case 54 -> shift = 23;
            case 55 -> shift = 1;
            case 56 -> shift = 53;
            case 57 -> shift = 36;
            case 58 -> shift = 55;
            case 59 -> shift = 58;
            case 60 -> shift = 39;
            case 61 -> shift = 47;
            case 62 -> shift = 18;
            default -> shift = 40;
         }

         int offset = shift;
         int[] keys = new int[6];

         int i;
         // Builds six 7-bit keys from the low 42 bits, highest group first: keys[0] comes from
         // bits 35 to 41 and keys[5] from bits 0 to 6. Each group has the offset subtracted and
         // wraps into 0 to 127. With offset 32, a group of 10 gives 10 - 32 = -22, and adding 128
         // gives 106.
         for(i = 0; i < 6; ++i) {
            int value = (int)(id >>> 7 * (5 - i) & 127L) - offset;
            if (value < 0) {
               value += 128;
            }

            keys[i] = value;
         }

         char[] chars = ((String)cache[index]).toCharArray();

         // The keys repeat every six characters. A zero key ends the loop and leaves the remaining
         // characters unchanged.
         for(i = 0; i < chars.length; ++i) {
            int mask = keys[i % keys.length];
            if (mask == 0) {
               break;
            }

            chars[i] = (char)(chars[i] ^ mask);
         }
         // The cache slot keeps its String, so the resolvers still see it as unresolved. Only
         // names receives the unmasked text.
         names[index] = new String(chars);
         return index;
      }
   }

   /**
    * The unchecked cast lets T be inferred as an unchecked type at the call site, so a checked
    * throwable leaves without a throws clause. The RuntimeException return type lets callers write
    * throw rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Holds the outcome of one lazy link: either a value or the LinkageError that stopped it. A
    * stored outcome is not computed again.
    */
   private static final class CallLink {
      final Object value;
      final LinkageError error;
      /**
       * One cell per helper. Cells 0 to 66 are each used by exactly one linkedText or linkedHandle
       * method, so the size must grow if helpers are added.
       */
      static final AtomicReferenceArray<CallLink> cells = new AtomicReferenceArray<CallLink>(67);

      CallLink(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first result stored for a cell. A thread that lost the race gets
       * the winner's result from the following get, so concurrent first calls agree.
       */
      static CallLink keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallLink(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error on each call, so a failed link fails the same way every time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap handle with the given arguments and accepts the result only if it is a
       * CallSite whose target type equals arguments[2]; for the linkedText helpers that is
       * linkedType1. Errors pass through unchanged, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (made instanceof CallSite) {
               if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                  return made;
               } else {
                  throw new WrongMethodTypeException();
               }
            } else {
               throw new ClassCastException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap that takes at least two parameters with a Lookup first. It calls the
       * bootstrap and passes the result through an identity handle of the class in arguments[2],
       * which fails if the value does not fit that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
       * already a LinkageError is returned directly. Otherwise the cause is attached, or the
       * exception itself when it has no cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Performs the same unchecked-cast rethrow as rethrow. The helpers use it to let any
       * throwable from a call site leave unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }

   /**
    * Checks only the fields declared on owner itself, matching the name and the exact type by
    * identity, and returns null when none matches.
    */
   private static Field findField(Class owner, String name, Class type) {
      for (Field field : owner.getDeclaredFields()) {
         if (field.getName().equals(name) && field.getType() == type) {
            return field;
         }
      }

      return null;
   }

  /**
   * Looks only at methods declared on owner. A match needs the same name, an identical return
   * type, the same parameter count and identical parameter types in order. The first match in
   * getDeclaredMethods order wins; otherwise it returns null.
   */
  private static Method findMethod(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
    Method[] methods = owner.getDeclaredMethods();

    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];
      if (method.getName().equals(name) && method.getReturnType() == returnType) {
        Class[] types = method.getParameterTypes();
        if (types.length == paramCount) {
          boolean match = true;
          for (int j = 0; j < paramCount; j++) {
            if (types[j] != paramTypes[j]) {
              match = false;
              break;
            }
          }

          if (match) {
            return method;
          }
        }
      }
    }

    return null;
  }

   /**
    * Searches owner and then, depth first in declaration order, every interface it extends.
    * Superclasses are not visited here, because resolveField walks them itself.
    */
   private static Field findFieldInHierarchy(Class owner, String name, Class type) {
      Field field = findField(owner, name, type);
      if (field != null) {
         return field;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Field inherited = findFieldInHierarchy(interfaces[i], name, type);
               if (inherited != null) {
                  return inherited;
               }
            }
         }
         return null;
      }
   }

   // Descriptor layout: owner id, name and field type id, separated by '\b'
   private static Field resolveField(long id) {
      // decodeIndex must run first, so that names holds the unmasked descriptor text for this
      // slot.
      int index = decodeIndex(id);
      Object cached = cache[index];
      // A slot that is already resolved returns its cached Field without parsing.
      if (!(cached instanceof String)) {
         return (Field)cached;
      } else {
         String desc = names[index];
         // Owner and type are base-36 numbers that are themselves ids fed back into resolveClass.
         // The field type is everything after the second separator, so no trailing separator is
         // needed.
         int start = desc.indexOf(8);
         Class owner = resolveClass(Long.parseLong(desc.substring(0, start), 36));
         ++start;
         int nameEnd = desc.indexOf(8, start);
         String name = desc.substring(start, nameEnd);
         ++nameEnd;
         Class type = resolveClass(Long.parseLong(desc.substring(nameEnd), 36));
         Class current = owner;

         // Walks from owner up the superclass chain, checking each class's declared fields and
         // then its interfaces. The first hit replaces the descriptor in cache, so later lookups
         // return it directly.
         while(true) {
            Field field = findField(current, name, type);
            if (field != null) {
               cache[index] = field;
               return field;
            }

            Class[] interfaces = current.getInterfaces();
            if (interfaces != null) {
               for(int i = 0; i < interfaces.length; ++i) {
                  Field inherited = findFieldInHierarchy(interfaces[i], name, type);
                  if (inherited != null) {
                     cache[index] = inherited;
                     return inherited;
                  }
               }
            }

            // Once java.lang.Object has been checked without a match, the walk ends with a
            // RuntimeException naming the owner, the type and the field.
            if (current.getName().equals("java.lang.Object")) {
               StringBuffer message = new StringBuffer();
               message.append("NoSuchFieldException in ")
                       .append(owner.getName())
                       .append(' ')
                       .append(type.getName())
                       .append(' ')
                       .append(name);
               throw new RuntimeException(message.toString());
            }

            current = current.getSuperclass();
            // A null superclass, as for an interface, is replaced by the class resolved from a
            // fixed id, and the walk continues from there.
            if (current == null) {
               current = resolveClass(228868006645765L);
            }
         }
      }
   }

   /**
    * A slot still holding a String is loaded with Class.forName using the decoded name, then
    * cached. A resolved slot returns its stored Class. A load failure becomes a RuntimeException
    * that carries only the original exception's text.
    */
   private static Class resolveClass(long id) {
      int idx = Ticker.decodeIndex(id);
      Object cached = Ticker.cache[idx];
      try {
         if (cached instanceof String) {
            Class<?> resolved = Class.forName(Ticker.names[idx]);
            Ticker.cache[idx] = resolved;
            return resolved;
         }
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
      return (Class<?>) cached;
   }

   // Descriptor layout: owner id, name, parameter type ids and return type id, separated by '\b'
   private static Method resolveMethod(long id) {
      int index = decodeIndex(id);
      Object cached = cache[index];
      if (!(cached instanceof String)) {
         return (Method)cached;
      }

      String desc = names[index];
      int start = desc.indexOf(8);
      Class owner = resolveClass(Long.parseLong(desc.substring(0, start), 36));
      ++start;
      int nameEnd = desc.indexOf(8, start);
      String name = desc.substring(start, nameEnd);
      // Counts type ids by counting the separators after the name, so every type id, the last one
      // included, must end with a separator. For a descriptor laid out as owner|name|B|C|D|, with
      // | as the separator, the loop gives typeCount 3: B and C are parameters and D is the return
      // type.
      int typeCount = -1;
      int pos = nameEnd;

      do {
         ++typeCount;
         ++pos;
      } while((pos = desc.indexOf(8, pos)) > -1);

      int paramCount;
      // The last type id is the return type, so there is one fewer parameter than type ids. A
      // descriptor with a single type id describes a method with no parameters.
      Class[] paramTypes = new Class[paramCount = typeCount - 1];
      Class returnType = null;
      int cursor = nameEnd + 1;

      for(int i = 0; i < typeCount; ++i) {
         int end = desc.indexOf(8, cursor);
         // Every id is resolved into returnType, and the first paramCount ids also go into
         // paramTypes, so after the loop returnType holds the last one.
         returnType = resolveClass(Long.parseLong(desc.substring(cursor, end), 36));
         if (i < paramCount) {
            paramTypes[i] = returnType;
         }

         cursor = end + 1;
      }

      Class current = owner;

      // First pass: the declared methods of owner and of each superclass up to java.lang.Object. A
      // null superclass is replaced as in resolveField.
      while(true) {
         Method method = findMethod(current, name, returnType, paramCount, paramTypes);
         if (method != null) {
            cache[index] = method;
            return method;
         }

         if (current.getName().equals("java.lang.Object")) {
            break;
         }

         if ((current = current.getSuperclass()) == null) {
            current = resolveClass(228868006645765L);
         }
      }

      // Second pass, reached only when no class in the chain declared a match: the interfaces of
      // owner and of each superclass, each searched through its own super-interfaces.
      Class search = owner;

      while(true) {
         Class[] interfaces;
         if ((interfaces = search.getInterfaces()) != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method method = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
               if (method != null) {
                  cache[index] = method;
                  return method;
               }
            }
         }

         if (search.getName().equals("java.lang.Object")) {
            break;
         }

         if ((search = search.getSuperclass()) == null) {
            search = resolveClass(228868006645765L);
         }
      }

      // Reached only after both passes fail. The message lists owner, return type, name and the
      // comma-separated parameter types, as in "NoSuchMethodException in Owner int run(long, int)"
      // for two parameters.
      StringBuffer message = new StringBuffer();
      message.append("NoSuchMethodException in ").append(owner.getName()).append(' ').append(returnType.getName()).append(' ')
              .append(name).append('(');
      int i = 0;
      while (i < paramCount) {
         message.append(paramTypes[i].getName());
         if (++i < paramCount) {
            message.append(", ");
         }
      }
      message.append(')');
      throw new RuntimeException(message.toString());
   }

   /**
    * Checks the methods declared on owner, then recurses depth first into each interface it
    * extends, and returns the first match or null.
    */
   private static Method findMethodInHierarchy(Class owner, String name, Class returnType, int paramCount, Class[] paramTypes) {
      Method method = findMethod(owner, name, returnType, paramCount, paramTypes);
      if (method != null) {
         return method;
      } else {
         Class[] interfaces = owner.getInterfaces();
         if (interfaces != null) {
            for(int i = 0; i < interfaces.length; ++i) {
               Method inherited = findMethodInHierarchy(interfaces[i], name, returnType, paramCount, paramTypes);
               if (inherited != null) {
                  return inherited;
               }
            }
         }

         return null;
      }
   }
}
