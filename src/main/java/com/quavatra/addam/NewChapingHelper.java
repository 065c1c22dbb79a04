/*
 * Declares an empty public class with no fields or methods.
 */
package com.quavatra.addam;

public class NewChapingHelper {
}
