package com.drarorio.android.ehrlichmagic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as its user does, with Robolectric as the host: starts MainActivity, lays the
 * current grid out and finds its items by title.
 */
final class AppDriver {
    private AppDriver() {
    }

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static GlobalViewModel viewModel() {
        return new ViewModelProvider(MainActivity.getMainActivityInstance()).get(GlobalViewModel.class);
    }

    /**
     * The content item with this id, the object that the grid binds.
     */
    static JSONObject content(String id) {
        for (int i = 0; i < viewModel().getJsonItems().length(); i++) {
            if (viewModel().getJsonItems().optJSONObject(i).optString("id").equals(id)) {
                return viewModel().getJsonItems().optJSONObject(i);
            }
        }
        throw new AssertionError("no item " + id);
    }

    /**
     * Lays the shown grid out tall enough for all its items to get a view.
     */
    static RecyclerView grid() {
        idle();
        RecyclerView recyclerView = MainActivity.getMainActivityInstance().findViewById(R.id.recyclerView);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 20000);
        return recyclerView;
    }

    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        RecyclerView recyclerView = grid();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            titles.add(((TextView) recyclerView.getChildAt(i).findViewById(R.id.gridTitle)).getText().toString());
        }
        return titles;
    }

    static View item(String title) {
        RecyclerView recyclerView = grid();
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            if (((TextView) recyclerView.getChildAt(i).findViewById(R.id.gridTitle)).getText().toString().equals(title)) {
                return recyclerView.getChildAt(i);
            }
        }
        throw new AssertionError("no item " + title + " in " + titles());
    }

    static String rightIcon(String title) {
        return ((TextView) item(title).findViewById(R.id.rightArrow)).getText().toString();
    }

    static File downloads() {
        return new File(Environment.getExternalStorageDirectory(), "App_Download");
    }

    /**
     * Idles the main looper until the condition holds, while background threads go on.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * An HTTP server on a free loopback port; it answers 404 for paths it doesn't know.
     */
    static HttpServer serve(String path, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals(path);
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
