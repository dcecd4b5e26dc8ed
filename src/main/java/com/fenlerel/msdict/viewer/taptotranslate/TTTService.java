/*
 * Watches the system clipboard and, when copied text arrives while tap-to-translate is allowed for
 * this app, either shows a pulsing circle or opens a translation straight away, depending on the
 * entry-type setting. onStartCommand dispatches start, stop, show and hide actions, and the start
 * action posts a foreground notification carrying stop and open actions. The clipboard listener
 * debounces changes and reads the text into the clipText field, which the click, translation and
 * activity paths all read later. Below Android O the circle is a toast window that hides itself
 * after five seconds; from O an activity is launched instead, while the draggable circle from the
 * show action uses the application overlay type. The window manager, layout params, handler and
 * hide runnable are created lazily and shared by the show, hide, drag and destroy paths.
 */
package com.fenlerel.msdict.viewer.taptotranslate;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.notifications.Notificator;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.TTTCircleActivity;
import com.fenlerel.msdict.viewer.config.DictionaryManager;

import java.util.Iterator;
import java.util.List;

public class TTTService extends Service
    implements ClipboardManager.OnPrimaryClipChangedListener,
    View.OnClickListener,
    View.OnTouchListener
{
    /**
     * Used as the startForeground id and passed to Notificator.getChannelId for the builder's
     * channel id.
     */
    private static final int TTT_NOTIFICATION_ID = 6;

    /**
     * Wall-clock millis of the last accepted clipboard change, or -1 before the first one, as set
     * in onCreate.
     */
    private long lastClipTime;
    /**
     * Latest clipboard text. The background check, openTranslation and the activity intents all
     * read this field rather than any parameter, so they see whatever text was read last.
     */
    private String clipText;

    private WindowManager windowManager;
    private View circleView;
    /**
     * Inset in pixels: the initial y of the overlay on Q and later, and the margin kept at both
     * the top and the bottom while dragging.
     */
    private float topMargin = DisplayUtils.dpToPx(42.0F);
    private WindowManager.LayoutParams circleParams;
    private Handler handler;
    private Runnable hideRunnable;
    private GestureDetector gestureDetector;

    /**
     * Window y and raw touch y captured on ACTION_DOWN; each move offsets from these rather than
     * from the previous move.
     */
    private int dragStartY;
    private float dragStartRawY;

    /**
     * Pending foreground check, used only below Lollipop and replaced on each accepted clipboard
     * change.
     */
    private ClipboardCheckTask clipCheckTask;

    /**
     * Works out off the main thread whether a process of this app is in the foreground;
     * onPostExecute then runs on the main thread and handles the clip only when none is.
     */
    private class ClipboardCheckTask extends AsyncTask<Context, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Context... params)
        {
            return this.isAppInForeground(params[0].getApplicationContext());
        }

        private boolean isAppInForeground(Context context)
        {
            boolean result = false;
            ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            // getRunningAppProcesses can return null; result then stays false, so the clip is
            // handled as if the app were in the background.
            if(runningAppProcesses != null)
            {
                final String packagePrefix = context.getString(R.string.app_package_prefix);
                for(ActivityManager.RunningAppProcessInfo runningAppProcess : runningAppProcesses)
                {
                    // A process counts only when it has foreground importance and its name starts
                    // with the package prefix; the first match ends the loop.
                    if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                        runningAppProcess.processName.startsWith(packagePrefix))
                    {
                        result = true;
                        break;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            handleResult(result);
        }

        private void handleResult(boolean result)
        {
            // Reads the clipText field at completion time, so a clip read while the task ran is
            // the one that gets handled.
            if(!result)
            {
                if(!TextUtils.isEmpty(clipText))
                    handleClipText(clipText);
            }
        }
    }

    private View inflateCircleView()
    {
        LayoutInflater li = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the view becomes the root of its own window.
        return li.inflate(R.layout.ttt_circle, null);
    }

    /**
     * Backs the TTT_SHOW action: a draggable circle with this service as its touch listener, shown
     * with empty text and no fallback activity if the window cannot be added.
     */
    private void showFloatingCircle()
    {
        if(windowManager == null)
            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // Params are created once and reused, so whichever path creates them first fixes the
        // window type for both paths.
        if(circleParams == null)
            circleParams = createLayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);

        View circleView = inflateCircleView();
        circleView.setOnTouchListener(this);
        showView(circleView, circleParams, "", false);
    }

    /**
     * Top-left gravity makes x and y offsets from the screen's top-left corner. On Q and later x
     * is -15 dp, and FLAG_LAYOUT_NO_LIMITS lets the window extend past the left edge.
     * FLAG_NOT_FOCUSABLE leaves key input with the app underneath, and tablets get a fixed 400 dp
     * width instead of wrap-content.
     */
    private WindowManager.LayoutParams createLayoutParams(int windowType)
    {
        WindowManager.LayoutParams params =
            new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            params.x = (int)DisplayUtils.dpToPx(-15.0F);
            params.y = (int)topMargin;
        }
        else
        {
            params.x = 0;
            params.y = 0;
        }

        if(DisplayUtils.isTablet(this))
            params.width = (int)DisplayUtils.dpToPx(400.0F);
        return params;
    }

    /**
     * The clipText parameter reaches only the pre-O overlay; the O branch puts the clipText field
     * into the intent.
     */
    private void showCircle(String clipText)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            // Removes any earlier circle and cancels its pending hide first, so a new clip
            // replaces the old circle instead of stacking a second window.
            hideCircle();

            if(windowManager == null)
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

            if(circleParams == null)
                circleParams = createLayoutParams(WindowManager.LayoutParams.TYPE_TOAST);

            View circleView = inflateCircleView();
            showView(circleView, circleParams, clipText, true);
            // The circle is removed after 5000 ms unless another clip reschedules it.
            scheduleHide(5000);
        }
        else
        {
            Intent intent = new Intent(this, TTTCircleActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ttt-text", this.clipText);
            startActivity(intent);
        }
    }

    /**
     * Starts the pulse animation and adds the window. Any exception, such as a missing view, a
     * background that is not an AnimationDrawable or a refused window, is caught; circleView then
     * keeps its old value, and the activity is opened only when createFallbackIntent is set.
     */
    private void showView(View circleView, WindowManager.LayoutParams params, String clipText, boolean createFallbackIntent)
    {
        try
        {
            RelativeLayout circleClick = circleView.findViewById(R.id.pulse_circle);
            AnimationDrawable animDrawable = (AnimationDrawable)circleClick.getBackground();
            animDrawable.start();

            windowManager.addView(circleView, params);
            // Assigned only after addView succeeds, so hideCircle only ever removes a view that
            // was actually attached.
            this.circleView = circleView;
            this.circleView.setOnClickListener(this);
        }
        catch(Exception ex)
        {
            if(createFallbackIntent)
            {
                Intent intent = new Intent(this, TTTCircleActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("ttt-text", this.clipText);

                startActivity(intent);
            }
        }
    }

    private void hideCircle()
    {
        // isShown guards against removing a view that is already detached; removal errors are only
        // logged.
        if(this.circleView != null && this.circleView.isShown())
        {
            try
            {
                windowManager.removeView(this.circleView);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Also cancels a pending delayed hide, so a stale timer cannot fire against a later
        // circle.
        if(handler != null && hideRunnable != null)
        {
            try
            {
                handler.removeCallbacks(hideRunnable);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    private void scheduleHide(int delay)
    {
        // Created on the thread that first schedules a hide, the service's main thread, so
        // hideCircle runs there too.
        if(handler == null)
            handler = new Handler();

        if(hideRunnable == null)
        {
            hideRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    hideCircle();
                }
            };
        }

        // One runnable is reused so each call first cancels the previous timer: clips at 0 s and 3
        // s hide the circle at 8 s, not at 5 s.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delay);
    }

    private void startForegroundNotification()
    {
        // On O and later the channel must exist before the notification is posted with its id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(this);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction("com.fenlerel.msdict.intent.action.TTT");
        // Request code 0 is shared with createOpenAction, but the different actions keep the two
        // PendingIntents distinct.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final String channelId = Notificator.getChannelId(TTT_NOTIFICATION_ID);
        NotificationCompat.Builder builder;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = new NotificationCompat.Builder(this, channelId);
        else
            builder = new NotificationCompat.Builder(this);

        builder
            .setContentTitle(getString(R.string.tap_translate_is_on))
            .setSmallIcon(R.drawable.ic_status_wotd)
            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
            .setContentIntent(pendingIntent)
            .addAction(createStopAction())
            .addAction(createOpenAction())
            .setPriority(NotificationCompat.PRIORITY_LOW);

        startForeground(TTT_NOTIFICATION_ID, builder.build());
    }

    private NotificationCompat.Action createOpenAction()
    {
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");

        PendingIntent openPendingIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return
            new NotificationCompat.Action.Builder(0,
                getString(R.string.translate), openPendingIntent).build();
    }

    private NotificationCompat.Action createStopAction()
    {
        Intent stopIntent = new Intent(this, TTTService.class);
        stopIntent.setAction("com.fenlerel.msdict.intent.action.TTT_STOP");

        // Delivers TTT_STOP back to this service's onStartCommand; FLAG_CANCEL_CURRENT replaces
        // any earlier stop intent.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return
            new NotificationCompat.Action.Builder(0,
                getString(R.string.stop), stopPendingIntent).build();
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createNotificationChannel(Context context)
    {
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager no channel is created.
        if(notificationManager != null)
        {
            final String channelId = Notificator.getChannelId(Notificator.NotificationType.TTT);
            final String channelTitle = Notificator.getTypeTitle(Notificator.NotificationType.TTT);
            int channelPriority = Notificator.getChannelImportance(Notificator.NotificationType.TTT);
            NotificationChannel channel = new NotificationChannel(channelId, channelTitle, channelPriority);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void stopSelfAndForeground()
    {
        // Passing true also removes the foreground notification before the service stops.
        stopForeground(true);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Not bindable; the service only runs through start commands.
        return null;
    }

    @Override
    public void onCreate()
    {
        // -1 means no clipboard change has been accepted yet, which the debounce in
        // onPrimaryClipChanged relies on.
        lastClipTime = -1;
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Registered for the service's lifetime and removed in onDestroy.
        clipboard.addPrimaryClipChangedListener(this);
        // SingleTapListener reports only single tap-ups, so onTouch can tell taps from drags.
        gestureDetector = new GestureDetector(this, new SingleTapListener());
    }

    @Override
    public void onDestroy()
    {
        try
        {
            if(handler != null && hideRunnable != null)
                handler.removeCallbacks(hideRunnable);
        }
        catch (Exception ignore) {}

        if(clipCheckTask != null && !clipCheckTask.isCancelled())
        {
            // Cancelling means the task's onPostExecute does not run, so no translation starts
            // after the service is gone.
            clipCheckTask.cancel(true);
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.removePrimaryClipChangedListener(this);

        hideCircle();
        super.onDestroy();
    }

    /**
     * Any stopService call made through this service's context also stops this service and removes
     * its notification, whatever the intent names.
     */
    @Override
    public boolean stopService(Intent name)
    {
        stopSelfAndForeground();
        return super.stopService(name);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system restarts a sticky service with a null intent; nothing is done then until the
        // next clipboard change.
        if(intent != null)
        {
            if (TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_START", intent.getAction()))
            {
                // Below O, TTT_START posts no notification and the service runs in the background.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    startForegroundNotification();
                }
            }
            else if(TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_STOP", intent.getAction()))
            {
                // Stopping first tells TTTProvider to disable, then stops the service and removes
                // any circle.
                TTTProvider.sendDisableRequest(this);
                stopSelfAndForeground();
                hideCircle();
            }
            else if(TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_SHOW", intent.getAction()))
            {
                hideCircle();
                showFloatingCircle();
            }
            else if(TextUtils.equals("com.fenlerel.msdict.intent.action.TTT_HIDE", intent.getAction()))
            {
                hideCircle();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onPrimaryClipChanged()
    {
        // Checked before the debounce, so changes made while paused never move lastClipTime.
        if(TTTProvider.isPaused(getApplication()))
            return;

        // Ignore clipboard changes that follow the previous one within a second
        if(lastClipTime != -1)
        {
            long currentClipTime = System.currentTimeMillis();
            // Rejected changes leave lastClipTime alone, so the window is measured from the last
            // accepted change: changes at 0, 600 and 1200 ms give 600 dropped and 1200 accepted.
            if (currentClipTime - lastClipTime < 1000)
                return;
            lastClipTime = currentClipTime;
        }
        else
        {
            lastClipTime = System.currentTimeMillis();
        }

        // Settings are reloaded on every accepted change so edits take effect without restarting;
        // a missing instance returns without stopping the service.
        TapToTranslateSettings.initialize(this);
        if(TapToTranslateSettings.getInstance() == null)
            return;
        TapToTranslateSettings.getInstance().loadSettings(this);
        boolean isEnabled = TapToTranslateSettings.getInstance().isAllowed();
        String selectionPackage = TapToTranslateSettings.getInstance().getPackageName();

        // The feature must be allowed and the stored package must be this app's; otherwise the
        // service stops itself.
        if(isEnabled && getPackageName().equals(selectionPackage))
        {
            MonetizationAnalytics.logEvent(this, "TTT_Clipboard_Changed");

            clipText = DeviceUtils.getClipboardText(this);
            if(!TextUtils.isEmpty(clipText))
            {
                // From N the clip is handled directly; on Lollipop to M an app-level flag skips
                // copies made inside this app; earlier versions check running processes in the
                // background.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    handleClipText(clipText);
                }
                else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    if(!MSDictApp.isAppInForeground())
                        handleClipText(clipText);
                }
                else
                {
                    // Any older check is cancelled so only the newest task can handle the clip.
                    if(clipCheckTask != null && !clipCheckTask.isCancelled())
                        clipCheckTask.cancel(true);
                    clipCheckTask = new ClipboardCheckTask();
                    clipCheckTask.execute(this);
                }
            }
        }
        else
        {
            stopSelf();
        }
    }

    @Override
    public void onClick(View v)
    {
        // Only the current circle view triggers a translation.
        if(v == circleView)
        {
            MonetizationAnalytics.logEvent(this, "TTT_Popup_Click");

            // On Q and later MainActivity opens with the clipboard action and the circle stays;
            // earlier, the stored text is searched and the circle is removed.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                Intent intent = new Intent(this, MainActivity.class);
                intent.setAction("com.fenlerel.msdict.intent.action.ACTION_TTT_CLIPBOARD");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            else
            {
                openTranslation();
                hideCircle();
            }
        }
    }

    private void openTranslation()
    {
        DictionaryManager.getInstance(this).searchWord(this, clipText);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // On Q and later a single tap is routed to onClick and every other touch to the drag
        // handler. Earlier, any touch removes the circle and detaches this listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            if(gestureDetector.onTouchEvent(event))
            {
                onClick(v);
                return true;
            }
            else
            {
                return handleDrag(v, event);
            }
        }
        else
        {
            hideCircle();
            circleView.setOnTouchListener(null);
            return false;
        }
    }

    /**
     * Moves the window only vertically. Example: down at raw y 500 with window y 200, then a move
     * to 650 gives y 350, clamped to topMargin at the top and to heightPixels minus topMargin
     * minus view height at the bottom. With topMargin 126, height 2000 and view 150, the bottom
     * limit is 1724.
     */
    private boolean handleDrag(View v, MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                dragStartY = circleParams.y;
                dragStartRawY = event.getRawY();
                // Returning true on ACTION_DOWN keeps the following move and up events coming to
                // this listener.
                return true;
            case MotionEvent.ACTION_UP:
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getRawY() - dragStartRawY;

                circleParams.y = dragStartY + (int)dy;
                if(circleParams.y < (int)topMargin)
                    circleParams.y = (int)topMargin;

                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);

                // Applied after the top clamp, so on a screen too short for both margins the
                // bottom limit wins.
                int maxY = metrics.heightPixels - (int)topMargin - v.getHeight();
                if(circleParams.y > maxY)
                    circleParams.y = maxY;

                windowManager.updateViewLayout(this.circleView, circleParams);
                return true;
        }
        return false;
    }

    /**
     * Returning true from onSingleTapUp makes onTouchEvent report the tap, which onTouch treats as
     * a click; other gestures keep the default false.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return true;
        }
    }

    /**
     * The stored entry type is compared with the two prompt strings: the icon value shows the
     * circle, the immediate value searches at once, and any other value does nothing.
     */
    private void handleClipText(String clipText)
    {
        final String promptIcon = getString(R.string.settings_ttt_prompt_icon);
        final String promptImmediate = getString(R.string.settings_ttt_prompt_immediate);

        TapToTranslateSettings.initialize(this);
        if(TapToTranslateSettings.getInstance() == null)
            return;
        String behaviour = TapToTranslateSettings.getInstance().getEntryType();
        if(behaviour.equals(promptIcon))
        {
            MonetizationAnalytics.logEvent(this, "TTT_Show_Popup_Icon");
            showCircle(clipText);
        }
        else if(behaviour.equals(promptImmediate))
        {
            MonetizationAnalytics.logEvent(this, "TTT_Show_Immediate");
            openTranslation();
        }
    }
}
