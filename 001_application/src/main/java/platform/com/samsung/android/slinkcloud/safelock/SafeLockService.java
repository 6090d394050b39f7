/*
 * Runs a sticky background service that shows lock and unlock progress notifications and resumes
 * recovery after the process is killed. A start with extras (notiTitle, notiDetail, isLocking,
 * action, imageid) builds a notification through updateNotification and, while locking, tells the
 * dashboard over a local broadcast to refresh. A start with a null intent runs CheckPassword off
 * the main thread and launches SafeLockRecoverService when the stored password is valid. The
 * system sends a null intent when it recreates a START_STICKY service. The managers are fetched as
 * singletons in onCreate and fetched again in onStartCommand if they are still null.
 */
package platform.com.samsung.android.slinkcloud.safelock;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.slinkcloud.R;

import uicommon.com.bridatix.asp.util.Log;

public class SafeLockService extends Service{
    private static final String TAG = SafeLockService.class.getSimpleName();
    private SafeLockKeyManager mSafeLockKeyManager=null;
    private SafeLockManager mSafeLockManager = null;
    /**
     * Separate ids let a lock notice and an unlock notice show at the same time, while each new
     * notice of one kind replaces the previous one of that kind.
     */
    private static final int LOCK_NOTIFICATION_ID =10000002;
    private static final int UNLOCK_NOTIFICATION_ID =10000003;
    private NotificationCompat.Builder mNotiBuilder=null;
    private NotificationManager mNotiManaer = null;
    /**
     * Set on every update and cleared to 0 on a done action; the jump intent has already taken its
     * own copy by then.
     */
    private int mJumpImageId=0;//use imageid to jump to proper activity.
    /**
     * Assigned in onStartCommand and read later by CheckPassword.onPostExecute to start the
     * recovery service, so it is null until the first start command.
     */
    private Context mContext;
    
    /**
     * Lets a bound client in the same package reach this service instance directly; getService is
     * package-private.
     */
    public class SafeLockServiceBinder extends Binder {
        SafeLockService getService() {
            return SafeLockService.this;
        }
    }
    private IBinder mBinder;
    
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    @Override
    public void onCreate(){
        super.onCreate();
        
        // Created in onCreate, which runs before any bind, so onBind always returns the same
        // binder.
        mBinder = new SafeLockServiceBinder();
        
        mSafeLockManager = SafeLockManager.getInstance(this);
        mSafeLockKeyManager = SafeLockKeyManager.getInstance(this);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.mContext = this;
        Log.i(TAG,"onStartCommand::startId:"+startId);
        // A null intent means the system restarted the service after killing it, and the only work
        // then is to check whether recovery must resume.
        if (intent==null){
            if(mSafeLockKeyManager == null){
                mSafeLockKeyManager = SafeLockKeyManager.getInstance(this);
            }

            // The password check runs on a background thread, and its result is handled back on
            // the main thread in onPostExecute.
            CheckPassword t = new CheckPassword();
            t.execute();
        } else {
            if (mSafeLockManager == null){
                mSafeLockManager = SafeLockManager.getInstance(this);
            }
            
            if (mNotiManaer == null){
                mNotiManaer = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }
            
            if (mNotiBuilder==null){
                mNotiBuilder = new NotificationCompat.Builder(this);    
            }
            
            try{
                if (intent!=null){
                    String notiTitle = intent.getStringExtra("notiTitle");
                    // A start without a notiTitle extra posts nothing; isLocking defaults to true
                    // and imageid to 0 when they are absent.
                    if(notiTitle!=null){
                        String notiDetail = intent.getStringExtra("notiDetail");
                        boolean isLocking = intent.getBooleanExtra("isLocking", true);
                        String action = intent.getStringExtra("action");
                        int imageid = intent.getIntExtra("imageid", 0);
                        updateNotification(isLocking, notiTitle,notiDetail,action,imageid);
                        // Only locking updates refresh the dashboard; unlock updates show just the
                        // notification.
                        if (isLocking)
                             sendBroadcastLockStatus(imageid);
                    }
                }
            }catch(Exception e){
                // Any failure while reading extras or posting is logged, including a missing
                // action extra reaching action.equals, and the service still returns START_STICKY.
                e.printStackTrace();
                Log.e(TAG,"SafeLockService::Exception:"+e.getMessage());
    		}
        }
        // START_STICKY asks the system to recreate the service after it is killed, and that is
        // what produces the null-intent path above.
        return START_STICKY;
        
    }
    
