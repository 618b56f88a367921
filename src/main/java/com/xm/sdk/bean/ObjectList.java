package com.xm.sdk.bean;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A queue of objects that several threads share.
 */
public class ObjectList<T> extends ConcurrentLinkedQueue<T> {
}
