/*
 * Reads ids from the named database sequence, one query per id, over one connection.
 */
package com.wat.delphi.util;

import com.wat.core.dal.DxTransactionController;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the missing HIS framework: ids from the database sequence of that name.
 */
public class SequenceUtil {

	public static long getNextId(String sequenceName) {
		return getNextIds(sequenceName, 1)[0];
	}

	public static long[] getNextIds(String sequenceName, int count) {
		long[] ids = new long[count];
		try (Connection conn = new DxTransactionController().getDataSource().getConnection()) {
			for (int i = 0; i < count; i++) {
				try (ResultSet rs = conn.createStatement().executeQuery("select next value for \"" + sequenceName + "\" from dual")) {
					rs.next();
					ids[i] = rs.getLong(1);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException("sequence " + sequenceName, e);
		}
		return ids;
	}
}
