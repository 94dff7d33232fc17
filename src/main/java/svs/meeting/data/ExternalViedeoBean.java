package svs.meeting.data;

import java.io.Serializable;
import java.util.List;

/**
 * Server answer {success, rows} for the external video sources (videos rows); Gson fills it by
 * column name.
 */
public class ExternalViedeoBean {

    private boolean success;
    private List<RowsBean> rows;

    public boolean getSuccess() { return success; }
    public List<RowsBean> getRows() { return rows; }

    /** One video source; screen / screenAll tell where it is being shown. */
    public static class RowsBean implements Serializable {
        private String name;
        private String ip_addr;
        private String matrix_id;
        private String status;
        private boolean screen;
        private boolean screenAll;

        public String getName() { return name; }
        public String getIp_addr() { return ip_addr; }
        public String getMatrix_id() { return matrix_id; }
        public String getStatus() { return status; }
        public boolean isScreen() { return screen; }
        public void setScreen(boolean screen) { this.screen = screen; }
        public boolean isScreenAll() { return screenAll; }
        public void setScreenAll(boolean screenAll) { this.screenAll = screenAll; }
    }
}
