/*
 * Defines the users table, one row per originatorId, holding a user's names, contact details,
 * images, type and encryption version; there are no upgrade steps.
 */
package com.evdedex.infra.database.tables;

import android.database.sqlite.SQLiteDatabase;

public class UsersTable implements TableDefinition {
    @Override
    public String getDisplayName() {
        return "UsersTable";
    }

    @Override
    public String getTableName() {
        return "users";
    }

    @Override
    public String getCreateSql() {
        // originatorId is unique and required, so a second row for the same id is rejected by the
        // constraint; firstName, userType and encryptVer are also required.
        return "create table " + getTableName() + "(" +
                "_id integer primary key autoincrement," +
                "originatorId text unique not null," +
                "brandId text," +
                "description text," +
                "firstName text not null," +
                "lastName text," +
                "nickname text," +
                "phoneNumber text," +
                "userType integer not null," +
                "requestId big int," +
                "email text," +
                "profileImage text," +
                "encryptVer integer not null," +
                "coverImage text" +
                ");";
    }

    @Override
    public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //No upgrade rules
    }
}
