/*
 * Carries one voting option as three String fields, each null until its setter stores a value.
 */
package svs.meeting.data;

public class VoteOptions {
    private String option_name;
    private String mx_internal_uid;
    /**
     * index is text, not a number, so sorting options by it as strings puts "10" before "2".
     */
    private String index;

    public String getOption_name() {
        return option_name;
    }

    public void setOption_name(String option_name) {
        this.option_name = option_name;
    }

    public String getMx_internal_uid() {
        return mx_internal_uid;
    }

    public void setMx_internal_uid(String mx_internal_uid) {
        this.mx_internal_uid = mx_internal_uid;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }
}
