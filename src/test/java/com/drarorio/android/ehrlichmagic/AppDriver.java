package com.drarorio.android.ehrlichmagic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Drives the app as its user does, with Robolectric as the host: starts MainActivity, lays the
 * current grid out and finds its items by title.
 */
final class AppDriver {
    static ActivityController<MainActivity> controller;

    private AppDriver() {
    }

    static MainActivity start() {
        // Frames only come as the clock passes their time: an indeterminate progress bar would
        // otherwise keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
        // FileProvider keeps its roots across tests, each of which has its own storage folder.
        ((HashMap<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /**
     * Binds the tile's holder to the item at position, as the grid does with a holder that
     * scrolling recycles.
     */
    static void bind(View tile, int position) {
        RecyclerView recyclerView = (RecyclerView) tile.getParent();
        recyclerView.getAdapter().bindViewHolder(recyclerView.getChildViewHolder(tile), position);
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
        return server(exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals(path);
            exchange.sendResponseHeaders(known ? 200 : 404, known ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (known) {
                    out.write(body);
                }
            }
        });
    }

    static HttpServer server(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * A zip archive of the given names and contents, name first.
     */
    static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Gives the emulated external storage this much free space, for unzip's StatFs.
     */
    static void freeSpace(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    static String url(HttpServer server, String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}
