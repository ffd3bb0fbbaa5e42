// Stand-in for the push SDK's HTTP callback (com.evrovan.udp.httprequest.callback.HttpRequestCallback).
package com.evrovan.udp.httprequest.callback;

public interface HttpRequestCallback {
    void onResponse(int responseCode, String response);
}
