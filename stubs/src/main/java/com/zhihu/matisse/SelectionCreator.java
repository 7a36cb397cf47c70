/* Stand-in for Matisse's SelectionCreator (not served by any registry here): only the members this app calls. */
package com.zhihu.matisse;

import android.content.Intent;

import com.zhihu.matisse.engine.impl.GlideEngine;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects the request and opens the system picker. The picker has its own grid, thumbnails,
 * orientation and selection marks, and no camera entry, so countable, capture, captureStrategy,
 * gridExpectedSize, restrictOrientation, thumbnailScale and imageEngine change nothing.
 */
public final class SelectionCreator {

    private final Matisse mMatisse;
    private final Set<MimeType> mMimeTypes;
    private final List<Filter> mFilters = new ArrayList<>();
    private int mMaxSelectable = 1;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        mMatisse = matisse;
        mMimeTypes = mimeTypes;
    }

    public SelectionCreator countable(boolean countable) {
        return this;
    }

    public SelectionCreator capture(boolean enable) {
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        return this;
    }

    /** More than 1 lets the picker return several items; obtainResult keeps at most this many. */
    public SelectionCreator maxSelectable(int maxSelectable) {
        // No range check here: Matisse throws IllegalArgumentException for a value below 1, while
        // here 0 or less makes obtainResult return nothing.
        mMaxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator addFilter(Filter filter) {
        // A null filter is kept here, unlike Matisse, which throws; obtainResult would then fail
        // when it calls accept.
        mFilters.add(filter);
        return this;
    }

    public SelectionCreator gridExpectedSize(int size) {
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator imageEngine(GlideEngine imageEngine) {
        return this;
    }

    public void forResult(int requestCode) {
        String[] mimeTypes = new String[mMimeTypes.size()];
        int i = 0;
        for (MimeType type : mMimeTypes) mimeTypes[i++] = type.mMimeTypeName;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        if (mMaxSelectable > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        Matisse.setLimits(mMatisse.getActivity(), new ArrayList<>(mFilters), mMaxSelectable);
        mMatisse.getActivity().startActivityForResult(intent, requestCode);
    }
}
