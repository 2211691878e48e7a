/*
 * Data-binding ids; _all, zero, stands for every bindable property.
 */
package com.bravazo.mod;

public class BR {
  public static final int _all = 0;
}
