/*
 * Maps one device-list answer: a success flag and its rows, each row a device with its address,
 * kinds and matrix id.
 */
package svs.meeting.data;

import java.util.List;

/**
 * Server answer {success, rows} for a meeting_devices query; Gson fills it by column name.
 */
public class MettingDeviceBean {

    private boolean success;
    private List<RowsBean> rows;

    /**
     * False when the key is absent, since a boolean field defaults to false; rows then stays null.
     */
    public boolean getSuccess() { return success; }
    public List<RowsBean> getRows() { return rows; }

    /** One meeting_devices row. */
    public static class RowsBean {
        private String tid;
        private String display_name;
        private String ip_addr;
        private String dev_type;
        private String terminal_type;
        private String bind_ip;
        private String matrix_id;

        public String getTid() { return tid; }
        public String getDisplay_name() { return display_name; }
        public String getIp_addr() { return ip_addr; }
        public String getDev_type() { return dev_type; }
        public String getTerminal_type() { return terminal_type; }
        public String getBind_ip() { return bind_ip; }
        /**
         * bind_ip is the only row field with a setter, so it alone can be changed after parsing.
         */
        public void setBind_ip(String bind_ip) { this.bind_ip = bind_ip; }
        public String getMatrix_id() { return matrix_id; }
    }
}
