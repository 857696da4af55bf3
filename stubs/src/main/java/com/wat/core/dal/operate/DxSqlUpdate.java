package com.wat.core.dal.operate;

import com.wat.core.dal.DxTransactionController;
import com.wat.core.dal.jdbc.core.SqlParameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Stand-in for the missing HIS framework: one SQL insert, update or delete with parameters. An SQL
 * error is thrown as an unchecked exception, so that a transaction around it rolls back.
 */
public class DxSqlUpdate {
	private final DataSource ds;
	private final String sql;
	private final List<Integer> types = new ArrayList<Integer>();

	public DxSqlUpdate(DataSource ds, String sql, String[] tables) {
		this.ds = ds;
		this.sql = sql;
	}

	public DxSqlUpdate(String sql, String[] tables) {
		this(new DxTransactionController().getDataSource(), sql, tables);
	}

	public void declareParameter(SqlParameter p) {
		types.add(p.sqlType);
	}

	public void declareParameter(int sqlType) {
		types.add(sqlType);
	}

	/** Runs the statement once; [0] is the number of rows it changed. */
	public int[] update(Object[] params) {
		try (Connection conn = ds.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null) {
					ps.setNull(i + 1, i < types.size() ? types.get(i) : java.sql.Types.VARCHAR);
				} else {
					ps.setObject(i + 1, params[i]);
				}
			}
			return new int[] { ps.executeUpdate() };
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		}
	}
}
