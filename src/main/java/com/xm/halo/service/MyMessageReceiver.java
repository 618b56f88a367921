/*
 * Declares an empty class with no fields or methods.
 */
package com.xm.halo.service;

public class MyMessageReceiver {

}
