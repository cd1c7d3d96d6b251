package com.iflytek.uvoice.helper;

import com.iflytek.common.system.PathManager;
import com.iflytek.domain.result.CommonResult;
import com.iflytek.uvoice.http.result.WorksQryResult;
import com.iflytek.uvoice.http.result.config.AppBaseConfigResult;
import com.iflytek.uvoice.http.result.user.User_works_qry_singleResult;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// The last answers about works, kept as files in the cache folder so that a page can show them at
// once; reads run through runAsync, off the main thread. A missing or unreadable file gives null.
public class WorksCache {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void runAsync(Runnable r) {
        EXECUTOR.execute(r);
    }

    // Other result types are not kept.
    public static void save(CommonResult r, String id) {
        String name = r instanceof WorksQryResult ? "works_" + id : r instanceof User_works_qry_singleResult
                ? "userworks_" + id : r instanceof AppBaseConfigResult ? "baseconfig" : null;
        if (name != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path(name)))) {
                out.writeObject(r);
            } catch (Exception e) {
                // the cache is only a shortcut
            }
        }
    }

    public static WorksQryResult getWorks(String id) {
        return (WorksQryResult) read("works_" + id);
    }

    public static User_works_qry_singleResult getUserWorks(String id) {
        return (User_works_qry_singleResult) read("userworks_" + id);
    }

    public static AppBaseConfigResult getBaseConfig() {
        return (AppBaseConfigResult) read("baseconfig");
    }

    private static String path(String name) {
        return PathManager.getInstance().getCacheDir() + name;
    }

    private static Object read(String name) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path(name)))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}
