/*
 * Completes the binding that bindMainService starts. On connect it stores MainService in the
 * plugin, passes along the time ids and, if there is one, the first pico id, and registers the
 * media callback. It then schedules the reply one second later on bootHandler. On disconnect it
 * clears the service and replies at once.
 */
package app.plugin;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.mibebex.mid.service.MainService;

import java.util.HashMap;
import java.util.List;

import o7.j_2;

class ServiceConnector implements ServiceConnection {

    final List timeDeviceIds;
    final List picoDeviceIds;
    final BootPlugin plugin;
    final j_2.d_2 result;

    ServiceConnector(BootPlugin plugin, List timeDeviceIds, List picoDeviceIds, j_2.d_2 result) {
        this.plugin = plugin;
        this.timeDeviceIds = timeDeviceIds;
        this.picoDeviceIds = picoDeviceIds;
        this.result = result;
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d("++Tag++", "onServiceConnected");
        plugin.service = ((MainService.LocalBinder) service).getService();
        plugin.service.setWhiteListIds(timeDeviceIds);
        // An empty list leaves the mode unset; the first element must be an Integer.
        if (picoDeviceIds.size() > 0) {
            plugin.service.setMode((Integer) picoDeviceIds.get(0));
        }
        Log.d("++Tag++", "" + plugin.service);

        plugin.registerMediaCallback();
        // The reply comes 1 s after connecting, from bootHandler's thread, and replyResult then
        // moves it to the main thread.
        plugin.bootHandler.postDelayed(new PostConnectTask(this), 1000);
    }

    public void onServiceDisconnected(ComponentName arg0) {
        Log.d("++Tag++","onServiceDisconnected");
        // With service cleared, the null-checked cases in BootPlugin fall back to their defaults,
        // such as -2 or false.
        plugin.service = null;
        plugin.replyResult(result, new HashMap<String, Object>());
    }
}
