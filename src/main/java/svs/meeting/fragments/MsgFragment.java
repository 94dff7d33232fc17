/*
 * Shows and answers one attendee's service conversation. onViewCreated reads the Friend from the
 * arguments and this terminal's seat, name and meeting id from Config. It loads the stored
 * messages for the Friend's seat, then registers itself as current so that changeEntity can append
 * live calls. sendReply publishes over MQTT, stores the reply locally as read and appends it to
 * the list. onDestroyView unregisters the fragment only if it is still current.
 */
package svs.meeting.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.ServerChatAdapter;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.Friend;
import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.service.MqttManagerV3;

/**
 * Service desk: the conversation with one attendee (none when created with null). Shows the calls
 * stored under that seat and the desk's replies; a reply goes out as MSG_SERVICE with type "reply"
 * to the attendee's terminal and is kept under "meeting." + seat. Tapping a preset request in a
 * call answers it.
 */
public class MsgFragment extends Fragment {

    /**
     * At most one open conversation receives live calls; the most recently created view wins.
     */
    private static MsgFragment current;

    private Friend friend;
    private RecyclerView rcView;
    private EditText editMsg;
    private LinearLayoutManager layoutManager;
    private ServerChatAdapter adapter;
    private DBDao dao;
    private String seat_no, uname, meeting_id;

    public static MsgFragment getInstance(Friend friend) {
        MsgFragment fragment = new MsgFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("friend", friend);
        fragment.setArguments(bundle);
        return fragment;
    }

    /** A call that came in from the attendee whose conversation is open. */
    public static void changeEntity(MsgEntity msgEntity) {
        // With no open view the call is dropped here and exists only in the store.
        if (current != null) {
            current.addMessage(msgEntity);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_msg, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // friend may be null (getInstance(null)); then no history is loaded and sendReply refuses
        // to send.
        friend = (Friend) getArguments().getSerializable("friend");
        dao = new DBDaoImpl(getContext());
        try {
            // On JSONException these fields stay null, and a reply would carry "null" as the name
            // and seat.
            seat_no = Config.clientInfo.getString("tid");
            uname = Config.clientInfo.getString("display_name");
            meeting_id = Config.meetingInfo.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TextView tvChatName = view.findViewById(R.id.tv_chat_name);
        rcView = view.findViewById(R.id.rc_view);
        editMsg = view.findViewById(R.id.edit_msg);
        Button btnChatSend = view.findViewById(R.id.btn_chat_send);
        layoutManager = new LinearLayoutManager(getContext());
        rcView.setLayoutManager(layoutManager);
        // Tapping a preset request answers with "收到：" followed by that item's text; the clicked
        // view is cast to TextView.
        adapter = new ServerChatAdapter(getContext(), v -> sendReply("收到：" + ((TextView) v).getText()));
        rcView.setAdapter(adapter);
        btnChatSend.setOnClickListener(v -> {
            // The input is cleared only when something was actually sent.
            if (sendReply(editMsg.getText().toString())) {
                editMsg.setText("");
            }
        });
        if (friend != null) {
            tvChatName.setText(friend.getUname());
            // For seat "12", this loads the calls on TOPIC_ALL from seat "12" and the replies
            // stored under "meeting.12", oldest first.
            adapter.addMessages(dao.findMsgById(MqttManagerV3.TOPIC_ALL, friend.getSeat_no(), MsgType.MSG_SERVICE, meeting_id));
            scrollToBottom();
        }
        // Set only after the adapter exists, so changeEntity never reaches a null adapter.
        current = this;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A newer MsgFragment may already have replaced current, so only this fragment's own
        // registration is cleared.
        if (current == this) {
            current = null;
        }
    }

    private void addMessage(MsgEntity msgEntity) {
        adapter.addMessage(msgEntity);
        scrollToBottom();
    }

    private void scrollToBottom() {
        layoutManager.scrollToPositionWithOffset(adapter.getItemCount() - 1, 0);
    }

    /** false when there is nobody to answer or nothing to say. */
    private boolean sendReply(String text) {
        // Whitespace-only text is refused, but accepted text is sent untrimmed.
        if (friend == null || TextUtils.isEmpty(text.trim())) {
            return false;
        }
        try {
            JSONObject content = new JSONObject();
            content.put("strContent", text);
            content.put("type", "reply");
            // The six fields are name, seat, type, JSON content, epoch milliseconds and client IP,
            // in the order LocalService.messageArrived reads them back as f[0] to f[5].
            String msg = uname + "\\~^" + seat_no + "\\~^" + MsgType.MSG_SERVICE + "\\~^" + content.toString()
                    + "\\~^" + new Date().getTime() + "\\~^" + Config.CLIENT_IP;
            // The reply goes to the attendee's terminal address taken from the caller list.
            MqttManagerV3.getInstance().send(msg, friend.getIp_addr());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MsgEntity entity = new MsgEntity();
        // Filed under the attendee's seat with topic "meeting." + seat, so the next findMsgById
        // for that seat returns it alongside the calls.
        entity.setPid(friend.getSeat_no());
        entity.setMsg_time(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        entity.setMsg_type(MsgType.MSG_SERVICE);
        entity.setMsg(text);
        entity.setTopic("meeting." + friend.getSeat_no());
        entity.setFrom_name(uname);
        entity.setFrom_seat(friend.getSeat_no());
        entity.setMeeting_id(meeting_id);
        // sid is a timestamp to the second, so two replies within one second share it.
        entity.setSid(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        entity.setOid("");
        entity.setType(1);
        // Stored as read so the desk's own replies never count as unread.
        entity.setIsRead("1");
        dao.addMsgInfo(entity);
        addMessage(entity);
        return true;
    }
}
