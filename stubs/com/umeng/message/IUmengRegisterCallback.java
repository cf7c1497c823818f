// Stand-in for the Umeng push SDK (com.umeng.message, not served by any registry): the outcome of the
// push registration.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onSuccess(String deviceToken);

    void onFailure(String s, String s1);
}
