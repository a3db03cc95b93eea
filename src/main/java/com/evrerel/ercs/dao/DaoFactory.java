/*
 * Returns the TaskDao that TaskDaoImpl.getInstance provides for a context.
 */
package com.evrerel.ercs.dao;

import android.content.Context;

public class DaoFactory {

    public static TaskDao getTaskDaoInstance(Context context) {
        return TaskDaoImpl.getInstance(context);
    }

}
