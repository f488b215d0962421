// Stand-in for the native Qt application, which implements the Java side's native methods on a
// device. Each call is recorded with its arguments, in order, for the tests to read.
package com.garralor.stubs;

import com.garralor.reader.MainActivity;
import com.garralor.reader.RecursiveFileObserver;
import com.garralor.reader.SinglePathObserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

public class QtNativeSide {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    @Implements(MainActivity.class)
    public static class MainActivityShadow extends ShadowActivity {
        @Implementation
        protected void ForegrChanged() {
            calls.add("ForegrChanged()");
        }
    }

    @Implements(RecursiveFileObserver.class)
    public static class RecursiveFileObserverShadow extends DeviceFileObserver {
        @Implementation
        protected void FileObserverEvent(String path, int event) {
            calls.add("FileObserverEvent(" + path + ", " + event + ")");
        }
    }

    @Implements(SinglePathObserver.class)
    public static class SinglePathObserverShadow extends DeviceFileObserver {
        @Implementation
        protected void FileObserverEvent(String path, String watchedPath, int event) {
            calls.add("FileObserverEvent(" + path + ", " + watchedPath + ", " + event + ")");
        }
    }
}
