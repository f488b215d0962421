/*
 * Watches directories through one observer per directory and forwards every event, with its
 * canonical path, to a native callback. startWatching scans from the filesystem root on a
 * background task. Each directory it finds gets an observer, and all of them start only when the
 * scan completes. Directories created later are added from onEvent. mObservers is both the list of
 * observers and the running flag: it is null while not watching, and every access to it is guarded
 * by this object's lock.
 */
package com.garralor.reader;

import android.os.AsyncTask;
import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class RecursiveFileObserver extends FileObserver {
    /**
     * Mask for writes being closed and for moves away from or of the watched path.
     */
    public static int CHANGES_ONLY = FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM | FileObserver.MOVE_SELF;
    /**
     * Null until startWatching and after stopWatching, so the directory callbacks and onEvent can
     * tell whether results are still wanted.
     */
    List<SingleFileObserver> mObservers;
    String mPath;
    /**
     * Passed unchanged to every per-directory observer.
     */
    int mMask;

    public RecursiveFileObserver(String path) {
        this(path, ALL_EVENTS);
    }


    public RecursiveFileObserver(String path, int mask) {
        super(path, mask);
        mPath = path;
        mMask = mask;
    }

    @Override
    public synchronized void startWatching() {
        // A second call while watching or scanning returns here, so no second scan is started.
        if (mObservers != null)
            return;

        mObservers = new ArrayList<>();
        // The scan starts from "/" and not from mPath; observers are only created during it, not
        // started.
        new FindDirectoriesTask().execute("/");
    }

    protected synchronized void directoryFound(String path)
    {
        // Directories reported after stopWatching are dropped, because the list is then null.
        if (mObservers == null)
            return;

        SingleFileObserver observer = new SingleFileObserver(path, mMask);
        mObservers.add(observer);
    }

    protected synchronized void searchCompleted(HashSet<String> paths)
    {
        if (mObservers == null)
            return;

        // Observers start only here, so nothing under the scanned directories is reported until
        // the whole scan has finished.
        for (int i = 0; i < mObservers.size(); i++) {
            mObservers.get(i).startWatching();
        }
    }

    @Override
    public synchronized void stopWatching() {
        if (mObservers == null)
            return;

        for (int i = 0; i < mObservers.size(); i++)
            mObservers.get(i).stopWatching();

        // Setting the list to null lets a later startWatching run a fresh scan.
        mObservers.clear();
        mObservers = null;
    }

    @Override
    public void onEvent(int event, String path) {
        try {
            File f = new File(path);
            // If getCanonicalPath throws, the event is neither forwarded nor checked for a new
            // directory.
            FileObserverEvent(f.getCanonicalPath(), event);

            // Newly created directories get their own observer
            if ((event & FileObserver.CREATE) > 0) {
                if (f.isDirectory()) {
                    // Directories created after the scan are not seen by it, so they are watched
                    // here as they appear, unless watching has stopped meanwhile.
                    synchronized (this) {
                        if (mObservers == null)
                            return;
                        SingleFileObserver singleFileObserver = new SingleFileObserver(path, mMask);
                        mObservers.add(singleFileObserver);
                        singleFileObserver.startWatching();
                    }
                }
            }
        } catch (IOException e) { }
    }

    public native void FileObserverEvent(String path, int event);

    private class SingleFileObserver extends FileObserver {
        private String mPath;

        public SingleFileObserver(String path, int mask) {
            super(path, mask);
            mPath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // The event name is relative to the watched directory, so "/storage/emulated/0" and
            // "a.txt" give "/storage/emulated/0/a.txt". Events on the directory itself have no name.
            String newPath = path == null ? mPath : mPath + "/" + path;
            RecursiveFileObserver.this.onEvent(event, newPath);
        }
    }

    private class FindDirectoriesTask extends AsyncTask<String, String, HashSet<String>> {
        /**
         * Holds every canonical path met, including excluded ones, so each directory is visited at
         * most once.
         */
        HashSet<String> uniquePaths;

        public FindDirectoriesTask() {
        }

        @Override
        protected HashSet<String> doInBackground(String... path) {
            uniquePaths = new HashSet<>();
            for (int i = 0; i < path.length; ++i) {
                // The explicit stack gives a depth-first walk without recursion.
                Stack<String> sources = new Stack<>();
                sources.push(path[i]);
                while (!sources.empty()) {
                    String current = sources.pop();
                    File dir = new File(current);
                    File[] entries = dir.listFiles();
                    // listFiles gives null when the directory cannot be read, and such a directory
                    // is skipped.
                    if (entries == null)
                        continue;
                    for (int j = 0; j < entries.length; ++j) {
                        if (!entries[j].isDirectory())
                            continue;
                        // Names starting with "." are neither watched nor descended.
                        if (entries[j].getName().startsWith("."))
                            continue;
                        try {
                            // The canonical path resolves links, so a link back to an ancestor
                            // leads to a path already in uniquePaths and ends the walk there.
                            String filePath = entries[j].getCanonicalPath();
                            if (processDirectory(filePath)) {
                                sources.push(filePath);
                                // Each accepted directory is passed on as it is found;
                                // onProgressUpdate runs on the main thread.
                                publishProgress(filePath);
                            }
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return uniquePaths;
        }

        @Override
        protected void onProgressUpdate(String... progress)
        {
            directoryFound(progress[0]);
        }

        @Override
        protected void onPostExecute(HashSet<String> result)
        {
            searchCompleted(result);
        }

        // Returns false for already visited paths and for system directories that are not watched
        boolean processDirectory(String path)
        {
            // The path is recorded before the exclusion checks, so an excluded directory is also
            // rejected quickly if it is met again.
            if (uniquePaths.contains(path))
                return false;

            uniquePaths.add(path);

            if (path.equals("/proc"))
                return false;

            // A prefix test, so "/sys", "/sys/kernel" and "/sysfoo" are all excluded.
            if (path.startsWith("/sys"))
                return false;

            if (path.equals("/etc"))
                return false;

            if (path.startsWith("/system"))
                return false;

            if (path.equals("/acct"))
                return false;

            if (path.equals("/cache"))
                return false;

            if (path.equals("/config"))
                return false;

            if (path.equals("/cust"))
                return false;

            if (path.equals("/data"))
                return false;

            if (path.equals("/dev"))
                return false;

            if (path.equals("/ffu") )
                return false;

            if (path.equals("/firmware"))
                return false;

            if (path.equals("/mpt"))
                return false;

            if (path.equals("/persist"))
                return false;

            if (path.equals("/persist-lg"))
                return false;

            if (path.equals("/res"))
                return false;

            if (path.equals("/root"))
                return false;

            if (path.equals("/sbin") )
                return false;

            if (path.equals("/sns"))
                return false;

            // Below /storage/emulated/, only legacy, its subtrees other than legacy/Android, and
            // 0 with the paths under it are descended.
            if (path.startsWith("/storage/emulated/")) {
                if (path.equals("/storage/emulated/legacy"))
                    return true;

                if (path.equals("/storage/emulated/legacy/Android"))
                    return false;

                if (path.startsWith("/storage/emulated/legacy/"))
                    return true;

                if (path.equals("/storage/emulated/0"))
                    return true;

                if (path.startsWith("/storage/emulated/0/"))
                    return true;

                return false;
            }

            // "/sdcard" is excluded, and so is anything that reaches it by its canonical path.
            if (path.equals("/sdcard"))
                return false;

            return true;
        }
    }
}
