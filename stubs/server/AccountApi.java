// Stand-in for the app's backend server (FinalData.BASE_URL): the start (start image, system info) and the
// accounts: login (phone/password, WeChat, QQ), SMS codes (the SMS gateway's stand-in prints them), register,
// password, phone binding, profile edits and the mall credentials.
package server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static server.Store.fail;
import static server.Store.m;
import static server.Store.ok;

final class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer srv) {
        Store st = srv.store;

        srv.route("api1_0/common/GetSystemInfo", r -> m("code", "0", "msg", "", "Version", st.version,
                "DownLoadUrl", st.downloadUrl, "UpdateContent", st.updateText));

        srv.route("api1_0/Ciyunjie/GetAppStartImages", r -> {
            if (st.StartImages.isEmpty()) {
                return fail("none");
            }
            List<Map<String, Object>> target = new ArrayList<>();
            for (String url : st.StartImages) {
                target.add(m("Url", st.abs(url)));
            }
            return m("code", "0", "msg", "", "target", target);
        });

        srv.route("api1_0/User/Login", r -> {
            String phone = first(r, "phonenum", "phone", "mobile", "username", "loginname", "account", "name");
            Store.User u = st.userByPhone(phone);
            if (u == null) {
                return fail("该手机号未注册");
            }
            if (u.Password.isEmpty() || !u.Password.equalsIgnoreCase(first(r, "password", "pwd"))) {
                return fail("密码错误");
            }
            return loggedIn(st, u, "登录成功");
        });

        srv.route("api1_0/user/wxlogin", r -> thirdPartyLogin(st, "wx", r.id("code")));
        srv.route("api1_0/user/qqlogin", r -> thirdPartyLogin(st, "qq", first(r, "openid", "code", "access_token", "token")));

        srv.route("api1_0/user/GetMallLoginInfo", r -> {
            Store.User u = null;
            for (List<String> values : r.headers.values()) {
                for (String v : values) {
                    String t = v.replaceFirst("(?i)^bearer\\s+", "").trim();
                    if (u == null && st.tokens.containsKey(t)) {
                        u = st.user(st.tokens.get(t));
                    }
                }
            }
            if (u == null && st.tokens.containsKey(r.id("token"))) {
                u = st.user(st.tokens.get(r.id("token")));
            }
            if (u == null) {
                return fail("请先登录");
            }
            return m("code", "0", "msg", "", "expansion", m("UserName", u.MallUserName, "Password", u.MallPassword));
        });

        srv.route("api1_0/SMS/SendSMSCode", r -> {
            String phone = r.id("phonenum");
            if (!phone.matches("1\\d{10}")) {
                return fail("手机号格式不正确");
            }
            String code = String.format("%06d", RANDOM.nextInt(1000000));
            st.smsCodes.put(phone, code);
            System.out.println("[SMS stand-in] to " + phone + ": verification code " + code);
            return ok("短信已发送");
        });

        srv.route("api1_0/SMS/ValidSMSCode", r -> {
            String phone = r.id("phonenum");
            if (!smsMatches(st, phone, r.id("smscode"))) {
                return fail("验证码有误");
            }
            st.verifiedPhones.add(phone);
            return ok("验证成功");
        });

        srv.route("api1_0/User/CheckMobile", r -> st.userByPhone(r.id("phonenum")) == null
                ? ok("该手机号可以注册") : fail("该手机号已注册"));

        srv.route("api1_0/User/Register", r -> {
            String phone = r.id("phonenum");
            if (st.userByPhone(phone) != null) {
                return fail("该手机号已注册");
            }
            if (!st.verifiedPhones.contains(phone)) {
                return fail("请先验证手机号");
            }
            if (r.id("password").isEmpty()) {
                return fail("密码不能为空");
            }
            Store.User u = new Store.User();
            u.Id = st.newId();
            u.Mobile = phone;
            u.UserName = r.id("name").isEmpty() ? phone : r.id("name");
            u.Password = r.id("password");
            u.MallUserName = phone;
            u.MallPassword = randomHex();
            st.Users.add(u);
            st.verifiedPhones.remove(phone);
            st.smsCodes.remove(phone);
            return ok("注册成功");
        });

        srv.route("api1_0/User/FindPassword", r -> {
            String phone = r.id("phonenum");
            Store.User u = st.userByPhone(phone);
            if (u == null) {
                return fail("该手机号未注册");
            }
            String code = first(r, "smscode", "code");
            if (!(code.isEmpty() ? st.verifiedPhones.contains(phone) : smsMatches(st, phone, code))) {
                return fail("验证码有误");
            }
            if (r.id("password").isEmpty()) {
                return fail("密码不能为空");
            }
            u.Password = r.id("password");
            st.verifiedPhones.remove(phone);
            st.smsCodes.remove(phone);
            return ok("密码已重置");
        });

