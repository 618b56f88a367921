/*
 * Declares an empty public class with no fields or methods.
 */
package com.valvilin;

public class Yun {
}
