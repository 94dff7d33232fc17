/*
 * Builds the service desk's caller list. onViewCreated creates the adapter, stores it in a static
 * field for the host activity, then calls getCallers. getCallers asks the server for this
 * meeting's logins and keeps only seats that are not this terminal and have at least one stored
 * service message. It merges those seats into the adapter's existing list and rebinds it on the
 * main thread. A tap passes the chosen Friend to the hosting activity, which must implement
 * onUserSelectListener.
 */
package svs.meeting.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import svs.meeting.adapter.ContactAdapter;
import svs.meeting.adapter.OnRecyclerViewListener;
import svs.meeting.app.R;
import svs.meeting.data.Config;
import svs.meeting.data.Friend;
import svs.meeting.data.MsgType;
import svs.meeting.db.DBDao;
import svs.meeting.db.DBDaoImpl;
import svs.meeting.listener.onUserSelectListener;
import svs.meeting.service.MqttManagerV3;
import svs.meeting.util.LogUtils;
import svs.meeting.util.RequestManager;
import svs.meeting.util.ResultObserver;
import svs.meeting.widgets.IMutlipleItem;

/**
 * Service desk: the attendees who called the desk (signed-in seats from logins with service calls
 * in the local store). A tap tells the host (onUserSelectListener) which one to answer; the host
 * adds new callers and badges through getFriendsListAdapter().
 */
public class ContactFragment extends Fragment {

    /**
     * Static so the host can reach it without holding the fragment. It is replaced on each
     * onViewCreated and then points at the newest view's adapter.
     */
    private static ContactAdapter friendsListAdapter;
    private RecyclerView rvContact;
    private DBDao dao;

    public static ContactFragment getInstance() {
        return new ContactFragment();
    }

    public static ContactAdapter getFriendsListAdapter() {
        return friendsListAdapter;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dao = new DBDaoImpl(getContext());
        rvContact = view.findViewById(R.id.rv_contact);
        rvContact.setLayoutManager(new LinearLayoutManager(getContext()));
        // Every row uses the same view type and the item_contact layout.
        friendsListAdapter = new ContactAdapter(getContext(), new IMutlipleItem<Friend>() {
            @Override
            public int getItemViewType(int position, Friend friend) {
                return ContactAdapter.TYPE_ITEM;
            }

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.item_contact;
            }
        }, new ArrayList<>());
        friendsListAdapter.setOnRecyclerViewListener(new OnRecyclerViewListener() {
            // The position indexes the adapter's own list. The cast throws ClassCastException if
            // the host activity does not implement onUserSelectListener.
            @Override
            public void onItemClick(int position) {
                ((onUserSelectListener) getActivity()).onUserSelect(friendsListAdapter.getDatas().get(position), position);
            }

            @Override
            public boolean onItemLongClick(int position) {
                // Returning true consumes the long press without doing anything.
                return true;
            }
        });
        rvContact.setAdapter(friendsListAdapter);
        // Runs after the adapter is installed, so the success callback finds friendsListAdapter
        // non-null.
        getCallers();
    }

    private void getCallers() {
        try {
            // If meetingInfo has no "id", the JSONException is caught below and no request is
            // sent.
            String meeting_id = Config.meetingInfo.getString("id");
            // Selects this meeting's logins of any type except '02'.
            String ql = "select * from logins where login_type<>'02' and meeting_id=" + meeting_id;
            Map<String, String> para = Config.getParameters();
            para.put("type", "hql");
            para.put("ql", ql);
            // The request runs on the io scheduler, and results come back on the main thread,
            // where the adapter may be touched.
            RequestManager.getInstance().mServiceStore.do_query(para)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new ResultObserver(new RequestManager.onRequestCallBack() {
                        @Override
                        public void onSuccess(String result) {
                            try {
                                JSONObject res = new JSONObject(result);
                                // Stops on a failed result, or when there is no adapter to fill.
                                if (!res.getBoolean("success") || friendsListAdapter == null) {
                                    return;
                                }
                                // Edits the adapter's own list in place. Callers added by the host
                                // in the meantime are kept.
                                List<Friend> datas = friendsListAdapter.getDatas();
                                JSONArray rows = res.getJSONArray("rows");
                                for (int i = 0; i < rows.length(); i++) {
                                    JSONObject r = rows.getJSONObject(i);
                                    String ip_addr = r.getString("ip_addr");
                                    String seat_no = r.getString("seat_no");
                                    // Skips this terminal's own login and any seat with no service
                                    // message in the store. For seat "12", the lookup covers the
                                    // shared topic and "meeting.12". This lookup runs one database
                                    // query per row on the main thread.
                                    if (ip_addr.equals(Config.CLIENT_IP)
                                            || dao.findMsgById(MqttManagerV3.TOPIC_ALL, seat_no, MsgType.MSG_SERVICE, meeting_id).isEmpty()) {
                                        continue;
                                    }
                                    // Looking the seat up first keeps one entry per seat, even if
                                    // the host already added it.
                                    Friend friend = find(datas, seat_no);
                                    if (friend == null) {
                                        // not yet added by a call that came in meanwhile
                                        friend = new Friend();
                                        friend.setId(r.getString("id"));
                                        friend.setLogin_type(r.getString("login_type"));
                                        friend.setMeeting_id(r.getString("meeting_id"));
                                        friend.setSeat_no(seat_no);
                                        friend.setUname(r.getString("uname"));
                                        friend.setDisplay_name(r.getString("uname"));
                                        datas.add(friend);
                                    }
                                    // The address is refreshed even for existing entries, because
                                    // MsgFragment.sendReply sends replies to friend.getIp_addr().
                                    friend.setIp_addr(ip_addr);
                                }
                                // Rebinds once after all rows are merged.
                                friendsListAdapter.bindDatas(datas);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(String errorMsg) {
                            // On error the list stays as it was.
                            LogUtils.e("getCallers onError", errorMsg);
                        }
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search returning the first entry with the same seat number, or null.
     */
    private static Friend find(List<Friend> datas, String seat_no) {
        for (Friend friend : datas) {
            if (seat_no.equals(friend.getSeat_no())) {
                return friend;
            }
        }
        return null;
    }
}
