/*
 * Declares a clause that appends its SQL to a builder, given a dialect and a name, and adds its
 * arguments to a list.
 */
package com.j256.ormlite.stmt.o;

import java.sql.SQLException;
import java.util.List;

import orm.core.db.dialect.SqlDialect;

public interface c_2 {
   void b(SqlDialect dialect, String name, StringBuilder sb, List<com.j256.ormlite.stmt.a_2> args) throws SQLException;
}
