/*
 * Joins clauses into one parenthesized group, writing the operation string and a space before
 * every clause after the first. The first constructor takes one clause and lets a(c_2) supply the
 * second later. The array constructor takes the first two clauses from the array and writes the
 * rest from index d onward. The group always ends with a closing parenthesis and a trailing space.
 */
package com.j256.ormlite.stmt.o;

import java.sql.SQLException;
import java.util.List;

import orm.core.db.dialect.SqlDialect;

public class d implements c_2, e {
   private final c_2 a;
   private c_2 b;
   private final c_2[] c;
   private final int d;
   private final String e;

   public d(c_2 first, String operation) {
      this.a = first;
      this.b = null;
      this.c = null;
      this.d = 0;
      this.e = operation;
   }

   /**
    * Sets or replaces the second clause; until it is set, the single-clause form writes only "("
    * plus the first clause plus ") ".
    */
   @Override
   public void a(c_2 missing) {
      this.b = missing;
   }

   @Override
   public void b(SqlDialect dialect, String name, StringBuilder sb, List<com.j256.ormlite.stmt.a_2> args) throws SQLException {
      sb.append("(");
      this.a.b(dialect, name, sb, args);
      if (this.b != null) {
         sb.append(this.e);
         sb.append(' ');
         this.b.b(dialect, name, sb, args);
      }

      // the remaining clauses of the array are joined with the same operation
      if (this.c != null) {
         for(int index = this.d; index < this.c.length; ++index) {
            sb.append(this.e);
            sb.append(' ');
            this.c[index].b(dialect, name, sb, args);
         }
      }

      sb.append(") ");
   }

   /**
    * An empty array throws on all[0]. With one element, d is 1, so the loop in b adds nothing. For
    * clauses X, Y and Z with "AND", the output is "(" X "AND " Y "AND " Z ") ".
    */
   public d(c_2[] all, String operation) {
      this.a = all[0];
      if (all.length < 2) {
         this.b = null;
         this.d = all.length;
      } else {
         this.b = all[1];
         this.d = 2;
      }

      this.c = all;
      this.e = operation;
   }
}
