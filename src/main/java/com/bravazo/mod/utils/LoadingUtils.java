/*
 * Declares a class in the utils package with no fields or methods.
 */
package com.bravazo.mod.utils;

public class LoadingUtils {
}
