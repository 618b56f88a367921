package com.xm.adorcam.common;

/**
 * Which button of an IosDialog was pressed; its listeners are told only of the confirm button.
 */
public enum DialogClickType {
    CLICK_TYPE_OK
}
