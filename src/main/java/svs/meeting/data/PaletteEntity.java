/*
 * Holds one palette record as plain fields, each with a getter and a setter; setters store their
 * argument unchecked, so null strings and zero or negative sizes pass through unchanged.
 */
package svs.meeting.data;

public class PaletteEntity {

    /**
     * Every identifier, including page and modified, is kept as a String, so callers that need
     * numbers or times must parse them themselves.
     */
    private String id;
    private String file_id;
    private String meeting_id;
    private String uid;
    private String file_url;
    private String page;
    private String doc_name;
    private String modified;
    /**
     * doc_content has no length limit here and is returned exactly as it was set.
     */
    private String doc_content;
    /**
     * Width and height are the only primitive fields, so they read 0 until set, while every String
     * field reads null until set.
     */
    private int width;
    private int height;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getMeeting_id() {
        return meeting_id;
    }

    public void setMeeting_id(String meeting_id) {
        this.meeting_id = meeting_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getFile_url() {
        return file_url;
    }

    public void setFile_url(String file_url) {
        this.file_url = file_url;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getDoc_name() {
        return doc_name;
    }

    public void setDoc_name(String doc_name) {
        this.doc_name = doc_name;
    }

    public String getModified() {
        return modified;
    }

    public void setModified(String modified) {
        this.modified = modified;
    }

    public String getDoc_content() {
        return doc_content;
    }

    public void setDoc_content(String doc_content) {
        this.doc_content = doc_content;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
