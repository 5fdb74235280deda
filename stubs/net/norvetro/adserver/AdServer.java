// Stand-in for Apricot's ad server (the real one can't be had): an in-process JDK HttpServer on
// localhost. POST /ads answers with the banners of ads.json beside this file (their data_url made
// absolute, pointing at /content/), POST /stats keeps the events it gets and answers an empty
// command list, GET /content/<name> serves the banner content (Apricot's TEST fixtures).
// It can be told to attach a command (flush_banners) to its next answer, or to answer errors.
package net.norvetro.adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServer {
    private final List<JSONObject> mAdRequests = new ArrayList<>();
    private final List<JSONObject> mEvents = new ArrayList<>();
    private final List<String> mContentRequests = new ArrayList<>();
    private final List<String> mPendingCommands = new ArrayList<>();
    private volatile boolean mAnswerErrors;
    private int mNextCommandId = 1;
    private HttpServer mServer;
    private int mPort;

    public void start(int port) throws IOException {
        mPort = port;
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } catch (JSONException e) {
                    send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    ex.close();
                }
            }
        });
        mServer.start();
    }

    public void stop() {
        if (mServer != null) mServer.stop(0);
        mServer = null;
    }

    public String url(String path) {
        return "http://localhost:" + mPort + path;
    }

    /** The next answer (to ads or stats) carries this command. */
    public synchronized void attachCommand(String name) {
        mPendingCommands.add(name);
    }

    /** Answer every POST with an "error" object. */
    public void setAnswerErrors(boolean answerErrors) {
        mAnswerErrors = answerErrors;
    }

    public synchronized List<JSONObject> getAdRequests() {
        return new ArrayList<>(mAdRequests);
    }

    public synchronized List<JSONObject> getEvents() {
        return new ArrayList<>(mEvents);
    }

    public synchronized List<String> getContentRequests() {
        return new ArrayList<>(mContentRequests);
    }

    private void serve(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/content/")) {
            String name = path.substring("/content/".length());
            InputStream is = AdServer.class.getResourceAsStream("/net/norvetro/test/" + name);
            synchronized (this) {
                mContentRequests.add(name);
            }
            if (is == null) {
                send(ex, 404, new byte[0]);
            } else {
                send(ex, 200, readAll(is));
            }
            return;
        }
        String form = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        JSONObject request = new JSONObject(URLDecoder.decode(form.substring(form.indexOf('=') + 1), "UTF-8"));
        JSONObject answer = new JSONObject();
        synchronized (this) {
            if (mAnswerErrors) {
                answer.put("error", new JSONObject().put("code", 503).put("message", "Service unavailable"));
            } else if (path.equals("/ads")) {
                mAdRequests.add(request);
                answer.put("banners", banners());
            } else if (path.equals("/stats")) {
                JSONArray events = request.getJSONArray("events");
                for (int i = 0; i < events.length(); i++) mEvents.add(events.getJSONObject(i));
            } else {
                send(ex, 404, new byte[0]);
                return;
            }
            JSONArray commands = new JSONArray();
            if (!mAnswerErrors) {
                for (String name : mPendingCommands) commands.put(new JSONObject().put("id", mNextCommandId++).put("name", name));
                mPendingCommands.clear();
            }
            answer.put("commands", commands);
        }
        send(ex, 200, answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONArray banners() throws IOException, JSONException {
        JSONArray banners = new JSONObject(new String(readAll(AdServer.class.getResourceAsStream("ads.json")),
                StandardCharsets.UTF_8)).getJSONArray("banners");
        for (int i = 0; i < banners.length(); i++) {
            for (String content : new String[] {"content", "expanded_content"}) {
                JSONObject c = banners.getJSONObject(i).optJSONObject(content);
                for (String orientation : new String[] {"portrait", "landscape"}) {
                    JSONObject o = c == null ? null : c.optJSONObject(orientation);
                    if (o != null) o.put("data_url", url("/content/" + o.getString("data_url")));
                }
            }
        }
        return banners;
    }

    private static byte[] readAll(InputStream is) throws IOException {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            return bos.toByteArray();
        } finally {
            is.close();
        }
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }
}
