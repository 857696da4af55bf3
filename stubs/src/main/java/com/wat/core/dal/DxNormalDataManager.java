package com.wat.core.dal;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the missing HIS framework: the rows of a SELECT held in memory with a cursor, read
 * and changed by column name (any case), and written back to its table by its key columns.
 */
public class DxNormalDataManager {
	private final String orignSql;
	private final String table;
	private final String[] keys;
	private String sql;
	private final List<Integer> types = new ArrayList<Integer>();
	private Object[] params = new Object[0];
	private boolean loaded;
	private List<Row> rows = new ArrayList<Row>();
	private List<Row> view;
	private int cursor = -1;
	private Map<String, Row> dictionary = new HashMap<String, Row>();
	private String dictionaryColumn;
	private String filter;
	private String sort;
	DxTransactionController controller;

	private static class Row {
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		Map<String, Object> orign = new HashMap<String, Object>();
		Set<String> changed = new HashSet<String>();
		Map<String, Object> calc = new HashMap<String, Object>();
		boolean inserted;
	}

	public DxNormalDataManager(String selectSql) {
		this(selectSql, "", new String[0]);
	}

	/** A manager whose commit writes to that table by those key columns. */
	public DxNormalDataManager(String selectSql, String table, String[] keys) {
		this.orignSql = selectSql;
		this.sql = selectSql;
		this.table = table;
		this.keys = keys;
	}

	private static String name(String col) {
		return col.toUpperCase(Locale.ROOT);
	}

	// ---- parameters and loading

	public void declareParameter(int sqlType) {
		types.add(sqlType);
	}

	public void declareParameter(int[] sqlTypes) {
		for (int t : sqlTypes) {
			types.add(t);
		}
	}

	public void setNormalParameters(Object[] params) {
		this.params = params;
	}

	public void setSelect(String sql) {
		this.sql = sql;
	}

	public void setSelect(String sql, boolean flag) {
		this.sql = sql;
	}

	public String getOrignSql() {
		return orignSql;
	}

	public boolean isAlreadyLoad() {
		return loaded;
	}

	public void reload(Object[] params) {
		this.params = params;
		reload();
	}

	/** Runs the SELECT with the last parameters; extra ones are ignored, missing ones are null. */
	public void reload() {
		rows = new ArrayList<Row>();
		view = null;
		dictionary = new HashMap<String, Row>();
		try (Connection conn = connection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			int count = ps.getParameterMetaData().getParameterCount();
			for (int i = 0; i < count; i++) {
				Object value = i < params.length ? params[i] : null;
				if (value == null) {
					ps.setNull(i + 1, i < types.size() ? types.get(i) : Types.VARCHAR);
				} else {
					ps.setObject(i + 1, value);
				}
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Row row = new Row();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.values.put(name(md.getColumnLabel(i)), rs.getObject(i));
					}
					row.orign.putAll(row.values);
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(sql, e);
		} finally {
			loaded = true;
			cursor = rows.isEmpty() ? -1 : 0;
		}
	}

	public void reloadByDictionary(String valueColumn, String keyColumn) {
		reloadByDictionary(new String[] { valueColumn }, keyColumn);
	}

	/** Loads the rows as a dictionary from the key column's text to its row. */
	public void reloadByDictionary(String[] valueColumns, String keyColumn) {
		reload();
		for (Row row : rows) {
			dictionary.putIfAbsent(text(row.values.get(name(keyColumn))), row);
		}
		dictionaryColumn = valueColumns[0];
	}

	// ---- rows and cursor

	private List<Row> visible() {
		return view == null ? rows : view;
	}

	private Row row(int index) {
		return index >= 0 && index < visible().size() ? visible().get(index) : null;
	}

	public int getRowCount() {
		return visible().size();
	}

	public void first() {
		cursor = visible().isEmpty() ? -1 : 0;
	}

	public void absolute(int row) {
		cursor = row;
	}

	/** Appends a new row, which commit inserts, and puts the cursor on it. */
	public int insert(int row) {
		Row added = new Row();
		added.inserted = true;
		rows.add(added);
		if (view != null) {
			view.add(added);
		}
		cursor = visible().size() - 1;
		return cursor;
	}

	public int getCurrentIndex() {
		return cursor;
	}

	public void deleteAll() {
		rows = new ArrayList<Row>();
		view = null;
		cursor = -1;
	}

	public DxRow getRow(int row) {
		return new DxRow(row(row).values);
	}

