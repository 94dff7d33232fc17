package svs.meeting.download;

/**
 * State of a download, kept in DownLoadInfo as its int code.
 */
public enum DownLoadState {
    DOWN(1), PAUSE(2), ERROR(3), FINISH(4);

    private final int state;

    DownLoadState(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
