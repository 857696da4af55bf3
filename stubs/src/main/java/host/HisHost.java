package host;

import com.wat.core.dal.DxTransactionController;

import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.h2.tools.RunScript;

/**
 * Stand-in for the hospital information system that loads this library: it prepares the database,
 * calls one public static entry of com.zennoro.su named as Class.method with the remaining
 * arguments as strings (a List as comma-separated values, a map as key=value pairs, where cfhlist
 * is a list as the HIS hands it) and prints what comes back.
 */
public class HisHost {

	public static void main(String[] args) throws Exception {
		prepare();
		String[] entry = args[0].split("\\.");
		List<String> rest = Arrays.asList(args).subList(1, args.length);
		for (Method m : Class.forName("com.zennoro.su." + entry[0]).getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			boolean pairs = types.length > 0 && Map.class.isAssignableFrom(types[types.length - 1]);
			if (m.getName().equals(entry[1]) && (types.length == rest.size() || pairs && types.length - 1 <= rest.size())) {
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					if (Map.class.isAssignableFrom(types[i])) {
						HashMap<String, Object> map = new HashMap<String, Object>();
						for (String pair : rest.subList(i, rest.size())) {
							String key = pair.substring(0, pair.indexOf('=')), value = pair.substring(pair.indexOf('=') + 1);
							map.put(key, key.equals("cfhlist") ? new ArrayList<String>(Arrays.asList(value.split(","))) : value);
						}
						values[i] = map;
					} else if (types[i] == List.class) {
						values[i] = new ArrayList<String>(rest.get(i).length() == 0 ? List.of() : Arrays.asList(rest.get(i).split(",")));
					} else if (types[i] == long.class) {
						values[i] = Long.valueOf(rest.get(i));
					} else {
						values[i] = rest.get(i);
					}
				}
				print(m.invoke(null, values));
				return;
			}
		}
		throw new IllegalArgumentException("no entry " + args[0] + " for " + rest.size() + " arguments");
	}

	/** Creates the tables from schema.sql when the database has none, then runs the script his.data names. */
	public static void prepare() throws Exception {
		try (Connection conn = new DxTransactionController().getDataSource().getConnection()) {
			ResultSet rs = conn.createStatement().executeQuery("select count(*) from information_schema.tables where table_schema='PUBLIC'");
			rs.next();
			if (rs.getInt(1) == 0) {
				RunScript.execute(conn, new InputStreamReader(HisHost.class.getResourceAsStream("/schema.sql"), StandardCharsets.UTF_8));
			}
			String data = System.getProperty("his.data");
			if (data != null) {
				RunScript.execute(conn, new FileReader(data, StandardCharsets.UTF_8));
			}
		}
	}

	private static void print(Object result) {
		if (result instanceof Object[]) {
			Object[] items = (Object[]) result;
			for (int i = 0; i < items.length; i++) {
				System.out.println("[" + i + "] " + items[i]);
			}
		} else {
			System.out.println(readable(result));
		}
	}

	/** A map or list with the arrays inside it (such as an insurer's reply fields) shown by their values. */
	private static Object readable(Object value) {
		if (value instanceof Object[]) {
			return Arrays.asList((Object[]) value);
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<Object>();
			for (Object item : (List<?>) value) {
				list.add(readable(item));
			}
			return list;
		}
		if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(e.getKey(), readable(e.getValue()));
			}
			return map;
		}
		return value;
	}
}
