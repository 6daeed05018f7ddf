/*
 * Sends queued jobs (comments, replies, reposts and new posts) one at a time through the Weibo API
 * and reports each stage with notifications. onStartCommand feeds tasks into a static queue, and
 * startTasks sends only the head of that queue. SendMsgListener turns each API result into a
 * Handler message, and the handler drops the finished task, starts the next one, then files the
 * task as succeeded or failed with a matching notice. A failure notice carries a resend intent
 * back into this service and a delete intent to CancelTaskReceiver. The service stops itself once
 * neither the queue nor the failed list holds anything.
 */
package com.oblelix.go.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.oblelix.go.KesoGoApp;
import com.oblelix.go.R;
import com.oblelix.go.bean.Task;
import com.oblelix.go.engine.WeiboAPIHelper;
import com.oblelix.go.engine.utils.LogUtils;
import com.oblelix.go.goweibosdk.WeiboException;
import com.oblelix.go.goweibosdk.net.RequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 发信服务
 */
public class GoSendMsgService extends Service {

    /**
     * The first two are Message.what codes for the handler. MSG_TASK_ONCALL is instead the fixed
     * id of the single in-progress notice, so repeated notify calls replace that notice rather
     * than stacking new ones.
     */
    private static final int MSG_TASK_SUCCEED = 0;
    private static final int MSG_TASK_FAILED  = 1;
    private static final int MSG_TASK_ONCALL  = 999;

    private Context                  context;
    private NotificationManager      notifManager;
    private NotificationCompat.Builder notifBuilderOnCall;
    private NotificationCompat.Builder notifBuilderSucceed;
    private NotificationCompat.Builder notifBuilderFailed;
    /**
     * True from the moment startTasks dispatches a request until the handler gets its result. It
     * keeps addTasksOnCall from starting a second request while one is in flight, which keeps
     * sending strictly one at a time.
     */
    private boolean isRunning = false;

    /**
     * Static so that CancelTaskReceiver's static removeTasksFailed reaches the same failed list
     * without a service instance. Tasks are matched across these lists by getMD5, not by object
     * identity, so a task that comes back through an intent still matches its listed entry.
     */
    private static List<Task>        tasksOnCall  = new ArrayList<Task>();
    private static List<Task>        tasksFailed  = new ArrayList<Task>();
    private static List<Task>        tasksSucceed = new ArrayList<Task>();

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        notifManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifBuilderOnCall = new NotificationCompat.Builder(context);
        notifBuilderSucceed = new NotificationCompat.Builder(context);
        notifBuilderFailed = new NotificationCompat.Builder(context);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts this sticky service after killing it, and
        // there is then nothing to enqueue.
        if (intent == null) return super.onStartCommand(intent, flags, startId);

