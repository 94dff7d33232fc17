package svs.meeting.adapter;

/**
 * Type of MainActivitySec's centerAdapter field. Nothing uses it: the centre grid is filled by
 * CenterGridViewAdpter.
 */
public class CenterAdapter {
}