    //show notification for locking or unlocking.
    private void updateNotification(boolean isLocking,String notiTitle,String notiDetail,String action,int imageid) 
    {
        // A fresh builder each time keeps action buttons from an earlier notification from piling
        // up on this one, because addAction appends to the builder.
        mNotiBuilder=new NotificationCompat.Builder(this);
        mNotiBuilder.setContentTitle(notiTitle)
              .setContentText(notiDetail)
              .setTicker(notiDetail)
              .setStyle(new NotificationCompat.BigTextStyle().bigText((CharSequence) notiDetail))
              .setSmallIcon(R.drawable.ic_more_option_private_n);
        
        mJumpImageId = imageid;
        Intent notificationIntent = new Intent("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_JUMP");
        notificationIntent.putExtra("imageid", mJumpImageId);
        // The request code is the intent's hashCode, and FLAG_UPDATE_CURRENT replaces the extras
        // of a matching pending intent, so a tap delivers the latest imageid.
        PendingIntent pendingContentIntent = PendingIntent.getBroadcast(getApplicationContext(), notificationIntent.hashCode(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);                    
        mNotiBuilder.setContentIntent(pendingContentIntent);
        
        // Only the cancel action gets a button, which broadcasts that action string carrying the
        // image id and the lock direction.
        if (action.equals("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_CANCEL")){
            Intent cancelIntent = new Intent(action);
            cancelIntent.putExtra("imageid", mJumpImageId);
            cancelIntent.putExtra("isLocking", isLocking);
            pendingContentIntent = PendingIntent.getBroadcast(getApplicationContext(), cancelIntent.hashCode(), cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT);    
            String cancelText =  getResources().getString(R.string.cancel);

            // Both branches add the same button, so releases from Lollipop on show it and older
            // releases show none.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mNotiBuilder.addAction(0, cancelText, pendingContentIntent);
            }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                mNotiBuilder.addAction(0, cancelText, pendingContentIntent);
            }
        }else if ((action.equals("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.SAFELOCK_DONE"))){
            // A done action clears the stored id only after the jump intent has captured it, so
            // the finished notification still opens that image.
            if (mJumpImageId!=0)
                mJumpImageId=0;
        }
        
        if (isLocking)       
            mNotiManaer.notify(LOCK_NOTIFICATION_ID, mNotiBuilder.build());
        else 
            mNotiManaer.notify(UNLOCK_NOTIFICATION_ID, mNotiBuilder.build());
    }

    /*
     *Send intent to enable dash board to refresh.
     */
    private void sendBroadcastLockStatus(int imageid){
        // Sent through LocalBroadcastManager, so only receivers registered inside this app process
        // get it.
        Intent sendStatusIntent = new Intent("platform.com.samsung.android.slinkcloud.safelock.SafeLockManager.BR_DASH_DONE");
        sendStatusIntent.putExtra("imageid", imageid);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(sendStatusIntent);
        Log.d(TAG, "sendBroadcastLockStatus:: imageid:"+imageid);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    

    /**
     * Runs isValidStoredPassword off the main thread and starts recovery only when that check
     * reports true.
     */
    private class CheckPassword extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            Boolean isValid = mSafeLockKeyManager.isValidStoredPassword();
            Log.d(TAG, "CheckPassword:: isValid:"+isValid);
            return isValid;
        }

        @Override
        protected void onPostExecute(Boolean isValid)
        {
            Log.d(TAG, "CheckPassword:: check start");

            // When the password is not valid nothing further happens and the sticky service stays
            // idle.
            if (isValid) {
                // Recover by starting the recover service
                if (mContext != null) {
                    Log.d(TAG, "CheckPassword:: start recover");
                    mContext.startService(new Intent(mContext, SafeLockRecoverService.class));
                }
            }
        }
    }
}
