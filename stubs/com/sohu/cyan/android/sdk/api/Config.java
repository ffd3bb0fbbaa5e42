// Stand-in for the Changyan comment SDK's Config, handed to CyanSdk.register. The stand-in has no login screens of
// its own, so it keeps the login settings without acting on them.
package com.sohu.cyan.android.sdk.api;

public class Config {
    public LoginConfig login = new LoginConfig();

    public static class LoginConfig {
        public boolean SSOLogin;
        public Class<?> loginActivityClass;
    }
}
