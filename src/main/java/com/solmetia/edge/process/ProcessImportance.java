package com.solmetia.edge.process;

import android.app.ActivityManager;
import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the running processes and their importance from /proc, since the ActivityManager lists
 * only this app's own processes from Android M on.
 */
public class ProcessImportance {

    /**
     * One entry per readable process with a name. An app process is named after its package, with
     * ":suffix" for extra processes, so pkgList holds the name up to the colon.
     */
    public static List<ActivityManager.RunningAppProcessInfo> getRunningProcesses(Context context) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
        File[] dirs = new File("/proc").listFiles();
        if (dirs == null) {
            return processes;
        }
        for (File dir : dirs) {
            int pid;
            try {
                pid = Integer.parseInt(dir.getName());
            } catch (NumberFormatException e) {
                continue;
            }
            String name = readCmdline(pid);
            int uid = readUid(pid);
            if (name == null || name.isEmpty() || uid < 0) {
                continue;
            }
            int colon = name.indexOf(':');
            String pkg = colon < 0 ? name : name.substring(0, colon);
            ActivityManager.RunningAppProcessInfo info =
                    new ActivityManager.RunningAppProcessInfo(name, pid, new String[]{pkg});
            info.uid = uid;
            processes.add(info);
        }
        return processes;
    }

    /**
     * The kernel's oom_adj: 0 foreground, 1 visible, 2 perceptible, higher is background up to
     * cached. An unreadable process gives 0, so it is never taken for background.
     */
    public static int getImportance(int pid) {
        String line = readLine("/proc/" + pid + "/oom_adj");
        try {
            return line == null ? 0 : Integer.parseInt(line.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readCmdline(int pid) {
        String line = readLine("/proc/" + pid + "/cmdline");
        if (line == null) {
            return null;
        }
        int end = line.indexOf('\0');
        return end < 0 ? line.trim() : line.substring(0, end);
    }

    /** The real uid from the "Uid:" line of /proc/<pid>/status, or -1. */
    private static int readUid(int pid) {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/" + pid + "/status"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("Uid:")) {
                    return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
                }
            }
        } catch (IOException | RuntimeException e) {
            // the process has gone or cannot be read
        }
        return -1;
    }

    private static String readLine(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            return null;
        }
    }
}
