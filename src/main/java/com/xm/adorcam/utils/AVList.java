package com.xm.adorcam.utils;

import com.jalvivia.sdk.utlis.SyncList;

/**
 * A list that the stream and UI threads share: the stream SDK's SyncList, under the name the app
 * uses.
 */
public class AVList<T> extends SyncList<T> {
}
