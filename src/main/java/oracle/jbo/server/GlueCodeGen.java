/*
 * Builds the glue subclass described below as raw class-file bytes and defines it beside its row
 * class. generateClass resolves each named accessor on the row class and lays out a get dispatch
 * method and a set dispatch method through Code. ClassWriter collects their constant pool entries
 * and method records. Code writes a lookupswitch with zero offsets and patches them only when its
 * bytes are taken, so every case and the default must be labelled before ClassWriter.addMethod is
 * called. The finished bytes are defined through a private lookup in the row class.
 */
package oracle.jbo.server;

import com.sun.java.util.collections.HashMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.jbo.JboException;
import oracle.jbo.common.JboNameUtil;

/**
 * Generates the glue class of a custom row class: a subclass, in the row class's package and
 * class loader, whose get and set dispatch methods call the row class's typed accessor of an
 * attribute directly by attribute index, and hand any other index to the internal get and set
 * methods. For the accessors getEname (index 1) and setEname(String) the class is, in Java:
 * <pre>
 *   public class EmpRow__Glue__ extends EmpRow
 *   {
 *     protected Object getAttrInvokeAccessor(int index, AttributeDefImpl a)
 *     { switch (index) { case 1: return getEname(); default: return getAttributeInternal(index); } }
 *     protected void setAttrInvokeAccessor(int index, Object value, AttributeDefImpl a)
 *     { switch (index) { case 1: setEname((String)value); return;
 *                        default: setAttributeInternal(index, value); } }
 *   }
 * </pre>
 * The class is written as a class file of version 49, which needs no stack map frames.
 */
public class GlueCodeGen
{
  private static final String ATTR_DEF_DESC = "Loracle/jbo/server/AttributeDefImpl;";
  private static final String OBJECT_DESC = "Ljava/lang/Object;";

  /**
   * The glue class of this name already known to the loader, or null.
   */
  public static Class loadClass(String name, ClassLoader loader)
  {
    try
    {
      // Passing false leaves the class uninitialized; a class unknown to the loader yields null
      // rather than an exception.
      return Class.forName(name, false, loader);
    }
    catch (ClassNotFoundException e)
    {
      return null;
    }
  }

  /**
   * Generates and defines the glue class. getMethods/getAttrs/getTypes are parallel arrays of the
   * row class's getters, the attribute index each one serves, and the attribute's type; the set
   * arrays likewise for the setters.
   */
  public static Class generateClass(String name, String superName, String getDispatchName,
                                    String[] getMethods, int[] getAttrs, Class[] getTypes,
                                    String getInternalName, String setDispatchName,
                                    String[] setMethods, int[] setAttrs, Class[] setTypes,
                                    String setInternalName, ClassLoader loader)
  {
    try
    {
      // The row class is loaded without initialization, only so its accessors can be found by
      // reflection.
      Class superCls = Class.forName(superName, false, loader);
      ClassWriter cw = new ClassWriter(name, superName);
      cw.addConstructor();

      // get: (int, AttributeDefImpl) -> Object
      Code get = new Code(cw);
      Method[] getters = new Method[getMethods.length];
      // Getters take no arguments; one that comes back null, missing or private, leaves its
      // attribute to the default branch.
      for (int i = 0; i < getMethods.length; i++)
        getters[i] = findAccessor(superCls, getMethods[i], new Class[0]);
      // Only attributes with a found getter get a case: for example, getAttrs {1, 4} with the
      // second getter not found gives a switch with the single key 1.
      int sw = get.beginSwitch(getAttrs, getters);
      for (int i = 0; i < getters.length; i++)
      {
        if (getters[i] == null)
          continue;
        get.caseLabel(sw, i);
        get.op(0x2a);                                      // aload_0
        // Calls the getter on this; a primitive result is boxed next, so the method always returns
        // an Object.
        get.invoke(0xb6, superName, getters[i]);
        get.box(getters[i].getReturnType());
        get.op(0xb0);                                      // areturn
      }
      get.defaultLabel(sw);
      // Default branch: any index without a case is handed to the internal get method, and the
      // attribute definition in local 2 is not passed on.
      get.op(0x2a).op(0x1b);                               // aload_0, iload_1
      get.invoke(0xb6, superName, getInternalName, "(I)" + OBJECT_DESC);
      get.op(0xb0);
      // Three locals: this, the int index and the attribute definition.
      cw.addMethod(Modifier.PROTECTED, getDispatchName, "(I" + ATTR_DEF_DESC + ")" + OBJECT_DESC,
                   get, 3);

      // set: (int, Object, AttributeDefImpl) -> void
      Code set = new Code(cw);
      Method[] setters = new Method[setMethods.length];
      for (int i = 0; i < setMethods.length; i++)
        setters[i] = findAccessor(superCls, setMethods[i], new Class[] { setTypes[i] });
      sw = set.beginSwitch(setAttrs, setters);
      for (int i = 0; i < setters.length; i++)
      {
        if (setters[i] == null)
          continue;
        set.caseLabel(sw, i);
        // Local 2 is the value; it is cast to what the setter takes, and unboxed first when that
        // is a primitive type.
        set.op(0x2a).op(0x2c);                             // aload_0, aload_2
        set.unbox(setTypes[i]);
        set.invoke(0xb6, superName, setters[i]);
        Class ret = setters[i].getReturnType();
        // A setter that returns a value leaves it on the stack. It is dropped before the void
        // return, taking two slots for long and double.
        if (ret != void.class)
          set.op((ret == long.class || ret == double.class) ? 0x58 : 0x57);  // pop2 / pop
        set.op(0xb1);                                      // return
      }
      set.defaultLabel(sw);
      set.op(0x2a).op(0x1b).op(0x2c);                      // aload_0, iload_1, aload_2
      set.invoke(0xb6, superName, setInternalName, "(I" + OBJECT_DESC + ")V");
      set.op(0xb1);
      // Four locals: this, the index, the value and the attribute definition.
      cw.addMethod(Modifier.PROTECTED, setDispatchName,
                   "(I" + OBJECT_DESC + ATTR_DEF_DESC + ")V", set, 4);

      // Lookup.defineClass only accepts a class in the lookup class's package, so name must share
      // the row class's package. The new class then lives in the row class's loader.
      return MethodHandles.privateLookupIn(superCls, MethodHandles.lookup())
                          .defineClass(cw.toByteArray());
    }
    catch (Exception e)
    {
      // Any failure, from a superclass that cannot be found to a rejected class file, is thrown as
      // a JboException.
      throw new JboException(e);
    }
  }

