/*
 * Empty marker that LoginController posts on the EventBus when a login is cancelled; subscribers
 * match it by type.
 */
package com.evrovan.qudu.share;

public class LoginCancelEvent {


    public LoginCancelEvent() {
    }
    
}
