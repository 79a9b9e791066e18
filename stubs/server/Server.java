// Stand-in for the garnoro app's server, which is not available: a small working server written from
// the app's own callers (Func.sendData forms, /admin/ file downloads, Signin's https upload and
// MainService's crash report). State lives in memory, seeded from data.txt beside this file.
// Start from the project root: java stubs/server/Server.java [key=value ...]
// Options (argument key=value or system property stub.key): sell_enable (1), http (80), https (443),
// keystore (target/stub-key.jks), data (stubs/server/data.txt), files (stubs/server/files).
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.time.LocalDateTime;
import java.util.*;
import java.util.concurrent.Executors;
import javax.net.ssl.*;

public class Server {
    static String[] args;
    static final SecureRandom rnd = new SecureRandom();

    static class Acc { int id, kind, credit, pKind; double lat, lon; Set<Integer> sent = new HashSet<>();
        String pc, mobile = "", name = "", address = "", melli = "", work = "", univ = "", skills = "", image = "user.png",
               univImage = "", melliImage = "", start = "", pMobile = "", pName = "", pCode = ""; }
    static class Sub { int id, parent, sort, use; String title, image, des; }
    static class News { int id, kind, sort; String note, des, d1, small; }
    static class Msg { int id; String des, cdate, image; }
    static class Basket { int id, user, worker, status, price, code, hour, week; double lat, lon;
        String subs, cdate, des, address, cancelDes = "", cancelDate = "", doneDate; }
    static class Bid { int id, user, basket, status, price; String cdate, cancelDes = "", cancelDate = ""; }

    static final List<Acc> accs = new ArrayList<>();
    static final Map<Integer, Sub> subs = new LinkedHashMap<>();
    static final List<News> news = new ArrayList<>();
    static final List<Msg> msgs = new ArrayList<>();
    static final List<Basket> baskets = new ArrayList<>();
    static final List<Bid> bids = new ArrayList<>();
    static final Map<String, byte[]> uploads = new HashMap<>();
    static int basketSeq, bidSeq, uploadSeq;

    static String opt(String key, String def) {
        for (String a : args) if (a.startsWith(key + "=")) return a.substring(key.length() + 1);
        return System.getProperty("stub." + key, def);
    }

