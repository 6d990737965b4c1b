/*
 * Stand-in for the school's card service and its score-box digit service, which can't be had
 * here: a small HTTP server on 127.0.0.1.
 *  - GET /index.php?r=esapi/exam/getCardInfo&app=..&ssk=..&cardnum=N (or &shortcode=S) answers
 *    {"data":{"cardCode":"<layout JSON as a string>","extra":{}}} from the file N.json (or
 *    S.json) in the layout folder it was given, and 404 when there is none.
 *  - POST /digits with {"imgList":[{"name","img"}],"path":P} answers {"data":[{"path":P+name,
 *    "num":n}]} for each image it got. img is a 28x28 picture in StringUtils' run-length code;
 *    n is the digit 0-9 whose OpenCV Hershey rendering matches it best (a plain reader in place
 *    of the service's own, which is not rebuilt).
 * Start: java -Djava.library.path=target/native -cp <class path> cardservice.CardService DIR PORT
 */
package cardservice;

import com.milera.iasnative.utils.StringUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CardService {
    private final File layoutDir;
    private final HttpServer server;

    public CardService(File layoutDir, int port) throws IOException {
        this.layoutDir = layoutDir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", this::cardInfo);
        server.createContext("/digits", this::digits);
        server.start();
    }

    /** The base address, e.g. http://127.0.0.1:PORT, to hand in as host. */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The digit service's address, for Config.NUM_UPLOAD_HOST. */
    public String digitHost() {
        return host() + "/digits";
    }

    public void stop() {
        server.stop(0);
    }

    private void cardInfo(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String key = query.containsKey("cardnum") ? query.get("cardnum") : query.get("shortcode");
        File layout = key == null ? null : new File(layoutDir, key + ".json");
        if (!"esapi/exam/getCardInfo".equals(query.get("r")) || layout == null || !layout.isFile()) {
            send(exchange, 404, "{}");
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("cardCode", new String(Files.readAllBytes(layout.toPath()), StandardCharsets.UTF_8));
            data.put("extra", new JSONObject());
            send(exchange, 200, new JSONObject().put("data", data).toString());
        } catch (JSONException e) {
            send(exchange, 500, "{}");
        }
    }

    private void digits(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            JSONObject request = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String path = request.optString("path", "");
            JSONArray images = request.getJSONArray("imgList");
            JSONArray data = new JSONArray();
            for (int i = 0; i < images.length(); i++) {
                JSONObject image = images.getJSONObject(i);
                data.put(new JSONObject().put("path", path + image.getString("name"))
                        .put("num", readDigit(StringUtils.getStringPix(image.getString("img")))));
            }
            send(exchange, 200, new JSONObject().put("data", data).toString());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, "{}");
        }
    }

    /** The digit whose rendering overlaps the ink of the 28x28 picture best (ink is non-zero). */
    static int readDigit(int[] pixels) {
        Mat picture = new Mat(28, 28, CvType.CV_8UC1);
        byte[] bytes = new byte[784];
        for (int i = 0; i < 784; i++) {
            bytes[i] = (byte) (pixels[i] != 0 ? 255 : 0);
        }
        picture.put(0, 0, bytes);
        Mat ink = normalize(picture);
        int best = 0;
        double bestScore = -1;
        for (int digit = 0; digit <= 9; digit++) {
            Mat template = new Mat(60, 60, CvType.CV_8UC1, new Scalar(0));
            Imgproc.putText(template, String.valueOf(digit), new Point(12, 50), Imgproc.FONT_HERSHEY_SIMPLEX, 1.6, new Scalar(255), 4);
            Mat other = normalize(template);
            Mat both = new Mat();
            Mat either = new Mat();
            Core.bitwise_and(ink, other, both);
            Core.bitwise_or(ink, other, either);
            double score = Core.countNonZero(both) / (double) Math.max(1, Core.countNonZero(either));
            if (score > bestScore) {
                bestScore = score;
                best = digit;
            }
        }
        return best;
    }

    /** Crops the ink to its bounding box and scales it into a 20x20 square. */
    private static Mat normalize(Mat binary) {
        Mat points = new Mat();
        Core.findNonZero(binary, points);
        Mat out = new Mat(20, 20, CvType.CV_8UC1, new Scalar(0));
        if (points.empty()) {
            return out;
        }
        Rect box = Imgproc.boundingRect(new MatOfPoint(points));
        Imgproc.resize(binary.submat(box), out, new Size(20, 20), 0, 0, Imgproc.INTER_NEAREST);
        Imgproc.threshold(out, out, 127, 255, Imgproc.THRESH_BINARY);
        return out;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        OpenCVLoader.initDebug();
        CardService service = new CardService(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("card service on " + service.host() + ", digits on " + service.digitHost());
    }
}
