package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * STAND-IN for the platform's account, pay and log server. It is not part of the SDK: the tests, the host example and
 * the README's start command run it on this machine's loopback address, at the port of "accountUrl" in
 * src/main/assets/pritatix_config.json (the file is read from the working directory, or from the system property
 * "pritatix.config"; default port 18080). Each API is served at the path the config's "urlApi" gives for its name
 * (the default below otherwise); the two send-code paths are fixed: /aes/message/send_phone_code and
 * /aes/message/send_oversea_code. GET /page/{help,account,leaderboard,achievements,agreement,privacy} answers HTML.
 * In: form-encoded POST (query string and JSON bodies too). Out: {"status":"0","message":"...","data":{...}}.
 * Everything is kept in memory and computed from that state. An SMS it sends is printed: "SMS to <phone>: <code>";
 * every report and log it gets is printed and kept ({@link #reports()}).
 *
 * Statuses: 0 ok; 9 ok and a new account; 10000 bad parameters; 10001 wrong password or unknown account (and, when
 * sending a register code, phone already registered); 10002 wrong or expired code (or no upstream SMS received, or a
 * bad carrier token); 10003 banned; 10004 account must log in with its password; 10005 session expired; 10006 bad ID
 * number; 10007 conflict (phone not the account's, already bound, already real-named, not a guest, order exists);
 * 10008 daily SMS limit (data {"limit":"1"}; register and real-name codes pass with a valid captcha); 10009 no notice;
 * 10010 unknown order; 10011 guest upgrade: account exists; 10012 bad sign; 10013/10014/10015 isAdult: no real
 * name / minor / adult (10013 also: order without real name); 10019 pay login; 10021 guest cannot pay; 10024 upgrade
 * done, log in again; 10026 face check (data has faceStrategy/faceTitle/faceContent); 20025 anti-addiction: a minor
 * logging in outside Fri/Sat/Sun 20:00-21:00, or an order past a minor's limits (under 8: none; under 16: 50 a time,
 * 200 a month; under 18: 100 and 400); 70023 phone must send an upstream SMS (data {code, moPhone, timeout, limit});
 * 70027 guardian. Orders: createOrder takes sid, token, gameOrder, amount (yuan), productId; data has orderId and
 * payStatus "unpaid" until markPaid makes it "paid".
 *
 * Test hooks (static): start(), reset() (state and settings back to defaults);
 * addUser(account, pwd, phone) returns its sid; setRealName(account, name, idNo); idNumber(age) a valid 18-digit ID of
 * that age today; setBanned(account) 10003; setPwdOnly(account) 10004 on code/one-click logins and MT sends;
 * setNeedFace(account, strategy) 10026 until a face check passes ("1" tip, "2" required); setPayLogin(account) 10019
 * until the pay login's order (gameOrder "login_<account>") is paid; setGuardian(account) 70027; setPasswordLeaked(account) login data
 * carries leakDate (the day the leak was found, today); setMoPhone(phone) 70023 on MT sends to that phone;
 * moReceived(fromPhone, text) an upstream SMS arrives; setSmsDailyLimit(n) (default 10); setRealNameRequired(b)
 * realNameAuth "2" instead of "0"; setUpgradeRelogin(b) guest upgrades answer 10024; setGuestMinutes(n) guest trial
 * (default 60); setClock(clock); addNotice(title, content); lastCode(phone) the last SMS/MO code sent to a phone;
 * markPaid(orderId); order(gameOrder) the order as a map or null; user(account) the user as a map or null;
 * reports() every report/log got, as "name {params}".
 * setNoAdSection(): the ad config (adConfig) answers without its section "m".
 */
public final class PlatformServer {
    public static final String MO_NUMBER = "1069012345";
    private static final Gson GSON = new Gson();
    private static final SecureRandom RND = new SecureRandom();
    private static final Map<String, String> PATHS = new LinkedHashMap<>();
    private static final Map<String, Function<Map<String, String>, Object>> API = new HashMap<>();
    private static final Map<String, String> PURPOSE = new HashMap<>();
    private static PlatformServer running;

    // state
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Code> codes = new HashMap<>();
    private static final Map<String, Integer> smsCount = new HashMap<>();
    private static final Map<String, String> lastCodes = new HashMap<>();
    private static final Map<String, Set<String>> moInbox = new HashMap<>();
    private static final Map<String, String> captchas = new HashMap<>();
    private static final Map<String, String[]> carrierTokens = new HashMap<>();
    private static final Map<String, Map<String, Object>> orders = new LinkedHashMap<>();
    private static final Map<String, Map<String, Long>> scores = new TreeMap<>();
    private static final Map<String, Map<String, Long>> achievements = new TreeMap<>();
    private static final List<Map<String, Object>> notices = new ArrayList<>();
    private static final Set<String> devices = new HashSet<>();
    private static final Set<String> moPhones = new HashSet<>();
    private static final List<String> reports = new ArrayList<>();
    // settings
    private static int smsLimit = 10, guestMinutes = 60;
    private static boolean realNameRequired, upgradeRelogin, noAdSection;
    private static Clock clock = Clock.systemDefaultZone();
    private static long nextUid = 100001, nextOrder = 1;

    static {
        api("pwdLogin", "/api/user/login", PlatformServer::pwdLogin);
        api("codeLogin", "/api/user/code_login", PlatformServer::codeLogin);
        api("sendMtCode", "/api/message/send_mt_code", PlatformServer::sendCode);
        api("checkLogin", "/api/user/check", PlatformServer::checkLogin);
        api("guestLogin", "/api/user/guest", PlatformServer::guestLogin);
        api("thirdLogin", "/api/user/third", PlatformServer::thirdLogin);
        api("cloudLogin", "/api/user/cloud", PlatformServer::cloudLogin);
        api("oneClickLogin", "/api/user/one_click", PlatformServer::oneClickLogin);
        api("payLogin", "/api/user/pay_login", PlatformServer::payLogin);
        api("checkUser", "/api/user/exists", p -> ok(map("isExists", find(p.get("username")) != null)));
        api("setPwd", "/api/user/set_pwd", PlatformServer::setPwd);
        api("resetPwd", "/api/user/reset_pwd", PlatformServer::resetPwd);
        api("bindPhone", "/api/user/bind_phone", PlatformServer::bindPhone);
        api("phoneBindStatus", "/api/user/phone_status", PlatformServer::phoneStatus);
        api("phoneBindStatusCloud", "/api/cloud/phone_status", PlatformServer::phoneStatus);
        api("bindIdCard", "/api/realname/bind", PlatformServer::bindIdCard);
        api("bindIdCardNew", "/api/realname/bind_new", p -> bindIdCardNew(p, false));
        api("bindIdCardCloud", "/api/cloud/realname", p -> bindIdCardNew(p, true));
        api("guestBindIdCard", "/api/guest/bind_idcard", PlatformServer::guestBindIdCard);
        api("guestBindAccount", "/api/guest/bind_account", PlatformServer::guestBindAccount);
        api("notice", "/api/notice", p -> notices.isEmpty() ? fail("10009", "暂无公告") : ok(notices.get(notices.size() - 1)));
        api("captcha", "/api/captcha", PlatformServer::captcha);
        api("carrierToken", "/api/carrier/token", PlatformServer::carrierToken);
        api("faceVerify", "/api/face/verify", PlatformServer::faceVerify);
        api("getAdultInfo", "/api/user/adult", PlatformServer::adultInfo);
        api("createOrder", "/api/pay/order", PlatformServer::createOrder);
        api("orderStatus", "/api/pay/status", p -> orders.containsKey(p.get("gameOrder"))
                ? ok(orders.get(p.get("gameOrder"))) : fail("10010", "订单不存在"));
        api("submitScore", "/api/score/submit", PlatformServer::submitScore);
        api("unlockAchievement", "/api/achievement/unlock", PlatformServer::unlockAchievement);
        api("activate", "/api/activate", p -> { report("activate", p);
            return ok(map("first", devices.add(String.valueOf(p.get("deviceId"))) ? "1" : "0")); });
        api("roleReport", "/api/role/report", p -> report("roleReport", p));
        api("eventReport", "/api/event/report", p -> report("eventReport", p));
        api("shushu", "/api/log/shushu", p -> report("shushu", p));
        api("log", "/api/log", p -> report("log", p));
        api("adLog", "/api/ad/log", p -> report("adLog", p));
        api("policy", "/api/policy/report", p -> { report("policy", p); return fail("0", "success"); });
        api("adConfig", "/api/ad/config", p -> ok(noAdSection ? map() : map("m", map("appid", "demo", "reward",
                "reward_pos", "interstitial", "inter_pos"))));
        for (String t : new String[]{"LOGIN_MT", "LOGIN_OVERSEA"}) PURPOSE.put(t, "login");
        for (String t : new String[]{"REGISTER_DYNAMIC", "REG_OVERSEA"}) PURPOSE.put(t, "register");
        for (String t : new String[]{"BIND_ID_CARD_DYNAMIC", "BIND_ID_CARD_OVERSEA"}) PURPOSE.put(t, "idcard");
        for (String t : new String[]{"GUEST_UPGRADE", "UPGRADE_OVERSEA"}) PURPOSE.put(t, "upgrade");
        for (String t : new String[]{"BIND", "BIND_PHONE_OVERSEA"}) PURPOSE.put(t, "bind");
        for (String t : new String[]{"PWD_BACK", "PWD_BACK_OVERSEA"}) PURPOSE.put(t, "pwd");
    }

    static final class User {
        String account, pwd, phone, sid, token, realName, idNo, faceStrategy, setPwdCode, pendingName, pendingId, leakDate;
        long uid, regTime;
        boolean guest, banned, pwdOnly, payLogin, guardian;
    }

    static final class Code {
        String purpose, code;
        long expires;
        int tries;
    }

    private final HttpServer server;
    private final Map<String, String> routes = new HashMap<>();

    private PlatformServer() throws Exception {
        Map<String, Object> cfg = config();
        Object apis = cfg.get("urlApi");
        PATHS.forEach((name, def) -> {
            Object path = apis instanceof Map ? ((Map<?, ?>) apis).get(name) : null;
            routes.put(path == null ? def : path.toString(), name);
        });
        routes.put("/aes/message/send_phone_code", "sendCode");
        routes.put("/aes/message/send_oversea_code", "sendCode");
        String url = String.valueOf(cfg.getOrDefault("accountUrl", "http://127.0.0.1:18080"));
        int port = URI.create(url).getPort();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port < 0 ? 18080 : port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "platform-server");
            t.setDaemon(true); return t; }));
        server.createContext("/", this::handle);
        server.start();
        System.out.println("PlatformServer listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static synchronized PlatformServer start() {
        if (running == null) {
            try {
                running = new PlatformServer();
            } catch (Exception e) {
                throw new IllegalStateException("PlatformServer could not start", e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> config() {
        try {
            String file = System.getProperty("pritatix.config", "src/main/assets/pritatix_config.json");
            Map<String, Object> m = GSON.fromJson(Files.readString(Path.of(file)), Map.class);
            return m == null ? new HashMap<>() : m;
        } catch (Exception e) {
            return new HashMap<>();
        }
    }

    private static void api(String name, String path, Function<Map<String, String>, Object> handler) {
        PATHS.put(name, path);
        API.put(name, handler);
    }

    @SuppressWarnings("unchecked")
    private void handle(HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = new HashMap<>();
            form(ex.getRequestURI().getRawQuery(), p);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.trim().startsWith("{")) {
                ((Map<String, Object>) GSON.fromJson(body, Map.class)).forEach((k, v) ->
                        p.put(k, v instanceof String ? (String) v : GSON.toJson(v)));
            } else {
                form(body, p);
            }
            Object out;
            synchronized (PlatformServer.class) {
                String name = routes.get(path);
                if (path.startsWith("/page/")) out = page(path.substring(6), p);
                else if ("sendCode".equals(name)) out = sendCode(p);
                else out = name == null ? null : API.get(name).apply(p);
            }
            int code = out == null ? 404 : 200;
            if (out == null) out = fail("404", "no such api: " + path);
            boolean html = out instanceof String;
            byte[] b = (html ? (String) out : GSON.toJson(out)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", (html ? "text/html" : "application/json") + "; charset=utf-8");
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void form(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) p.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
    }

    private static String dec(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    // ---- answers ----
    private static Map<String, Object> answer(String status, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", status);
        m.put("message", message);
        if (data != null) m.put("data", data);
        return m;
    }

    private static Map<String, Object> ok(Object data) {
        return answer("0", "成功", data);
    }

    private static Map<String, Object> fail(String status, String message) {
        return answer(status, message, null);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    private static Map<String, Object> report(String name, Map<String, String> p) {
        String line = name + " " + new TreeMap<>(p);
        reports.add(line);
        System.out.println("REPORT " + line);
        return ok(null);
    }

    // ---- helpers ----
    private static boolean blank(String... s) {
        for (String x : s) if (x == null || x.trim().isEmpty() || "null".equals(x)) return true;
        return false;
    }

    private static String random(String chars, int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(RND.nextInt(chars.length())));
        return b.toString();
    }

    private static String token() {
        return random("0123456789abcdef", 32);
    }

    private static User find(String accountOrPhone) {
        if (blank(accountOrPhone)) return null;
        User u = users.get(accountOrPhone);
        return u != null ? u : byPhone(accountOrPhone);
    }

    private static User byPhone(String phone) {
        for (User u : users.values()) if (phone != null && phone.equals(u.phone)) return u;
        return null;
    }

    private static User bySid(String sid) {
        for (User u : users.values()) if (u.sid.equals(sid)) return u;
        return null;
    }

    private static User session(Map<String, String> p) {
        User u = bySid(p.get("sid"));
        return u != null && u.token != null && u.token.equals(p.get("token")) ? u : null;
    }

    private static User newUser(String account, String pwd, String phone, boolean guest) {
        User u = new User();
        u.uid = nextUid++;
        u.account = account == null ? (guest ? "G" : "U") + u.uid : account;
        u.pwd = pwd;
        u.phone = phone;
        u.guest = guest;
        u.sid = String.valueOf(u.uid) + random("0123456789", 6);
        u.setPwdCode = token();
        u.regTime = clock.millis();
        users.put(u.account, u);
        return u;
    }

    private static void rename(User u, String account) {
        users.remove(u.account);
        u.account = account;
        users.put(account, u);
    }

    private static Integer age(User u) {
        if (u.idNo == null) return null;
        LocalDate birth = LocalDate.parse(u.idNo.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        return Period.between(birth, LocalDate.now(clock)).getYears();
    }

    /** 18 characters, a real birth date not in the future, and the ISO 7064 check character. */
    static boolean validId(String id) {
        if (id == null || !id.matches("\\d{17}[\\dXx]")) return false;
        try {
            if (LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE).isAfter(LocalDate.now(clock)))
                return false;
        } catch (Exception e) {
            return false;
        }
        return Character.toUpperCase(id.charAt(17)) == checkChar(id);
    }

    private static char checkChar(String id) {
        int[] w = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
        int s = 0;
        for (int i = 0; i < 17; i++) s += (id.charAt(i) - '0') * w[i];
        return "10X98765432".charAt(s % 11);
    }

    private static Map<String, Object> checkCode(String phone, String purpose, String code) {
        Code c = codes.get(phone);
        if (c == null || !c.purpose.equals(purpose) || c.expires < clock.millis()) return fail("10002", "验证码已失效，请重新获取");
        if (!c.code.equalsIgnoreCase(String.valueOf(code))) {
            if (++c.tries >= 5) codes.remove(phone);
            return fail("10002", "验证码错误");
        }
        codes.remove(phone);
        return null;
    }

    private static Code issue(String phone, String purpose, String code) {
        Code c = new Code();
        c.purpose = purpose;
        c.code = code;
        c.expires = clock.millis() + 5 * 60_000;
        codes.put(phone, c);
        lastCodes.put(phone, code);
        return c;
    }

    private static Map<String, Object> userData(User u) {
        Integer age = age(u);
        Map<String, Object> d = map("username", u.account, "sid", u.sid, "token", u.token, "uid", u.uid,
                "timestamp", String.valueOf(clock.millis()), "isFast", u.guest ? "1" : "0",
                "realNameAuth", u.idNo != null ? "1" : realNameRequired ? "2" : "0",
                "adult", age == null ? "0" : age >= 18 ? "1" : "0", "age", age == null ? "" : String.valueOf(age),
                "bind", u.phone != null ? "1" : "0", "phone", u.phone, "registTime", String.valueOf(u.regTime),
                "isSetPwd", u.pwd != null ? 1 : 2, "code", u.setPwdCode, "mmid", "MM" + u.uid);
        if (!notices.isEmpty()) d.put("noticeId", notices.get(notices.size() - 1).get("noticeId"));
        if (u.leakDate != null) d.put("leakDate", u.leakDate);
        if (u.guest) {
            long left = guestMinutes - (clock.millis() - u.regTime) / 60_000;
            d.put("usableTime", (int) Math.max(0, left));
            if (left < 1) d.put("tip", "游客体验时间已用完，请绑定手机号继续游戏");
        }
        return d;
    }

    private static Map<String, Object> loginAnswer(User u, boolean created, boolean byCode) {
        if (u.banned) return fail("10003", "您的账号已被封停，如有疑问请联系客服");
        if (byCode && u.pwdOnly) return fail("10004", "该账号已开启密码登录保护，请使用账号密码登录");
        u.token = token();
        Map<String, Object> d = userData(u);
        if (u.faceStrategy != null) {
            d.putAll(map("faceStrategy", u.faceStrategy, "faceTitle", "人脸认证", "faceContent", "请完成人脸认证后进入游戏"));
            return answer("10026", "请完成人脸认证", d);
        }
        if (u.guardian) return answer("70027", "需要监护人（家长）同意后进入游戏", d);
        Integer age = age(u);
        LocalDateTime now = LocalDateTime.now(clock);
        DayOfWeek day = now.getDayOfWeek();
        boolean playTime = now.getHour() == 20 && (day == DayOfWeek.FRIDAY || day.getValue() >= 6);
        if (age != null && age < 18 && !playTime) {
            return fail("20025", "根据国家防沉迷规定，未成年人仅可在周五、周六、周日和法定节假日20时至21时登录游戏");
        }
        if (u.payLogin) return answer("10019", "本游戏为付费游戏，购买后即可登录", d);
        return answer(created ? "9" : "0", "登录成功", d);
    }

    // ---- APIs ----
    private static Object sendCode(Map<String, String> p) {
        String type = p.get("type");
        String phone = blank(p.get("phone")) ? p.get("username") : p.get("phone");
        String purpose = PURPOSE.get(type);
        if (blank(phone) || purpose == null) return fail("10000", "参数错误");
        User u = find(phone);
        switch (purpose) {
            case "register":
                if (u != null) return fail("10001", "该手机号已注册，请直接登录");
                break;
            case "upgrade":
                if (u != null) return fail("10011", "该账号已存在");
                break;
            case "bind":
                if (byPhone(phone) != null) return fail("10007", "该手机号已绑定其他账号");
                break;
            case "pwd":
                User owner = find(p.get("username"));
                if (owner == null) return fail("10001", "账号不存在");
                if (!phone.equals(owner.phone)) return fail("10007", "手机号与账号绑定的手机号不一致");
                break;
            case "login":
                if (u != null && u.pwdOnly) return fail("10004", "该账号已开启密码登录保护，请使用账号密码登录");
                break;
            default:
        }
        String day = phone + "@" + LocalDate.now(clock);
        int n = smsCount.getOrDefault(day, 0) + 1;
        if (n > smsLimit) {
            boolean captchaType = "register".equals(purpose) || "idcard".equals(purpose);
            String id = blank(p.get("captchaId")) ? p.get("_ltcaptcha_captchaId") : p.get("captchaId");
            String code = blank(p.get("captchaCode")) ? p.get("_ltcaptcha_captchaCode") : p.get("captchaCode");
            String want = id == null ? null : captchas.remove(id);
            if (!captchaType || want == null || !want.equalsIgnoreCase(code)) {
                return answer("10008", captchaType ? "发送次数过多，请完成图形验证" : "今日验证码发送次数已达上限",
                        map("limit", "1"));
            }
        }
        smsCount.put(day, n);
        String limit = n >= smsLimit ? "1" : "0";
        if ("login".equals(purpose) && moPhones.contains(phone)) {
            issue(phone, "mo", random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6));
            return answer("70023", "请使用本机发送短信完成验证",
                    map("code", lastCodes.get(phone), "moPhone", MO_NUMBER, "timeout", 60, "limit", limit));
        }
        issue(phone, purpose, random("0123456789", 6));
        System.out.println("SMS to " + phone + ": " + lastCodes.get(phone));
        return answer("0", "验证码已发送", map("limit", limit));
    }

    private static Object codeLogin(Map<String, String> p) {
        String phone = p.get("phone");
        boolean mo = "mo".equals(p.get("type"));
        if (blank(phone)) return fail("10000", "参数错误");
        if (mo && !moInbox.getOrDefault(phone, Set.of()).contains(String.valueOf(p.get("code")).toUpperCase())) {
            return fail("10002", "未收到您发送的短信，请发送后重试");
        }
        Map<String, Object> bad = checkCode(phone, mo ? "mo" : "login", p.get("code"));
        if (bad != null) return bad;
        User u = find(phone);
        boolean created = u == null;
        if (created) u = newUser(phone, null, phone, false);
        return loginAnswer(u, created, true);
    }

    private static Object pwdLogin(Map<String, String> p) {
        User u = find(p.get("username"));
        if (u == null || u.pwd == null || !u.pwd.equals(p.get("pwd"))) return fail("10001", "账号或密码错误");
        return loginAnswer(u, false, false);
    }

    private static Object guestLogin(Map<String, String> p) {
        if (blank(p.get("username"))) {
            User u = newUser(null, random("abcdefghjkmnpqrstuvwxyz23456789", 10), null, true);
            Map<String, Object> a = loginAnswer(u, true, false);
            if (a.get("data") instanceof Map) ((Map<String, Object>) a.get("data")).put("userpwd", u.pwd);
            return a;
        }
        User u = users.get(p.get("username"));
        if (u == null || !u.guest || !u.pwd.equals(p.get("pwd"))) return fail("10001", "游客账号不存在");
        return loginAnswer(u, false, false);
    }

    private static Object checkLogin(Map<String, String> p) {
        User u = session(p);
        return u == null ? fail("10005", "登录已过期，请重新登录") : loginAnswer(u, false, false);
    }

    private static Object thirdLogin(Map<String, String> p) {
        String platform = p.get("platform");
        if (!"qq".equals(platform) && !"wx".equals(platform)) return fail("10000", "不支持的登录方式");
        String account = platform + "_" + md5(String.valueOf(p.get("deviceId"))).substring(0, 10);
        User u = users.get(account);
        boolean created = u == null;
        if (created) u = newUser(account, null, null, false);
        return loginAnswer(u, created, false);
    }

    private static Object cloudLogin(Map<String, String> p) {
        for (User u : users.values()) if (u.token != null && u.token.equals(p.get("token"))) return loginAnswer(u, false, false);
        return fail("10005", "登录已过期，请重新登录");
    }

    private static Object carrierToken(Map<String, String> p) {
        if (blank(p.get("phone"))) return fail("10000", "参数错误");
        String token = token(), auth = random("0123456789", 8);
        carrierTokens.put(token, new String[]{p.get("phone"), auth});
        return ok(map("token", token, "authCode", auth, "carrier", p.get("carrier")));
    }

    private static Object oneClickLogin(Map<String, String> p) {
        String[] t = carrierTokens.remove(String.valueOf(p.get("token")));
        if (t == null || !t[1].equals(p.get("authCode"))) return fail("10002", "一键登录校验失败");
        User u = find(t[0]);
        boolean created = u == null;
        if (created) u = newUser(t[0], null, t[0], false);
        return loginAnswer(u, created, true);
    }

    private static Object payLogin(Map<String, String> p) {
        User u = session(p);
        if (u == null) return fail("10005", "登录已过期，请重新登录");
        report("payLogin", Map.of("account", u.account));
        Map<String, Object> o = orders.computeIfAbsent("login_" + u.account, k -> map("orderId", "P" + (nextOrder++),
                "gameOrder", k, "amount", "0", "account", u.account, "productId", "payLogin", "payStatus", "unpaid",
                "month", LocalDate.now(clock).toString().substring(0, 7)));
        if (!"paid".equals(o.get("payStatus"))) return answer("10019", "购买未完成，暂不能登录", map("orderId", o.get("orderId")));
        u.payLogin = false;
        return loginAnswer(u, false, false);
    }

    private static Object setPwd(Map<String, String> p) {
        User u = find(p.get("username"));
        if (u == null) return fail("10001", "账号不存在");
        if (u.token == null || !u.token.equals(p.get("token"))) return fail("10005", "登录已过期，请重新登录");
        if (!u.setPwdCode.equals(p.get("code"))) return fail("10002", "校验码错误");
        if (blank(p.get("pwd")) || p.get("pwd").length() < 6) return fail("10000", "密码至少6位");
        u.pwd = p.get("pwd");
        u.setPwdCode = token();
        return ok(null);
    }

    private static Object resetPwd(Map<String, String> p) {
        User u = find(p.get("username"));
        if (u == null) return fail("10001", "账号不存在");
        if (u.phone == null || !u.phone.equals(p.get("phone"))) return fail("10007", "手机号与账号绑定的手机号不一致");
        Map<String, Object> bad = checkCode(u.phone, "pwd", p.get("code"));
        if (bad != null) return bad;
        if (blank(p.get("pwd")) || p.get("pwd").length() < 6) return fail("10000", "密码至少6位");
        u.pwd = p.get("pwd");
        u.token = null;
        return ok(null);
    }

    private static Object bindPhone(Map<String, String> p) {
        User u = find(p.get("username"));
        String phone = p.get("phone");
        if (u == null) return fail("10001", "账号不存在");
        User other = byPhone(phone);
        if (other != null && other != u) return fail("10007", "该手机号已绑定其他账号");
        Map<String, Object> bad = checkCode(phone, "bind", p.get("code"));
        if (bad != null) return bad;
        u.phone = phone;
        return ok(map("phone", phone));
    }

    private static Object phoneStatus(Map<String, String> p) {
        User u = find(p.get("username"));
        if (u == null) return fail("10001", "账号不存在");
        return ok(map("isBind", u.phone != null, "phone", u.phone));
    }

    private static Object bindIdCard(Map<String, String> p) {
        User u = find(p.get("username"));
        String phone = p.get("phone");
        if (u == null) return fail("10001", "账号不存在");
        if (!validId(p.get("idCard")) || blank(p.get("realName"))) return fail("10006", "姓名或身份证号码不正确");
        if (u.idNo != null && !"1".equals(p.get("reBind"))) return fail("10007", "该账号已完成实名认证");
        User other = byPhone(phone);
        if (other != null && other != u) return fail("10007", "该手机号已绑定其他账号");
        Map<String, Object> bad = checkCode(phone, "idcard", p.get("code"));
        if (bad != null) return bad;
        u.realName = p.get("realName");
        u.idNo = p.get("idCard").toUpperCase();
        if (u.phone == null) u.phone = phone;
        return ok(map("realNameAuth", "1", "adult", age(u) >= 18 ? "1" : "0"));
    }

    private static Object bindIdCardNew(Map<String, String> p, boolean cloud) {
        User u = session(p);
        if (u == null) return fail("10005", "登录已过期，请重新登录");
        if (!validId(p.get("idCard")) || blank(p.get("realName"))) return fail("10006", "姓名或身份证号码不正确");
        if (u.idNo != null) return fail("10007", "该账号已完成实名认证");
        if (u.faceStrategy != null && !cloud) {
            u.pendingName = p.get("realName");
            u.pendingId = p.get("idCard").toUpperCase();
            return answer("10026", "请完成人脸认证", map("faceStrategy", u.faceStrategy, "faceTitle", "人脸认证",
                    "faceContent", "请完成人脸认证以完成实名"));
        }
        u.realName = p.get("realName");
        u.idNo = p.get("idCard").toUpperCase();
        return ok(map("realNameAuth", "1", "adult", age(u) >= 18 ? "1" : "0"));
    }

    private static Object faceVerify(Map<String, String> p) {
        User u = null;
        for (User x : users.values()) if (String.valueOf(x.uid).equals(p.get("uid"))) u = x;
        if (u == null || (!blank(p.get("sid")) && !u.sid.equals(p.get("sid")))) return fail("10005", "登录已过期，请重新登录");
        u.faceStrategy = null;
        if ("realname".equals(p.get("scene"))) {
            if (u.pendingId == null) return fail("10000", "没有待认证的实名信息");
            u.realName = u.pendingName;
            u.idNo = u.pendingId;
            u.pendingId = u.pendingName = null;
            return answer("0", "实名认证成功", map("token", u.token));
        }
        u.token = token();
        return answer("0", "人脸认证成功", map("token", u.token));
    }

    private static Map<String, Object> upgrade(User g, String account, String phone) {
        rename(g, account);
        g.phone = phone;
        g.guest = false;
        g.pwd = null;
        if (upgradeRelogin) {
            g.token = null;
            return fail("10024", "升级成功，请重新登录");
        }
        return loginAnswer(g, false, false);
    }

    private static Object guestBindIdCard(Map<String, String> p) {
        User g = bySid(p.get("sid"));
        String phone = p.get("phone");
        if (g == null || !g.guest) return fail("10007", "当前账号不是游客账号");
        if (find(phone) != null) return fail("10001", "该手机号已注册，请直接登录");
        if (!validId(p.get("idCard")) || blank(p.get("realName"))) return fail("10006", "姓名或身份证号码不正确");
        Map<String, Object> bad = checkCode(phone, "register", p.get("code"));
        if (bad != null) return bad;
        g.realName = p.get("realName");
        g.idNo = p.get("idCard").toUpperCase();
        return upgrade(g, phone, phone);
    }

    private static Object guestBindAccount(Map<String, String> p) {
        User g = bySid(p.get("sid"));
        String account = p.get("account");
        if (g == null || !g.guest) return fail("10007", "当前账号不是游客账号");
        if (find(account) != null) return fail("10011", "该账号已存在");
        Map<String, Object> bad = checkCode(account, "upgrade", p.get("code"));
        if (bad != null) return bad;
        return upgrade(g, account, account);
    }

    private static Object captcha(Map<String, String> p) {
        String id = random("abcdefghijklmnopqrstuvwxyz0123456789", 16), code = random("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 4);
        captchas.put(id, code);
        return ok(map("captchaId", id, "captchaCode", code));
    }

    private static Object adultInfo(Map<String, String> p) {
        String sign = md5(p.get("sid") + "%" + p.get("gameCode") + "%"
                + System.getProperty("pritatix.signSalt", "REPLACE_WITH_SIGN_SALT")).toLowerCase();
        if (!sign.equals(p.get("cookie"))) return fail("10012", "签名错误");
        User u = bySid(p.get("sid"));
        if (u == null) return fail("10005", "登录已过期，请重新登录");
        if (u.idNo == null) return fail("10013", "未实名");
        return age(u) < 18 ? fail("10014", "未成年") : fail("10015", "已成年");
    }

    private static Object createOrder(Map<String, String> p) {
        User u = session(p);
        if (u == null) return fail("10005", "登录已过期，请重新登录");
        if (u.guest) return fail("10021", "游客账号暂不支持充值，请先绑定手机号");
        if (u.idNo == null) return fail("10013", "根据国家规定，充值前请先完成实名认证");
        String gameOrder = p.get("gameOrder");
        if (blank(gameOrder)) return fail("10000", "缺少游戏订单号");
        if (orders.containsKey(gameOrder)) return fail("10007", "订单已存在");
        BigDecimal amount;
        try {
            amount = new BigDecimal(p.get("amount"));
        } catch (Exception e) {
            return fail("10000", "金额不正确");
        }
        int age = age(u);
        if (age < 18) {
            BigDecimal month = BigDecimal.ZERO;
            String ym = LocalDate.now(clock).toString().substring(0, 7);
            for (Map<String, Object> o : orders.values()) {
                if (u.account.equals(o.get("account")) && "paid".equals(o.get("payStatus")) && ym.equals(o.get("month")))
                    month = month.add(new BigDecimal(String.valueOf(o.get("amount"))));
            }
            int single = age < 8 ? 0 : age < 16 ? 50 : 100, monthly = age < 8 ? 0 : age < 16 ? 200 : 400;
            if (amount.compareTo(BigDecimal.valueOf(single)) > 0 || month.add(amount).compareTo(BigDecimal.valueOf(monthly)) > 0) {
                return fail("20025", age < 8 ? "根据国家规定，未满8周岁的用户不能充值"
                        : "根据国家规定，您单次充值不能超过" + single + "元，每月累计不能超过" + monthly + "元");
            }
        }
        Map<String, Object> o = map("orderId", "P" + (nextOrder++), "gameOrder", gameOrder, "amount", amount.toPlainString(),
                "account", u.account, "productId", p.get("productId"), "payStatus", "unpaid",
                "month", LocalDate.now(clock).toString().substring(0, 7));
        orders.put(gameOrder, o);
        return ok(o);
    }

    private static Object submitScore(Map<String, String> p) {
        User u = bySid(p.get("sid"));
        if (u == null) return fail("10005", "登录已过期，请重新登录");
        long score;
        try {
            score = Long.parseLong(p.get("score"));
        } catch (Exception e) {
            return fail("10000", "分数不正确");
        }
        Map<String, Long> board = scores.computeIfAbsent(String.valueOf(p.get("id")), k -> new LinkedHashMap<>());
        board.merge(u.account, score, Math::max);
        return ok(map("best", board.get(u.account)));
    }

    private static Object unlockAchievement(Map<String, String> p) {
        User u = bySid(p.get("sid"));
        if (u == null) return fail("10005", "登录已过期，请重新登录");
        long step;
        try {
            step = Long.parseLong(p.get("step"));
        } catch (Exception e) {
            step = 1;
        }
        Map<String, Long> a = achievements.computeIfAbsent(String.valueOf(p.get("id")), k -> new LinkedHashMap<>());
        a.merge(u.account, step, Long::sum);
        return ok(map("id", p.get("id"), "steps", a.get(u.account)));
    }

    private static String page(String name, Map<String, String> p) {
        StringBuilder b = new StringBuilder();
        User u = bySid(p.get("sid"));
        switch (name) {
            case "help":
                b.append("<h1>帮助中心</h1><p>登录、充值或账号问题，请联系客服。</p>");
                break;
            case "account":
                b.append("<h1>账号中心</h1>");
                b.append(u == null ? "<p>未登录</p>" : "<p>账号：" + esc(u.account) + "</p><p>手机：" + esc(u.phone)
                        + "</p><p>实名：" + (u.idNo != null ? "已实名" : "未实名") + "</p>"
                        + "<button onclick=\"PritatixSdk.modifyPwd()\">修改密码</button>");
                break;
            case "leaderboard":
            case "achievements":
                boolean lb = "leaderboard".equals(name);
                b.append(lb ? "<h1>排行榜</h1>" : "<h1>成就</h1>");
                (lb ? scores : achievements).forEach((id, m) -> {
                    b.append("<h2>").append(esc(id)).append("</h2><ol>");
                    m.entrySet().stream().filter(e -> lb || u == null || e.getKey().equals(u.account))
                            .sorted((x, y) -> Long.compare(y.getValue(), x.getValue()))
                            .forEach(e -> b.append("<li>").append(esc(e.getKey())).append(": ").append(e.getValue()).append("</li>"));
                    b.append("</ol>");
                });
                break;
            case "agreement":
                b.append("<h1>用户协议</h1><p>使用本游戏即表示您同意本协议。</p>");
                break;
            case "privacy":
                b.append("<h1>隐私政策</h1><p>我们只收集提供服务所需的信息。</p>");
                break;
            default:
                return null;
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name + "</title></head><body>" + b + "</body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- test hooks ----
    public static synchronized void reset() {
        for (Map<?, ?> m : List.of(users, codes, smsCount, lastCodes, moInbox, captchas, carrierTokens, orders, scores, achievements))
            m.clear();
        notices.clear();
        devices.clear();
        moPhones.clear();
        reports.clear();
        smsLimit = 10;
        guestMinutes = 60;
        realNameRequired = upgradeRelogin = noAdSection = false;
        clock = Clock.systemDefaultZone();
    }

    public static synchronized String addUser(String account, String pwd, String phone) {
        return newUser(account, pwd, phone, false).sid;
    }

    private static User must(String account) {
        User u = find(account);
        if (u == null) throw new IllegalArgumentException("no user " + account);
        return u;
    }

    public static synchronized void setRealName(String account, String name, String idNo) {
        if (!validId(idNo)) throw new IllegalArgumentException("bad ID number " + idNo);
        User u = must(account);
        u.realName = name;
        u.idNo = idNo.toUpperCase();
    }

    public static synchronized String idNumber(int age) {
        String base = "110101" + LocalDate.now(clock).minusYears(age).minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE) + "123";
        return base + checkChar(base);
    }

    public static synchronized void setBanned(String account) {
        must(account).banned = true;
    }

    public static synchronized void setPwdOnly(String account) {
        must(account).pwdOnly = true;
    }

    public static synchronized void setNeedFace(String account, String strategy) {
        must(account).faceStrategy = strategy;
    }

    public static synchronized void setPayLogin(String account) {
        must(account).payLogin = true;
    }

    public static synchronized void setGuardian(String account) {
        must(account).guardian = true;
    }

    public static synchronized void setPasswordLeaked(String account) {
        must(account).leakDate = LocalDate.now(clock).toString();
    }

    public static synchronized void setMoPhone(String phone) {
        moPhones.add(phone);
    }

    public static synchronized void moReceived(String fromPhone, String text) {
        System.out.println("MO SMS from " + fromPhone + " to " + MO_NUMBER + ": " + text);
        moInbox.computeIfAbsent(fromPhone, k -> new HashSet<>()).add(String.valueOf(text).trim().toUpperCase());
    }

    public static synchronized void setSmsDailyLimit(int n) {
        smsLimit = n;
    }

    public static synchronized void setRealNameRequired(boolean required) {
        realNameRequired = required;
    }

    public static synchronized void setUpgradeRelogin(boolean relogin) {
        upgradeRelogin = relogin;
    }

    public static synchronized void setNoAdSection() {
        noAdSection = true;
    }

    public static synchronized void setGuestMinutes(int minutes) {
        guestMinutes = minutes;
    }

    public static synchronized void setClock(Clock c) {
        clock = c;
    }

    public static synchronized void addNotice(String title, String content) {
        notices.add(map("noticeId", "N" + (notices.size() + 1), "title", title, "content", content));
    }

    public static synchronized String lastCode(String phone) {
        return lastCodes.get(phone);
    }

    public static synchronized boolean markPaid(String orderId) {
        for (Map<String, Object> o : orders.values()) {
            if (o.get("orderId").equals(orderId)) {
                o.put("payStatus", "paid");
                return true;
            }
        }
        return false;
    }

    public static synchronized Map<String, Object> order(String gameOrder) {
        return orders.containsKey(gameOrder) ? new LinkedHashMap<>(orders.get(gameOrder)) : null;
    }

    public static synchronized Map<String, Object> user(String account) {
        User u = find(account);
        if (u == null) return null;
        Map<String, Object> m = userData(u);
        m.putAll(map("realName", u.realName, "idNo", u.idNo, "pwd", u.pwd, "banned", u.banned));
        return m;
    }

    public static synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }
}
