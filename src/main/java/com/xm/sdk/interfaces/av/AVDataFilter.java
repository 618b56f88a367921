package com.xm.sdk.interfaces.av;

import com.xm.sdk.bean.p2p.ConnectInfo;
import com.xm.sdk.bean.p2p.ResponseInfo;

/**
 * Sees each connect attempt and each command with its reply, e.g. to upload them as logs.
 */
public interface AVDataFilter {
    void p2pConnectInfo(ConnectInfo connectInfo);

    void p2pRequestData(ResponseInfo info);
}
