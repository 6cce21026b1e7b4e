package progress;

/**
 * Progress of a long file operation (FileUtil.unzip), in percent.
 */
public interface ProgressListener {
    void onProgress(int percent);
}
