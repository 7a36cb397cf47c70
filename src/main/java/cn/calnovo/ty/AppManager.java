/*
 * Keeps one process-wide registry of live activities so any code can reach the front screen or
 * close every screen at once. Activities are pushed as they are created and taken out as they are
 * destroyed, with the newest on top. finishAllActivity empties the registry before finishing the
 * screens, so their later removals find nothing.
 */
package cn.calnovo.ty;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The stack of open screens. BaseActivity adds each activity in onCreate and removes it in
 * onDestroy, so the last one added is the screen in front.
 */
public class AppManager {

    /**
     * Created as the class loads, so getAppManager never returns null.
     */
    private static final AppManager instance = new AppManager();

    private final Stack<Activity> activityStack = new Stack<>();

    private AppManager() {
    }

    public static AppManager getAppManager() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        // Stack.remove drops only the first equal entry, and an activity that was never added
        // leaves the stack unchanged.
        activityStack.remove(activity);
    }

    /**
     * The activity in front, or null when no screen is open.
     */
    public Activity currentActivity() {
        synchronized (activityStack) {
            return activityStack.isEmpty() ? null : activityStack.lastElement();
        }
    }

    /**
     * Finishes every registered activity and empties the stack. Their onDestroy runs later, and
     * removing an activity that is no longer here does nothing.
     */
    public void finishAllActivity() {
        List<Activity> activities;
        synchronized (activityStack) {
            // The copy is taken under the lock and the screens are finished outside it, so no
            // finish() call runs while the stack is held.
            activities = new ArrayList<>(activityStack);
            activityStack.clear();
        }
        for (Activity activity : activities) {
            // Screens already closing are skipped, so finish is not called on them a second time.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }
}
