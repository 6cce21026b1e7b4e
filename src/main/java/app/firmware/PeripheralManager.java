/*
 * Parses a text listing of input devices into InputDevice records holding a name and handlers. By
 * default it reads the relative path proc/bus/input/devices, unless the mid.proc.input system
 * property names another. The constructor runs one parse, so the list is filled as soon as the
 * instance exists. Each block starts at an "I: Bus" line and is added to the list at the next
 * blank line.
 */
package app.firmware;

import app.device.ErrorLogger;
import app.device.MessageBuilder;
import app.model.InputDevice;
import app.support.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PeripheralManager {
    public volatile static PeripheralManager mInstance;

    public InputDevice currentDevice = null;

    /**
     * The same list instance is cleared and refilled on each parse and handed back to callers.
     */
    public List<InputDevice> devices = new ArrayList<>();

    public PeripheralManager() {
        readInputDevices(System.getProperty("mid.proc.input", "proc/bus/input/devices"));
    }

    public final List<InputDevice> readInputDevices(String path) {
        devices.clear();
        FileInputStream in = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                in = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(in);
                BufferedReader bf = new BufferedReader(inputStreamReader);
                String s = null;
                while ((s = bf.readLine()) != null) {
                    if (s.startsWith("I: Bus")) {
                        // 注意此处新建了一个InputDevice对象
                        currentDevice = new InputDevice();
                    } else if (s.startsWith("N: Name")) {
                        // Worked example: N: Name="gpio-keys" splits on quotes into two parts,
                        // because split drops the trailing empty string, so the name is gpio-keys.
                        // A name containing its own quotes gives more parts and is skipped.
                        String[] strs = s.split("\"");
                        if (strs.length == 2) {
                            if (currentDevice != null)
                                currentDevice.name = strs[1];
                        }
                    } else if (s.startsWith("H: Handlers")) {
                        // H: Handlers=kbd event0 gives the handlers "kbd event0". A value
                        // containing another = is skipped.
                        String[] strs = s.split("=");
                        if (strs.length == 2) {
                            if (currentDevice != null)
                                currentDevice.handlers = strs[1].trim();
                        }
                    } else if ("".equals(s)) {
                        // A final block with no blank line after it is never added.
                        devices.add(currentDevice);
                        // 注意此处直接置空了currentDevice对象
                        currentDevice = null;
                    }
                }
            } else {
                LogUtil.logInfo("PeripheralManager", "readFile-文件不存在");
            }
        } catch (Exception e) {
            // On a read error, the devices parsed so far stay in the list.
            LogUtil.logError("PeripheralManager", "ReadFile-Exception:" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                ErrorLogger.logError(e, MessageBuilder.create("ReadFile-IOException:"), "PeripheralManager");
            }
        }
        return devices;
    }
}
