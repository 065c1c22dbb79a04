/*
 * A clause built by a_2 with true as its last constructor argument; its d writes the stored
 * keyword and a trailing space into the builder.
 */
package com.j256.ormlite.stmt.o;

import java.sql.SQLException;

public class g extends a_2 {
   private final String d;

   public g(String name, com.j256.ormlite.field.g field, Object value, String keyword) throws SQLException {
      super(name, field, value, true);
      this.d = keyword;
   }

   @Override
   public void d(StringBuilder sb) {
      sb.append(this.d);
      sb.append(' ');
   }
}
