/*
 * Holds one entry of a meeting's file list, either a file or a folder, as plain mutable fields
 * with getters and setters, and implements Serializable so it can go through Java serialization.
 * FileItemListAdapter reads it to draw each row: pubOrPra, file_ext, process and password decide
 * which widgets are shown, and the adapter's delete action writes process back to "0". printString
 * and toString give two different debug dumps of the fields.
 */
package svs.meeting.list;

import java.io.Serializable;

public class FileItem implements Serializable {

    /*文件ID*/
    private String id;
    /*文件(夹)路径*/
    private String file_path;
    /*文件(夹)名字*/
    private String file_name;
    /*上级文件ID*/
    private String father_id;
    /*会议ID*/
    private int meeting_id;
    private String file_type;
    /*文件(夹)后缀名*/
    private String file_ext;
    /*文件(夹)上传时间*/
    private String upload_time;
    private String dest_file;
    /**
     * width and height are plain ints that default to 0 until set.
     */
    private int width;
    private int height;
    private String document_id;
    private String file_id;
    /*当前页*/
    private String page;
    private String playType;
    /*页数*/
    private String pageCount;

    /**
     * FileItemListAdapter shows download progress only when this equals "download" and file_ext is
     * not "catalog". It calls equals on this value, so it must be set before the item is bound to
     * a row.
     */
    private String pubOrPra;
    /*自定义 带锁文件密码*/
    private String password;
    /*自定义 文件下载进度*/
    private String process;

    /**
     * A boolean flag that defaults to false and is read only through its own accessors and
     * toString. printString does not print it.
     */
    private boolean fuckFile;

    /**
     * FileItemListAdapter treats "0" as not downloaded and "100" as downloaded, and shows any
     * other value as is, for example "45". Deleting a downloaded file sets it back to "0".
     */
    public String getProcess() {
        return process;
    }

    public void setProcess(String process) {
        this.process = process;
    }

    /**
     * The adapter hides the lock icon only when this is the four-letter string "null". Any other
     * value, including an empty string, shows the icon, and a Java null throws when the row is
     * bound.
     */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setfuckFile(boolean fuckFile){
        this.fuckFile = fuckFile;
    }
    public boolean getfuckFile(){
        return fuckFile;
    }

    public void setFather_id(String father_id) {
        this.father_id = father_id;
    }

    public String getFather_id(){
        return father_id;
    }

    public void setPubOrPra(String pubOrPra) {
        this.pubOrPra = pubOrPra;
    }

    public String getPubOrPra() {
        return pubOrPra;
    }

    public String getPlayType() {
        return playType;
    }

    public void setPlayType(String playType) {
        this.playType = playType;
    }

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public String getFile_id() {
        return file_id;
    }

    public void setFile_id(String file_id) {
        this.file_id = file_id;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFile_path() {
        return file_path;
    }

    public void setFile_path(String file_path) {
        this.file_path = file_path;
    }

    public String getFile_name() {
        return file_name;
    }

    public void setFile_name(String file_name) {
        this.file_name = file_name;
    }

    /**
     * meeting_id is an int, so it reads 0 until set, while the String fields read null.
     */
    public int getMeeting_id() {
        return meeting_id;
    }

    public void setMeeting_id(int meeting_id) {
        this.meeting_id = meeting_id;
    }

    public String getFile_type() {
        return file_type;
    }

    public void setFile_type(String file_type) {
        this.file_type = file_type;
    }

    public String getFile_ext() {
        return file_ext;
    }

    public void setFile_ext(String file_ext) {
        this.file_ext = file_ext;
    }

    public String getUpload_time() {
        return upload_time;
    }

    public void setUpload_time(String upload_time) {
        this.upload_time = upload_time;
    }

    public String getDest_file() {
        return dest_file;
    }

    public void setDest_file(String dest_file) {
        this.dest_file = dest_file;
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

    public String getDocument_id() {
        return document_id;
    }

    public void setDocument_id(String document_id) {
        this.document_id = document_id;
    }

    /**
     * Writes fields to standard output one per line. pubOrPra, password, process and the boolean
     * flag are left out, unlike toString.
     */
    public void printString(){
        System.out.println("id="+id);
        System.out.println("file_path="+file_path);
        System.out.println("file_name="+file_name);
        System.out.println("father_id="+father_id);
        System.out.println("meeting_id="+meeting_id);
        System.out.println("file_type="+file_type);
        System.out.println("file_ext="+file_ext);
        System.out.println("upload_time="+upload_time);
        System.out.println("dest_file="+dest_file);
        System.out.println("width="+width);
        System.out.println("height="+height);
        System.out.println("document_id="+document_id);
        System.out.println("file_id="+file_id);
        System.out.println("page="+page);
        System.out.println("playType="+playType);
        System.out.println("pageCount="+pageCount);
    }

    /**
     * pageCount is stored as a String, so the count is not parsed or range-checked here.
     */
    public void setPageCount(String pageCount) {
        this.pageCount = pageCount;
    }

    public String getPageCount() {
        return pageCount;
    }

    /**
     * Builds a one-line dump of every field except process, putting String values in single
     * quotes. An unset String field therefore shows as 'null'.
     */
    @Override
    public String toString() {
        return "FileItem{" +
                "id='" + id + '\'' +
                ", pubOrPra='" + pubOrPra + '\'' +
                ", file_path='" + file_path + '\'' +
                ", file_name='" + file_name + '\'' +
                ", father_id='" + father_id + '\'' +
                ", meeting_id=" + meeting_id +
                ", file_type='" + file_type + '\'' +
                ", file_ext='" + file_ext + '\'' +
                ", upload_time='" + upload_time + '\'' +
                ", dest_file='" + dest_file + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", document_id='" + document_id + '\'' +
                ", file_id='" + file_id + '\'' +
                ", page='" + page + '\'' +
                ", playType='" + playType + '\'' +
                ", pageCount='" + pageCount + '\'' +
                ", password='" + password + '\'' +
                ", fuckFile=" + fuckFile +
                '}';
    }
}
