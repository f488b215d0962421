/*
 * Reports events under one watched path to a native callback with the event name and the watched
 * path; events without a name are dropped.
 */
package com.garralor.reader;

import android.os.FileObserver;

public class SinglePathObserver extends FileObserver {
    public static int CHANGES_ONLY = FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVE_SELF;
    String mPath;
    int mMask;

    public SinglePathObserver(String path) {
        this(path, ALL_EVENTS);
    }

    public SinglePathObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public void onEvent(int event, String path) {
        if (path == null)
            return;

        // All slashes are removed, so "a/b" becomes "ab".
        path = path.replace("/", "");

        FileObserverEvent(path, mPath, event);
    }

    public native void FileObserverEvent(String path, String watchedPath, int event);
}
