package svs.meeting.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView adapter over a list the screen owns: the screen changes the list it handed over with
 * setList and calls notifyDataSetChanged; subclasses make the row views.
 */
public abstract class AbstractListAdapter<T> extends BaseAdapter {
    protected Context mContext;
    protected ListView mListView;
    protected LayoutInflater mInflater;
    protected List<T> list = new ArrayList<>();

    public AbstractListAdapter(Context context, ListView listView) {
        this.mContext = context;
        this.mListView = listView;
        this.mInflater = LayoutInflater.from(context);
    }

    public void setList(List<T> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