	/** Copies every column of the row into the current row. */
	public void copyRow(DxRow source) {
		for (Map.Entry<String, Object> e : source.values.entrySet()) {
			setColumnValue(e.getKey(), e.getValue());
		}
	}

	// ---- values

	public Object getColumnValue(int row, String col) {
		Row r = row(row);
		if (r == null) {
			return null;
		}
		return r.values.containsKey(name(col)) ? r.values.get(name(col)) : r.calc.get(col);
	}

	public Object getColumnValue(String col) {
		return getColumnValue(cursor, col);
	}

	public String getColumnValueAsString(int row, String col) {
		return text(getColumnValue(row, col));
	}

	public String getColumnValueAsString(String col) {
		return getColumnValueAsString(cursor, col);
	}

	public int getColumnValueAsInt(int row, String col) {
		return (int) getColumnValueAsLong(row, col);
	}

	public int getColumnValueAsInt(String col) {
		return getColumnValueAsInt(cursor, col);
	}

	/** Dates give their epoch milliseconds, numbers and numeric text their value, anything else 0. */
	public long getColumnValueAsLong(int row, String col) {
		Object value = getColumnValue(row, col);
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		BigDecimal number = number(value);
		return number == null ? 0 : number.longValue();
	}

	public long getColumnValueAsLong(String col) {
		return getColumnValueAsLong(cursor, col);
	}

	public double getColumnValueAsDouble(int row, String col) {
		BigDecimal number = number(getColumnValue(row, col));
		return number == null ? 0 : number.doubleValue();
	}

	public float getColumnValueAsFloat(String col) {
		BigDecimal number = number(getColumnValue(cursor, col));
		return number == null ? 0 : number.floatValue();
	}

	public void setColumnValue(int row, String col, Object value) {
		Row r = row(row);
		r.values.put(name(col), value);
		r.changed.add(name(col));
	}

	public void setColumnValue(String col, Object value) {
		setColumnValue(cursor, col, value);
	}

	/** The exact decimal sum of the column, "" when no row holds a number. */
	public String getSumColumnValue(String col) {
		BigDecimal sum = null;
		for (int i = 0; i < getRowCount(); i++) {
			BigDecimal number = number(getColumnValue(i, col));
			if (number != null) {
				sum = sum == null ? number : sum.add(number);
			}
		}
		return sum == null ? "" : sum.toPlainString();
	}

	public void setCalcFieldValue(String col, Object value) {
		row(cursor).calc.put(col, value);
	}

	public Object getCalcFieldValue(int row, String col) {
		Row r = row(row);
		return r == null ? null : r.calc.get(col);
	}

