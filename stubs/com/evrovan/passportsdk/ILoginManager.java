// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.ILoginManager).
package com.evrovan.passportsdk;

public interface ILoginManager {
    String TAG = "LoginManager";
}