  /**
   * The accessor the subclass can call: a private one is left to the internal methods.
   */
  private static Method findAccessor(Class cls, String name, Class[] params)
  {
    Method m = JboNameUtil.findMethod(cls, name, params, null);
    // A private method cannot be called from the subclass, so it is treated like a missing one.
    return (m != null && !Modifier.isPrivate(m.getModifiers())) ? m : null;
  }

  static String descriptor(Class c)
  {
    // An array class name is already in descriptor form once dots become slashes:
    // [Ljava.lang.String; becomes [Ljava/lang/String;.
    if (c.isArray())
      return c.getName().replace('.', '/');
    if (!c.isPrimitive())
      return "L" + c.getName().replace('.', '/') + ";";
    if (c == void.class) return "V";
    if (c == boolean.class) return "Z";
    if (c == byte.class) return "B";
    if (c == char.class) return "C";
    if (c == short.class) return "S";
    if (c == int.class) return "I";
    if (c == long.class) return "J";
    if (c == float.class) return "F";
    return "D";
  }

  private static String descriptor(Method m)
  {
    // Builds a method descriptor: a method taking int and String and returning void gives
    // (ILjava/lang/String;)V.
    StringBuffer s = new StringBuffer("(");
    Class[] params = m.getParameterTypes();
    for (int i = 0; i < params.length; i++)
      s.append(descriptor(params[i]));
    return s.append(')').append(descriptor(m.getReturnType())).toString();
  }

  private static Class wrapperOf(Class c)
  {
    if (c == boolean.class) return Boolean.class;
    if (c == byte.class) return Byte.class;
    if (c == char.class) return Character.class;
    if (c == short.class) return Short.class;
    if (c == int.class) return Integer.class;
    if (c == long.class) return Long.class;
    if (c == float.class) return Float.class;
    // Any type not matched above maps to Double.
    return Double.class;
  }

  /**
   * The constant pool and the members of the class being written.
   */
  private static class ClassWriter
  {
    private ByteArrayOutputStream mPool = new ByteArrayOutputStream();
    private DataOutputStream mPoolOut = new DataOutputStream(mPool);
    /**
     * Index 0 of a constant pool is unused, so the first entry gets 1, and the count written at
     * the end is one more than the number of entries.
     */
    private int mPoolCount = 1;
    /**
     * Maps a prefixed key to its pool index so each constant is written only once; the one-letter
     * prefixes keep the kinds of entry apart.
     */
    private HashMap mEntries = new HashMap();
    private ByteArrayOutputStream mMethods = new ByteArrayOutputStream();
    private DataOutputStream mMethodsOut = new DataOutputStream(mMethods);
    private int mMethodCount;
    private int mThisClass;
    private int mSuperClass;
    private String mSuperName;

