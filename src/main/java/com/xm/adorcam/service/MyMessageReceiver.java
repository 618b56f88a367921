/*
 * An empty class with no members, so nothing here receives or handles messages.
 */
package com.xm.adorcam.service;

public class MyMessageReceiver {
}
