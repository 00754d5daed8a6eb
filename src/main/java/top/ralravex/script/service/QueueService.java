/*
 * Collects log messages as JSON strings, fans them out and persists them. Each queueOffer call
 * does nothing unless ScriptFiles.isProVersion() holds; otherwise it builds a map of code, message
 * and time, offers the JSON to the shared static queue, hands it synchronously to every registered
 * listener, and schedules a database insert of the raw message. The queue is drained by
 * SocketServerService's send loop and emptied by clear().
 */
package top.ralravex.script.service;

import android.content.Context;
import android.util.Log;

import androidx.room.util.DBUtil;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import dao.LogDao;
import dao.LogDaoImpl;
import dbtask.InsertTask;
import top.ralravex.script.database.BaseLogDatabase;
import top.ralravex.script.database.LogEntry;
import top.ralravex.script.func.ScriptFiles;
import top.ralravex.script.func.ScriptUtils;

public class QueueService {

    /**
     * Unbounded, so offer never blocks or rejects; entries wait here until polled or cleared.
     */
    protected static BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    /**
     * One worker thread, so database inserts run one at a time in submission order.
     */
    private static final ExecutorService LOG_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Copy-on-write lets notifyListeners iterate while listeners are added or removed from other
     * threads.
     */
    private static final CopyOnWriteArrayList<java.util.function.Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    public static void queueOffer(Context context,int code,String msg){
        if(!ScriptFiles.isProVersion()){
            return;
        }
        // A new formatter per call because SimpleDateFormat is not thread-safe; the message
        // becomes for example "09:15:02.123" followed by spaces and msg.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        HashMap<String, Object> map = new HashMap<>(16);
        map.put("code",code);
        map.put("message", sdf.format(new Date()) + "      " + msg);
        map.put("time",ScriptUtils.getTime());
        String json = new Gson().toJson(map);
        queue.offer(json);
        notifyListeners(json);
        insertDb(context,msg);
    }

    /**
     * Map variant: the message is nested as a JSON object with no time prefix, and the database
     * gets msg.toString().
     */
    public static void queueOffer(Context context,int code,HashMap<String,Object> msg){
        if(!ScriptFiles.isProVersion()){
            return;
        }
        HashMap<String, Object> map = new HashMap<>();
        map.put("code",code);
        map.put("message",msg);
        map.put("time",ScriptUtils.getTime());
        String json = new Gson().toJson(map);
        queue.offer(json);
        notifyListeners(json);
        insertDb(context,msg);
    }

    /**
     * @param listener 监听函数
     * @return 返回一个停止监听的方法
     * */
    public static Runnable addListener(java.util.function.Consumer<String> listener){
        // A null listener gets a no-op, so callers can always run the returned Runnable.
        if(listener == null){
            return () -> {};
        }
        listeners.add(listener);
        return ()->listeners.remove(listener);
    }

    /**
     * Runs the insert on the calling thread and waits for it; msg must be non-null, and logDao()
     * must return a LogDaoImpl or the cast throws ClassCastException.
     */
    public static void insertDbNow(Context context,Object msg){
        LogDao dao = BaseLogDatabase.getInstance(context).logDao();
        LogEntry l = new LogEntry();
        l.message = msg.toString();
        LogDaoImpl daoImpl = (LogDaoImpl) dao;
        InsertTask task = new InsertTask(daoImpl, l);
        DBUtil.performBlocking(daoImpl.db, false, true, task);
    }

    public static void removeListener(java.util.function.Consumer listener){
        listeners.remove(listener);
    }

    public static void clear(){
        if(!queue.isEmpty()){
            Log.d("debug","清理队列了");
            queue.clear();
        }
    }

    public static BlockingQueue<String> getQueue(){
        return queue;
    }
    /**
     * Returns at once; the insert runs later on LOG_EXECUTOR.
     */
    public static void insertDb(Context context, Object msg) {
        LOG_EXECUTOR.execute(() -> insertDbNow(context, msg));
    }

    private static void notifyListeners(String json) {
        for (java.util.function.Consumer<String> listener : listeners) {
            try {
                // Runs on the offering thread; a failing listener is logged and the remaining
                // listeners still receive the message.
                listener.accept(json);
            } catch (Exception e) {
                android.util.Log.w("QueueService", "log listener failed", e);
            }
        }
    }

    public static void noop(){}


}
