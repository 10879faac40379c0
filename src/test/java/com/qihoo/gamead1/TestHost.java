package com.qihoo.gamead1;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.sdk.report.StatAgent;
import com.qihoo.sdk.report.storage.DataStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** What the host game gives the SDK in tests: its manifest meta-data, and a clean static state. */
public final class TestHost {

    /** Sets the host application's meta-data to the given key/value pairs. */
    public static void metaData(String... keysAndValues) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = bundle;
    }

    /** Sets a static field, private or not, e.g. to undo what an earlier test left. */
    public static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A host on the port (0: any) that answers every request with the body, e.g. a whole file whatever the Range. */
    public static HttpServer sameAnswerHost(int port, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** Waits for the download tasks to end, then runs what they posted. */
    public static void drainDownloads() throws InterruptedException {
        CountDownLatch stopped = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(stopped::countDown);
        assertTrue(stopped.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The data of each event of this name that the statistics agent stored, once its queue ran. */
    public static List<JSONObject> storedEvents(String name) throws Exception {
        Field field = StatAgent.class.getDeclaredField("workHandler");
        field.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        ((Handler) field.get(null)).post(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        List<JSONObject> events = new ArrayList<>();
        JSONArray rows = DataStore.getRows(RuntimeEnvironment.getApplication());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject event = rows.getJSONObject(i).getJSONObject("data");
            if (name.equals(event.optString("type"))) {
                events.add(new JSONObject(event.getString("log")));
            }
        }
        return events;
    }
}
