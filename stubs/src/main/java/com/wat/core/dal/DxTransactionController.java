package com.wat.core.dal;

import com.wat.core.dal.transaction.TransactionStatus;
import com.wat.core.dal.transaction.support.AbstractTransactionCallback;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/**
 * Stand-in for the missing HIS framework: one JDBC transaction on the database named by the system
 * property his.db.url (H2 in Oracle mode by default). Data managers registered with it commit
 * through its connection while execute runs.
 */
public class DxTransactionController {
	private final List<DxNormalDataManager> managers = new ArrayList<DxNormalDataManager>();
	Connection connection;

	/**
	 * Runs the callback in one transaction. A flag that doInException answers true for, or an
	 * exception, rolls back and gives null; otherwise it commits and gives the callback's result.
	 */
	public Object execute(AbstractTransactionCallback callback) {
		try (Connection conn = connect()) {
			conn.setAutoCommit(false);
			connection = conn;
			try {
				Object result = callback.doInTransaction(new TransactionStatus() {
				});
				if (callback.getExceptionFlag() != 0 && callback.doInException()) {
					conn.rollback();
					return null;
				}
				conn.commit();
				return result;
			} catch (RuntimeException | SQLException e) {
				e.printStackTrace();
				conn.rollback();
				return null;
			} finally {
				connection = null;
				for (DxNormalDataManager manager : managers) {
					manager.controller = null;
				}
				managers.clear();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void registerDataManager(DxNormalDataManager dao) {
		dao.controller = this;
		managers.add(dao);
	}

	/** Connections of this transaction while it runs (closing them does nothing), else new ones. */
	public DataSource getDataSource() {
		return (DataSource) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataSource.class }, (proxy, method, args) -> {
			if (!method.getName().equals("getConnection")) {
				throw new UnsupportedOperationException(method.getName());
			}
			Connection conn = connection;
			if (conn == null) {
				return connect();
			}
			return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (p, m, a) -> {
				if (m.getName().equals("close")) {
					return null;
				}
				try {
					return m.invoke(conn, a);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			});
		});
	}

	static Connection connect() throws SQLException {
		return DriverManager.getConnection(System.getProperty("his.db.url", "jdbc:h2:mem:his;MODE=Oracle;DB_CLOSE_DELAY=-1"));
	}
}
