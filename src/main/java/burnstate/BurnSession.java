package burnstate;

import device.Firmware;
import device.codes.BaudRate;
import device.codes.PacketFormat;
import device.codes.UpgradeMode;
import model.DeviceNode;

import java.util.ArrayList;
import java.util.List;

/**
 * How one burn runs, set by BasePort.startFirmwareUpdate: the device id, file format and mode,
 * the kind of burn (A: PAC; B: BMS configuration; C: inverter boot; D: authenticated PAC), the
 * link (CAN routes, file transfer through the MCU, baud switch), and the device and bus address
 * being burned.
 */
public class BurnSession {
    private Firmware firmware;
    private int comAddr;
    private PacketFormat format = PacketFormat.Unknown;
    private UpgradeMode mode;
    private boolean typeB;
    private boolean typeC;
    private boolean typeD;
    private boolean canUpgrade;
    private boolean fileTransfer;
    private boolean fallback;
    private boolean secondBaud;
    private boolean extendedHeader;
    private BaudRate targetBaud;
    private BaudRate fallbackBaud;
    private int targetAddress;
    private final List<Integer> routes = new ArrayList<>();
    private DeviceNode currentDevice;

    public Firmware getFirmware() {
        return firmware;
    }

    public void startBurn(Firmware firmware) {
        this.firmware = firmware;
    }

    /** Device id (0xTTNN) of the device to burn. */
    public int getComAddr() {
        return comAddr;
    }

    public void setComAddr(int comAddr) {
        this.comAddr = comAddr;
    }

    public PacketFormat getFormat() {
        return format;
    }

    public void setFormat(PacketFormat format) {
        this.format = format;
    }

    public UpgradeMode getMode() {
        return mode;
    }

    public void setMode(UpgradeMode mode) {
        this.mode = mode;
    }

    public boolean isTypeA() {
        return format == PacketFormat.Pac;
    }

    public boolean isTypeB() {
        return typeB;
    }

    public void setTypeB(boolean typeB) {
        this.typeB = typeB;
    }

    public boolean isTypeC() {
        return typeC;
    }

    public void setTypeC(boolean typeC) {
        this.typeC = typeC;
    }

    public boolean isTypeD() {
        return typeD;
    }

    public void setTypeD(boolean typeD) {
        this.typeD = typeD;
    }

    public boolean isCanUpgrade() {
        return canUpgrade;
    }

    public void setCanUpgrade(boolean canUpgrade) {
        this.canUpgrade = canUpgrade;
    }

    public boolean isFileTransfer() {
        return fileTransfer;
    }

    public void setFileTransfer(boolean fileTransfer) {
        this.fileTransfer = fileTransfer;
    }

    /** The port switches to the target baud for the data and back to the fallback baud after. */
    public boolean isFallback() {
        return fallback;
    }

    public void setFallback(boolean fallback) {
        this.fallback = fallback;
    }

    public boolean isSecondBaud() {
        return secondBaud;
    }

    public void setSecondBaud(boolean secondBaud) {
        this.secondBaud = secondBaud;
    }

    /** MCU firmware, whose PACX head has two more bytes. */
    public boolean isExtendedHeader() {
        return extendedHeader;
    }

    public void setExtendedHeader(boolean extendedHeader) {
        this.extendedHeader = extendedHeader;
    }

    public BaudRate getTargetBaud() {
        return targetBaud;
    }

    public void setTargetBaud(BaudRate targetBaud) {
        this.targetBaud = targetBaud;
    }

    public BaudRate getFallbackBaud() {
        return fallbackBaud;
    }

    public void setFallbackBaud(BaudRate fallbackBaud) {
        this.fallbackBaud = fallbackBaud;
    }

    /** Bus address the burn commands go to. */
    public int getTargetAddress() {
        return targetAddress;
    }

    public void setRoute(int targetAddress) {
        this.targetAddress = targetAddress;
    }

    /** Bus addresses found on a CAN route that are still to be asked for their device tree. */
    public List<Integer> getRoutes() {
        return routes;
    }

    public void addRoute(int address) {
        routes.add(address);
    }

    public int removeRoute(int index) {
        return routes.remove(index);
    }

    public DeviceNode getCurrentDevice() {
        return currentDevice;
    }

    public void setCurrentDevice(DeviceNode currentDevice) {
        this.currentDevice = currentDevice;
    }

    /** Starts a new pass: no device chosen and no routes found yet. */
    public void reset() {
        currentDevice = null;
        routes.clear();
    }
}
