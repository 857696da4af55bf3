package com.wat.core.component;

/**
 * Stand-in for the missing HIS framework: the application's attributes, read from system
 * properties.
 */
public class AppInstance {
	private static final AppInstance INSTANCE = new AppInstance();

	public static AppInstance getInstance() {
		return INSTANCE;
	}

	/** The system property of that name, or null. */
	public Object getAttribute(String name) {
		return System.getProperty(name);
	}
}
