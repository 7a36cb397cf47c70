/*
 * Stand-in for the app's API server (it commands the bikes, so no real one is used): a plain HTTP
 * server on 127.0.0.1 with in-memory data seeded from standin/api/seed.json, answering
 * {"state","msg","data"} for every module ApiService sends. "000" ok, "001" refused with a message,
 * "503" session expired (no token it gave), "500" unknown module or server error.
 */
package standin.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final HttpServer server;
    private final JSONObject seed;
    private final JSONArray outlets, groups, users, bikes, areas, coupons, messages, routes, points, acclog;
    private final List<JSONObject> feedbacks = new ArrayList<>(), orders = new ArrayList<>();
    /** deviceid of a bound bike -> id of the courier asking to borrow it. */
    private final Map<String, Integer> borrows = new HashMap<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();
    private final Set<String> cTokens = new HashSet<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1000;
    /** The point the app last asked about; bikes, areas and routes are placed around it. */
    private double lat, lng;

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/standin/api/seed.json")) {
            seed = JSON.parseObject(new String(in.readAllBytes(), UTF_8));
        }
        outlets = seed.getJSONArray("outlets");
        groups = seed.getJSONArray("groups");
        users = seed.getJSONArray("users");
        bikes = seed.getJSONArray("bikes");
        areas = seed.getJSONArray("areas");
        coupons = seed.getJSONArray("coupons");
        messages = seed.getJSONArray("messages");
        routes = seed.getJSONArray("routes");
        points = seed.getJSONArray("points");
        acclog = seed.getJSONArray("acclog");
        lat = seed.getJSONArray("center").getDoubleValue(0);
        lng = seed.getJSONArray("center").getDoubleValue(1);
        for (JSONObject u : each(users)) {
            JSONArray days = new JSONArray();
            for (Object ago : u.getJSONArray("signAgo")) days.add(day((Integer) ago));
            u.put("signins", days);
        }
        for (JSONObject b : each(bikes)) if (b.containsKey("boundAgo")) b.put("bound", day(b.getIntValue("boundAgo")));
        for (JSONArray list : new JSONArray[]{messages, points, acclog}) {
            for (JSONObject o : each(list)) o.put("ctime", day(o.getIntValue("ago")) + " 09:00:00");
        }
        for (JSONObject c : each(coupons)) {
            c.put("begintime", day(c.getIntValue("begin")) + " 00:00:00");
            c.put("outtime", day(-c.getIntValue("out")) + " 23:59:59");
        }
        for (JSONObject r : each(routes)) {
            LocalDateTime begin = LocalDateTime.parse(day(r.getIntValue("ago")) + " " + r.getString("start") + ":00", TIME);
            r.put("begintime", begin.format(TIME));
            // A route without "mins" is a trip still going: no end time yet.
            r.put("endtime", r.containsKey("mins") ? begin.plusMinutes(r.getIntValue("mins")).format(TIME) : "");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static ApiServer start(int port) throws IOException {
        ApiServer api = new ApiServer(port);
        api.server.start();
        return api;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The last SMS code "sent" to tel (also logged as [sms] tel=... code=...). */
    public String lastCode(String tel) {
        return codes.get(tel);
    }

    /** The orders made so far, rentals and payments, oldest first. */
    public List<JSONObject> orders() {
        return new ArrayList<>(orders);
    }

    /** The feedback received so far (des, img, img1, img2, from, outlet), oldest first. */
    public List<JSONObject> feedbacks() {
        return new ArrayList<>(feedbacks);
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in at " + api.baseUrl());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if ("GET".equals(ex.getRequestMethod()) && !path.equals("/open/get")) {
            byte[] file = files.get(path);
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            if (file != null) ex.getResponseBody().write(file);
            ex.close();
            return;
        }
        Object answer;
        try {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            List<String[]> parts = new ArrayList<>();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = ex.getRequestBody().readAllBytes();
            if (type.startsWith("multipart/")) multipart(body, type, p, parts);
            else p.putAll(form(new String(body, UTF_8)));
            Matcher t = Pattern.compile("token=([^;\\s]*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
            JSONObject who = t.find() ? tokens.get(t.group(1)) : null;
            String module = String.valueOf(p.get("module"));
            if (path.startsWith("/open/")) answer = open(module, p);
            else if (path.equals("/back/post") && module.equals("MUserService.loginBypwd")) answer = loginBypwd(p);
            else if (who == null || (path.equals("/back/post") != who.containsKey("password") && path.endsWith("/post"))) {
                answer = res("503", "登录已失效，请重新登录", null);
            } else if (path.equals("/upload") || path.equals("/uploadByFiles")) {
                List<String> stored = new ArrayList<>();
                for (String[] part : parts) {
                    int dot = part[0].lastIndexOf('.');
                    String name = "/files/" + p.get("folder") + "/" + (++nextId) + (dot < 0 ? "" : part[0].substring(dot));
                    files.put(name, part[1].getBytes(ISO_8859_1));
                    stored.add(name);
                }
                if (stored.isEmpty()) answer = no("请选择文件");
                else answer = ok(path.equals("/upload") ? stored.get(0) : stored);
            } else if ((path.equals("/post") || path.equals("/back/post")) && path.equals("/back/post") == module.startsWith("MUserService.")) {
                answer = module(module, p, who);
            } else {
                answer = res("500", "未知接口", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = res("500", String.valueOf(e), null);
        }
        byte[] out = JSON.toJSONString(answer, SerializerFeature.DisableCircularReferenceDetect).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object open(String module, Map<String, String> p) {
        String tel = p.get("tel");
        switch (module) {
            case "CodeService.getToken":
                String c = UUID.randomUUID().toString().replace("-", "");
                cTokens.add(c);
                return ok(c);
            case "CodeService.sendCodeByToken":
                if (!cTokens.remove(p.get("c_token"))) return no("验证失败，请重新获取验证码");
                if (tel == null || !tel.matches("1\\d{10}")) return no("请输入正确的手机号");
                int min = (int) Math.pow(10, 3 + random.nextInt(3));
                String code = String.valueOf(min + random.nextInt(9 * min));
                codes.put(tel, code);
                // No SMS goes out: the code only reaches the console and lastCode, while the
                // server this imitates texts it to tel.
                System.out.println("[sms] tel=" + tel + " code=" + code);
                return ok(null, "验证码已发送");
            case "UserService.appconfig":
                return ok(seed.getJSONObject("config"));
            case "UserService.loginBytel":
                JSONObject u = find(users, "tel", tel);
                if (codes.get(tel) == null || !codes.get(tel).equals(p.get("code"))) return no("验证码错误");
                if (u == null) return no("该手机号未登记为快递员，请联系网点");
                codes.remove(tel);
                return ok(login(u, o("id", u.get("id"), "tel", tel, "name", u.get("name"), "uname", outletOf(u).get("uname"))));
            default:
                return res("500", "未知接口", null);
        }
    }

    private Object loginBypwd(Map<String, String> p) {
        JSONObject m = find(outlets, "tel", p.get("tel"));
        if (m == null || !m.getString("password").equals(p.get("password"))) return no("账号或密码错误");
        return ok(login(m, o("id", m.get("id"), "tel", m.get("tel"), "uname", m.get("uname"))));
    }

    private JSONObject login(JSONObject who, JSONObject map) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, who);
        map.put("token", token);
        return map;
    }

    private Object module(String module, Map<String, String> p, JSONObject who) {
        boolean outlet = who.containsKey("password");
        int oid = outlet ? who.getIntValue("id") : who.getIntValue("oid");
        JSONObject bike = outlet ? null : find(bikes, "uid", who.get("id"));
        JSONObject target = outlet ? find(filter(users, "oid", oid), "id", p.get("uid")) : who;
        switch (module) {
            case "UserService.userinfo": {
                JSONObject m = o("id", who.get("id"), "tel", who.get("tel"), "name", who.get("name"), "icon", who.get("img"),
                        "score", who.get("score"), "uname", outletOf(who).get("uname"), "milleage", who.get("milleage"),
                        "cmilleage", who.get("cmilleage"), "time", who.get("time"));
                m.put("signin", who.getJSONArray("signins").contains(day(0)));
                m.put("msgcnt", unread(who));
                return ok(m);
            }
            case "MUserService.userinfo":
                return ok(o("id", who.get("id"), "tel", who.get("tel"), "uname", who.get("uname"),
                        "msgcnt", unread(who)));
            case "UserService.userstate":
                return ok(bike == null ? o("deviceid", "0", "bid", "0") : bikeRow(bike));
            case "UserService.acclog":
                return ok(bike == null ? new JSONArray() : newest(filter(acclog, "bid", bike.get("bid"))));
            case "UserService.myPoint":
                return ok(newest(mine(points, who)));
            case "UserService.setIcon":
                who.put("img", p.get("icon"));
                return ok(null);
            case "UserService.signin": {
                if (who.getJSONArray("signins").contains(day(0))) return no("今天已经签到过了");
                int point = seed.getIntValue("signinPoint");
                who.getJSONArray("signins").add(day(0));
                who.put("score", who.getIntValue("score") + point);
                points.add(o("uid", who.get("id"), "des", "签到", "point", "+" + point, "ctime", now()));
                return ok(null, "签到成功，积分+" + point);
            }
            case "UserService.feedback":
            case "MUserService.mfeedback":
                if (String.valueOf(p.get("des")).trim().isEmpty()) return no("请输入反馈内容");
                feedbacks.add(o("from", who.get("id"), "outlet", outlet, "des", p.get("des"), "img", p.get("img"),
                        "img1", p.get("img1"), "img2", p.get("img2"), "ctime", now()));
                return ok(null, "反馈成功，感谢您的反馈");
            case "UserService.pushmsg":
            case "MUserService.pushmsg": {
                List<JSONObject> list = newest(mine(messages, who));
                for (JSONObject m : list) m.put("read", true);
                return ok(list);
            }
            case "PayService.payParams":
            case "MUserService.payParams":
                return ok(seed.getJSONArray("payParams"));
            case "PayService.createPayBalance":
            case "MUserService.createPayBalance":
            case "MUserService.createPayBalanceBatch":
                return pay(p, who, oid, module.endsWith("Batch") ? p.get("bids") : p.get("bid"));
            case "UserService.myCoupon":
            case "MUserService.myCoupon": {
                JSONArray list = new JSONArray();
                for (JSONObject c : mine(coupons, who)) {
                    long lday = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(c.getString("outtime").substring(0, 10)));
                    boolean usable = "0".equals(c.getString("state")) && lday >= 0 && c.getIntValue("begin") >= 0;
                    if (usable == "0".equals(p.get("state"))) list.add(with(c, "lday", lday));
                }
                return ok(list);
            }
            case "UserService.leaderBoard":
            case "MUserService.leaderBoard": {
                // States as RankingActivity's tabs: the day's mileage, the month's hours, mileage and attendance days.
                String key = new String[]{"dmileage", "mhours", "mmileage", "days"}[Integer.parseInt(p.get("state"))];
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject u : filter(users, "oid", oid)) {
                    Object value = key.equals("days") ? u.getJSONArray("signins").stream().filter(d -> d.toString().startsWith(day(0).substring(0, 8))).count() : u.get(key);
                    rows.add(o("uid", u.get("id"), "name", u.get("name"), "icon", u.get("img"), "des",
                            groupOf(u).get("name"), "value", value));
                }
                rows.sort(Comparator.comparingDouble((JSONObject r) -> r.getDoubleValue("value")).reversed());
                for (int i = 0; i < rows.size(); i++) rows.get(i).put("row_number", i + 1);
                if (!outlet) rows.add(0, find(rows, "uid", who.get("id")));
                return ok(rows);
            }
            case "UserService.myWday":
            case "MUserService.wday": {
                if (target == null) return no("快递员不存在");
                List<String> days = new ArrayList<>();
                for (Object d : target.getJSONArray("signins")) {
                    if (d.toString().startsWith(p.get("date") + "-")) days.add(String.valueOf(Integer.parseInt(d.toString().substring(8))));
                }
                return ok(o("day", String.join(",", days)));
            }
            case "UserService.myRoute":
            case "MUserService.route": {
                JSONArray list = new JSONArray();
                for (JSONObject r : filter(routes, "uid", target == null ? -1 : target.get("id"))) {
                    list.add(o("id", r.get("id"), "begintime", r.get("begintime"), "endtime", r.get("endtime"),
                            "mileage", r.get("mileage"), "hour", r.getIntValue("mins") / 60, "minute", r.getIntValue("mins") % 60));
                }
                list.sort(Comparator.comparing((Object r) -> ((JSONObject) r).getString("begintime")).reversed());
                return ok(list);
            }
            case "UserService.routeInfo":
            case "MUserService.routeInfo": {
                JSONObject r = find(routes, "id", p.get("rid"));
                if (r == null) return no("行程不存在");
                return ok(r.getJSONArray("points").stream().map(at -> o("lat", lat(at), "lon", lng(at))).collect(Collectors.toList()));
            }
            case "BikeService.forbidArea":
            case "MUserService.forbidArea": {
                near(p);
                JSONArray list = new JSONArray();
                for (JSONObject a : each(areas)) {
                    JSONObject m = o("id", a.get("id"), "name", a.get("name"), "lat", lat(a.get("at")), "lng", lng(a.get("at")));
                    JSONArray area = new JSONArray();
                    for (Object d : a.getJSONArray("area")) {
                        JSONArray c = (JSONArray) d;
                        area.add(new JSONArray(List.of(m.getDoubleValue("lng") + c.getDoubleValue(1), m.getDoubleValue("lat") + c.getDoubleValue(0))));
                    }
                    m.put("area", area);
                    list.add(m);
                }
                return ok(list);
            }
            case "BikeService.arroundBike":
                near(p);
                return ok(each(bikes).stream().map(this::bikeRow).collect(Collectors.toList()));
            case "MUserService.arroundBike": {
                near(p);
                JSONArray list = new JSONArray();
                int using = 0, overdue = 0;
                for (JSONObject b : filter(bikes, "oid", oid)) {
                    list.add(bikeRow(b));
                    using += b.getIntValue("uid") > 0 ? 1 : 0;
                    overdue += b.getDoubleValue("money") < 0 ? 1 : 0;
                }
                return ok(o("total", o("nouse", list.size() - using, "using", using, "overdue", overdue, "count", list.size()), "list", list));
            }
            case "MUserService.searchBike": {
                for (JSONObject b : filter(bikes, "oid", oid)) {
                    if (b.getString("deviceid").contains(String.valueOf(p.get("deviceid")))) return ok(bikeRow(b));
                }
                return ok(new JSONObject());
            }
            case "BikeService.scanCode": {
                String code = String.valueOf(p.get("code"));
                for (JSONObject b : each(bikes)) {
                    if (code.equals(b.getString("deviceid")) || code.endsWith("=" + b.getString("deviceid")) || code.endsWith("/" + b.getString("deviceid"))) {
                        return ok(with(bikeRow(b), "mine", b == bike));
                    }
                }
                return no("未找到该车辆");
            }
            case "BikeService.bikeInfo":
            case "MUserService.bikeInfo": {
                JSONObject b = find(bikes, "deviceid", p.get("deviceid"));
                return b == null ? no("未找到该车辆") : ok(bikeRow(b));
            }
            case "BikeService.createOrder": {
                JSONObject b = find(bikes, "deviceid", p.get("deviceid"));
                if (b == null) return no("未找到该车辆");
                if (bike != null) return no("您已绑定车辆" + bike.getString("deviceid"));
                if (b.getIntValue("uid") > 0) return no("该车辆已被他人使用");
                bind(b, who.getIntValue("id"));
                orders.add(o("id", ++nextId, "uid", who.get("id"), "bid", b.get("bid"), "ctime", now()));
                return ok(bikeRow(b), "租车成功");
            }
            case "BikeService.requestBike": {
                JSONObject b = find(bikes, "deviceid", p.get("deviceid"));
                if (b == null) return no("未找到该车辆");
                if (b == bike) return no("这是您正在使用的车辆");
                if (b.getIntValue("uid") == 0) return no("该车辆无人使用，可直接租用");
                borrows.put(b.getString("deviceid"), who.getIntValue("id"));
                message(b.getIntValue("uid"), "借车请求", who.getString("name") + "(" + who.getString("tel") + ")请求借用您的车辆" + b.getString("deviceid"));
                return ok(null, "借车请求已发送，请等待对方同意");
            }
            case "BikeService.responBike": {
                Integer from = bike == null ? null : borrows.remove(bike.getString("deviceid"));
                if (from == null) return no("暂无借车请求");
                boolean agree = "1".equals(p.get("state")) && find(bikes, "uid", from) == null;
                // Agreeing frees the bike: the borrower, told by push, looks it up again and takes it with createOrder.
                if (agree) bind(bike, 0);
                message(from, "借车结果", "车辆" + bike.getString("deviceid") + (agree ? "的使用人已同意您的借车请求" : "的使用人未同意您的借车请求"));
                return ok(null, agree ? "已同意借车" : "已拒绝借车");
            }
            case "BikeService.opratebike":
            case "MUserService.opratebike": {
                JSONObject b = outlet ? find(bikes, "deviceid", p.get("deviceid")) : bike;
                if (b == null) return no(outlet ? "未找到该车辆" : "请先绑定车辆");
                // Only the stored open flag changes; no command reaches any bike, unlike the
                // server this imitates, which drives the bikes.
                b.put("open", String.valueOf(p.get("code")).startsWith("1"));
                return ok(null, b.getBooleanValue("open") ? "车辆已启动" : "车辆已关闭");
            }
            case "BikeService.findbike":
                // Reports the find command as sent, though nothing is sent, since no bike is
                // connected here.
                return bike == null ? no("请先绑定车辆") : ok(null, "寻车指令已发送");
            case "MUserService.cancelBind": {
                JSONObject b = find(filter(bikes, "oid", oid), "bid", p.get("bid"));
                if (b == null) return no("未找到该车辆");
                bind(b, 0);
                return ok(null, "已解除绑定");
            }
            case "MUserService.bikeList":
                return ok(filter(bikes, "oid", oid).stream().map(this::bikeRow).collect(Collectors.toList()));
            case "MUserService.groupList": {
                JSONArray list = new JSONArray();
                for (JSONObject g : filter(groups, "oid", oid)) {
                    JSONArray child = new JSONArray();
                    for (JSONObject u : filter(users, "gid", g.get("id"))) child.add(express(u));
                    list.add(o("id", g.get("id"), "name", g.get("name"), "child", child));
                }
                return ok(list);
            }
            case "MUserService.userList":
                return ok(filter(users, "oid", oid).stream().map(this::express).collect(Collectors.toList()));
            case "MUserService.addGroup":
            case "MUserService.editGroup": {
                String name = String.valueOf(p.get("name")).trim();
                if (name.isEmpty() || name.equals("null")) return no("请输入分组名称");
                if (module.endsWith("addGroup")) {
                    groups.add(o("id", ++nextId, "oid", oid, "name", name));
                    return ok(null, "添加成功");
                }
                JSONObject g = find(filter(groups, "oid", oid), "id", p.get("gid"));
                if (g == null) return no("分组不存在");
                g.put("name", name);
                return ok(null, "修改成功");
            }
            case "MUserService.addSuser":
            case "MUserService.editSuser": {
                boolean add = module.endsWith("addSuser");
                JSONObject u = add ? new JSONObject() : find(filter(users, "oid", oid), "id", p.get("uid"));
                JSONObject other = find(users, "tel", p.get("tel"));
                if (u == null) return no("快递员不存在");
                if (other != null && other != u) return no("该手机号已被登记");
                if (find(filter(groups, "oid", oid), "id", p.get("gid")) == null) return no("请选择分组");
                if (add) {
                    u.putAll(o("id", ++nextId, "oid", oid, "score", 0, "milleage", 0.0, "cmilleage", 0.0, "time", 0.0,
                            "dmileage", 0.0, "mmileage", 0.0, "mhours", 0.0, "signins", new JSONArray()));
                    users.add(u);
                }
                u.put("gid", Integer.valueOf(p.get("gid")));
                for (String k : new String[]{"tel", "name", "idcard", "jobno", "des"}) u.put(k, p.get(k));
                u.put("img", String.valueOf(p.get("img")).replace("null", ""));
                return ok(null, add ? "添加成功" : "修改成功");
            }
            default:
                return res("500", "未知接口", null);
        }
    }

    private Object pay(Map<String, String> p, JSONObject who, int oid, String bids) {
        double price;
        try {
            price = Double.parseDouble(p.get("price"));
        } catch (Exception e) {
            price = 0;
        }
        if (price <= 0) return no("请输入正确的充值金额");
        if (bids == null || bids.isEmpty()) return no("请选择充值车辆");
        for (String bid : bids.split(",")) {
            if (find(bikes, "bid", bid) == null && find(bikes, "deviceid", bid) == null) return no("未找到车辆" + bid);
        }
        String cid = p.get("cid");
        if (cid != null && !cid.isEmpty() && !cid.equals("0")) {
            JSONObject c = find(mine(coupons, who), "id", cid);
            if (c == null || !"0".equals(c.getString("state")) || price < c.getDoubleValue("condition")) return no("优惠券不可用");
        }
        String no = String.valueOf(System.currentTimeMillis()) + (++nextId);
        orders.add(o("id", no, "from", who.get("id"), "oid", oid, "bids", bids, "price", price, "cid", cid, "ptype", p.get("ptype"), "state", "0"));
        JSONObject pay = seed.getJSONObject("pay");
        if ("0".equals(p.get("ptype"))) {
            return ok("app_id=" + pay.getString("aliAppId") + "&method=alipay.trade.app.pay&out_trade_no=" + no
                    + "&total_amount=" + price * bids.split(",").length + "&sign=stand-in");
        }
        return ok(o("appid", pay.getString("wxAppId"), "partnerid", pay.getString("wxPartnerId"), "prepayid", "wx" + no,
                "noncestr", UUID.randomUUID().toString().replace("-", ""), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                "package", "Sign=WXPay", "sign", "stand-in"));
    }

    private JSONObject bikeRow(JSONObject b) {
        JSONObject u = find(users, "id", b.get("uid"));
        JSONObject m = o("bid", b.get("bid"), "deviceid", b.get("deviceid"), "did", b.get("deviceid"), "bleid", b.get("bleid"),
                "lat", lat(b.get("at")), "lon", lng(b.get("at")), "state", u == null ? "0" : "1", "bstate", u == null ? "0" : "1",
                "money", b.get("money"), "type", b.get("type"), "lastday", b.get("lastday"), "battery", b.get("battery"),
                "mileage", b.get("mileage"), "last_mileage", b.get("last_mileage"), "open", b.getBooleanValue("open"));
        if (u != null) {
            m.putAll(o("uid", u.get("id"), "name", u.get("name"), "tel", u.get("tel"),
                    "days", ChronoUnit.DAYS.between(LocalDate.parse(b.getString("bound")), LocalDate.now())));
        }
        return m;
    }

    private JSONObject express(JSONObject u) {
        return o("id", u.get("id"), "name", u.get("name"), "tel", u.get("tel"), "gid", u.get("gid"), "gname", groupOf(u).get("name"),
                "idcard", u.get("idcard"), "jobno", u.get("jobno"), "img", u.get("img"), "icon", u.get("img"), "des", u.get("des"));
    }

    private void bind(JSONObject bike, int uid) {
        bike.put("uid", uid);
        bike.put("bound", day(0));
        bike.put("open", false);
    }

    private void message(int uid, String title, String content) {
        messages.add(o("uid", uid, "title", title, "content", content, "ctime", now()));
    }

    private void near(Map<String, String> p) {
        try {
            double la = Double.parseDouble(p.get("lat")), ln = Double.parseDouble(p.get("lng"));
            lat = la;
            lng = ln;
        } catch (Exception e) {
            // "null" or no point: keep the last one
        }
    }

    private double lat(Object at) {
        // Seeded positions are offsets from the last point asked about, so every bike, area and
        // route moves with the caller instead of keeping a place of its own.
        return lat + ((JSONArray) at).getDoubleValue(0);
    }

    private double lng(Object at) {
        return lng + ((JSONArray) at).getDoubleValue(1);
    }

    private JSONObject outletOf(JSONObject u) {
        return find(outlets, "id", u.get("oid"));
    }

    private JSONObject groupOf(JSONObject u) {
        JSONObject g = find(groups, "id", u.get("gid"));
        return g == null ? new JSONObject() : g;
    }

    private long unread(JSONObject who) {
        return mine(messages, who).stream().filter(m -> !m.getBooleanValue("read")).count();
    }

    /** Entries addressed to a courier ("uid") or an outlet ("oid"). */
    private List<JSONObject> mine(JSONArray list, JSONObject who) {
        return filter(list, who.containsKey("password") ? "oid" : "uid", who.get("id"));
    }

    private static List<JSONObject> newest(List<JSONObject> list) {
        list.sort(Comparator.comparing((JSONObject o) -> o.getString("ctime")).reversed());
        return list;
    }

    private static List<JSONObject> each(List<?> list) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : list) out.add((JSONObject) o);
        return out;
    }

    private static List<JSONObject> filter(List<?> list, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : each(list)) if (value != null && String.valueOf(value).equals(o.getString(key))) out.add(o);
        return out;
    }

    private static JSONObject find(List<?> list, String key, Object value) {
        List<JSONObject> found = filter(list, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private static JSONObject with(JSONObject m, String key, Object value) {
        JSONObject copy = new JSONObject(new LinkedHashMap<>(m));
        copy.put(key, value);
        return copy;
    }

    private static JSONObject o(Object... kv) {
        JSONObject m = new JSONObject(new LinkedHashMap<>());
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static JSONObject ok(Object data) {
        return res("000", null, data);
    }

    private static JSONObject ok(Object data, String msg) {
        return res("000", msg, data);
    }

    private static JSONObject no(String msg) {
        return res("001", msg, null);
    }

    private static JSONObject res(String state, String msg, Object data) {
        return o("state", state, "msg", msg, "data", data);
    }

    private static String day(int ago) {
        return LocalDate.now().minusDays(ago).toString();
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> p = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return p;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return p;
    }

    /** Text parts go into p; file parts into files as {file name, bytes as ISO-8859-1 text}. */
    private static void multipart(byte[] body, String type, Map<String, String> p, List<String[]> files) {
        String boundary = type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String data = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (file.find()) files.add(new String[]{file.group(1), data});
            else if (name.find()) p.put(name.group(1), new String(data.getBytes(ISO_8859_1), UTF_8));
        }
    }
}
