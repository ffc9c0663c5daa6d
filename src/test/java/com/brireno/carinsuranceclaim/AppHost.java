/*
 * Tests create one AppHost before anything else, because its constructor clears process-wide state
 * and registers the binders that launch and later binds rely on. Test code then serves paths,
 * records broadcasts, launches the activity and calls settle or await, which idle the main looper
 * and deliver queued start intents to the cached service instances. Remote URLs reach the
 * in-process HTTP server through the JVM-wide http.proxyHost and http.proxyPort properties, so
 * close must run to stop the server and clear them.
 */
package com.brireno.carinsuranceclaim;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for tests: every started service intent reaches a real instance of its
 * service, binds get that instance's binder, and remote URLs go through a local HTTP server, set
 * as the HTTP proxy, that serves the paths a test gives it.
 */
final class AppHost implements AutoCloseable
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bodies keyed by request path, without query string; a path missing here is answered with
     * 404.
     */
    final Map<String, byte[]> served = new HashMap<>();
    final Map<String, String> types = new HashMap<>();
    /**
     * One controller per service class name, so every start and bind reaches the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final HttpServer server;
    /**
     * Incremented for each delivered start, so each onStartCommand gets a new start id.
     */
    private int startId;

    AppHost() throws IOException, ReflectiveOperationException
    {
        // Process-wide state of an earlier test is dropped: its receivers, cache maps and list.
        Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");

        broadcastManager.setAccessible(true);
        broadcastManager.set(null, null);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        Audio532846_PlaylistManager.setCurrentPlaylist(null);

        // Port 0 lets the system pick a free port, and binding to loopback keeps the server local
        // to this machine.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The proxy receives the full URL, but only its path is looked up, so any host name
            // works.
            String key = exchange.getRequestURI().getPath();
            byte[] body = served.get(key);
            String type = types.get(key);

            exchange.getResponseHeaders().set("Content-Type", (type != null) ? type : "audio/mpeg");
            // A length of -1 sends no body, used for the 404 case.
            exchange.sendResponseHeaders((body != null) ? 200 : 404, (body != null) ? body.length : -1);

            try (OutputStream out = exchange.getResponseBody())
            {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        // The services are created here and their binders registered now, so binds made while the
        // activity launches already get real instances.
        bindable(new Intent("com.brireno.carinsuranceclaim.audio.action.START", null, app, AudioService.class));
        bindable(new Intent("com.brireno.carinsuranceclaim.audio.action.PLAY", null, app, AudioService.class));
        bindable(new Intent(app, AudioCacheService.class));
    }

    void serve(String path, String text, String type)
    {
        served.put(path, text.getBytes(StandardCharsets.UTF_8));
        types.put(path, type);
    }

    /**
     * The sample list's playlist entry, http://media.example.com/audio/more-tracks.m3u, with two
     * tracks.
     */
    void serveSamplePlaylist()
    {
        serve("/audio/more-tracks.m3u", "#EXTM3U\n#EXTINF:10,First listed\nfirst.mp3\n#EXTINF:10,Second listed\nsecond.mp3\n", "audio/x-mpegurl");
    }

    /**
     * The local broadcasts of these actions that arrive from now on.
     */
    List<Intent> record(String... actions)
    {
        // LocalBroadcastManager delivers on the main looper, so this list fills during settle or
        // await, not at the moment of sendBroadcast.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();

        for (String action : actions)
            filter.addAction(action);

        // Needed because broadcasts such as SetRingtoneService's carry CATEGORY_DEFAULT, and a
        // filter must list every category an intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent);
            }
        }, filter);

        return received;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass)
    {
        // Keyed by class name so lookups from classOf(intent) and from a Class argument meet in
        // the same entry.
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());

        if (controller == null)
        {
            // create() runs onCreate once; later calls reuse this controller.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }

        // The stored controller was built from the class with this name, so the cast matches it.
        return (T )controller.get();
    }

    private void bindable(Intent intent) 
    {
        Service service = service(classOf(intent));

        // The binder returned by onBind here is handed out for every later bind of an equal
        // intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    private static Class<? extends Service> classOf(Intent intent)
    {
        try
        {
            // The intent must name an explicit component; a class name that cannot be loaded ends
            // the test with IllegalStateException.
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
    }

    ActivityController<Audio532846> launch()
    {
        // setup drives the activity through create, start and resume before settling.
        ActivityController<Audio532846> controller = Robolectric.buildActivity(Audio532846.class).setup();

        settle();

        return controller;
    }

    /**
     * Runs the main looper and hands each started service intent to its service, until there is
     * nothing left to do now.
     */
    void settle()
    {
        // The 100-round cap ends services that keep starting one another; after it settle returns
        // with intents possibly still queued.
        for (int round = 0; round < 100; round++)
        {
            shadowOf(Looper.getMainLooper()).idle();

            Intent intent = shadowOf(app).getNextStartedService();

            if (intent == null)
                return;

            // Robolectric lists bound intents with the started ones; these two are only bound.
            if ((intent.getAction() == null) ? intent.getComponent().getClassName().endsWith("AudioCacheService")
                                             : intent.getAction().endsWith("audio.action.START"))
                continue;

            service(classOf(intent));
            // IntentService's onStartCommand only queues the intent for its worker thread, so the
            // work finishes later, which is what await waits for.
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Settles until condition holds; background threads (IntentServices, AsyncTasks) get up to
     * ten seconds.
     */
    void await(String what, BooleanSupplier condition)
    {
        // Ten seconds from the first call, checked after every settle.
        long end = System.currentTimeMillis() + 10000;

        while (true)
        {
            settle();

            if (condition.getAsBoolean())
                return;

            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what);

            try
            {
                // Sleeps 20 ms between rounds so background threads can make progress.
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    @Override
    public void close()
    {
        // Stops without delay and clears the proxy properties, so later connections in the same
        // JVM do not target the closed port.
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
