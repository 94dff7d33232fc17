/*
 * PagerAdapter over a list of prebuilt page views: the pager adds a page's view when instantiating
 * it, removes it on destroy, and uses the view itself as the page key.
 */
package svs.meeting.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class MyViewPagerAdapter extends PagerAdapter{

    private List<View> viewList;

    public MyViewPagerAdapter(List<View> viewList){
        super();
        this.viewList = viewList;
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return viewList != null?viewList.size():0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
       // A view can have only one parent, so a page must be destroyed before the pager
       // instantiates it again.
       container.addView(viewList.get(position));
       return viewList.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

}
