/*
 * Gives SQLiteSimpleDAO's database operations for User rows, such as readAllAsc, on the same
 * MainApplication.DB database that ModelDAO uses.
 */
package com.torrivia.virtual.plan.android.dao;

import android.content.Context;

import com.torrivia.virtual.plan.android.MainApplication;
import com.torrivia.virtual.plan.android.models.User;
import com.rendarel.android.sqlitesimple.library.SQLiteSimpleDAO;

public class UserDAO extends SQLiteSimpleDAO<User> {

    public UserDAO(Context context) {
        super(User.class, context, MainApplication.DB);
    }

}
