package com.wat.core.config;

import com.wat.core.dal.DxNormalDataManager;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the missing HIS framework: named data managers, defined in dao-config.xml on the
 * class path as {@code <dao name=".." table=".." key="a,b">select ...</dao>}.
 */
public class DaoCreator {
	private static Map<String, Element> daos;

	/** A new data manager for the definition of that name; an unknown name is an error. */
	public static DxNormalDataManager getNormalDao(String daoName) {
		Element dao = definitions().get(daoName);
		if (dao == null) {
			throw new IllegalArgumentException("dao-config.xml has no dao " + daoName);
		}
		String key = dao.getAttribute("key");
		return new DxNormalDataManager(dao.getTextContent().trim(), dao.getAttribute("table"), key.length() == 0 ? new String[0] : key.split("\\s*,\\s*"));
	}

	private static synchronized Map<String, Element> definitions() {
		if (daos == null) {
			try (InputStream in = DaoCreator.class.getResourceAsStream("/dao-config.xml")) {
				NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("dao");
				daos = new HashMap<String, Element>();
				for (int i = 0; i < list.getLength(); i++) {
					Element dao = (Element) list.item(i);
					daos.put(dao.getAttribute("name"), dao);
				}
			} catch (Exception e) {
				throw new IllegalStateException("dao-config.xml cannot be read", e);
			}
		}
		return daos;
	}
}
