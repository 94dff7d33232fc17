/*
 * Gives each feature a distinct int code from 0 to 5 in declaration order, usable as switch
 * labels.
 */
package svs.meeting.data;

public class IntentType {

    //图片共享
    public static final int TPGX=0;
    //文本视频演示
    public static final int WBSP=1;
    //会议资料
    public static final int HYZL=2;
    //互交反馈
    public static final int HJFW=3;
    //计算器
    public static final int JSQ=4;
    public static final int FHHY=5;
}
