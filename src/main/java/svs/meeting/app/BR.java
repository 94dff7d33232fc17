/*
 * Data-binding id table; _all, its only id, is 0.
 */
package svs.meeting.app;

public class BR {
    public static final int _all = 0;
}
