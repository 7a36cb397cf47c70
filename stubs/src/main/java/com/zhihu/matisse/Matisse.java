/* Stand-in for Matisse (not served by any registry here): only the members this app calls. */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.zhihu.matisse.filter.Filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Image picking through the system picker. from(activity).choose(...)...forResult(code) opens
 * it; the activity gets the pick in onActivityResult and reads it with obtainResult.
 */
public final class Matisse {

    private final Activity mActivity;

    /* The last request's limits, applied by obtainResult to what the picker returns. */
    private static Context sContext;
    private static List<Filter> sFilters = Collections.emptyList();
    private static int sMaxSelectable = Integer.MAX_VALUE;

    private Matisse(Activity activity) {
        mActivity = activity;
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity);
    }

    /** mediaTypeExclusive has no effect: the app only picks images. */
    public SelectionCreator choose(Set<MimeType> mimeTypes, boolean mediaTypeExclusive) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return mActivity;
    }

    static void setLimits(Context context, List<Filter> filters, int maxSelectable) {
        sContext = context.getApplicationContext();
        sFilters = filters;
        sMaxSelectable = maxSelectable;
    }

    /**
     * The picked items of a result intent (its clip data, or its single data Uri), in order, less
     * those a filter of the last request refuses, and at most that request's maxSelectable.
     */
    public static List<Uri> obtainResult(Intent data) {
        List<Uri> picked = new ArrayList<>();
        if (data == null) return picked;
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                if (clip.getItemAt(i).getUri() != null) picked.add(clip.getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            picked.add(data.getData());
        }
        List<Uri> result = new ArrayList<>();
        for (Uri uri : picked) {
            // Picks past maxSelectable are cut off here and the first ones kept, whereas Matisse's
            // own picker stops the user from selecting more.
            if (result.size() >= sMaxSelectable) break;
            boolean accepted = true;
            // Filters run only after picking, and refused items vanish without a word; Matisse
            // applies them while the user selects and shows the IncapableCause.
            for (Filter filter : sFilters) {
                if (!filter.accept(sContext, uri)) {
                    accepted = false;
                    break;
                }
            }
            if (accepted) result.add(uri);
        }
        return result;
    }
}
