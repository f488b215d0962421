// Stand-in for the device's inotify service behind android.os.FileObserver. As on a device, one
// watch service and one thread serve every observer; Robolectric's own shadow opens one for each
// observer and runs out of inotify instances once the storage scan watches every folder.
package com.garralor.stubs;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import android.os.FileObserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(FileObserver.class)
public class DeviceFileObserver {
    private static WatchService service;
    private static final Map<WatchKey, Set<FileObserver>> observers = new HashMap<>();

    @RealObject FileObserver realObserver;
    private final List<WatchKey> keys = new ArrayList<>();

    @Implementation
    protected void startWatching() {
        List<File> files = ReflectionHelpers.getField(realObserver, "mFiles");
        synchronized (observers) {
            for (File file : files) {
                try {
                    WatchKey key = file.toPath().register(service(), ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
                    observers.computeIfAbsent(key, k -> new HashSet<>()).add(realObserver);
                    keys.add(key);
                } catch (IOException e) {
                    // As on a device, a folder that cannot be watched gives no events.
                }
            }
        }
    }

    @Implementation
    protected void stopWatching() {
        synchronized (observers) {
            for (WatchKey key : keys) {
                Set<FileObserver> watchers = observers.get(key);
                watchers.remove(realObserver);
                if (watchers.isEmpty()) {
                    observers.remove(key);
                    key.cancel();
                }
            }
            keys.clear();
        }
    }

    private static WatchService service() throws IOException {
        if (service == null) {
            service = FileSystems.getDefault().newWatchService();
            Thread thread = new Thread(DeviceFileObserver::dispatch, "FileObserver");
            thread.setDaemon(true);
            thread.start();
        }
        return service;
    }

    private static void dispatch() {
        while (true) {
            WatchKey key;
            try {
                key = service.take();
            } catch (InterruptedException e) {
                return;
            }
            List<FileObserver> watchers;
            synchronized (observers) {
                watchers = new ArrayList<>(observers.getOrDefault(key, Set.of()));
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                // Only create, delete and modify reach observers here, since kind 0 matches no
                // mask; a device's FileObserver also delivers events such as DELETE_SELF, MOVED_TO
                // and CLOSE_WRITE, which this stub never sends.
                int kind = event.kind() == ENTRY_CREATE ? FileObserver.CREATE
                        : event.kind() == ENTRY_DELETE ? FileObserver.DELETE
                        : event.kind() == ENTRY_MODIFY ? FileObserver.MODIFY : 0;
                for (FileObserver observer : watchers) {
                    int mask = ReflectionHelpers.getField(observer, "mMask");
                    if ((mask & kind) != 0)
                        observer.onEvent(kind, event.context().toString());
                }
            }
            key.reset();
        }
    }
}
