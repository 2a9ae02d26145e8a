package com.elnotec.sdk.push;

/**
 * Class creates a singleton holder
 */
public final class SingletonHolder {

	// variable declaration
	private static SingletonHolder instance;

	protected SingletonHolder() {}

	// holder getter
	public static SingletonHolder getInstance() {
		// Created on first call; the class holds no state besides this instance.
		if (instance == null) {
			instance = new SingletonHolder();
		}
		return instance;
	}

}
