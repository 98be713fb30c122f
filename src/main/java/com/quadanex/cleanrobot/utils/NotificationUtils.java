/*
 * Posts silent, auto-cancelling notifications whose tap sends a one-shot broadcast to
 * NotificationBroadcastReceiver. getInstance lazily builds one shared instance around the
 * application context. On O and later, sendNotification creates a high-importance channel with
 * sound and vibration off before every post and uses the channel builder. Below O it uses the
 * channel-less builder. The last built notification is kept for getNotification.
 */
package com.quadanex.cleanrobot.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.quadanex.cleanrobot.application.RobotApplication;
import com.quadanex.cleanrobot.broadcast.NotificationBroadcastReceiver;

public class NotificationUtils extends ContextWrapper{

    /**
     * Static, so every constructor call replaces it for all instances, the singleton included.
     */
    private static Context mContext;
    public static  final String id="channel_1";
    public static  final String name="channel_name_1";
    private static NotificationUtils mInstance=null;
    private NotificationManager manager;
    public Notification notification;


    public NotificationUtils(Context base) {
        super(base);
        this.mContext=base;
    }
    /**
     * Created from the application context on the first call; later calls return the same object.
     */
    public static NotificationUtils getInstance(){
        if(null==mInstance){
            mInstance=new NotificationUtils(RobotApplication.getInstance().getContext());
        }
        return mInstance;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createNotificationChannel(){
        // Re-creating a channel with the same id does not add a second channel, so calling this
        // before each post is accepted.
        NotificationChannel mChannel = new NotificationChannel(id,name,NotificationManager.IMPORTANCE_HIGH);
        mChannel.setSound(null, null);
        mChannel.enableVibration(false);
        getManager().createNotificationChannel(mChannel);
    }

    private NotificationManager getManager(){
        if(null==manager){
            manager= (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getChannelNotification(String title, String content, int type){
        return new Notification.Builder(mContext,id)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)//仅默认灯光
                .setSound(Uri.parse(""))//无声
                .setVibrate(null)
                .setContentIntent(setClick(-1));
    }

    public Notification.Builder getNotification_25(String title, String content, int type){
        return new Notification.Builder(mContext)
                .setTicker(content)//设置显示在系统状态栏的内容
                .setContentText(content)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)//仅默认灯光
                .setSound(Uri.parse(""))//无声
                .setVibrate(null)
                .setContentIntent(setClick(-1));
    }


    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    public void sendNotification(int id,String title,String content){
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            createNotificationChannel();

            notification=getChannelNotification(title, content,id).build();
            getManager().notify(id,notification);
        }else{
            notification=getNotification_25(title, content,id).build();
            getManager().notify(id,notification);
        }
    }

    private  PendingIntent setClick(int index){
        // With request code 0 and the same action and component, every call resolves to one shared
        // PendingIntent whose extras are not updated; FLAG_ONE_SHOT lets it fire only once.
        Intent intent=new Intent(this,NotificationBroadcastReceiver.class);
        intent.setAction("notification_clicked");
        intent.putExtra("type",index);
        PendingIntent pendingIntent=PendingIntent.getBroadcast(this,0,intent,PendingIntent.FLAG_ONE_SHOT);
        return pendingIntent;
    }

    /**
     * Returns the notification from the latest sendNotification, or null before any.
     */
    public Notification getNotification() {
        return notification;
    }


}
