/*
 * An HTTP handler that dispatches by path: a POST to the base path is decoded by answer, /file
 * returns a stored task's bytes (after checking play_code when given), and /signin sets signedIn.
 * answer passes each request node to run, or gives code 2 when signed out, and chains the result
 * nodes in order; when signed in it first drops expired finished tasks and then appends the whole
 * task list. Each added Task fetches its URL on its own thread and stops reading once it is
 * removed from the list.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

// 替身 (stand-in): 代替厂商的网盘服务器, 仅供本机运行与测试 (Java SE). 在设置 Netdisk-Url 的地址上
// 收 POST 的请求 ("UCLX" 头 + StringUtil.encode 的 NodeCodec 树, 格式见 Store), 按同样的格式回答;
// 真的用 HTTP 下载所请求的地址, 文件留在内存, 报告各任务的状态与进度, 在 地址/file?id= 上送回文件
// (带 play_code 时先核对), 改名, 删除. 地址/signin 为登录.
// 结果码: 0 成功, 1 不认识的请求, 2 未登录, 3 没有这个任务, 4 空间已满, 5 任务太多, 6 名字已有, 7 太忙.
// 用法: java -cp 类路径 unnamed.NetdiskServer [run.jad]
public final class NetdiskServer implements HttpHandler {
    public static volatile boolean signedIn = true;
    static final int KEEP = 7 * 24 * 3600; // 限期保留的秒数
    static int maxTasks = 50;
    static int maxFetches = 8;
    static long quota = 256L << 20;

    private final String base;
    private final String path;
    private final HttpServer server;
    private final List<Task> tasks = new CopyOnWriteArrayList<Task>(); // 新的在前
    private final Map<String, Task> files = new HashMap<String, Task>(); // 服务器ID -> 任务与文件
    private int seq;

    public NetdiskServer(String url) throws IOException {
        URL u = new URL(url);
        base = url;
        path = u.getPath();
        server = HttpServer.create(new InetSocketAddress(u.getHost(), u.getPort()), 0);
        server.createContext(path, this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Paths.get(args.length > 0 ? args[0] : "run.jad"))) {
            if (line.startsWith("Netdisk-Url:")) {
                new NetdiskServer(line.substring(12).trim());
            }
        }
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange x) throws IOException {
        String p = x.getRequestURI().getPath();
        String q = x.getRequestURI().getRawQuery();
        byte[] out = new byte[0];
        int status = 404;
        if (p.equals(path) && "POST".equals(x.getRequestMethod())) {
            out = answer(StringUtil.readAll(x.getRequestBody(), -1, 4096));
            status = 200;
        } else if (p.equals(path + "/file")) {
            Task t = files.get(param(q, "id"));
            String code = param(q, "play_code");
            if (t != null && t.data != null) {
                status = code == null || code.equals(new String(StringUtil.toHex(StringUtil.encode(
                        StringUtil.toBytes(fileUrl(t)))))) ? 200 : 403;
                out = status == 200 ? t.data : out;
            }
        } else if (p.equals(path + "/signin")) {
            signedIn = true;
            status = 200;
            out = "signed in".getBytes();
        }
        x.getResponseHeaders().set("Content-Type", "application/octet-stream");
        x.sendResponseHeaders(status, out.length > 0 ? out.length : -1);
        x.getResponseBody().write(out);
        x.close();
    }

    private static String param(String q, String key) {
        for (String s : q == null ? new String[0] : q.split("&")) {
            if (s.startsWith(key + "=")) {
                return s.substring(key.length() + 1);
            }
        }
        return null;
    }

    private String fileUrl(Task t) {
        return base + "/file?id=" + t.id;
    }

    private synchronized byte[] answer(byte[] body) throws IOException {
        byte[] rest = Arrays.copyOfRange(body, 16, body.length);
        int h = StringUtil.headerLength(rest);
        ResultNode req = new ResultNode();
        NodeCodec.read(new DataInputStream(new ByteArrayInputStream(rest, h == 10 ? 8 : 2, rest.length - h)), req);
        ResultNode results = null;
        ResultNode last = null;
        for (ResultNode r = NodeCodec.child(req, 0); r != null && r.type == 0; r = r.next) {
            int code = signedIn ? run(r) : 2;
            ResultNode res = NodeCodec.group(new Object[]{null, code, NodeCodec.child(r, 0).value,
                    code == 2 ? StringUtil.toBytes(base + "/signin") : null});
            if (last == null) {
                results = res;
            } else {
                last.next = res;
            }
            last = res;
        }
        ResultNode list = null;
        if (signedIn) {
            Predicate<Task> expired = t -> t.expiry == 1 && t.state == 0 && keepLeft(t) <= 0;
            tasks.removeIf(expired);
            files.values().removeIf(expired);
            ResultNode entries = null;
            for (int i = tasks.size() - 1; i >= 0; i--) {
                ResultNode e = entry(tasks.get(i));
                e.next = entries;
                entries = e;
            }
            list = NodeCodec.group(new Object[]{entries, null, null, null});
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        NodeCodec.write(new DataOutputStream(b), NodeCodec.group(new Object[]{list, results}));
        return StringUtil.concat(Arrays.copyOf("UCLX\2\1".getBytes(), 16), StringUtil.encode(b.toByteArray()));
    }

    // 执行一个请求 {0 序号, 1 类型, 2.. 参数}, 得结果码
    private int run(ResultNode r) {
        int kind = (Integer) NodeCodec.child(r, 1).value;
        if (kind == 1) {
            return 0;
        }
        if (kind == 2) {
            if (tasks.size() >= maxTasks) {
                return 5;
            }
            if (files.values().stream().mapToLong(t -> t.data == null ? 0 : t.data.length).sum() >= quota) {
                return 4;
            }
            if (tasks.stream().filter(t -> t.state == 1 || t.state == 2).count() >= maxFetches) {
                return 7;
            }
            Task t = new Task(String.valueOf(++seq), (byte[]) NodeCodec.child(r, 2).value,
                    (byte[]) NodeCodec.child(r, 3).value, (byte[]) NodeCodec.child(r, 4).value,
                    (byte[]) NodeCodec.child(r, 5).value, (Integer) NodeCodec.child(r, 8).value);
            tasks.add(0, t);
            files.put(t.id, t);
            t.start();
            return 0;
        }
        Task t = files.get(NodeCodec.child(r, 2).value);
        if (t == null || !tasks.contains(t)) {
            return 3;
        }
        if (kind == 3 || kind == 4) {
            tasks.remove(t);
            if (kind == 4 || (Integer) NodeCodec.child(r, 3).value == 1) {
                files.remove(t.id);
            }
        } else if (kind == 5) {
            if (t.state == 3) {
                t.start();
            }
        } else if (kind == 6) {
            byte[] name = (byte[]) NodeCodec.child(r, 3).value;
            for (Task o : tasks) {
                if (o != t && Arrays.equals(o.name, name)) {
                    return 6;
                }
            }
            t.name = name;
        } else {
            return 1;
        }
        return 0;
    }

    private static int keepLeft(Task t) {
        return t.expiry == 1 ? (int) (KEEP - (System.currentTimeMillis() - t.done) / 1000) : 0;
    }

    // 列表条目: {0 ID, 1 状态, 2 错误, 3 状态文字, 4 地址, 5 信息, 6 来源, 7 名字, 8 大小, 9 创建时间,
    // 10 剩余秒数, 11 保留期, 12 进度 (完成后为保留的秒数), 15 已取得的字节}
    private ResultNode entry(Task t) {
        long spent = System.currentTimeMillis() - t.begun;
        int left = t.got > 0 && t.size > 0 ? (int) ((t.size - t.got) * spent / t.got / 1000) : 0;
        return NodeCodec.group(new Object[]{t.id, t.state, t.error, null, StringUtil.toBytes(fileUrl(t)), t.info,
                t.referer, t.name, t.size, (int) (t.created / 1000), left, t.expiry,
                t.state == 0 ? keepLeft(t) : t.size > 0 ? (int) (t.got * 100 / t.size) : 0, null, null,
                String.valueOf(t.got)});
    }

    // 网盘任务, 状态: 0 完成, 1 排队, 2 下载中, 3 失败 (错误 1 网络, 2 对方拒绝)
    private final class Task implements Runnable {
        final String id;
        final byte[] url;
        final byte[] info;
        final byte[] referer;
        final int expiry;
        final long created = System.currentTimeMillis();
        volatile byte[] name;
        volatile byte[] data;
        volatile int state;
        volatile int error;
        volatile int size;
        volatile long got;
        volatile long begun;
        volatile long done;

        Task(String id, byte[] url, byte[] info, byte[] referer, byte[] name, int expiry) {
            this.id = id;
            this.url = url;
            this.info = info;
            this.referer = referer;
            String u = new String(url);
            this.name = name.length > 0 ? name : u.substring(u.lastIndexOf('/') + 1).getBytes();
            this.expiry = expiry;
        }

        void start() {
            state = 1;
            error = 0;
            got = 0;
            new Thread(this).start();
        }

        public void run() {
            try {
                begun = System.currentTimeMillis();
                HttpURLConnection c = (HttpURLConnection) new URL(new String(url, "UTF-8")).openConnection();
                if (referer.length > 0) {
                    c.setRequestProperty("Referer", new String(referer, "UTF-8"));
                }
                state = 2;
                if (c.getResponseCode() != 200) {
                    error = 2;
                    state = 3;
                    return;
                }
                size = c.getContentLength();
                InputStream in = c.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0 && tasks.contains(this); got += n) {
                    out.write(b, 0, n);
                }
                in.close();
                data = out.toByteArray();
                size = data.length;
                done = System.currentTimeMillis();
                state = 0;
            } catch (IOException e) {
                error = 1;
                state = 3;
            }
        }
    }
}
