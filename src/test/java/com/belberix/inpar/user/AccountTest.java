/*
 * Drives the account flows end to end under Robolectric: phone and WeChat login, registration with
 * SMS codes, password change, phone binding, brief editing, the personal tab and the mall web
 * view. Each test starts from startApp or startLoggedIn and clicks real views. It then runs the
 * main looper through waitFor until a screen finishes or a toast appears. The outcome is checked
 * in the login state UserUtil saved, or by asking the server directly through post. Screens are
 * built one by one with next, so a child's result has to be handed back to its caller with
 * receiveResult.
 */
package com.belberix.inpar.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.belberix.inpar.user.util.UserUtil;
import com.belberix.inpar.user.view.MainActivity;
import com.belberix.inpar.user.view.login.LoginActivity;
import com.belberix.inpar.user.view.login.RegisterActivity;
import com.belberix.inpar.user.view.personal.ChangePwdActivity;
import com.belberix.inpar.user.view.personal.EditBriefActivity;
import com.belberix.inpar.user.view.personal.MessageActivity;
import com.belberix.inpar.user.view.personal.PersonalInfoActivity;
import com.belberix.inpar.user.view.personal.PhoneActivity;
import com.belberix.inpar.user.view.personal.PublishListActivity;
import com.belberix.inpar.user.view.shop.ShopActivity;
import com.belberix.inpar.user.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Log in (phone, WeChat), register, password, phone, brief, the personal tab and the mall. */
public class AccountTest extends AppTest {
    /**
     * The address the shop's WebView is expected to load first. The mall tests also load it, and a
     * path under it, to see when the account script is injected.
     */
    private static final String MALL = "https://mall.example/m-wap";
    /**
     * The application of the current Robolectric sandbox. UserUtil reads and writes the saved
     * login through it, so each UserUtil assertion sees what the screens stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * startLoggedIn already asserts user id "1". This test also checks that login stored the mall
     * account the server holds for the saved token, so a login that skipped that lookup fails
     * here.
     */
    @Test
    public void phoneLoginSavesUserTokenAndMallAccount() throws Exception {
        startLoggedIn();
        // Asks the server for the mall account with the token UserUtil saved. The username and
        // password sit in the "expansion" object of the answer.
        JSONObject mall = new JSONObject(post("api1_0/user/GetMallLoginInfo", UserUtil.getToken(app)))
                .getJSONObject("expansion");
        assertEquals(mall.getString("UserName"), UserUtil.getMallUsername(app));
        assertEquals(mall.getString("Password"), UserUtil.getMallPwd(app));
    }

    /**
     * logIn answers false because a toast appeared before the screen finished. An empty user id
     * shows that nothing was saved for the failed attempt.
     */
    @Test
    public void wrongPasswordShowsServerMessageAndStays() {
        LoginActivity login = loginFromAdd(startApp());
        assertFalse(logIn(login, PHONE, "wrong1"));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals("", UserUtil.getUserId(app));
    }

    /**
     * answerWeChat feeds a successful auth response with a code back to the app. WXEntryActivity
     * must close straight away, but the login screen closes only after the app has traded the code
     * with the server, hence the wait.
     */
    @Test
    public void weChatLoginThroughWXEntryActivity() throws Exception {
        LoginActivity login = loginFromAdd(startApp());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-auth-code";
        WXEntryActivity entry = answerWeChat(login, resp);
        assertTrue(entry.isFinishing());
        // Up to ten seconds of looper time for the code exchange to finish the login screen.
        waitFor(login::isFinishing, 10_000);

        assertTrue(login.isFinishing());
        // Only the nickname prefix is fixed, so it is checked with startsWith.
        assertTrue(UserUtil.getNickname(app).startsWith("微信用户"));
        JSONObject mall = new JSONObject(post("api1_0/user/GetMallLoginInfo", UserUtil.getToken(app)))
                .getJSONObject("expansion");
        assertEquals(mall.getString("UserName"), UserUtil.getMallUsername(app));
    }

