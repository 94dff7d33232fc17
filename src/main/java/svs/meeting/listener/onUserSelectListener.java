/*
 * Callback reporting a selected Friend and its list position.
 */
package svs.meeting.listener;

import svs.meeting.data.Friend;

public interface onUserSelectListener {
    void onUserSelect(Friend user, int position);
}
