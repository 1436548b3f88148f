/*
 * Defines the brandProfile table, holding a brand's name, id, bio, skill, logo and cover images
 * and a saved flag; its schema has no upgrade steps.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class BrandProfileTable implements TableDefinition {
    @Override
    public String getDisplayName() {
        return "BrandProfileTable";
    }

    @Override
    public String getTableName() {
        return "brandProfile";
    }

    /**
     * Create Database Script
     *
     * @return SQL command
     */
    @Override
    public String getCreateSql() {
        // _id is assigned by autoincrement; name and brandId are required, every other column may
        // be null.
        return "create table " + getTableName() + "(" +
                "_id integer primary key autoincrement," +
                "bio text," +
                "name text not null," +
                "brandId text not null," +
                "skill text," +
                "logoImage text," +
                "isSaved integer," +
                "coverImage text" +
                ");";
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no upgrade rules
    }
}
