package svs.meeting.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The open activities in the order they were created.
 */
public class ActivitysManager {

    private static ActivitysManager instance;

    private final List<Activity> activities = new ArrayList<>();

    public static synchronized ActivitysManager getInstance() {
        if (instance == null) {
            instance = new ActivitysManager();
        }
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        prune();
        activities.add(activity);
    }

    /** Finishes every open activity. */
    public synchronized void clearAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

    /** Finishes every open activity except the first (the main screen below them). */
    public synchronized void clearOther() {
        prune();
        while (activities.size() > 1) {
            activities.remove(activities.size() - 1).finish();
        }
    }

    /** Finishes the open activities of this class. */
    public synchronized void finishActivityclass(Class<?> cls) {
        for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
            Activity activity = it.next();
            if (activity.getClass().equals(cls)) {
                activity.finish();
                it.remove();
            }
        }
    }

    /** Whether an activity of this class is open. */
    public synchronized boolean judgeActivity(Class<?> cls) {
        prune();
        for (Activity activity : activities) {
            if (activity.getClass().equals(cls)) {
                return true;
            }
        }
        return false;
    }

    /** Forgets activities that are finishing or gone. */
    private void prune() {
        for (Iterator<Activity> it = activities.iterator(); it.hasNext(); ) {
            Activity activity = it.next();
            if (activity.isFinishing() || activity.isDestroyed()) {
                it.remove();
            }
        }
    }
}