        String action = intent.getAction();
        if (action.equals("kesogo.action.TASK_RESEND")) {
            Task task = intent.getParcelableExtra("Kesogo.Intent.Key.TASK");
            // Tapping the failure notice dismisses it, so the task leaves the failed list here.
            removeTasksFailed(task);
            addTasksOnCall(task);
        } else if (action.equals("kesogo.action.TASK_NEW_TASK")) {
            Task task = intent.getParcelableExtra("Kesogo.Intent.Key.TASK");
            addTasksOnCall(task);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Clearing the static lists means a later instance starts empty. Tasks still queued or in
     * flight at this point are dropped and never resent.
     */
    @Override
    public void onDestroy() {
        tasksOnCall.clear();
        tasksFailed.clear();
        tasksSucceed.clear();
    }

    /**
     * Dispatches the head of the queue but leaves it in the list. The handler removes it by MD5
     * when its callback arrives, then calls back in here for the next task. An empty queue does
     * nothing.
     */
    private void startTasks() {
        if (tasksOnCall.size() > 0 ) {
            isRunning = true;
            Task task = tasksOnCall.get(0);
            if (task.getType().equals("kesogo.action.SEND_TYPE_COMMENT")) {
                // A comment that should also be reposted goes out as a repost that carries the
                // comment text, with "1" as the comment flag.
                if(task.isAlsoRepost()){
                    WeiboAPIHelper.getInstance(context).repost(task.getContent(), task.getStatusId(), "1"
                            , new SendMsgListener(task));
                } else {
                    WeiboAPIHelper.getInstance(context).commentsCreate(task.getContent(), task.getStatusId(), null
                            , new SendMsgListener(task));
                }
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_REPLY")) {
                WeiboAPIHelper.getInstance(context).commentsReply(task.getContent(), task.getCid()
                        , task.getStatusId(), null, new SendMsgListener(task));
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_REPOST")) {
                // A plain repost passes the same flag as "1" only when the task also asks to
                // comment, and null otherwise.
                WeiboAPIHelper.getInstance(context).repost(task.getContent(), task.getStatusId()
                        , task.isAlsoComment()? "1":null
                        , new SendMsgListener(task));
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_NEW_WEIBO")) {
                // A non-empty picture path selects upload, which sends the image with the text.
                // Otherwise the text-only update call is used.
                if (!TextUtils.isEmpty(task.getPic())) {
                	LogUtils.e("Path", task.getPic());
                    WeiboAPIHelper.getInstance(context).upload(task.getContent(), task.getPic()
                            , null , null , new SendMsgListener(task));
                } else {
                    WeiboAPIHelper.getInstance(context).update(task.getContent(), null
                            , null , new SendMsgListener(task));
                }
            }
        }
    }

    /**
     * 是否关闭召唤的提示。
     */
    private void cancelOnCallNotif(){
        if(tasksOnCall.size() == 0) {
            cancelNotification(MSG_TASK_ONCALL);
        }
    }

    /**
     * 判断是否结束
     */
    private void stopService() {
        // Stops only when nothing is queued and no failed task is still listed. A failed task
        // stays listed until its notification is swiped away or tapped to resend it.
        if ((tasksOnCall.size() == 0) && (tasksFailed.size() == 0)){
            stopSelf();
        }
    }

    /**
     * Holds its task so the asynchronous result can be matched back to the queue. Each callback
     * only posts a message, so list changes and notifications happen on the handler's thread,
     * whatever thread the API reports on.
     */
    private class SendMsgListener implements RequestListener{
        private Task task ;
        public SendMsgListener(Task task) {
            this.task = task;
        }

        @Override
        public void onComplete(String response) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_TASK_SUCCEED;
            msg.obj = task;
            handler.sendMessage(msg);
        }

        @Override
        public void onIOException(IOException e) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_TASK_FAILED;
            msg.obj = task;
            handler.sendMessage(msg);
        }

