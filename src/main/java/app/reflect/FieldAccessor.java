/*
 * Works out how one reflected field can be read and written: directly when the field is public, or
 * through a setter and getter declared on the given class, with method names built from the field
 * name. The constructor skips transient and static fields. It lets the FieldFilter reject each
 * accessor it finds, and sets type only when some access path is left.
 */
package app.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minidev.asm.ASMUtil;
import net.minidev.asm.FieldFilter;

/**
 * Wraps access to a field using its public accessors.
 */
public class FieldAccessor {

  public int flags;
  public String name;
  public Class<?> type;
  /**
   * Null when the class itself declares no matching method or the filter rejected it.
   */
  public Method getter;
  public Method setter;
  public Field field;


  public FieldAccessor(Class<?> cl, Field field, FieldFilter formatter) {
    this.name = field.getName();
    int modifiers = field.getModifiers();

    // Transient and static fields are skipped.
    if ((modifiers & (java.lang.reflect.Modifier.TRANSIENT | java.lang.reflect.Modifier.STATIC)) > 0) return;

    // Keep the field for direct access if it's public.
    if ((modifiers & java.lang.reflect.Modifier.PUBLIC) > 0) {
      this.field = field;
    }

    // Constructs the setter method name and retrieves the corresponding method.
    String spec = field.getName();
    int len = spec.length();

    // Builds "set" plus the field name, upper-casing the first character only when it is an ASCII
    // lowercase letter, so "count" gives "setCount" and "_x" gives "set_x".
    char chars[] = new char[len + 3];
    chars[0] = 's';
    chars[1] = 'e';
    chars[2] = 't';
    int ch = spec.charAt(0);
    if ((ch >= 'a') && (ch <= 'z')) ch = (char) (ch - 'a' + 'A');
    chars[3] = (char) ch;
    for (int i = 1; i < len; i++)
      chars[i + 3] = spec.charAt(i);

    String gname = new String(chars);

    try {
      // getDeclaredMethod finds only methods declared on cl itself, not inherited ones, taking one
      // parameter of exactly the field's type; a miss throws and leaves setter null.
      setter = cl.getDeclaredMethod(gname, new Class[] { field.getType() });
    } catch (Exception e) {}

    String gIName = null;

    // Boolean fields use an "is" getter first.
    boolean getIs = field.getType().equals(boolean.class);
    if (getIs) {
      String spec22 = field.getName();
      int len22 = spec22.length();

      char chars22[] = new char[len22 + 2];
      chars22[0] = 'i';
      chars22[1] = 's';
      int ch22 = spec22.charAt(0);
      if ((ch22 >= 'a') && (ch22 <= 'z')) ch22 = (char) (ch22 - 'a' + 'A');
      chars22[2] = (char) ch22;
      for (int i = 1; i < len22; i++)
        chars22[i + 2] = spec22.charAt(i);

      gIName = new String(chars22);
    } else gIName = ASMUtil.getGetterName(field.getName());

    try {
      getter = cl.getDeclaredMethod(gIName, new Class[0]);
    } catch (Exception e) {}
    // A boolean field with no "is" method, e.g. "isActive" for "active", falls back to the
    // ordinary getter name.
    if ((getter == null) && getIs) {
      try {
        getter = cl.getDeclaredMethod(ASMUtil.getGetterName(field.getName()), new Class[0]);
      } catch (Exception e) {}
    }

    if ((this.field == null) && (getter == null) && (setter == null)) return;

    if (getter != null) {
      if (!formatter.canUse(field, getter)) getter = null;
    }

    if (setter != null) {
      if (!formatter.canUse(field, setter)) setter = null;
    }

    // Checked again because the filter may have dropped the only accessors.
    if ((getter == null) && (setter == null) && (this.field == null))
      return;

    else {
      type = field.getType();
      field.getGenericType();
    }
  }


  public boolean isReadOnly() {
    return setter == null;
  }
}
