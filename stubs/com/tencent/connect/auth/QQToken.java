// Stand-in for the QQ open SDK's QQToken: what a QQShare is made with.
package com.tencent.connect.auth;

public class QQToken {
    QQToken() {
    }
}