        srv.route("api1_0/Ciyunjie/BindPhone", r -> {
            Store.User u = st.user(r.id("UserId"));
            String phone = r.id("PhoneNumber");
            if (u == null) {
                return fail("请先登录");
            }
            if (!smsMatches(st, phone, r.id("Code"))) {
                return fail("验证码有误");
            }
            Store.User other = st.userByPhone(phone);
            if (other != null && other != u) {
                return fail("该手机号已绑定其他账号");
            }
            u.Mobile = phone;
            if (!r.id("Password").isEmpty()) {
                u.Password = r.id("Password");
            }
            if (u.MallUserName.isEmpty()) {
                u.MallUserName = phone;
            }
            st.smsCodes.remove(phone);
            return ok("绑定成功");
        });

        srv.route("api1_0/User/ModifyPassword", r -> {
            Store.User u = st.user(r.id("id"));
            if (u == null) {
                return fail("用户不存在");
            }
            if (u.Password.isEmpty() || !u.Password.equalsIgnoreCase(r.id("oldPassword"))) {
                return fail("原密码错误");
            }
            if (r.id("password").isEmpty()) {
                return fail("新密码不能为空");
            }
            u.Password = r.id("password");
            return ok("密码修改成功");
        });

        srv.route("api1_0/User/ModifySignature", r -> modify(st, r, "signature"));
        srv.route("api1_0/User/ModifyName", r -> modify(st, r, "nickname", "name"));
        srv.route("api1_0/User/ModifyCity", r -> modify(st, r, "city", "province"));
        srv.route("api1_0/User/ModifyUserInfo", r -> modify(st, r, "nickname", "gender", "province", "city", "signature", "headerimg"));

        srv.route("api1_0/User/ModifyHeaderImage", r -> {
            Store.User u = st.user(first(r, "id", "userid"));
            if (u == null) {
                return fail("用户不存在");
            }
            if (!r.files.isEmpty()) {
                u.HeaderImg = ContentApi.store(st, r.files.get(0), "image");
            } else if (!first(r, "headerimg", "url", "img", "image").isEmpty()) {
                u.HeaderImg = first(r, "headerimg", "url", "img", "image");
            } else {
                return fail("没有收到头像");
            }
            return m("code", "0", "msg", "头像修改成功", "target", st.userInfo(u));
        });
    }

    /** The first non-empty of these parameters. */
    static String first(StubServer.Req r, String... names) {
        for (String n : names) {
            if (!r.id(n).isEmpty()) {
                return r.id(n);
            }
        }
        return "";
    }

    private static boolean smsMatches(Store st, String phone, String code) {
        return !code.isEmpty() && code.equals(st.smsCodes.get(phone));
    }

    private static Map<String, Object> loggedIn(Store st, Store.User u, String msg) {
        String token = UUID.randomUUID().toString().replace("-", "");
        st.tokens.put(token, u.Id);
        return m("code", "0", "msg", msg, "target", st.userInfo(u), "token", token);
    }

    // WeChat's / QQ's own check, stood in: the code names the identity (same code, same user); a new one gets an account
    private static Map<String, Object> thirdPartyLogin(Store st, String kind, String code) throws Exception {
        if (code.isEmpty()) {
            return fail("授权失败");
        }
        byte[] d = MessageDigest.getInstance("MD5").digest((kind + ":" + code).getBytes(StandardCharsets.UTF_8));
        String openId = kind + String.format("%032x", new BigInteger(1, d)).substring(0, 16);
        for (Store.User u : st.Users) {
            if (openId.equals(kind.equals("wx") ? u.WxOpenId : u.QqOpenId)) {
                return loggedIn(st, u, "登录成功");
            }
        }
        Store.User u = new Store.User();
        u.Id = st.newId();
        u.UserName = openId;
        u.Nickname = (kind.equals("wx") ? "微信用户" : "QQ用户") + openId.substring(2, 6);
        u.HeaderImg = "news/avatar0.png";
        u.MallUserName = openId;
        u.MallPassword = randomHex();
        if (kind.equals("wx")) {
            u.WxOpenId = openId;
        } else {
            u.QqOpenId = openId;
        }
        st.Users.add(u);
        return loggedIn(st, u, "登录成功");
    }

    // sets each named field that the request carries (by parameter name without case)
    private static Map<String, Object> modify(Store st, StubServer.Req r, String... fields) {
        Store.User u = st.user(first(r, "id", "userid"));
        if (u == null) {
            return fail("用户不存在");
        }
        boolean any = false;
        for (String f : fields) {
            if (!r.params.containsKey(f)) {
                continue;
            }
            String v = r.s(f).trim();
            switch (f) {
                case "signature": u.Signature = v; break;
                case "nickname": case "name": u.Nickname = v; break;
                case "gender": u.Gender = v; break;
                case "province": u.Province = v; break;
                case "city": u.City = v; break;
                case "headerimg": u.HeaderImg = v; break;
                default: break;
            }
            any = true;
        }
        return any ? ok("修改成功") : fail("没有要修改的内容");
    }

    private static String randomHex() {
        return String.format("%08x", RANDOM.nextInt());
    }
}
