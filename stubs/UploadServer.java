/*
 * An HTTP handler that reads the whole request body and sends requests with a seq parameter to
 * chunk and all others to form. chunk keeps one {file, next seq} entry per sn:session: seq 0 must
 * start with the boundary, its header gives the file name and the file is emptied, later chunks
 * must carry the expected seq or get 1, and on end=1 the trailing boundary is cut off. form
 * answers each field, turning upload references into file name and size; both are synchronized
 * because they share the uploads map.
 */
package unnamed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

// 替身 (stand-in): 代替厂商的上传服务器, 仅供本机运行与测试 (Java SE).
// 分块上传: POST 路径?sn=&session=&boundary=&seq=&end= , 块体为
//   首块: \r\n边界\r\n + 2 字节长度 (含自身) + {字节 个数, (UTF 名, UTF 值)...} + 数据; 末块 (end=1) 以 \r\n边界\r\n 结尾.
// 去掉这些框架, 按 filename 写入文件夹; 应答头 upload_rst: 0 接受, 1 顺序不对, 2 框架不对.
// 不带 seq 的 POST 为表单: 应答各字段, 值 file|upload://sn:session:0 换成所上传的文件名与大小.
// 用法: java -cp 类路径 unnamed.UploadServer 端口 文件夹
public final class UploadServer implements HttpHandler {
    private final File folder;
    private final Map<String, Object[]> uploads = new HashMap<String, Object[]>(); // sn:session -> {文件, 下一个 seq}

    private UploadServer(File folder) {
        this.folder = folder;
    }

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new UploadServer(folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
    }

    public void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            body.write(b, 0, n);
        }
        Map<String, String> query = parse(ex.getRequestURI().getRawQuery());
        int rst = 0;
        String answer = "";
        if (query.containsKey("seq")) {
            rst = chunk(query, body.toByteArray());
        } else {
            answer = form(parse(body.toString("UTF-8")));
        }
        byte[] out = answer.getBytes("UTF-8");
        ex.getResponseHeaders().set("upload_rst", String.valueOf(rst));
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized int chunk(Map<String, String> q, byte[] body) throws IOException {
        String id = q.get("sn") + ":" + q.get("session");
        byte[] mark = ("\r\n" + q.get("boundary") + "\r\n").getBytes("ISO-8859-1");
        int seq = Integer.parseInt(q.get("seq"));
        Object[] up = uploads.get(id);
        int from = 0;
        int to = body.length;
        if (seq == 0) {
            if (!matches(body, mark, 0)) {
                return 2;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(body, mark.length, to));
            from = mark.length + in.readUnsignedShort();
            String name = "upload";
            for (int i = in.readByte(); i > 0; i--) {
                String key = in.readUTF();
                String value = in.readUTF();
                name = key.equals("filename") ? new File(value).getName() : name;
            }
            up = new Object[]{new File(folder, name), 0};
            new FileOutputStream((File) up[0]).close();
            uploads.put(id, up);
        } else if (up == null || seq != (Integer) up[1]) {
            return 1;
        }
        if ("1".equals(q.get("end"))) {
            to -= mark.length;
            if (to < from || !matches(body, mark, to)) {
                return 2;
            }
        }
        OutputStream out = new FileOutputStream((File) up[0], true);
        out.write(body, from, to - from);
        out.close();
        up[1] = seq + 1;
        return 0;
    }

    private static boolean matches(byte[] body, byte[] mark, int at) {
        for (int i = 0; i < mark.length; i++) {
            if (at + i >= body.length || body[at + i] != mark[i]) {
                return false;
            }
        }
        return true;
    }

    private synchronized String form(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> f : fields.entrySet()) {
            String v = f.getValue();
            if (v.startsWith("file|upload://")) {
                String[] p = v.substring("file|upload://".length()).split(":");
                Object[] up = uploads.get(p[0] + ":" + p[1]);
                File file = up == null ? null : (File) up[0];
                v = file == null ? "(no file)" : file.getName() + " " + file.length() + "B";
            }
            sb.append(f.getKey()).append(": ").append(v).append('\n');
        }
        return sb.toString();
    }

    private static Map<String, String> parse(String s) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }
}
