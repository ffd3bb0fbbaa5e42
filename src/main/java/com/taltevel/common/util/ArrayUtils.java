package com.taltevel.common.util;

/**
 * 数组工具类
 * 
 */
public class ArrayUtils {
	
	/**
	 * 判断数组是否为空
	 * 
	 * @param array 数组
	 * @return 是否为空
	 */
	public static <T> boolean isEmpty(T[] array) {
		// A null array counts as empty, so callers need no separate null check.
		if (array == null || array.length == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断数组是否不为空
	 * 
	 * @param array 数组
	 * @return 是否不为空
	 */
	public static <T> boolean isNotEmpty(T[] array) {
		return !isEmpty(array);
	}
	
	/**
	 * 判断数组是否为空
	 * 
	 * @param array 数组
	 * @return 是否为空
	 */
	public static boolean isEmpty(int[] array) {
		// Separate overload because an int[] cannot bind to the generic T[].
		if (array == null || array.length == 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断数组是否不为空
	 * 
	 * @param array 数组
	 * @return 是否不为空
	 */
	public static boolean isNotEmpty(int[] array) {
		return !isEmpty(array);
	}
}