    ClassWriter(String name, String superName) throws IOException
    {
      mThisClass = classRef(name);
      mSuperClass = classRef(superName);
      mSuperName = superName;
    }

    int utf8(String s) throws IOException
    {
      Integer idx = (Integer)mEntries.get("U" + s);
      if (idx == null)
      {
        mPoolOut.writeByte(1);
        // writeUTF emits a two-byte length followed by modified UTF-8, the layout a pool text
        // entry needs.
        mPoolOut.writeUTF(s);
        idx = Integer.valueOf(mPoolCount++);
        mEntries.put("U" + s, idx);
      }
      return idx.intValue();
    }

    private int entry(String key, int tag, int a, int b, boolean two) throws IOException
    {
      // Writes an entry with one or two two-byte index fields, or reuses the earlier index when
      // the key was seen before.
      Integer idx = (Integer)mEntries.get(key);
      if (idx == null)
      {
        mPoolOut.writeByte(tag);
        mPoolOut.writeShort(a);
        if (two)
          mPoolOut.writeShort(b);
        idx = Integer.valueOf(mPoolCount++);
        mEntries.put(key, idx);
      }
      return idx.intValue();
    }

    int classRef(String className) throws IOException
    {
      // Dotted names are turned into the slash form that class entries use.
      String internal = className.replace('.', '/');
      return entry("C" + internal, 7, utf8(internal), 0, false);
    }

    int methodRef(String owner, String name, String desc) throws IOException
    {
      // The class and the name-and-type entries are made first, so their indexes exist before the
      // method reference that points at them.
      int cls = classRef(owner);
      int nt = entry("N" + name + desc, 12, utf8(name), utf8(desc), true);
      return entry("M" + owner + "." + name + desc, 10, cls, nt, true);
    }

    void addConstructor() throws IOException
    {
      Code c = new Code(this);
      c.op(0x2a);                                          // aload_0
      // The public no-argument constructor only calls the superclass one, so the row class needs
      // an accessible no-argument constructor.
      c.invoke(0xb7, mSuperName, "<init>", "()V");         // invokespecial
      c.op(0xb1);
      addMethod(Modifier.PUBLIC, "<init>", "()V", c, 1);
    }

    void addMethod(int access, String name, String desc, Code code, int maxLocals)
      throws IOException
    {
      // Pool entries are created before the method record is written, since the record holds their
      // indexes.
      int codeName = utf8("Code");
      int nameIdx = utf8(name);
      int descIdx = utf8(desc);
      byte[] bytes = code.toByteArray();
      mMethodsOut.writeShort(access);
      mMethodsOut.writeShort(nameIdx);
      mMethodsOut.writeShort(descIdx);
      mMethodsOut.writeShort(1);
      mMethodsOut.writeShort(codeName);
      // Attribute length is 12 bytes of fixed fields (stack, locals, code length and the two table
      // counts) plus the code, for example 20 for 8 bytes of code.
      mMethodsOut.writeInt(12 + bytes.length);
      mMethodsOut.writeShort(4);                          // max stack
      mMethodsOut.writeShort(maxLocals);
      mMethodsOut.writeInt(bytes.length);
      mMethodsOut.write(bytes);
      mMethodsOut.writeShort(0);                          // exception table
      mMethodsOut.writeShort(0);                          // attributes
      mMethodCount++;
    }

    byte[] toByteArray() throws IOException
    {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(0xCAFEBABE);
      out.writeShort(0);
      out.writeShort(49);
      // The pool count is written first and must be final, so this must come after the last
      // addMethod.
      out.writeShort(mPoolCount);
      out.write(mPool.toByteArray());
      out.writeShort(Modifier.PUBLIC | 0x20);             // ACC_SUPER
      out.writeShort(mThisClass);
      out.writeShort(mSuperClass);
      out.writeShort(0);                                  // interfaces
      out.writeShort(0);                                  // fields
      out.writeShort(mMethodCount);
      out.write(mMethods.toByteArray());
      out.writeShort(0);                                  // attributes
      return bytes.toByteArray();
    }
  }

