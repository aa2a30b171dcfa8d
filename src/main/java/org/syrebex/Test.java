/*
 * Declares an empty public class with no fields or methods.
 */
package org.syrebex;

public class Test {
}
