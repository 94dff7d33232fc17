/*
 * Callback for taps and long presses on list rows, given the adapter position.
 */
package svs.meeting.adapter;

/**
 *
 * 回调点击事件
 * 
 */
public interface OnRecyclerViewListener {
	void onItemClick(int position);
	boolean onItemLongClick(int position);
}
