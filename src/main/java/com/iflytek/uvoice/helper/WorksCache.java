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

    public static void save(CommonResult r, String id) {
        String name;
        if (r instanceof WorksQryResult) {
            name = "works_" + id;
        } else if (r instanceof User_works_qry_singleResult) {
            name = "userworks_" + id;
        } else if (r instanceof AppBaseConfigResult) {
            name = "baseconfig";
        } else {
            return;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(PathManager.getInstance()
                    .getCacheDir() + name));
            out.writeObject(r);
            out.close();
        } catch (Exception e) {
            // the cache is only a shortcut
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

    private static Object read(String name) {
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(PathManager.getInstance()
                    .getCacheDir() + name));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
