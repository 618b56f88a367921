/*
 * Gives every OkHttpUtil.NetCall callback an empty body, so a subclass overrides only the
 * callbacks it needs and the others do nothing.
 */
package com.xm.adorcam.entity;

import com.xm.adorcam.utils.OkHttpUtil;

import java.io.IOException;

import okhttp3.Call;

public class CustomNetCall implements OkHttpUtil.NetCall {
    @Override
    public void success(Result result, Call call, String responseString) {

    }

    @Override
    public void failed(Call call, IOException e) {

    }

    @Override
    public void error(HttpErrorInfo info) {

    }
}
