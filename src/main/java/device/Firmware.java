package device;

import app.util.ByteUtils;
import app.util.Checksum;
import device.codes.ChipModel;
import model.FirmwareBuffer;

/**
 * The firmware of one burn, as BasePort.startFirmwareUpdate fills it from its callers' file and
 * MD5: the bytes to burn (header: a whole PAC file, or what follows a PACX head) with their
 * package count, the MD5 the callers pass with them (image: the breakpoint and key commands send
 * it), and what the file head tells. PAC files give the 30-byte model name (version); the
 * 30-byte PACX head gives chip [0], boot [1..4), rom [4..7) (the version code), program id
 * [7..9), file name [9..21), burn type [21], spi [22..26), extra [26..30) and, for MCU files, two
 * data-version bytes [30..32). BMS configuration files carry a FirmwareBuffer.
 */
public class Firmware {
    private byte[] image;
    private int size;
    private byte[] header;
    private ChipModel chipModel;
    private byte burnType;
    private byte[] version = new byte[0];
    private byte[] fileName;
    private byte[] programId;
    private byte[] bootAddressVersion;
    private byte[] romAddressVersion;
    private byte[] spiAddressVersion;
    private byte[] extraAddressVersion;
    private byte[] dataVersion;
    private FirmwareBuffer bmsConfig;

    public byte[] getImage() {
        return image;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    /** Number of packages the image was sent in. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public byte[] getHeader() {
        return header;
    }

    public void setHeader(byte[] header) {
        this.header = header;
    }

    public ChipModel getChipModel() {
        return chipModel;
    }

    public void setChipModel(ChipModel chipModel) {
        this.chipModel = chipModel;
    }

    public byte getBurnType() {
        return burnType;
    }

    public void setBurnType(byte burnType) {
        this.burnType = burnType;
    }

    public String getVersion() {
        return new String(version).trim();
    }

    public void setVersion(byte[] version) {
        this.version = version;
    }

    public byte[] getFileName() {
        return fileName;
    }

    public void setFileName(byte[] fileName) {
        this.fileName = fileName;
    }

    public byte[] getProgramId() {
        return programId;
    }

    public void setProgramId(byte[] programId) {
        this.programId = programId;
    }

    public byte[] getBootAddressVersion() {
        return bootAddressVersion;
    }

    public void setBootAddressVersion(byte[] bootAddressVersion) {
        this.bootAddressVersion = bootAddressVersion;
    }

    public byte[] getRomAddressVersion() {
        return romAddressVersion;
    }

    public void setRomAddressVersion(byte[] romAddressVersion) {
        this.romAddressVersion = romAddressVersion;
    }

    public byte[] getSpiAddressVersion() {
        return spiAddressVersion;
    }

    public void setSpiAddressVersion(byte[] spiAddressVersion) {
        this.spiAddressVersion = spiAddressVersion;
    }

    public byte[] getExtraAddressVersion() {
        return extraAddressVersion;
    }

    public void setExtraAddressVersion(byte[] extraAddressVersion) {
        this.extraAddressVersion = extraAddressVersion;
    }

    public byte[] getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(byte[] dataVersion) {
        this.dataVersion = dataVersion;
    }

    /** Package count, two bytes. */
    public byte[] getFileCount() {
        return ByteUtils.shortToBytes(size);
    }

    /** Length in bytes of what is burned, four bytes. */
    public byte[] getFileSize() {
        return ByteUtils.intToBytes(header.length);
    }

    public FirmwareBuffer getBmsConfig() {
        return bmsConfig;
    }

    public void setBmsConfig(FirmwareBuffer bmsConfig) {
        this.bmsConfig = bmsConfig;
    }

    /** Takes a whole PACX file: its 30-byte head and the file as the image. */
    public void load(byte[] pack) {
        setHeader(java.util.Arrays.copyOf(pack, 30));
        setImage(pack);
    }

    /** The CRC-16 of the image (app.util.Checksum). */
    public int getChecksum() {
        return Checksum.compute(image, image.length) & 0xFFFF;
    }

    public boolean isValid() {
        return chipModel != null && image != null;
    }
}