        @Override
        public void onError(WeiboException e) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_TASK_FAILED;
            msg.obj = task;
            handler.sendMessage(msg);
        }
    }

    private void addTasksOnCall(Task task) {
    	// 不允许重复性的发送
        if (tasksOnCall.size() > 0) {
            for (Task t : tasksOnCall) {
                if (t.getMD5().equals(task.getMD5())) return;
            }
        }
        // The task is added before the notice is posted, so the title counts it. With two tasks
        // already queued, the title reads 3.
        tasksOnCall.add(task);
        showTasksOnCallNotification(task);
        // Only a task added to an idle service starts sending. Later tasks wait for the handler to
        // chain them.
        if(!isRunning) { 
            startTasks(); 
        }
    }

    /**
     * 把任务添加到失败通知栏
     */
    private void addTasksFailed(Task task){
        if (tasksFailed.size() > 0) {
            for (Task t : tasksFailed) {
                if (t.getMD5().equals(task.getMD5())) return;
            }
        }
        tasksFailed.add(task);
        // Each failure gets a new notification id from a counter on the app object, so separate
        // failure notices stack. The same id also keys that notice's resend and delete
        // PendingIntents.
        int notiId = KesoGoApp.getInstance().getTaskFailedNum();
        notiId++;
        KesoGoApp.getInstance().setTaskFailedNum(notiId);
        showTasksFailedNotification(notiId, task);
    }

    private void addTasksSucceed(Task task){
        if (tasksSucceed.size() > 0) {
            for (Task t : tasksSucceed) {
                if (t.getMD5().equals(task.getMD5())) return;
            }
        }
        tasksSucceed.add(task);
        // Successes use a second app counter. This list is cleared only in onDestroy, so if a task
        // with the same MD5 succeeds again during one service run, no new notice is posted.
        int notiId = KesoGoApp.getInstance().getTaskSucceedNum();
        notiId++;
        KesoGoApp.getInstance().setTaskSucceedNum(notiId);
        showTasksSucceedNotification(notiId, task);
    }

    /**
     * Static so CancelTaskReceiver can call it. It removes at most one match and returns at once,
     * so the for-each never continues over the list it just changed.
     */
    private static void removeTasksFailed(Task task){
        if(tasksFailed.size() > 0) {
            for(Task t : tasksFailed) {
                if(t.getMD5().equals(task.getMD5())) {
                    tasksFailed.remove(t);
                    return;
                }
            }
        }
    }


	/****************************************************************
     **                          任务召唤栏
     ****************************************************************/
    /**
     * 跳出正在发送的通知消息。
     * @param task
     */
    private void showTasksOnCallNotification(Task task) {
        // Each new task gets a fresh builder with its own ticker. updateTasksOnCallNotification
        // reuses this builder and sets no ticker.
        notifBuilderOnCall = new NotificationCompat.Builder(context);
        notifBuilderOnCall.setSmallIcon(R.drawable.ic_notification_send);
        notifBuilderOnCall.setTicker("1 条" + typeMean(task) + "已添加进发送任务"); //状态栏信息
        notifBuilderOnCall.setContentTitle(tasksOnCall.size() + " 条任务发送中...");
        notifBuilderOnCall.setContentText(formatTasksOnCallNotifText());
        notifBuilderOnCall.setWhen(System.currentTimeMillis());
        // Ongoing stops the user from swiping the notice away. cancelOnCallNotif removes it once
        // the queue is empty.
        notifBuilderOnCall.setOngoing(true);
        notifBuilderOnCall.setAutoCancel(true); //Auto cancel the notification when the notification is clicked
        notifManager.notify(MSG_TASK_ONCALL, notifBuilderOnCall.build());
    }

    /**
     * Runs after a finished task leaves the queue and reposts under the same id with the smaller
     * count. It relies on the builder that onCreate already made.
     */
    public void updateTasksOnCallNotification() {
        notifBuilderOnCall.setSmallIcon(R.drawable.ic_notification_send);
        notifBuilderOnCall.setContentTitle(tasksOnCall.size() + " 条任务发送中...");
        notifBuilderOnCall.setContentText(formatTasksOnCallNotifText());
        notifBuilderOnCall.setWhen(System.currentTimeMillis());
        notifBuilderOnCall.setOngoing(true);
        notifBuilderOnCall.setAutoCancel(true); //Auto cancel the notification when the notification is clicked
        notifManager.notify(MSG_TASK_ONCALL, notifBuilderOnCall.build());
    }

    private void cancelNotification(int flag) {
        notifManager.cancel(flag);
    }

    /**
     * Joins only the nonzero counts, in a fixed order (posts, reposts, comments, replies), with
     * the enumeration comma. One post and two comments give "1 条微博、2 条评论". Unknown types are not
     * counted, and an empty queue gives an empty string.
     */
    private CharSequence formatTasksOnCallNotifText() {
        StringBuffer sbNotifi = new StringBuffer();
        int newWeibo = 0, repost = 0, comment = 0, reply = 0;

        for (Task task:tasksOnCall){
            if (task.getType().equals("kesogo.action.SEND_TYPE_COMMENT")) {
                comment++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_REPLY")) {
                reply++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_REPOST")) {
                repost++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_NEW_WEIBO")) {
                newWeibo++;
            }
        }
        if (newWeibo > 0) {
            sbNotifi.append(newWeibo + " 条微博");
        }
        if (repost > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(repost + " 条转发");
        }
        if (comment > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(comment + " 条评论");
        }
        if (reply > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(reply + " 条回复");
        }
        return sbNotifi.toString();
    }

	/********************************
    *           发送成功
    *********************************/
    private void showTasksSucceedNotification(int num, Task task) {
        notifBuilderSucceed = new NotificationCompat.Builder(context);
        notifBuilderSucceed.setSmallIcon(R.drawable.ic_notification_done);
        notifBuilderSucceed.setTicker(typeMean(task) + "发送成功");
        notifBuilderSucceed.setContentTitle("发送成功");
        notifBuilderSucceed.setContentText(typeMean(task) + ":" + task.getContent());
        notifBuilderSucceed.setWhen(System.currentTimeMillis());
        notifBuilderSucceed.setAutoCancel(true); //Auto cancel the notification when the notification is clicked
        notifManager.notify(num, notifBuilderSucceed.build());
    }

    /**
     * Builds the same breakdown as formatTasksOnCallNotifText, over the succeeded list.
     */
    private CharSequence formatTasksSucceedNotifText() {
        StringBuffer sbNotifi = new StringBuffer();
        int newWeibo = 0, repost = 0, comment = 0, reply = 0;

        for (Task task:tasksSucceed){
            if (task.getType().equals("kesogo.action.SEND_TYPE_COMMENT")) {
                comment++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_REPLY")) {
                reply++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_REPOST")) {
                repost++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_NEW_WEIBO")) {
                newWeibo++;
            }
        }
        if (newWeibo > 0) {
            sbNotifi.append(newWeibo + " 条微博");
        }
        if (repost > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(repost + " 条转发");
        }
        if (comment > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(comment + " 条评论");
        }
        if (reply > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(reply + " 条回复");
        }
        return sbNotifi.toString();
    }

    /**
     * An unknown type yields an empty label, so the notice text then starts with the suffix alone.
     */
    private String typeMean(Task task){
        return (task.getType().equals("kesogo.action.SEND_TYPE_COMMENT") ? "评论" :
                (task.getType().equals("kesogo.action.SEND_TYPE_REPLY") ? "回复" :
                (task.getType().equals("kesogo.action.SEND_TYPE_REPOST") ? "转发" :
                (task.getType().equals("kesogo.action.SEND_TYPE_NEW_WEIBO") ? "微博" : ""))));
    }

	/***********************************
     *            发送失败通知
     ***********************************/

    /**
     * 跳出发送失败的通知消息。
     * @param num
     * @param task
     */
    private void showTasksFailedNotification(int num, Task task) {
        notifBuilderFailed = new NotificationCompat.Builder(context);
        notifBuilderFailed.setSmallIcon(R.drawable.ic_notification_fail);
        notifBuilderFailed.setTicker(typeMean(task) + "发送失败");
        notifBuilderFailed.setContentTitle("发送失败,点击重发");
        notifBuilderFailed.setContentText(typeMean(task) + ":" + task.getContent());
        notifBuilderFailed.setWhen(System.currentTimeMillis());
        notifBuilderFailed.setAutoCancel(true); //Auto cancel the notification when the notification is clicked
        // A tap fires newContentIntent, which sends a resend to this service. A swipe fires
        // newDeleteIntent, which drops the task from the failed list. Auto-cancel means a tap also
        // dismisses the notice.
        notifBuilderFailed.setContentIntent(newContentIntent(num, task));
        notifBuilderFailed.setDeleteIntent(newDeleteIntent(num, task));
        notifManager.notify(num, notifBuilderFailed.build());
    }


    //接收失败通知被清除的事件
    static public class CancelTaskReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The key is the simple class name, which matches the one newDeleteIntent uses. The
            // receiver class is static and public so the system can create it on its own when the
            // broadcast fires.
            Task task=intent.getParcelableExtra(Task.class.getSimpleName());
            removeTasksFailed(task);
        }
    }

    /**
     * Builds the same breakdown over the failed list.
     */
    private CharSequence formatTasksFailedNotifText() {
        StringBuffer sbNotifi = new StringBuffer();
        int newWeibo = 0, repost = 0, comment = 0, reply = 0;

        for (Task task : tasksFailed){
            if (task.getType().equals("kesogo.action.SEND_TYPE_COMMENT")) {
                comment++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_REPLY")) {
                reply++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_REPOST")) {
                repost++;
            } else if (task.getType().equals("kesogo.action.SEND_TYPE_NEW_WEIBO")) {
                newWeibo++;
            }
        }
        if (newWeibo > 0) {
            sbNotifi.append(newWeibo + " 条微博");
        }
        if (repost > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(repost + " 条转发");
        }
        if (comment > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(comment + " 条评论");
        }
        if (reply > 0) {
            if (sbNotifi.length() > 0) sbNotifi.append("、");
            sbNotifi.append(reply + " 条回复");
        }
        return sbNotifi.toString();
    }

	/**
     * 通知消息打开的时间，（点击通知打开的消息内容）。
     * 接受消息并重发，重发成功后去除Notification
     */
    private PendingIntent newContentIntent(int num, Task task) {
        // Uses the resend action, so onStartCommand moves the task from the failed list back into
        // the queue. Using num as the request code keeps one PendingIntent per notice; with a
        // shared code and flag 0, later intents would reuse the first one's extras.
        Intent resultIntent = new Intent(context, GoSendMsgService.class);
        resultIntent.putExtra("Kesogo.Intent.Key.NUM", num);
        resultIntent.putExtra("Kesogo.Intent.Key.TASK", task);
        resultIntent.setAction("kesogo.action.TASK_RESEND"); // 发送意图给重发服务
        return PendingIntent.getService(context, num, resultIntent
                , 0);
    }

    /**
     * 消息被清除时调用
     * 把任务从失败任务中移除
     */
    private PendingIntent newDeleteIntent(int num, Task task) {
        Intent intent = new Intent(context, CancelTaskReceiver.class);
        intent.setAction("kesogo.action.TASK_CANCEL");
        intent.putExtra(Task.class.getSimpleName(), task);
        // FLAG_CANCEL_CURRENT replaces any earlier broadcast PendingIntent with this request code,
        // so the intent carries the current task.
        return PendingIntent.getBroadcast(
                context, num, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Created with the service on the main thread, so results are handled one at a time on the
     * main looper.
     */
    private Handler handler = new Handler () {
        public void handleMessage(Message msg) {
            Task t = (Task)msg.obj;
            if(tasksOnCall.size() > 0) {
                for(Task task : tasksOnCall) {
                    if (task.getMD5().equals(t.getMD5())) { //等于上次处理的任务
                        // After the removal the loop must break at once, because the for-each
                        // cannot continue over a modified list.
                        tasksOnCall.remove(task);
                        updateTasksOnCallNotification();
                        break;
                    }
                }
                cancelOnCallNotif();
            }
            // The next send starts before this result is filed. A failed task is not retried
            // automatically and returns to the queue only through its notice.
            isRunning = false;
            startTasks(); //继续做任务
            switch(msg.what) {
                case MSG_TASK_SUCCEED:
                    addTasksSucceed(t);//成功后把任务转成成功发送的通知
                    break;
                case MSG_TASK_FAILED:
                    addTasksFailed(t);//失败后时转而升级成失败的通知
                    break;
            }
            // Runs after filing, so a new failure keeps the service alive for its resend intent,
            // while a success with an empty queue stops it.
            stopService();//判断是否没有任务了，可以结束进程。
        }
    };
}
