// Replacement for Twilio Programmable Chat: a client of the API server's plain-JSON chat backend under /twilio/
// (found from the system property api.base.url without its api/v1/); requests run on background threads,
// callbacks on the main thread. A request that cannot reach the backend reports DISCONNECTED, the next answer CONNECTED.
package com.twilio.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class ChatClient {
    public enum SynchronizationStatus { STARTED, CHANNELS_COMPLETED, COMPLETED, FAILED }

    public enum ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, DENIED, FATAL_ERROR }

    final String token;
    final Handler main = new Handler(Looper.getMainLooper());
    private final Channels channels = new Channels(this);
    private volatile boolean shutdown, offline;
    private ChatClientListener listener;

    private ChatClient(String token) {
        this.token = token;
    }

    /** Nothing to fetch: the token is checked by the backend on each request. Then reports the sync as completed. */
    public static void create(Context context, String accessToken, Properties properties, final CallbackListener<ChatClient> listener) {
        // The context and properties are not used. Only a null or empty token fails here, with
        // code 401, and any other token is accepted until a backend request rejects it.
        final ChatClient client = new ChatClient(accessToken);
        client.main.post(() -> {
            if (accessToken == null || accessToken.isEmpty()) {
                listener.onError(new ErrorInfo(401, "no access token"));
                return;
            }
            listener.onSuccess(client);
            client.main.post(() -> {
                // Only COMPLETED is ever reported, posted after onSuccess so that a listener set
                // there hears it. Twilio's client also reports STARTED and CHANNELS_COMPLETED.
                if (client.listener != null && !client.shutdown)
                    client.listener.onClientSynchronization(SynchronizationStatus.COMPLETED);
            });
        });
    }

    public void setListener(ChatClientListener listener) {
        this.listener = listener;
    }

    public Channels getChannels() {
        return channels;
    }

    public void shutdown() {
        shutdown = true;
        for (Channel channel : channels.fetched.values()) channel.removeAllListeners();
        channels.fetched.clear();
        listener = null;
    }

    interface Request<T> {
        T run() throws Exception;
    }

    /** Runs the request on a background thread and hands its result or error to the listener on the main thread. */
    <T> void async(final Request<T> request, final CallbackListener<T> listener) {
        new Thread(() -> {
            T result = null;
            ErrorInfo error = null;
            try {
                result = request.run();
            } catch (HttpError e) {
                error = new ErrorInfo(e.status, e.getMessage());
            } catch (Exception e) {
                error = new ErrorInfo(-1, String.valueOf(e));
            }
            final T value = result;
            final ErrorInfo failure = error;
            main.post(() -> {
                if (shutdown) return;
                if (failure == null) listener.onSuccess(value);
                else listener.onError(failure);
            });
        }, "chat-request").start();
    }

    String query(String channel) throws IOException {
        return "token=" + URLEncoder.encode(token, "UTF-8") + "&channel=" + URLEncoder.encode(channel, "UTF-8");
    }

    JSONObject call(String method, String path, JSONObject body) throws Exception {
        try {
            JSONObject json = request(method, path, body);
            connected(true);
            return json;
        } catch (HttpError e) {
            connected(true);
            throw e;
        } catch (IOException e) {
            connected(false);
            throw e;
        }
    }

    /**
     * CONNECTING, DENIED and FATAL_ERROR are never posted. Since offline starts false, a first
     * successful request posts nothing.
     */
    private synchronized void connected(final boolean up) {
        if (offline != up) return;
        offline = !up;
        main.post(() -> {
            if (listener != null && !shutdown)
                listener.onConnectionStateChange(up ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED);
        });
    }

    private JSONObject request(String method, String path, JSONObject body) throws Exception {
        String base = System.getProperty("api.base.url", "http://127.0.0.1:8080/api/v1/");
        if (base.endsWith("api/v1/")) base = base.substring(0, base.length() - "api/v1/".length());
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "twilio/" + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        String text = "";
        if (in != null) try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            text = scanner.hasNext() ? scanner.next() : "";
        }
        connection.disconnect();
        if (status != 200) throw new HttpError(status, text);
        return new JSONObject(text);
    }

    static class HttpError extends IOException {
        final int status;

        HttpError(int status, String text) {
            super("HTTP " + status + " " + text);
            this.status = status;
        }
    }

    public static class Properties {
        public static class Builder {
            /**
             * Builder settings are not kept: every Properties is empty.
             */
            public Properties createProperties() {
                return new Properties();
            }
        }
    }
}
