// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.activity.LoginActivity): the sign-in screen,
// started with the extras "clientId" and "clientSecret".
package com.evrovan.passportsdk.activity;

import android.os.Bundle;

public class LoginActivity extends BaseActivity {
    private String clientId;

    private String clientSecret;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clientId = getIntent().getStringExtra("clientId");
        clientSecret = getIntent().getStringExtra("clientSecret");
    }

    public static String getLogTag() {
        return "LoginActivity";
    }

    public static String getClientId(LoginActivity activity) {
        return activity.clientId;
    }

    public static String getClientSecret(LoginActivity activity) {
        return activity.clientSecret;
    }
}
