package svs.meeting.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.List;

import svs.meeting.adapter.ContactAdapter;
import svs.meeting.app.R;
import svs.meeting.data.Friend;
import svs.meeting.listener.onUserSelectListener;

/**
 * Hosts ContactFragment and MsgFragment the way ServiceActivity does (layout_main_service,
 * onCreate and onUserSelect as there), until ServiceActivity itself comes into the build.
 */
public class DeskHost extends AppCompatActivity implements onUserSelectListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.blueTheme);
        setContentView(R.layout.layout_main_service);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_contact, ContactFragment.getInstance());
        ft.replace(R.id.frame_msg, MsgFragment.getInstance(null));
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onUserSelect(Friend who, int position) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.frame_msg, MsgFragment.getInstance(who));
        ft.commitAllowingStateLoss();
        ContactAdapter friendsListAdapter = ContactFragment.getFriendsListAdapter();
        List<Friend> datas = friendsListAdapter.getDatas();
        for (int i = 0; i < datas.size(); i++) {
            Friend friend = datas.get(i);
            if (i == position) {
                friend.setNum(0);
                friend.setSelect(true);
            } else {
                friend.setSelect(false);
            }
            datas.set(i, friend);
        }
        friendsListAdapter.bindDatas(datas);
        friendsListAdapter.notifyDataSetChanged();
    }
}
