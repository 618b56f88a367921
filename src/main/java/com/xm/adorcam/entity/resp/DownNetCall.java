/*
 * Extends OkHttpUtil.NetCall with callbacks for download start, integer percent progress, failure
 * and completion.
 */
package com.xm.adorcam.entity.resp;

import com.xm.adorcam.utils.OkHttpUtil;

public interface DownNetCall extends OkHttpUtil.NetCall{

    void onDownStart();

    void onDownProgress(int percent);

    void onDownFail();

    void onDownDone();
}
