/*
 * Gives SQLiteSimpleDAO's database operations for Model rows, such as read by id, create and
 * readAllAsc, on the database named MainApplication.DB.
 */
package com.torrivia.virtual.plan.android.dao;

import android.content.Context;

import com.torrivia.virtual.plan.android.MainApplication;
import com.torrivia.virtual.plan.android.models.Model;
import com.rendarel.android.sqlitesimple.library.SQLiteSimpleDAO;

public class ModelDAO extends SQLiteSimpleDAO<Model> {

    public ModelDAO(Context context) {
        super(Model.class, context, MainApplication.DB);
    }
}
