/*
 * Empty marker posted on the EventBus after a failed login, once the failure toast has been shown.
 */
package com.evrovan.qudu.share;

public class LoginFailedEvent {


    public LoginFailedEvent() {
    }
    
}
