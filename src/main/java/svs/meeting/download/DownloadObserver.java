package svs.meeting.download;

/**
 * Told about a download's state changes and its progress (about once a second).
 */
public interface DownloadObserver {
    DownLoadInfo getDownLoadInfo();

    void onDownloadStateChanged(DownLoadInfo info);

    void onDownloadProgressed(DownLoadInfo info);
}