    /**
     * A cancelled auth must still close the callback activity, but leave the login screen open and
     * store no user.
     */
    @Test
    public void cancelledWeChatLoginClosesCallbackAndStoresNoUser() throws Exception {
        LoginActivity login = loginFromAdd(startApp());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(answerWeChat(login, resp).isFinishing());
        // Gives any callback from the cancelled response time to run before the login screen and
        // the saved user id are checked.
        idle();
        assertFalse(login.isFinishing());
        assertEquals("", UserUtil.getUserId(app));
    }

    /** Asks WeChat for auth from the login screen; WeChat answers WXEntryActivity through the SDK's channel. */
    private WXEntryActivity answerWeChat(LoginActivity login, SendAuth.Resp resp) {
        // Registers a package under WeChat's name with Robolectric's package manager, so the app
        // sees WeChat as installed when the WeChat button is clicked.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(app.getPackageManager()).installPackage(weChat);
        click(login, R.id.ll_wechat);
        // nextIntent skips permission requests. The first real intent must target the WeChat
        // package.
        Intent toWeChat = nextIntent(login);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // Rebuilds the auth request from the intent extras so its scope and state can be read.
        SendAuth.Req req = new SendAuth.Req(toWeChat.getExtras());
        assertEquals("snsapi_userinfo", req.scope);

        // The response echoes the request's state, as WeChat would when answering that request.
        resp.state = req.state;
        Bundle bundle = new Bundle();
        // The response fields go into a bundle, along with the token key entry that a response
        // sent from WeChat carries.
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The args address this app's package with the send-response content, so the SDK delivers
        // the bundle to the app's WXEntryActivity. send answers true once it has started the
        // activity.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        assertTrue(MMessageActV2.send(app, args));
        // Robolectric records the activities started from any context in one shared queue. That is
        // why the intent started from the application context can be read through the login
        // screen.
        return next(login, WXEntryActivity.class);
    }