  /**
   * The byte code of one method, with a lookupswitch on the int in local 1.
   */
  private static class Code
  {
    private ClassWriter mClass;
    private ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
    private DataOutputStream mOut = new DataOutputStream(mBytes);
    // the switch: its position, where its default offset goes and the offset's value, its sorted
    // keys, where their offsets go and their values, and the keys by accessor
    private int mSwitchPos;
    private int mDefaultPos;
    private int mDefaultTarget;
    private int[] mKeys;
    private int[] mKeyPos;
    private int[] mKeyPosTargets;
    private int[] mKeyIndex;

    Code(ClassWriter cw)
    {
      mClass = cw;
    }

    Code op(int opcode) throws IOException
    {
      mOut.writeByte(opcode);
      return this;
    }

    void invoke(int opcode, String owner, String name, String desc) throws IOException
    {
      mOut.writeByte(opcode);
      mOut.writeShort(mClass.methodRef(owner, name, desc));
    }

    void invoke(int opcode, String owner, Method m) throws IOException
    {
      invoke(opcode, owner, m.getName(), descriptor(m));
    }

    void box(Class type) throws IOException
    {
      if (!type.isPrimitive())
        return;
      Class w = wrapperOf(type);
      invoke(0xb8, w.getName(), "valueOf", "(" + descriptor(type) + ")" + descriptor(w));
    }

    void unbox(Class type) throws IOException
    {
      Class target = type.isPrimitive() ? wrapperOf(type) : type;
      mOut.writeByte(0xc0);                               // checkcast
      mOut.writeShort(mClass.classRef(target.getName()));
      if (type.isPrimitive())
        invoke(0xb6, target.getName(), type.getName() + "Value", "()" + descriptor(type));
    }

    /**
     * Writes iload_1 and a lookupswitch over the keys whose accessor is not null; returns the
     * switch's position.
     */
    int beginSwitch(int[] keys, Method[] accessors) throws IOException
    {
      // With no accessor found, n is 0 and the switch has no pairs, so every index takes the
      // default.
      int n = 0;
      for (int i = 0; i < accessors.length; i++)
        n += (accessors[i] != null) ? 1 : 0;
      int[] used = new int[n];
      for (int i = 0, j = 0; i < accessors.length; i++)
      {
        if (accessors[i] != null)
          used[j++] = keys[i];
      }
      // Keys are sorted because lookupswitch needs ascending keys, and that order also lets
      // caseLabel use a binary search.
      java.util.Arrays.sort(used);
      op(0x1b);                                           // iload_1
      // Branch offsets of a lookupswitch count from its opcode, so this position is the base for
      // every label.
      mSwitchPos = mBytes.size();
      op(0xab);                                           // lookupswitch
      // Pads with zeros so the default offset starts on a four-byte boundary of the code.
      while (mBytes.size() % 4 != 0)
        op(0);
      mDefaultPos = mBytes.size();
      mOut.writeInt(0);
      mOut.writeInt(n);
      mKeys = used;
      mKeyPos = new int[n];
      for (int i = 0; i < n; i++)
      {
        mOut.writeInt(used[i]);
        mKeyPos[i] = mBytes.size();
        mOut.writeInt(0);
      }
      mKeyPosTargets = new int[n];
      mKeyIndex = keys;
      return mSwitchPos;
    }

    /**
     * Marks the current position as the case of the accessor at index i.
     */
    void caseLabel(int sw, int i)
    {
      // Finds the slot of accessor i's key among the sorted keys: keys {4, 1} sort to {1, 4}, so
      // accessor 0 fills slot 1.
      int k = java.util.Arrays.binarySearch(mKeys, mKeyIndex[i]);
      mKeyPosTargets[k] = mBytes.size() - sw;
    }

    void defaultLabel(int sw)
    {
      mDefaultTarget = mBytes.size() - sw;
    }

    byte[] toByteArray()
    {
      byte[] b = mBytes.toByteArray();
      // A method without a switch, such as the constructor, is returned unpatched.
      if (mKeys != null)
      {
        putInt(b, mDefaultPos, mDefaultTarget);
        for (int i = 0; i < mKeyPos.length; i++)
          putInt(b, mKeyPos[i], mKeyPosTargets[i]);
      }
      return b;
    }

    private static void putInt(byte[] b, int pos, int v)
    {
      // Written big-endian, like every integer in a class file.
      b[pos] = (byte)(v >>> 24);
      b[pos + 1] = (byte)(v >>> 16);
      b[pos + 2] = (byte)(v >>> 8);
      b[pos + 3] = (byte)v;
    }
  }
}
