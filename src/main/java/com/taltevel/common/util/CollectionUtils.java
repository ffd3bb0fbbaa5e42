/*
 * Null-tolerant emptiness checks; isNotEmpty is the exact negation, so it returns false for null.
 */
package com.taltevel.common.util;

import java.util.Collection;

/**
 * 集合工具类
 */
public class CollectionUtils {

	/**
	 * A null collection counts as empty.
	 */
	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}
}
