/*
 * A clause whose second operand can be supplied after construction through a.
 */
package com.j256.ormlite.stmt.o;

public interface e extends c_2 {
   void a(c_2 missing);
}
