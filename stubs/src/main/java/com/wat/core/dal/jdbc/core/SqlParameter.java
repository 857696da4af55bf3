package com.wat.core.dal.jdbc.core;

/**
 * Stand-in for the missing HIS framework: the JDBC type of one statement parameter.
 */
public class SqlParameter {
	public final int sqlType;

	public SqlParameter(int sqlType) {
		this.sqlType = sqlType;
	}
}
