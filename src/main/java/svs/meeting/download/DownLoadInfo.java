package svs.meeting.download;

/**
 * One download: what it fetches and where it saves it, its state (a DownLoadState code), how
 * many bytes it has read of how many, and the bytes read in the last second.
 */
public class DownLoadInfo {
    private long id;
    private String packageName;
    private String appName;
    private String versionCode;
    private String url;
    private String savePath;
    private int stateInte;
    /** Connect timeout in seconds. */
    private int connectonTime = 30;
    private long readLength;
    private long countLength;
    private long secondCount;

    public void setId(long id) {
        this.id = id;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public int getStateInte() {
        return stateInte;
    }

    public void setStateInte(int stateInte) {
        this.stateInte = stateInte;
    }

    public int getConnectonTime() {
        return connectonTime;
    }

    public long getReadLength() {
        return readLength;
    }

    public void setReadLength(long readLength) {
        this.readLength = readLength;
    }

    public long getCountLength() {
        return countLength;
    }

    public void setCountLength(long countLength) {
        this.countLength = countLength;
    }

    /** Read bytes in percent of the total, 0 while the total is unknown. */
    public int getPercentage() {
        return countLength <= 0 ? 0 : (int) (readLength * 100 / countLength);
    }

    public long getSecondCount() {
        return secondCount;
    }

    public void setSecondCount(long secondCount) {
        this.secondCount = secondCount;
    }
}
