/*
 * Callback that receives a UserBean once a login step has finished.
 */
package com.pritatix.sdk.callback;

import com.pritatix.sdk.bean.UserBean;

public interface IOnLoginListener {
    void onLogin(UserBean user);
}
