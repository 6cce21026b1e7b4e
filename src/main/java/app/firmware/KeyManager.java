/*
 * Turns power-key broadcasts into numbered actions and passes each one both to a registered
 * KeyListener and, as a one-byte message, to the command port. A long press or a power-off
 * broadcast maps to 2, a click to 1 and a double click to 3. Clicks are also counted, and a
 * Handler message clears the count after a second without a click. Five clicks, each within a
 * second of the previous one, export the log file to the first card or USB volume that
 * MediaManager lists.
 */
package app.firmware;

import app.device.CommandPort;
import app.device.MessageBuilder;
import app.device.ErrorLogger;
import app.support.LogUtil;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.mibebex.mid.service.MainService;

import java.util.HashMap;
import java.util.Map;

public class KeyManager {
    public static volatile KeyManager instance;
    public Context context;

    public KeyListener listener;

    public KeyPressReceiver receiver;

    /**
     * Clicks in the current burst. It is reset by the delayed Handler message or right after an
     * export.
     */
    public int pressCount = 0;

    // Resets the click counter once no click arrived for a second
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only message 2 clears the count, and it is the one posted 1000 ms after each click.
            if (msg.what == 2) {
                pressCount = 0;
            }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the instance, so the
     * first call must come from a thread that has one.
     */
    public static KeyManager getInstance() {
        if (instance == null) {
            synchronized (KeyManager.class) {
                if (instance == null) {
                    instance = new KeyManager();
                }
            }
        }
        return instance;
    }

    public class KeyPressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // With no listener set, the broadcast is dropped and nothing is sent to the port
                // either.
                if (intent != null && listener != null) {
                    int i;
                    if ("action.CUSTOM_POWER_OFF_BOX".equals(intent.getAction())) {
                        LogUtil.logInfo("KeyManager", "KeyPressReceiver-按钮长按响应");
                        listener.onKeyAction(2);
                        sendPowerKey(2);
                        return;
                    }
                    if ("action.CUSTOM_KEY_HANDLER".equals(intent.getAction())) {
                        String str = intent.getStringExtra("power_key");
                        LogUtil.logInfo("KeyManager", "KeyPressReceiver-电源按钮响应-keyValue:" + str);
                        if (str == null)
                            return;
                        // The first switch maps the power_key extra to a local code. Any other
                        // string gives -1, which the second switch ignores.
                        switch (str) {
                            default:
                                i = -1;
                                break;
                            case "lpress":
                                i = 0;
                                break;
                            case "click":
                                i = 1;
                                break;
                            case "double_click":
                                i = 2;
                                break;
                        }
                        switch (i) {
                            default:
                                return;
                            case 0:
                                listener.onKeyAction(2);
                                sendPowerKey(2);
                                return;
                            case 1:
                                listener.onKeyAction(1);
                                sendPowerKey(1);
                                // Five quick clicks export the exception log to removable storage
                                pressCount++;
                                // Worked example: clicks at 0 s, 0.8 s, 1.5 s, 2.3 s and 3.0 s
                                // each repost the reset message before it fires, so the count
                                // reaches 5 here. The first volumList key containing a card or
                                // udisk path is used, and HashMap order decides which one when
                                // both exist.
                                if (pressCount >= 5) {
                                    String str1 = "";
                                    for (String str2 : MediaManager.getInstance().volumList.keySet()) {
                                        if (str2.contains("/storage/card") || str2
                                                .contains("/storage/udisk")) {
                                            str1 = str2;
                                            break;
                                        }
                                    }
                                    // When no such volume is listed the export is skipped, but the
                                    // count is still reset below.
                                    if (!TextUtils.isEmpty(str1) && LogUtil.saveLogFile(str1))
                                        Toast.makeText(context, "output exception log to media storage success!", 1).show();
                                    pressCount = 0;
                                }
                                // Replacing the pending message restarts the one-second window
                                // from this click.
                                if (handler.hasMessages(2))
                                    handler.removeMessages(2);
                                handler.sendEmptyMessageDelayed(2, 1000L);
                                return;
                            case 2:
                                break;
                        }
                        // Reached only from the double_click case, which breaks out of the switch
                        // instead of returning.
                        listener.onKeyAction(3);
                        sendPowerKey(3);
                    }
                }
            } catch (Exception exception) {
                ErrorLogger.logError(exception, MessageBuilder.create("KeyPressReceiver-Exception:"), "KeyManager");
            }
        }
    }

    public interface KeyListener {
        void onKeyAction(int action);
    }

    /**
     * Stores the action as a single byte under key 298 and pushes it to the port registered under
     * -1 in MainService's short port map. With no such port, nothing is sent.
     */
    public final void sendPowerKey(int action) {
        Map<Integer, byte[]> dataMap = new HashMap<>();
        byte[] outData = new byte[1];
        outData[0] = (byte) action;
        dataMap.put(298, outData);
        CommandPort port = (CommandPort) MainService.getInstance().getShortPortMap().get((short) -1);
        if (port != null)
            port.pushDataMap(dataMap);
    }
}