    public static void main(String[] a) throws Exception {
        args = a;
        System.setProperty("sun.net.httpserver.nodelay", "true");
        load(opt("data", "stubs/server/data.txt"));
        HttpHandler h = Server::handle;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt("http", "80"))), 0);
        http.createContext("/", h);
        http.setExecutor(Executors.newCachedThreadPool());
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(opt("https", "443"))), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls(opt("keystore", "target/stub-key.jks"))));
        https.createContext("/", h);
        https.setExecutor(Executors.newCachedThreadPool());
        http.start();
        https.start();
        out("stub server ready (http " + http.getAddress().getPort() + ", https " + https.getAddress().getPort()
                + ", sell_enable " + opt("sell_enable", "1") + ")");
    }

    static synchronized void out(String s) { System.out.println(s); System.out.flush(); }

    static SSLContext tls(String path) throws Exception {
        File f = new File(path);
        if (!f.exists()) {
            if (f.getAbsoluteFile().getParentFile() != null) f.getAbsoluteFile().getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                    "-alias", "stub", "-keystore", path, "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit",
                    "-dname", "CN=localhost", "-validity", "3650", "-ext", "SAN=dns:www.app-server.example,dns:www.news-server.example,"
                    + "dns:www.news-host.example,dns:www.shopapp.example,dns:www.debug-host.example,dns:localhost")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(f)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext c = SSLContext.getInstance("TLS");
        c.init(kmf.getKeyManagers(), null, null);
        return c;
    }

    // Seed file: the same '~' records the app reads (see data.txt); '#' starts a comment line.
    static void load(String path) throws IOException {
        for (String l : Files.readAllLines(Path.of(path), StandardCharsets.UTF_8)) {
            String[] r = l.split("~", -1);
            if (l.isBlank() || l.startsWith("#")) continue;
            if (r[0].equals("sublist")) { Sub s = new Sub(); s.parent = i(r[1]); s.title = r[2]; s.sort = i(r[3]); s.image = r[4];
                s.des = r[5]; s.use = i(r[6]); s.id = i(r[7]); subs.put(s.id, s); }
            if (r[0].equals("news")) { News n = new News(); n.note = r[1]; n.des = r[2]; n.d1 = r[3]; n.small = r[4];
                n.sort = i(r[5]); n.kind = i(r[6]); n.id = i(r[7]); news.add(n); }
            if (r[0].equals("message")) { Msg m = new Msg(); m.des = r[1]; m.cdate = r[2].isEmpty() ? date(0, true) : r[2];
                m.image = r[3]; m.id = i(r[4]); msgs.add(m); }
        }
        news.sort(Comparator.comparingInt(n -> n.sort));
    }

    static int i(String s) { return Integer.parseInt(s.trim()); }
    static double d(String s) { try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; } }

    // Persian (Jalali) date of today plus some days: "1403/05/12", with time "1403/05/12 14:30".
    static String date(int plusDays, boolean time) {
        LocalDateTime t = LocalDateTime.now().plusDays(plusDays);
        int gy = t.getYear(), gm = t.getMonthValue(), gd = t.getDayOfMonth();
        int[] gdm = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};
        int gy2 = gm > 2 ? gy + 1 : gy;
        int days = 355666 + 365 * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + gd + gdm[gm - 1];
        int jy = -1595 + 33 * (days / 12053); days %= 12053;
        jy += 4 * (days / 1461); days %= 1461;
        if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365; }
        int jm = days < 186 ? 1 + days / 31 : 7 + (days - 186) / 30, jd = days < 186 ? 1 + days % 31 : 1 + (days - 186) % 30;
        String s = String.format("%04d/%02d/%02d", jy, jm, jd);
        return time ? s + String.format(" %02d:%02d", t.getHour(), t.getMinute()) : s;
    }

    // One reply record: fields joined by '~', line breaks sent as '::', a '~' inside a field made '-'.
    static String rec(Object... f) {
        StringJoiner j = new StringJoiner("~");
        for (Object o : f) j.add(String.valueOf(o).replace("\r\n", "::").replace('\r', '\n').replace("\n", "::").replace("~", "-"));
        return j.toString();
    }

    static String lines(List<String> l) { return l.isEmpty() ? "none" : String.join("\n", l); }

    static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int e = kv.indexOf('=');
            m.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
                    e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    static void handle(HttpExchange x) throws IOException {
        int code = 200; byte[] reply; String type = "text/plain; charset=utf-8";
        try {
            String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
            byte[] body = x.getRequestBody().readAllBytes();
            Map<String, String> q = form(x.getRequestURI().getRawQuery());
            if (method.equals("GET") && path.startsWith("/admin/") && path.split("/").length == 4) {
                String[] p = path.split("/");
                byte[] b;
                synchronized (Server.class) { b = uploads.get(p[2] + "/" + p[3]); }
                File f = new File(opt("files", "stubs/server/files"), p[2] + "/" + p[3]);
                if (b == null && p[2].matches("[a-z_]+") && !p[3].startsWith(".") && f.isFile()) b = Files.readAllBytes(f.toPath());
                if (b == null) { code = 404; reply = "not found".getBytes(); }
                else { reply = b; type = p[3].endsWith(".png") ? "image/png" : "image/jpeg"; }
            } else if (method.equals("POST") && path.startsWith("/admin/server.php") && "upload".equals(q.get("action"))) {
                reply = upload(q, x.getRequestHeaders().getFirst("Content-Type"), body).getBytes(StandardCharsets.UTF_8);
            } else if (method.equals("POST") && path.startsWith("/admin/server.php")) {
                Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
                q.forEach(p::putIfAbsent);
                reply = act(p).getBytes(StandardCharsets.UTF_8);
            } else if (method.equals("POST") && path.equals("/debug.php")) {
                Map<String, String> p = form(new String(body, StandardCharsets.UTF_8));
                out("DEBUG REPORT (" + p.get("title") + ", password_code " + p.get("password_code") + "):\n" + p.get("description"));
                reply = "ok".getBytes();
            } else { code = 404; reply = "not found".getBytes(); }
        } catch (Exception e) {
            out("error: " + e); code = 500; reply = "error".getBytes();
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        try (OutputStream o = x.getResponseBody()) { o.write(reply); }
    }

    static Acc acc(String pc) {
        if (pc == null || pc.isEmpty()) return null;
        for (Acc a : accs) if (a.pc.equals(pc)) return a;
        return null;
    }
    static Acc accId(int id) { for (Acc a : accs) if (a.id == id) return a; return null; }
    static Basket basket(String id) { for (Basket b : baskets) if (String.valueOf(b.id).equals(id)) return b; return null; }
    static Bid bid(String id) { for (Bid b : bids) if (String.valueOf(b.id).equals(id)) return b; return null; }
    static String digits(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : (s == null ? "" : s.trim()).toCharArray())
            b.append(c >= '۰' && c <= '۹' ? (char) ('0' + c - '۰') : c >= '٠' && c <= '٩' ? (char) ('0' + c - '٠') : c);
        return b.toString();
    }

    static synchronized String act(Map<String, String> p) {
        String action = p.getOrDefault("action", ""), pc = p.get("password_code");
        Acc a = acc(pc);
        String r = act(action, p, a);
        out("> " + action + (a != null ? " user " + a.id : "") + " -> " + r.split("\n")[0] + (r.contains("\n") ? " (+" + (r.split("\n").length - 1) + " lines)" : ""));
        return r;
    }

    static String act(String action, Map<String, String> p, Acc a) {
        switch (action) {
            case "signup": {
                Acc n = new Acc();
                n.id = accs.isEmpty() ? 1 : accs.get(accs.size() - 1).id + 1;
                byte[] b = new byte[16]; rnd.nextBytes(b);
                n.pc = HexFormat.of().formatHex(b);
                n.lat = d(p.getOrDefault("latitude", "0")); n.lon = d(p.getOrDefault("longitude", "0"));
                n.start = date(0, false);
                accs.add(n);
                return rec("signup", n.pc, n.id);
            }
            case "data": {
                List<String> l = new ArrayList<>();
                l.add(rec("data", opt("sell_enable", "1").equals("0") ? 0 : 1, date(0, false)));
                for (Sub s : subs.values()) l.add(rec("sublist", s.parent, s.title, s.sort, s.image, s.des, s.use, s.id));
                return lines(l);
            }
            case "news": {
                List<String> l = new ArrayList<>();
                for (News n : news) if (String.valueOf(n.kind).equals(p.get("kind"))) l.add(rec("news", n.note, n.des, n.d1, n.small, n.sort, n.id));
                return lines(l);
            }
            case "view":
                for (News n : news) if (String.valueOf(n.id).equals(p.get("kindex"))) return rec("news", n.note, n.des, n.d1, n.small, n.sort, n.kind, n.id);
                return "error";
        }
        if (a == null) return "error";
        switch (action) {
            case "message": {
                List<String> l = new ArrayList<>();
                for (Msg m : msgs) if (a.sent.add(m.id)) l.add(rec("message", m.des, m.cdate, m.image, m.id));
                return lines(l);
            }
            case "set_mobile": {
                String mobile = digits(p.get("mobile"));
                if (!mobile.matches("\\d{11}")) return "invalid.mobile";
                a.pMobile = mobile; a.pName = p.getOrDefault("name", ""); a.pKind = "1".equals(p.get("kind")) ? 1 : 0;
                a.lat = d(p.getOrDefault("latitude", "0")); a.lon = d(p.getOrDefault("longitude", "0"));
                a.pCode = String.format("%04d", rnd.nextInt(10000));
                out("SMS " + mobile + " " + a.pCode);
                return "ok";
            }
            case "check_received_sms": {
                if (a.pCode.isEmpty() || !a.pCode.equals(digits(p.get("sms_code")))) return "invalid.sms_code";
                a.pCode = "";
                Acc o = null;
                for (Acc x : accs) if (x != a && x.mobile.equals(a.pMobile)) o = x;
                if (o == null) { o = a; o.mobile = a.pMobile; o.kind = a.pKind; }
                if (!a.pName.isEmpty()) o.name = a.pName; // the app keeps the name just typed
                return rec("ok", o.address, o.melli, o.work, o.univ, o.skills, o.credit, o.kind, o.pc, o.start, o.id);
            }
            case "save_data":
                a.lat = d(p.getOrDefault("latitude", "0")); a.lon = d(p.getOrDefault("longitude", "0"));
                a.name = p.getOrDefault("name", a.name); a.melli = p.getOrDefault("melli_code", a.melli);
                a.address = p.getOrDefault("address", a.address); a.work = p.getOrDefault("work", a.work);
                a.univ = p.getOrDefault("univ", a.univ); a.skills = p.getOrDefault("sublist_index", a.skills);
                return "ok";
            case "basket": {
                List<String> l = new ArrayList<>(), bl = new ArrayList<>();
                Set<Integer> users = new LinkedHashSet<>(), seen = new HashSet<>();
                for (Basket b : baskets) {
                    if (!sees(a, b)) continue;
                    seen.add(b.id); users.add(b.user);
                    l.add(rec("basket", b.subs, b.cdate, b.des, b.price, b.user, b.status, b.code, b.worker, b.hour, b.week,
                            b.address, b.lat, b.lon, b.cancelDes, b.cancelDate, b.doneDate, b.id));
                }
                for (Bid b : bids) if (seen.contains(b.basket)) {
                    users.add(b.user);
                    bl.add(rec("bid", b.id, b.cdate, b.price, b.cancelDes, b.cancelDate, b.status, b.user, b.basket));
                }
                l.addAll(bl);
                for (int id : users) { Acc u = accId(id); l.add(rec("user", u.image, u.name, u.mobile, u.univ, u.work, u.id)); }
                return lines(l);
            }
            case "add_basket": {
                String s = p.getOrDefault("sublist_index", "");
                if (!s.matches("\\d+(,\\d+)*")) return "error";
                for (String id : s.split(",")) if (!subs.containsKey(i(id))) return "error";
                Basket b = new Basket();
                b.id = ++basketSeq; b.user = a.id; b.subs = s; b.cdate = date(0, true);
                b.des = p.getOrDefault("description", ""); b.address = p.getOrDefault("address", "");
                try { b.hour = i(p.get("hour")); b.week = i(p.get("week")); } catch (Exception e) { return "error"; }
                b.lat = d(p.getOrDefault("latitude", "0")); b.lon = d(p.getOrDefault("longitude", "0"));
                b.code = 10000 + rnd.nextInt(90000); b.doneDate = date(b.week, false);
                baskets.add(b);
                Set<Integer> services = new HashSet<>();
                for (String id : s.split(",")) services.add(subs.get(i(id)).parent);
                for (int id : services) if (subs.containsKey(id)) subs.get(id).use++;
                return rec("ok", b.cdate, b.doneDate, b.id);
            }
            case "bid": {
                Basket b = basket(p.get("basket_index"));
                int price;
                try { price = i(digits(p.get("price"))); } catch (Exception e) { return "error"; }
                if (b == null || a.kind != 1 || b.status != 0 || b.user == a.id || price < 0) return "error";
                bids.removeIf(x -> x.basket == b.id && x.user == a.id);
                Bid n = new Bid();
                n.id = ++bidSeq; n.user = a.id; n.basket = b.id; n.price = price; n.cdate = date(0, true);
                bids.add(n);
                return rec("ok", n.cdate, n.id);
            }
            case "cancel_bid": {
                Bid b = bid(p.get("bid_index"));
                if (b == null || b.user != a.id || b.status != 0) return "error";
                b.status = 2; b.cancelDate = date(0, true); b.cancelDes = p.getOrDefault("cancel_description", "");
                return rec("ok", b.cancelDate);
            }
            case "cancel_basket": {
                Basket b = basket(p.get("basket_index"));
                if (b == null || b.user != a.id || b.status > 1) return "error";
                b.status = 3; b.cancelDate = date(0, true); b.cancelDes = p.getOrDefault("cancel_description", "");
                return rec("ok", b.cancelDate);
            }
            case "choose": {
                Bid c = bid(p.get("bid_index"));
                Basket b = c == null ? null : basket(String.valueOf(c.basket));
                if (b == null || b.user != a.id || b.status != 0 || c.status != 0) return "error";
                b.status = 1; b.worker = c.user; b.price = c.price;
                for (Bid x : bids) if (x.basket == b.id) x.status = x == c ? 1 : 2;
                return "ok";
            }
            case "end_basket": {
                Basket b = basket(p.get("basket_index"));
                if (b == null || b.user != a.id || b.status != 1) return "error";
                b.status = 2;
                return "ok";
            }
        }
        return "error";
    }

    // A customer sees his own baskets; a worker also sees those he works on or bid on (his statistics
    // count his bids) and open baskets that need one of his skills (an option, or its service or top).
    static boolean sees(Acc a, Basket b) {
        if (b.user == a.id || b.worker == a.id) return true;
        for (Bid x : bids) if (x.basket == b.id && x.user == a.id) return true;
        if (a.kind != 1 || b.status != 0) return false;
        Set<String> skills = new HashSet<>(Arrays.asList(a.skills.split(",")));
        for (String id : b.subs.split(","))
            for (Sub s = subs.get(i(id)); s != null; s = subs.get(s.parent)) if (skills.contains(String.valueOf(s.id))) return true;
        return false;
    }

    // Signin's upload: multipart/form-data with one file part; kind image becomes the user's image.
    static synchronized String upload(Map<String, String> q, String type, byte[] body) {
        Acc a = acc(q.get("password_code"));
        String kind = q.getOrDefault("kind", "");
        int bi = type == null ? -1 : type.indexOf("boundary=");
        if (a == null || bi < 0 || !kind.matches("image|univ_image|melli_card_image")) return "error";
        byte[] bound = ("--" + type.substring(bi + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = find(body, bound, 0), head = start < 0 ? -1 : find(body, "\r\n\r\n".getBytes(), start);
        int end = head < 0 ? -1 : find(body, ("\r\n" + new String(bound, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), head + 4);
        if (end < 0) return "error";
        String headers = new String(body, start, head - start, StandardCharsets.UTF_8).toLowerCase();
        String name = kind + "_" + a.id + "_" + (++uploadSeq) + (headers.contains(".png") ? ".png" : ".jpg");
        uploads.put("user/" + name, Arrays.copyOfRange(body, head + 4, end));
        if (kind.equals("image")) a.image = name; else if (kind.equals("univ_image")) a.univImage = name; else a.melliImage = name;
        out("> upload " + kind + " user " + a.id + " -> /admin/user/" + name + " (" + (end - head - 4) + " bytes)");
        return "ok";
    }

    static int find(byte[] h, byte[] n, int from) {
        outer:
        for (int i = Math.max(0, from); i <= h.length - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (h[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }
}
