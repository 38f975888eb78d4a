/*
 * Room database type whose single accessor returns the login-history DAO.
 */
package com.sollevel.conn.database;

import androidx.room.RoomDatabase;

import com.sollevel.conn.database.dao.LoginHistoryDao;

public abstract class LoginHistoryDatabase extends RoomDatabase {
	public abstract LoginHistoryDao getLoginHistoryDao();
}
