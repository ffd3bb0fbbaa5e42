// Stand-in for the passport sign-in SDK (com.evrovan.passportsdk.LoginManagerFactory): the provider types and the
// settings of the signed-in flow that the find-password page reads.
package com.evrovan.passportsdk;

public class LoginManagerFactory {
    public enum ProviderType {
        QQ, WEIBO, WEIXIN
    }

    /** Settings of the current sign-in flow; null until one is set. */
    public static UserEntity userEntity;

    public static class UserEntity {
        private final boolean findPasswordDestroyFlag;

        private final String findPasswordReturnUrl;

        /**
         * destroyFlag: close the find-password page once it reaches returnUrl.
         */
        public UserEntity(boolean destroyFlag, String returnUrl) {
            this.findPasswordDestroyFlag = destroyFlag;
            this.findPasswordReturnUrl = returnUrl;
        }

        public boolean isFindPasswordDestroyFlag() {
            return findPasswordDestroyFlag;
        }

        public String getFindPasswordReturnUrl() {
            return findPasswordReturnUrl;
        }
    }
}
