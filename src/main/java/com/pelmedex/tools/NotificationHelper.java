/*
 * Shows and clears one progress notification for the app. Each showNotification posts under the
 * same ID, replacing the previous one, and completed removes it. Whichever method runs first
 * fetches the manager lazily. On Android 8 and later, a channel named after the app is created
 * before each post.
 */
package com.pelmedex.tools;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.norlanix.s3.R;
import com.pelmedex.nettasks.NetTasksForm;

public class NotificationHelper
{
    /**
     * Fixed ID shared by showNotification and completed.
     */
    private int NOTIFICATION_ID = 1;
    private NotificationManager mNM;
    private Context mContext;

    public NotificationHelper(Context mContext) {
        this.mContext = mContext;
    }

    public void completed()
    {
        if(mNM==null)
            mNM = (NotificationManager) mContext.getSystemService(Activity.NOTIFICATION_SERVICE);
        mNM.cancel(NOTIFICATION_ID);
    }

    void createNotificationChannel()
    {
        if(mNM==null)
            mNM = (NotificationManager) mContext.getSystemService(Activity.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O)
        {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Channel ID and name both come from app_name, matching the ID that showNotification
            // sets on the builder; creating a channel that already exists adds no second one.
            NotificationChannel notificationChannel = new NotificationChannel(mContext.getString(R.string.app_name), mContext.getString(R.string.app_name), importance);
            notificationChannel.setDescription(mContext.getString(R.string.app_name));
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mNM.createNotificationChannel(notificationChannel);
        }
    }

    public void showNotification(String message)
    {
        if(mNM==null)
            mNM = (NotificationManager) mContext.getSystemService(Activity.NOTIFICATION_SERVICE);
        Intent intent = new Intent(mContext, NetTasksForm.class);

        // Tapping opens NetTasksForm; FLAG_CANCEL_CURRENT drops any earlier pending intent with
        // the same request code before making this one.
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(mContext);

        nBuilder.setContentTitle(mContext.getText(R.string.app_name));
        nBuilder.setContentText(message);
        nBuilder.setContentIntent(pendingIntent);

        nBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        nBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Must run before notify, since on Android 8 and later a post to a channel that does not
        // exist is not shown.
        createNotificationChannel();
        nBuilder.setChannelId( mContext.getString(R.string.app_name));

        mNM.notify(NOTIFICATION_ID,nBuilder.build());
    }
}
