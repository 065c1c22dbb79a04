/*
 * Immutable pair of a name string and a boolean flag, read back through a() and b().
 */
package com.j256.ormlite.stmt.o;

public class f {
   private final String a;
   private final boolean b;

   public f(String name, boolean flag) {
      this.a = name;
      this.b = flag;
   }

   public String a() {
      return this.a;
   }

   public boolean b() {
      return this.b;
   }
}
