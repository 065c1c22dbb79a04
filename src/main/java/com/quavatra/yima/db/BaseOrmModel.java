package com.quavatra.yima.db;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class BaseOrmModel implements Serializable {
    /**
     * Assigned by the database on insert. createOrUpdate overwrites it with a matched row's key.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    public int _id;
}
