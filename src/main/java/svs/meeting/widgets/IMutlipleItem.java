package svs.meeting.widgets;

/**
 * Tells a list adapter (BaseRecyclerAdapter) the kind of each row and the layout of each kind.
 */
public interface IMutlipleItem<T> {

    int getItemViewType(int position, T t);

    int getItemLayoutId(int viewType);
}
