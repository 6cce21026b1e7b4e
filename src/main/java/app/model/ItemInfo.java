package app.model;

/**
 * A storage volume found by MediaManager.scanVolumes.
 */
public class ItemInfo {
    public String path;
    /** The volume id that StorageManager.unmount takes. */
    public String label;
    /** True for an SD card, false for other removable media. */
    public boolean card;
}