    /**
     * Registration with a wrong code must fail and leave the screen open. With the code the server
     * recorded it must succeed, and the new account must then log in.
     */
    @Test
    public void registerWithSmsCodeThenLogIn() {
        LoginActivity login = loginFromAdd(startApp());
        click(login, R.id.tv_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        String phone = "13900000009";
        type(register, R.id.regester_phone_number, phone);
        click(register, R.id.register_check_button);
        // The server records each SMS code it sends. Waiting for one proves that the check button
        // reached the server.
        waitFor(() -> server.lastSmsCode(phone) != null, 10_000);
        String code = server.lastSmsCode(phone);
        type(register, R.id.register_password, "abc123");
        // A code that surely differs from the real one: "000000", unless the server happened to
        // send exactly that, in which case "111111".
        type(register, R.id.register_check_number, "000000".equals(code) ? "111111" : "000000");
        // Clears earlier toasts, so the wait below ends on the answer to this click only.
        ShadowToast.reset();
        click(register, R.id.register_button);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        assertEquals("验证码有误", ShadowToast.getTextOfLatestToast());
        assertFalse(register.isFinishing());

        // The phone and password fields still hold their values, so only the code needs retyping.
        type(register, R.id.register_check_number, code);
        click(register, R.id.register_button);
        waitFor(register::isFinishing, 10_000);
        assertTrue(register.isFinishing());
        // The same login screen is still open, because registration was started from it and closed
        // by itself.
        assertTrue(logIn(login, phone, "abc123"));
        assertNotEquals("", UserUtil.getUserId(app));
    }

    /**
     * Register and bind screens use the same view ids, so one loop drives both with a number whose
     * format is refused. Neither screen may ask for a code or submit.
     */
    @Test
    public void malformedPhoneGetsNoCodeRegistrationOrBindingAndAFailedCheckIsShown() {
        LoginActivity login = loginFromAdd(startApp());
        click(login, R.id.tv_register);
        RegisterActivity register = next(login, RegisterActivity.class);
        // startApp drains earlier intents first, so the register screen stays alive while main and
        // the bind screen are opened.
        MainActivity main = startLoggedIn();
        click(main, R.id.ly_personal);
        click(main, R.id.ll_phone);
        PhoneActivity bind = next(main, PhoneActivity.class);
        for (Activity screen : new Activity[] {register, bind}) {
            type(screen, R.id.regester_phone_number, "12345678901");
            type(screen, R.id.register_password, "abc123");
            type(screen, R.id.register_check_number, "123456");
            click(screen, R.id.register_check_button);
            click(screen, R.id.register_button);
            // The wait ends as soon as the toast is anything but the format message. When that
            // message is already showing, it runs the looper for the full two seconds, giving any
            // SMS request time to reach the server before lastSmsCode is checked.
            waitFor(() -> !"请填写正确的手机号码".equals(ShadowToast.getTextOfLatestToast()), 2_000);
            assertEquals("请填写正确的手机号码", ShadowToast.getTextOfLatestToast());
            assertNull(server.lastSmsCode("12345678901"));
        }
        // With the server stopped, a well-formed number gets past the format check, but the
        // request fails. The register screen must then show its failure toast; the password and
        // code typed in the loop are still in place.
        server.stop();
        type(register, R.id.regester_phone_number, "13900000007");
        click(register, R.id.register_button);
        waitFor(() -> "注册失败".equals(ShadowToast.getTextOfLatestToast()), 10_000);
        assertEquals("注册失败", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A wrong old password is refused by the server and keeps the screen open. After the right
     * one, only the new password logs in.
     */
    @Test
    public void changePasswordNeedsOldOneThenOnlyNewOneLogsIn() {
        MainActivity main = startLoggedIn();
        click(main, R.id.ly_personal);
        click(main, R.id.ll_password);
        ChangePwdActivity change = next(main, ChangePwdActivity.class);
        type(change, R.id.oldpass, "wrong1");
        type(change, R.id.newpass, "abc1234");
        type(change, R.id.newpassagain, "abc1234");
        // Cleared so the wait sees only the toast of this click.
        ShadowToast.reset();
        click(change, R.id.cp_complete);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10_000);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());

        type(change, R.id.oldpass, PASSWORD);
        click(change, R.id.cp_complete);
        waitFor(change::isFinishing, 10_000);
        assertTrue(change.isFinishing());
        // Each attempt uses a freshly built login screen: a successful logIn leaves its screen
        // finishing, and logIn decides on finishing.
        assertFalse(logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), PHONE, PASSWORD));
        assertTrue(logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), PHONE, "abc1234"));
    }

    /**
     * Binding a new phone to user 1 must let that phone log in as the same account, id "1".
     */
    @Test
    public void bindPhoneThenItLogsIn() {
        MainActivity main = startLoggedIn();
        click(main, R.id.ly_personal);
        click(main, R.id.ll_phone);
        PhoneActivity bind = next(main, PhoneActivity.class);
        String phone = "13900000008";
        type(bind, R.id.regester_phone_number, phone);
        click(bind, R.id.register_check_button);
        waitFor(() -> server.lastSmsCode(phone) != null, 10_000);
        type(bind, R.id.register_check_number, server.lastSmsCode(phone));
        type(bind, R.id.register_password, "abc123");
        click(bind, R.id.register_button);
        waitFor(bind::isFinishing, 10_000);
        assertTrue(bind.isFinishing());
        assertTrue(logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), phone, "abc123"));
        // Logging in with the new phone gives user 1's id, so the binding went to the logged-in
        // account, not a new one.
        assertEquals("1", UserUtil.getUserId(app));
    }

    /**
     * The brief edited on its own screen must show on the personal tab, from the returned result,
     * and on the user's page, from the server.
     */
    @Test
    public void editBriefShowsOnPersonalTabAndOwnPage() {
        MainActivity main = startLoggedIn();
        click(main, R.id.ly_personal);
        TextView brief = (TextView) main.findViewById(R.id.tv_brief);
        // The personal tab loads the brief over HTTP, so it is empty until the answer arrives.
        waitFor(() -> brief.getText().length() > 0, 10_000);
        click(main, R.id.ll_brief);
        // Peeked, not taken, because next consumes the same intent. The peeked request is needed
        // later to hand the result back.
        Intent request = shadowOf(main).peekNextStartedActivity();
        EditBriefActivity edit = next(main, EditBriefActivity.class);
        assertEquals(brief.getText().toString(), ((TextView) edit.findViewById(R.id.et_name)).getText().toString());
        type(edit, R.id.et_name, "周末漫展见");
        click(edit, R.id.tv_confirm);
        waitFor(edit::isFinishing, 10_000);
        // Robolectric does not route a result between activities built separately. The edit
        // screen's result code and intent are handed to main by hand.
        shadowOf(main).receiveResult(request, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        assertEquals("周末漫展见", brief.getText().toString());

        click(main, R.id.ll_user);
        PersonalInfoActivity page = next(main, PersonalInfoActivity.class);
        // The user's page loads the brief from the server, so it shows only once the edit was
        // saved there.
        waitFor(() -> visibleTexts(page).contains("周末漫展见"), 10_000);
        assertTrue(visibleTexts(page).contains("周末漫展见"));
    }

    /**
     * Logged out, the personal tab shows its placeholder name, and a row that needs a user opens
     * LoginActivity instead.
     */
    @Test
    public void personalTabOpensLoginWhenLoggedOut() {
        MainActivity main = startApp();
        click(main, R.id.ly_personal);
        assertEquals("点击登录", ((TextView) main.findViewById(R.id.tv_name)).getText().toString());
        click(main, R.id.ll_brief);
        next(main, LoginActivity.class);
    }

    /**
     * Each row of the personal tab must open its screen.
     */
    @Test
    public void personalTabShowsUserAndOpensEachScreen() {
        MainActivity main = startLoggedIn();
        click(main, R.id.ly_personal);
        TextView name = (TextView) main.findViewById(R.id.tv_name);
        waitFor(() -> name.getText().toString().equals(UserUtil.getNickname(app)), 10_000);
        assertEquals(UserUtil.getNickname(app), name.getText().toString());
        assertNotEquals("", name.getText().toString());
        // Pairs each row id with the activity it opens; both ll_user and ll_home lead to
        // PersonalInfoActivity.
        Object[][] screens = {{R.id.ll_user, PersonalInfoActivity.class}, {R.id.ll_home, PersonalInfoActivity.class},
                {R.id.ll_message, MessageActivity.class}, {R.id.ll_publish, PublishListActivity.class},
                {R.id.ll_brief, EditBriefActivity.class}, {R.id.ll_password, ChangePwdActivity.class},
                {R.id.ll_phone, PhoneActivity.class}};
        // next takes each started intent off the queue, so every click is checked against its own
        // screen.
        for (Object[] s : screens) {
            click(main, (Integer) s[0]);
            @SuppressWarnings("unchecked")
            Activity screen = next(main, (Class<? extends Activity>) s[1]);
            assertFalse(screen.isFinishing());
        }
    }

    /**
     * Logged out, the mall page's login call opens LoginActivity. Once that returns, the page gets
     * a script carrying the saved mall account.
     */
    @Test
    public void mallLoggedOutOpensLoginThenPageGetsMallAccount() {
        MainActivity main = startApp();
        ShopActivity shop = shop(main);
        WebView web = (WebView) shop.findViewById(R.id.webview);
        // Afterwards, the page's LoginFromClient bridge, which is the activity itself, is called
        // as page script would call it.
        assertEquals(MALL, shadowOf(web).getLastLoadedUrl());
        ((ShopActivity) shadowOf(web).getJavascriptInterface("LoginFromClient")).openAppLogin("");
        idle();
        // Peeked so the same request can be answered after next has built LoginActivity from it.
        Intent request = shadowOf(shop).peekNextStartedActivity();
        LoginActivity login = next(shop, LoginActivity.class);
        assertTrue(logIn(login, PHONE, PASSWORD));
        // Hands the login result to the shop by hand, with no data.
        shadowOf(shop).receiveResult(request, shadowOf(login).getResultCode(), null);
        idle();
        // The result must make the shop load loginMall's script into the web view.
        assertEquals(loginMall(), shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Logged in, the bridge call injects the account script at once.
     */
    @Test
    public void mallLoggedInGetsMallAccountAtOnceAndLogsInOnceByItself() {
        ShopActivity shop = shop(startLoggedIn());
        WebView web = (WebView) shop.findViewById(R.id.webview);
        ((ShopActivity) shadowOf(web).getJavascriptInterface("LoginFromClient")).openAppLogin("");
        idle();
        assertEquals(loginMall(), shadowOf(web).getLastLoadedUrl());

        // Finishing the mall's start page makes the client inject the account by itself, so the
        // last URL turns back into the script. Finishing a second mall page does not, so that page
        // stays the last URL.
        web.loadUrl(MALL);
        shadowOf(web).getWebViewClient().onPageFinished(web, MALL);
        idle();
        assertEquals(loginMall(), shadowOf(web).getLastLoadedUrl());
        web.loadUrl(MALL + "/cart");
        shadowOf(web).getWebViewClient().onPageFinished(web, MALL + "/cart");
        idle();
        assertEquals(MALL + "/cart", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * On a page outside the mall, neither the bridge call nor the page finishing loads the account
     * script, so the other page stays the last URL.
     */
    @Test
    public void nonMallPageIsNeverHandedMallAccount() {
        ShopActivity shop = shop(startLoggedIn());
        WebView web = (WebView) shop.findViewById(R.id.webview);
        String other = "https://other.example/m-wap";
        web.loadUrl(other);
        shadowOf(web).getWebViewClient().onPageFinished(web, other);
        ((ShopActivity) shadowOf(web).getJavascriptInterface("LoginFromClient")).openAppLogin("");
        idle();
        assertEquals(other, shadowOf(web).getLastLoadedUrl());
    }

    private ShopActivity shop(MainActivity main) {
        click(main, R.id.ly_shop);
        return next(main, ShopActivity.class);
    }

    private LoginActivity loginFromAdd(MainActivity main) {
        click(main, R.id.iv_add);
        return next(main, LoginActivity.class);
    }

    /** Logs in on a login screen; true when the screen closed. */
    private boolean logIn(LoginActivity login, String phone, String password) {
        // Cleared so a toast left by an earlier step does not end the wait below at once.
        ShadowToast.reset();
        type(login, R.id.login_phone_number, phone);
        type(login, R.id.login_password, password);
        click(login, R.id.login_button);
        waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null, 10_000);
        // False when the toast came first or ten seconds passed without the screen finishing.
        return login.isFinishing();
    }

    /** The call that hands the page the saved mall account. */
    private String loginMall() {
        // Guards the expected value, so that empty saved values cannot match an injection of empty
        // strings.
        assertFalse(UserUtil.getMallUsername(app).isEmpty());
        // JSONObject.quote wraps each value in double quotes and escapes it, producing JavaScript
        // string literals.
        return "javascript:loginMall(" + JSONObject.quote(UserUtil.getMallUsername(app)) + ","
                + JSONObject.quote(UserUtil.getMallPwd(app)) + ")";
    }

    private String post(String path, String token) throws Exception {
        // Calls the test server directly, with the token in a "token" header and a fixed form
        // body.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestProperty("token", token);
        c.setDoOutput(true);
        c.getOutputStream().write("acccode=x".getBytes("UTF-8"));
        // The "\A" delimiter matches only at the start of input, so the single token next returns
        // is the whole response body.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return s.useDelimiter("\\A").next();
        }
    }
}
