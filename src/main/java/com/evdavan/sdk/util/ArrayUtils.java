/*
 * Int-array helpers: a membership test that treats a null array as empty, and a copy with one
 * element removed.
 */
package com.evdavan.sdk.util;

public class ArrayUtils {

	public static boolean contains(int[] array, int value) {
		if (array == null) {
			return false;
		}
		for (int item : array) {
			if (item == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A copy of the array without the element at index.
	 */
	public static int[] removeAt(int[] array, int index) {
		int[] result = new int[array.length - 1];
		System.arraycopy(array, 0, result, 0, index);
		// Copies the tail one slot to the left, e.g. index 1 of {5,6,7} gives {5,7}.
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}
}
