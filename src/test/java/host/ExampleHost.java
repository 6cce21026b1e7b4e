package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.storage.DiskInfo;
import android.os.storage.IStorageManager;
import android.os.storage.VolumeInfo;
import java.io.File;
import app.protocol2.Endpoint;
import app.protocol2.Frame;
import com.mibebex.mid.service.MainService;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The example host: it does the Flutter engine's part and Android's, no more. It attaches the
 * plug-ins as the engine does, then reads lines from the file named by -Dhost.input (or standard
 * input):
 *   CHANNEL METHOD [JSON arguments]    a method call, passed to the handler of that channel
 *   broadcast ACTION [JSON extras]     a broadcast, sent as Android sends it ("@data": its data URI)
 *   volume PATH sd|usb                 a volume that Android's storage service lists as mounted
 * In the JSON, a string "hex:<hex digits>" is a byte[] and an object key of digits alone an
 * Integer, as the engine hands over a Dart Uint8List and a Map<int, ...>.
 * With -Dhost.sdk=N the host reports API level N (Build.VERSION.SDK_INT), as a device of that level.
 * It prints each reply, each call and event the plug-ins send (byte arrays as "hex:..."), and
 * each activity they start.
 * Surefire leaves it out of `mvn test`; README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost implements o7.b_2 {
    /** The plug-ins the engine loads; each is attached when it is on the class path. */
    static final String[] PLUGINS = {"app.device3.DevicePlugin", "app.plugin.BootPlugin"};

    final Map<String, Object> handlers = new HashMap<>();
    final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
    final java.util.Set<ComponentName> created = new java.util.HashSet<>();
    int bound, starts;
    public final List<String> out = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();
    public Activity activity;
    /** Android's storage service: the volumes it lists as mounted. */
    final List<VolumeInfo> volumes = new ArrayList<>();

    @Test
    public void run() throws Exception {
        String input = System.getProperty("host.input");
        BufferedReader in = new BufferedReader(input == null
                ? new InputStreamReader(System.in) : new FileReader(input));
        start(PLUGINS);
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.startsWith("#")) {
                print("> " + line);
                handle(line);
            }
        }
    }

    /** Attaches the named plug-ins as the engine does: to the engine, then to the activity. */
    public void start(String... plugins) throws Exception {
        if (System.getProperty("host.sdk") != null) org.robolectric.util.ReflectionHelpers.setStaticField(android.os.Build.VERSION.class, "SDK_INT", Integer.parseInt(System.getProperty("host.sdk")));
        // A new host is a new process: the service an earlier host started (in this JVM) is gone,
        // with its ports and the device singletons it made.
        if (MainService.getInstance() != null) MainService.getInstance().releaseAll();
        declareServices();
        ShadowServiceManager.addBinderService("mount", IStorageManager.class, new IStorageManager.Default() {
            @Override
            public VolumeInfo[] getVolumes(int flags) {
                synchronized (volumes) { return volumes.toArray(new VolumeInfo[0]); }
            }

            @Override
            public void unmount(String id) {
                synchronized (volumes) {
                    for (VolumeInfo v : volumes) {
                        if (v.getId().equals(id)) {
                            volumes.remove(v);
                            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(new File(v.path))));
                            return;
                        }
                    }
                }
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        f7.a_2.b_2 binding = new f7.a_2.b_2(app, this);
        for (String name : plugins) {
            Object plugin;
            try {
                plugin = Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                print("not on the class path: " + name);
                continue;
            }
            ((f7.a_2) plugin).d(binding);
            if (plugin instanceof g7.a_2) ((g7.a_2) plugin).a(() -> activity);
            print("attached " + name);
        }
        // Dart listens on each event channel
        for (Map.Entry<String, Object> e : new HashMap<>(handlers).entrySet()) {
            if (e.getValue() instanceof o7.c_2.d_2) {
                ((o7.c_2.d_2) e.getValue()).b(null, event -> print("event " + e.getKey() + " " + json(event)));
            }
        }
    }

    public void handle(String line) throws Exception {
        String[] part = line.trim().split("\\s+", 3);
        Object args = part.length > 2 ? toJava(new JSONTokener(part[2]).nextValue()) : null;
        if (part[0].equals("volume")) {
            String path = part[1];
            int flag = part.length > 2 && part[2].equals("sd") ? DiskInfo.FLAG_SD : DiskInfo.FLAG_USB;
            VolumeInfo volume = new VolumeInfo("public:" + volumes.size(), VolumeInfo.TYPE_PUBLIC,
                    new DiskInfo("disk:" + volumes.size(), flag), null);
            volume.path = path;
            volume.state = VolumeInfo.STATE_MOUNTED;
            synchronized (volumes) { volumes.add(volume); }
        } else if (part[0].equals("broadcast")) {
            Intent intent = new Intent(part[1]);
            if (args != null) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) args).entrySet()) {
                    String key = String.valueOf(e.getKey());
                    Object v = e.getValue();
                    if (key.equals("@data")) intent.setData(Uri.parse((String) v));
                    else if (v instanceof Integer) intent.putExtra(key, (int) v);
                    else if (v instanceof Long) intent.putExtra(key, (long) v);
                    else if (v instanceof Double) intent.putExtra(key, (double) v);
                    else if (v instanceof Boolean) intent.putExtra(key, (boolean) v);
                    else intent.putExtra(key, String.valueOf(v));
                }
            }
            app.sendBroadcast(intent);
        } else if (handlers.get(part[0]) instanceof o7.j_2.c_2) {
            String method = part[1];
            o7.j_2.d_2 result = new o7.j_2.d_2() {
                public void a(Object result) {
                    print("reply " + method + ": " + json(result));
                }

                public void b(String code, String message, Object details) {
                    print("reply " + method + ": error " + code + " " + message + " " + json(details));
                }

                public void c() {
                    print("reply " + method + ": notImplemented");
                }
            };
            try {
                ((o7.j_2.c_2) handlers.get(part[0])).l(new o7.i_2(method, args), result);
            } catch (RuntimeException e) {
                // the engine answers a call whose handler throws with an error, and goes on
                result.b("error", e.getMessage(), null);
            }
        } else {
            print("no handler on " + part[0]);
        }
        // Robolectric lists a bound service among the started ones: the first of them are binds.
        int binds = shadowOf(app).getBoundServiceConnections().size() - bound;
        bound += binds;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; binds--) {
            startService(i, binds > 0);
        }
        // Android's clock: two seconds pass after each line, so delayed work (the plug-ins' and the
        // service's threads) runs and what it hands to the main thread is delivered.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            print("started activity " + i.getAction());
        }
    }

    /** Android's part for the services the manifest declares: their binders serve bindService. */
    void declareServices() throws Exception {
        String manifest = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/AndroidManifest.xml")));
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<service\\s+android:name=\"([^\"]+)\"").matcher(manifest);
        while (m.find()) {
            Class<? extends Service> cls = Class.forName(m.group(1)).asSubclass(Service.class);
            ServiceController<? extends Service> service = Robolectric.buildService(cls, new Intent(app, cls));
            ComponentName name = new ComponentName(app, cls);
            services.put(name, service);
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(new Intent(app, cls)));
        }
    }

    /**
     * A service a plug-in bound or started: created on first use (which lets a pending bind
     * through), and started when it was started.
     */
    void startService(Intent intent, boolean bind) {
        ServiceController<? extends Service> service = services.get(intent.getComponent());
        if (service == null) {
            print("no such service: " + intent.getComponent());
            return;
        }
        if (created.add(intent.getComponent())) {
            service.create();
            print("created service " + intent.getComponent().getClassName());
        }
        if (!bind) {
            // the intent crosses to the service as a parcel, as on a device
            android.os.Parcel parcel = android.os.Parcel.obtain();
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            service.withIntent(Intent.CREATOR.createFromParcel(parcel)).startCommand(0, ++starts);
            parcel.recycle();
        }
    }

    @Override
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, String method, Object arguments) {
        print("invoke " + channel + " " + method + " " + json(arguments));
    }

    /** Sends an app-protocol frame of this command and payload to the service, as the app's postValue does. */
    public void post(int command, byte[] payload) throws Exception {
        Frame frame = new Frame();
        frame.prepare(null, (short) command, payload, Endpoint.APP);
        handle("com.tbbpower.plugin.method/com_lib postValue {\"value\":\"hex:" + hex(frame.encode(1)) + "\"}");
    }

    /** The byte arrays sent so far on the event channels. */
    public List<byte[]> events() {
        List<byte[]> events = new ArrayList<>();
        synchronized (out) {
            for (String line : out) {
                int at = line.indexOf(" \"hex:");
                if (line.startsWith("event ") && at > 0) events.add(bytes(line.substring(at + 6, line.length() - 1)));
            }
        }
        return events;
    }

    void print(String line) {
        synchronized (out) { out.add(line); }
        System.out.println(line);
    }

    static String json(Object value) {
        Object v = toJson(value);
        return v instanceof String ? JSONObject.quote((String) v) : String.valueOf(v);
    }

    static Object toJson(Object value) {
        if (value instanceof byte[]) return "hex:" + hex((byte[]) value);
        if (value instanceof Map) {
            JSONObject map = new JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                try {
                    map.put(String.valueOf(e.getKey()), toJson(e.getValue()));
                } catch (org.json.JSONException x) {
                    throw new IllegalArgumentException(x);
                }
            }
            return map;
        }
        if (value instanceof List) {
            JSONArray list = new JSONArray();
            for (Object o : (List<?>) value) list.put(toJson(o));
            return list;
        }
        return JSONObject.wrap(value);
    }

    public static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return data;
    }

    public static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    static Object toJava(Object json) throws Exception {
        if (json instanceof String && ((String) json).startsWith("hex:")) return bytes(((String) json).substring(4));
        if (json instanceof JSONObject) {
            Map<Object, Object> map = new HashMap<>();
            for (Iterator<String> k = ((JSONObject) json).keys(); k.hasNext(); ) {
                String key = k.next();
                map.put(key.matches("\\d+") ? Integer.valueOf(key) : key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(toJava(((JSONArray) json).get(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