	private static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		return value.toString();
	}

	private static BigDecimal number(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		try {
			return value == null || value instanceof Date ? null : new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// ---- search

	private boolean matches(int row, String[] cols, Object[] values) {
		for (int i = 0; i < cols.length; i++) {
			if (!getColumnValueAsString(row, cols[i]).equals(values[i] == null ? "" : String.valueOf(values[i]))) {
				return false;
			}
		}
		return true;
	}

	public boolean local(String col, Object value) {
		return local(new String[] { col }, new Object[] { value });
	}

	/** Moves the cursor to the first matching row; false, and the cursor stays, when none matches. */
	public boolean local(String[] cols, Object[] values) {
		return find(cols, values) >= 0;
	}

	/** The first matching row, where the cursor moves; -1 when none matches. */
	public int find(String[] cols, Object[] values) {
		for (int i = 0; i < getRowCount(); i++) {
			if (matches(i, cols, values)) {
				cursor = i;
				return i;
			}
		}
		return -1;
	}

	public int[] finds(String col, Object value) {
		return finds(new String[] { col }, new Object[] { value });
	}

	public int[] finds(String[] cols, Object[] values) {
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < getRowCount(); i++) {
			if (matches(i, cols, values)) {
				found.add(i);
			}
		}
		return found.stream().mapToInt(Integer::intValue).toArray();
	}

	// ---- dictionary

	public String getDicValue(String key) {
		return dictionaryColumn == null ? "" : getDicValueAsString(key, dictionaryColumn);
	}

	public String getDicValueAsString(String key, String valueColumn) {
		Row row = dictionary.get(key);
		return row == null ? "" : text(row.values.get(name(valueColumn)));
	}

	public boolean hasDicValue(String key) {
		return dictionary.containsKey(key);
	}

	// ---- client-side view

	/** Takes an expression of the form {@code column like 'pattern'}. */
	public void setFilter(String expr) {
		filter = expr;
	}

	/** Shows the loaded rows that match the filter, sorted if a sort is set; the cursor goes to the first. */
	public void filter() {
		Matcher m = Pattern.compile("\\s*(\\S+)\\s+like\\s+'(.*)'\\s*", Pattern.CASE_INSENSITIVE).matcher(filter);
		if (!m.matches()) {
			throw new IllegalArgumentException("filter " + filter);
		}
		Pattern like = Pattern.compile(Pattern.quote(m.group(2)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
		view = new ArrayList<Row>();
		for (Row row : rows) {
			if (like.matcher(text(row.values.get(name(m.group(1))))).matches()) {
				view.add(row);
			}
		}
		if (sort != null) {
			sort();
		}
		first();
	}

	public void setSort(String col) {
		sort = col;
	}

	/** Orders the visible rows by the sort column, as numbers where both values are numbers. */
	public void sort() {
		view = new ArrayList<Row>(visible());
		String col = name(sort);
		view.sort((a, b) -> {
			BigDecimal x = number(a.values.get(col)), y = number(b.values.get(col));
			return x != null && y != null ? x.compareTo(y) : text(a.values.get(col)).compareTo(text(b.values.get(col)));
		});
		first();
	}

	// ---- persistence

	private Connection connection() throws SQLException {
		return (controller == null ? new DxTransactionController() : controller).getDataSource().getConnection();
	}

	/**
	 * Inserts the new rows and updates the changed ones in the table by its key columns, in the
	 * registered transaction or else on its own; false on an SQL error.
	 */
	public boolean commit() {
		List<Row> pending = new ArrayList<Row>();
		for (Row row : rows) {
			if (row.inserted || !row.changed.isEmpty()) {
				pending.add(row);
			}
		}
		if (pending.isEmpty()) {
			return true;
		}
		try (Connection conn = connection()) {
			boolean own = controller == null;
			if (own) {
				conn.setAutoCommit(false);
			}
			try {
				Map<String, Integer> columns = new HashMap<String, Integer>();
				try (ResultSet rs = conn.createStatement().executeQuery("select * from " + table + " where 1=0")) {
					ResultSetMetaData md = rs.getMetaData();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						columns.put(name(md.getColumnLabel(i)), md.getColumnType(i));
					}
				}
				for (Row row : pending) {
					write(conn, row, columns);
				}
				if (own) {
					conn.commit();
				}
			} catch (SQLException e) {
				if (own) {
					conn.rollback();
				}
				throw e;
			}
			for (Row row : pending) {
				row.inserted = false;
				row.changed.clear();
				row.orign = new HashMap<String, Object>(row.values);
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	private void write(Connection conn, Row row, Map<String, Integer> columns) throws SQLException {
		List<String> cols = new ArrayList<String>();
		for (String col : row.inserted ? row.values.keySet() : row.changed) {
			if (columns.containsKey(col)) {
				cols.add(col);
			}
		}
		StringBuilder sql = new StringBuilder();
		if (row.inserted) {
			sql.append("insert into ").append(table).append(" (").append(String.join(", ", cols)).append(") values (");
			sql.append(String.join(", ", java.util.Collections.nCopies(cols.size(), "?"))).append(")");
		} else {
			sql.append("update ").append(table).append(" set ").append(String.join("=?, ", cols)).append("=? where ");
			for (int i = 0; i < keys.length; i++) {
				sql.append(i > 0 ? " and " : "").append(keys[i]).append("=?");
			}
		}
		try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
			int n = 0;
			for (String col : cols) {
				Object value = row.values.get(col);
				int type = columns.get(col);
				if (value instanceof Number && (type == Types.DATE || type == Types.TIMESTAMP)) {
					value = new Timestamp(((Number) value).longValue());
				}
				ps.setObject(++n, "".equals(value) ? null : value);
			}
			if (!row.inserted) {
				for (String key : keys) {
					ps.setObject(++n, row.orign.get(name(key)));
				}
			}
			if (ps.executeUpdate() != 1) {
				throw new SQLException("not one row written: " + sql);
			}
		}
	}

	/** The rows, one a line, for a reader. */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < getRowCount(); i++) {
			out.append(i == 0 ? "" : "\n").append(visible().get(i).values);
		}
		return out.toString();
	}
}
