/*
 * Schedules and posts the app's local notifications: word of the day, a remotely configured bulk
 * promo, a personal promo and trial reminders. A broadcast arrives with an action naming a
 * NotificationType. onReceive fetches remote config, then handleAction posts that type's
 * notification and calls scheduleAllNotifications to plan the next round. For each type,
 * scheduling asks shouldNotifyType whether today or tomorrow qualifies, picks a trigger time, and
 * hands it to AlarmManager below Android O or to NotificatorJobService from O on. State shared
 * between runs lives in the "preference-notifications" SharedPreferences file as "year-month-day"
 * strings with a zero-based month: last received, last scheduled and a postponed trial day, while
 * day numbers elsewhere count whole days since the epoch.
 */
package com.fenlerel.msdict.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.fenlerel.billing.Billing;
import com.fenlerel.config.AppConfig;
import com.fenlerel.config.ConfigCallback;
import com.fenlerel.monetization.MonetizationAnalytics;
import com.fenlerel.msdict.activation.TrialManager;
import com.fenlerel.msdict.location.LinkParser;
import com.fenlerel.msdict.support.AdManager;
import com.fenlerel.msdict.support.DisplayUtils;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.BulkNotificationActivity;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.MainActivity;
import com.fenlerel.msdict.viewer.config.DictionaryManager;
import com.fenlerel.msdict.viewer.config.RegistrationManager;
import com.fenlerel.msdict.viewer.lookup.ArticleData;
import com.fenlerel.msdict.viewer.lookup.ArticleLoadCallback;
import com.fenlerel.msdict.viewer.lookup.ArticleLoader;
import com.fenlerel.msdict.viewer.lookup.WordOfTheDayStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * This class handles all notifications received at the app
 */
public class Notificator extends BroadcastReceiver {
    /**
     * Converts a "year-month-day" string into a day number counted from the epoch, the same unit
     * that the other day arithmetic here uses. When offsetMonth is true the month part is taken as
     * already zero-based, as saveDate and formatDate write it; when false it is one-based, as in
     * the remote config date. For example, a month part of 3 means April with offsetMonth true and
     * March with false. Fewer than three dash-separated parts, or any part that fails to parse,
     * yields 0.
     */
    private static int parseDateToDays(String dateString, boolean offsetMonth) {
        String[] parts = dateString.split("-");
        if (parts.length == 3) {
            try {
                int year = Integer.parseInt(parts[0]);
                int monthOfYear = Integer.parseInt(parts[1]);
                int dayOfMonth = Integer.parseInt(parts[2]);

                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, offsetMonth ? monthOfYear : monthOfYear - 1);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Pinning the hour to noon keeps the time of day at the moment of the call from
                // moving the result to a neighbouring day.
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                long millis = calendar.getTimeInMillis();

                // Integer division by 86,400,000 ms drops the time of day, leaving whole days
                // since the epoch.
                return (int) (millis / (1000L * 60L * 60L * 24L));
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        return 0;
    }

    // region channel handling

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createDownloadChannel() {
        // The download channel is low importance and has its sound cleared, so updates posted to
        // it stay silent.
        NotificationChannel channel = new NotificationChannel("channel_download", "Download Database", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        return channel;
    }

    /**
     * Only Bulk gets high importance; every other type, including ones that have no channel
     * created, maps to default importance.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static int getChannelImportance(NotificationType type) {
        if (type.equals(NotificationType.Bulk)) {
            return NotificationManager.IMPORTANCE_HIGH;
        } else {
            return NotificationManager.IMPORTANCE_DEFAULT;

        }
    }

    /**
     * Builds one channel whose id, name and importance all come from the type, so the id matches
     * what getChannelId(type) returns later.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(NotificationType type) {
        String id = getChannelId(type);
        String title = getTypeTitle(type);
        int importance = getChannelImportance(type);

        return new NotificationChannel(id, title, importance);
    }

    /**
     * Supplies the user-visible channel name for a type; Ad and None match no case and get the
     * empty string.
     */
    public static String getTypeTitle(NotificationType type) {
        String title = "";

        switch (type) {
            case Trial:
                title = "Trial Information";
                break;
            case Personal:
                title = "Promo";
                break;
            case Bulk:
                title = "Special Promo";
                break;
            case WOTD:
                title = "Word";
                break;
            case TTT:
                title = "TTT";
                break;
        }
        return title;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private static void createChannels(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case no channels are created.
        if (notificationManager != null) {
            List<NotificationChannel> channels = new ArrayList<>();

            NotificationChannel wotdChannel = createChannel(NotificationType.WOTD);
            NotificationChannel bulkChannel = createChannel(NotificationType.Bulk);
            NotificationChannel personalChannel = createChannel(NotificationType.Personal);
            NotificationChannel trialChannel = createChannel(NotificationType.Trial);
            NotificationChannel downloadChannel = createDownloadChannel();

            channels.add(wotdChannel);
            channels.add(bulkChannel);
            channels.add(personalChannel);
            channels.add(trialChannel);
            channels.add(downloadChannel);

            notificationManager.createNotificationChannels(channels);
        }
    }

    /**
     * Enum toString gives the constant name, so this yields ids such as "channel_WOTD". These must
     * stay identical to the ids produced by getChannelId(int).
     */
    public static String getChannelId(NotificationType type) {
        return "channel_" + type.toString();
    }

    /**
     * Maps the notification ids that showNotification passes (1 WOTD, 2 Bulk, 4 Trial, 5 Personal,
     * 6 TTT) to their channel ids. Any other id falls through to the bare "channel_" prefix.
     */
    public static String getChannelId(int notificationId) {
        String channelId = "channel_";
        switch (notificationId) {
            case 2:
                channelId = "channel_" + NotificationType.Bulk.toString();
                break;
            case 1:
                channelId = "channel_" + NotificationType.WOTD.toString();
                break;
            case 6:
                channelId = "channel_" + NotificationType.TTT.toString();
                break;
            case 4:
                channelId = "channel_" + NotificationType.Trial.toString();
                break;
            case 5:
                channelId = "channel_" + NotificationType.Personal.toString();
                break;

        }
        return channelId;
    }

    // endregion


    public enum NotificationType {
        /**
         * The constant names double as broadcast actions, channel-id suffixes and preference-key
         * prefixes such as "WOTD-scheduled-for", so renaming one changes those stored keys too.
         * None is scheduled only to wake the receiver while the dictionary is not ready;
         * shouldNotifyType returns false for Ad and TTT.
         */
        Trial,
        Personal,
        Bulk,
        Ad,
        WOTD,
        TTT,
        None
    }

    // region scheduling

    private static String formatDate(Calendar calendar) {
        // Produces the same "year-month-day" format as saveDate, with Calendar's zero-based month;
        // a null calendar yields null.
        String date = null;
        if (calendar != null) {
            date = calendar.get(Calendar.YEAR) +
                    "-" +
                    calendar.get(Calendar.MONTH) +
                    "-" +
                    calendar.get(Calendar.DAY_OF_MONTH);
        }
        return date;
    }

    /**
     * Records the trigger date under the type's "-scheduled-for" key before arming the timer, so
     * the next pass sees the type as already scheduled for that date. Below Android O it uses an
     * AlarmManager broadcast; from O on it delegates to the job service.
     */
    private static void scheduleNotification(Context context, int today, long millisToTrigger, NotificationType type, int id) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millisToTrigger);
        saveScheduledFor(context, cal, type);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            // The action carries the type name that handleAction dispatches on, and INSTALL_DAY
            // carries the start day that handleAction passes back into scheduleAllNotifications.
            Intent intent = new Intent(context, Notificator.class);
            intent.setAction(type.toString());
            intent.putExtra("INSTALL_DAY", today);
            intent.putExtra("not_used_request_code", id);
            // Using the type's id as the request code gives each type its own PendingIntent, so
            // cancel and set below only replace that type's alarm. FLAG_UPDATE_CURRENT refreshes
            // the extras on the existing one.
            PendingIntent pi = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // make sure there is only one alarm for each type
            alarmMgr.cancel(pi);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // From KITKAT on, set() may be deferred by the system, so setExact is used there.
                // RTC alarms do not wake a sleeping device; they fire at its next wake-up.
                alarmMgr.setExact(AlarmManager.RTC, millisToTrigger, pi);
            } else {
                alarmMgr.set(AlarmManager.RTC, millisToTrigger, pi);
            }
        } else {
            // On Android O and later, the trigger time and start day go to NotificatorJobService
            // instead of an alarm.
            NotificatorJobService.schedule(context, today, millisToTrigger, type);
        }
    }


    /**
     * Decides whether and when to arm the next notification of one type; -1 means nothing is
     * scheduled. For example, with today as the start day and TrialManager.currentDay() seven days
     * later, Personal checks day 7. If it is due and nothing is scheduled for today, it fires at
     * 10:00 today if that is still ahead. If 10:00 has passed, it fires 30 minutes from now when
     * not yet received today, or at 10:00 tomorrow when day 8 also qualifies.
     */
    private static void scheduleNotificationIfNeeded(Context context, int today, NotificationType type, String receivedOnKey, int id) {
        long millisToTrigger = -1;
        int currentDay = TrialManager.currentDay();
        int daysSinceStart = currentDay - today;
        // bulk notifications are checked against the calendar day, the others against the days since start
        int dayToCheck = currentDay;
        if (type != NotificationType.Bulk) {
            dayToCheck = daysSinceStart;
        }
        // wasScheduledFor compares the stored trigger date with today's date, so a trigger already
        // stored for today blocks a second one today.
        if (shouldNotifyType(context, dayToCheck, type) && !wasScheduledFor(context, Calendar.getInstance(), type)) {
            if (isBeforeTriggerTime(type)) {
                millisToTrigger = getTodayTriggerTime(type);
            } else {
                // For a null key (None) wasReceivedOn reports true. A missing value also counts as
                // received for every key except the bulk and ad keys.
                boolean receivedToday = wasReceivedOn(context, Calendar.getInstance(), receivedOnKey);
                if (!receivedToday) {
                    // 1,800,000 ms is 30 minutes from now. This catches up on a notification whose
                    // trigger time today has passed without it being received.
                    millisToTrigger = Calendar.getInstance().getTimeInMillis() + 1800000L;
                } else if (shouldNotifyType(context, dayToCheck + 1, type)) {
                    millisToTrigger = getNextDayTriggerTime(type);
                }
            }
        } else if (shouldNotifyType(context, dayToCheck + 1, type)) {
            millisToTrigger = getNextDayTriggerTime(type);
        }
        if (millisToTrigger != -1) {
            scheduleNotification(context, today, millisToTrigger, type, id);
        }
    }
    // endregion

    public static boolean shouldNotifyType(Context context, int dayHours, NotificationType type) {
        boolean notify;
        switch (type) {
            case None:
                notify = true;
                break;
            case Bulk:
                notify = shouldNotifyToday(context, dayHours);
                break;
            case Trial:
                notify = shouldNotifyTrial(context, dayHours);
                break;
            case WOTD:
                notify = shouldNotifyWotd(context, dayHours);
                break;
            case Personal:
                notify = isPersonalPromoDue(context, dayHours);
                break;

            case Ad:
            case TTT:
            default:
                notify = false;
                break;
        }
        return notify;
    }

    /**
     * Here today is days since start, so 0 is the start day itself and is skipped. The dictionary
     * manager must also report ready.
     */
    private static boolean shouldNotifyWotd(Context context, int today) {
        boolean notify;
        boolean isInstallDayNotNow = today == 0;
        notify = DictionaryManager.getInstance(context).isReady() && !isInstallDayNotNow;
        return notify;
    }

    /**
     * True only on the configured bulk date, with bulk notifications enabled and the user not
     * registered. A "promo" type additionally needs a non-empty discount text.
     */
    public static boolean shouldNotifyToday(Context context, int today) {

        boolean shouldNotify = false;
        String notification = AppConfig.getBulkNotificationType();
        String message = AppConfig.getBulkNotificationDiscount();

        boolean bulkPromoEligible = (notification != null && notification.equals("promo"));
        boolean hasMessage = !TextUtils.isEmpty(message);
        // For example, type "promo" with an empty discount gives false, while any other type
        // passes even without a discount.
        boolean showSpecialPromo = (!bulkPromoEligible || hasMessage);

        // An unparseable or missing config date yields 0, which a current day number does not
        // reach.
        int currentDayNumber = currentDayNumber();
        shouldNotify = AppConfig.isBulkNotificationEnabled() && !MSDictApp.isRegistered(context) &&
                today == currentDayNumber && showSpecialPromo;
        return shouldNotify;
    }

    /**
     * The remotely configured date uses a one-based month, hence offsetMonth false.
     */
    private static int currentDayNumber() {
        String activationDate = AppConfig.getBulkNotificationDate();
        return parseDateToDays(activationDate, false);
    }

    /**
     * Turns days since start into an absolute day number by adding the trial start day; for
     * example, start day 19000 plus offset 3 gives 19003. It yields -1 when no TrialManager
     * instance exists after initializing.
     */
    private static int dayNumberWithOffset(Context context, int offset) {
        TrialManager.initialize(context);
        TrialManager trialMgr = TrialManager.getInstance();
        int dayNumber = -1;
        if (trialMgr != null) {
            dayNumber = TrialManager.getInstance().getStartDay() + offset;
        }
        return dayNumber;
    }

    /**
     * Here today is days since start, and today2 is the same day as an absolute number. A trial
     * notice is due when daysLeft is 0, 3 or 27, or when an earlier pass postponed it to today2.
     * For example, a count of 30 on day 27 gives daysLeft 3. When the bulk or personal promo is
     * also due that day, the trial notice is moved to the next day and false is returned, so only
     * one promotional notice goes out per day.
     */
    private static boolean shouldNotifyTrial(Context context, int today) {
        boolean notify = false;
        int today2 = dayNumberWithOffset(context, today);

        DictionaryManager manager = DictionaryManager.getInstance(context);

        boolean dictAvail = manager.isDictionaryAvailable();
        int dictionaryCount = manager.getDictionaryCount();

        int daysLeft = dictionaryCount - today;
        boolean shouldNotifyTrialTTT = MSDictApp.isBillingEnabled(context);
        // With billing enabled, the ownership check is a purchase; otherwise it is registration.
        if ((shouldNotifyTrialTTT ? dictAvail && !Billing.isPurchased(context) : dictAvail && !MSDictApp.isRegistered(context))) {
            boolean isTrialNotificationDay = (daysLeft == 0 || daysLeft == 3 || daysLeft == 27 || isTrialPostponedToday(context, today2));
            if (isTrialNotificationDay) {
                boolean bulkDue = shouldNotifyToday(context, today2);
                boolean personalDue = isPersonalPromoDue(context, today);
                if (bulkDue || personalDue) {
                    // Stores tomorrow's date, which isTrialPostponedToday matches on the next pass
                    // and so re-enters the trial-day branch.
                    postponeTrialUntil(context, today2 + 1);
                } else {
                    notify = true;
                }
            }
        }
        return notify;
    }

    /**
     * The postponed date was written by dateStringForDay with a zero-based month, so it is parsed
     * with offsetMonth true and compared to an absolute day number.
     */
    private static boolean isTrialPostponedToday(Context context, int day) {
        final String preferencesFileName = "preference-notifications";
        final String nextShowKey = "postpone-trial-for";
        SharedPreferences preferences = context.getSharedPreferences(preferencesFileName, 0);
        String month = preferences.getString(nextShowKey, "");
        return (!TextUtils.isEmpty(month) && parseDateToDays(month, true) == day);
    }

    /**
     * When bulk is due today, a promo is shown only for the "promo" bulk type. Otherwise it falls
     * back to the personal promo check using days since install. If there is no TrialManager
     * instance, the result stays false.
     */
    public static boolean shouldShowPromo(Context context) {
        boolean showPromo = false;

        if (shouldNotifyToday(context, TrialManager.currentDay())) {
            String type = AppConfig.getBulkNotificationType();
            if (type.equals("promo")) {
                showPromo = true;
            }
        } else {
            TrialManager trialManager = TrialManager.getInstance();
            if (trialManager != null) {
                int daysSinceInstall = trialManager.getDaysSinceStart();
                showPromo = isPersonalPromoDue(context, daysSinceInstall);
            }
        }

        return showPromo;
    }

    /**
     * Due every personalPromoInterval days after the start, excluding day 0, when enabled, the
     * user is not registered and bulk is not due that day. For example, an interval of 7 makes
     * days 7, 14 and 21 due. A config read that throws falls back to 7.
     */
    public static boolean isPersonalPromoDue(Context context, int days) {
        int todayWithOffset = dayNumberWithOffset(context, days);

        int personalPromoInterval;
        // shouldNotifyToday works on absolute day numbers, so the relative day is converted first.
        boolean bulkNotifiedToday = shouldNotifyToday(context, todayWithOffset);
        try {
            personalPromoInterval = AppConfig.getPersonalPromoInterval();
        } catch (Exception exc) {
            Log.e("Notificator", "Error parsing personal promo interval");
            personalPromoInterval = 7;
        }

        return AppConfig.isPersonalPromoEnabled() && !MSDictApp.isRegistered(context)
                && days != 0 && days % personalPromoInterval == 0 && !bulkNotifiedToday;
    }

    /**
     * Builds today's trigger time: 10:00 for Bulk, Trial and Personal, 8:00 for the rest. Only the
     * minute is zeroed, so seconds and milliseconds of the current time remain.
     */
    private static long getTodayTriggerTime(NotificationType type) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);

        int triggerTime = 8;

        switch (type) {
            case Bulk:
            case Trial:
            case Personal:
                triggerTime = 10;
                break;
        }
        cal.set(Calendar.HOUR_OF_DAY, triggerTime);
        return cal.getTimeInMillis();
    }

    /**
     * Compares against the wall clock; once the hour has passed, the caller falls back to catch-up
     * or next-day scheduling.
     */
    private static boolean isBeforeTriggerTime(NotificationType type) {
        long triggerTime = getTodayTriggerTime(type);
        return System.currentTimeMillis() < triggerTime;
    }

    /**
     * Same trigger hours as getTodayTriggerTime, one calendar day ahead. add() rolls over month
     * and year ends.
     */
    private static long getNextDayTriggerTime(NotificationType type) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, 1);

        cal.set(Calendar.MINUTE, 0);

        int triggerTime = 8;

        switch (type) {
            case Bulk:
            case Trial:
            case Personal:
                triggerTime = 10;
                break;
        }
        cal.set(Calendar.HOUR_OF_DAY, triggerTime);
        return cal.getTimeInMillis();
    }

    /**
     * Writes the given date under key in the shared notification preferences. A null context, a
     * null calendar or an empty key writes nothing. commit() is synchronous, so the value is
     * stored before the caller continues, for example before rescheduling reads it.
     */
    private static void saveDate(Context context, Calendar calendar, String key) {
        if (context == null) {
            return;
        }
        if (calendar == null) {
            return;
        }
        if (TextUtils.isEmpty(key)) {
            return;
        }
        final String preferencesFileName = "preference-notifications";

        SharedPreferences preferences = context.getSharedPreferences(preferencesFileName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        String storedDate = calendar.get(Calendar.YEAR) +
                "-" +
                calendar.get(Calendar.MONTH) +
                "-" +
                calendar.get(Calendar.DAY_OF_MONTH);
        editor.putString(key, storedDate);
        editor.commit();
    }

    /**
     * Stores the trigger date under "<Type>-scheduled-for", for example "Bulk-scheduled-for", in
     * the same zero-based-month format that wasScheduledFor parses.
     */
    private static void saveScheduledFor(Context context, Calendar calendar, NotificationType type) {
        if (context == null) {
            return;
        }
        if (calendar == null) {
            return;
        }
        if (type == null) {
            return;
        }
        String key = type.toString() + "-scheduled-for";
        final String preferencesFileName = "preference-notifications";
        SharedPreferences preferences = context.getSharedPreferences(preferencesFileName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        String storedDate = calendar.get(Calendar.YEAR) +
                "-" +
                calendar.get(Calendar.MONTH) +
                "-" +
                calendar.get(Calendar.DAY_OF_MONTH);
        editor.putString(key, storedDate);
        editor.commit();
    }

    /**
     * Converts an absolute day number back to a date string. Multiplying by a long constant
     * promotes the arithmetic to long, so large day numbers do not overflow int.
     */
    private static String dateStringForDay(int days) {
        Calendar cal = Calendar.getInstance();
        long millis = days * (1000L * 60L * 60L * 24L);
        cal.setTimeInMillis(millis);
        return formatDate(cal);
    }

    /**
     * Reports whether the stored date for keyword equals the calendar's date. A null context or
     * keyword, or a stored value that fails to parse, leaves the result true. A missing value is
     * false only for the ad and bulk keys, so the other types count as already received until they
     * are first stored.
     */
    private static boolean wasReceivedOn(Context context, Calendar calendar, String keyword) {
        boolean result = true;
        if (context == null) {
            return result;
        }
        if (keyword == null) {
            return result;
        }
        final String preferencesFileName = "preference-notifications";
        SharedPreferences preferences = context.getSharedPreferences(preferencesFileName, 0);
        String dateString = preferences.getString(keyword, "");
        if (!TextUtils.isEmpty(dateString)) {
            try {
                String[] parts = dateString.split("-");
                int year = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int dayOfMonth = Integer.parseInt(parts[2]);


                Calendar compareCalendar = calendar;

                result = (year == compareCalendar.get(Calendar.YEAR)) && (month == compareCalendar.get(Calendar.MONTH)) && (dayOfMonth == compareCalendar.get(Calendar.DAY_OF_MONTH));
            } catch (NumberFormatException | IndexOutOfBoundsException exc) {
                exc.printStackTrace();
            }
        } else {
            if (!keyword.equals("last-ad-received-on")
                    && !keyword.equals("last-bulk-received-on")) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Unlike wasReceivedOn, every missing, null or unparseable case here yields false, so the type
     * is treated as not yet scheduled.
     */
    private static boolean wasScheduledFor(Context context, Calendar calendar, NotificationType type) {
        boolean result = false;
        if (context == null) {
            return result;
        }
        if (type == null) {
            return result;
        }
        String key = type.toString() + "-scheduled-for";
        final String preferencesFileName = "preference-notifications";
        SharedPreferences preferences = context.getSharedPreferences(preferencesFileName, 0);
        String dateString = preferences.getString(key, "");
        if (!TextUtils.isEmpty(dateString)) {
            try {
                String[] parts = dateString.split("-");
                int year = Integer.parseInt(parts[0]);
                int month = Integer.parseInt(parts[1]);
                int dayOfMonth = Integer.parseInt(parts[2]);


                Calendar compareCalendar = calendar;

                result = (year == compareCalendar.get(Calendar.YEAR)) && (month == compareCalendar.get(Calendar.MONTH)) && (dayOfMonth == compareCalendar.get(Calendar.DAY_OF_MONTH));
            } catch (NumberFormatException | IndexOutOfBoundsException exc) {
                exc.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Downloads the bulk promo's big picture off the calling thread, then posts the finished
     * notification back through a Handler. That Handler is bound to the Looper of the thread that
     * constructed the instance.
     */
    private class PictureThread extends Thread {
        private Context context;
        private NotificationCompat.Builder builder;
        private CharSequence text;
        private Handler handler;

        private PictureThread(Context context, NotificationCompat.Builder builder, CharSequence text) {
            this.context=context;
            this.builder=builder;
            this.text=text;
            handler=new Handler();
        }

        private void attachBigPicture(NotificationCompat.Builder builder, CharSequence text) {
            // The picture link comes from the bulk config; an empty or malformed link leaves the
            // notification as plain text.
            final String link = AppConfig.getBulkNotificationBigPicture();
            if (!TextUtils.isEmpty(link)) {
                URL url = null;
                try {
                    url = new URL(link);
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                }
                if (url != null) {
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    // The bitmap is requested at 400 by 256 dp in pixels. A null result skips the
                    // style, and the notification is still posted without a picture.
                    Bitmap bitmap = AdManager.downloadBitmap(url, (int) DisplayUtils.dpToPx(400.0F), (int) DisplayUtils.dpToPx(256.0F));


                    if (bitmap != null) {
                        bigPictureStyle.bigPicture(bitmap);
                        bigPictureStyle.setSummaryText(text);
                        builder.setStyle(bigPictureStyle);
                        // PRIORITY_MAX only affects devices below Android O; from O on, the
                        // channel's importance governs.
                        builder.setPriority(Notification.PRIORITY_MAX);
                    }
                }
            }
        }

        @Override
        public void run() {
            attachBigPicture(builder, text);

            // Posts back to the Handler's thread after the download. The bulk id 2 is used without
            // a tag, unlike the tagged notify in showNotification.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    Notification notification = builder.build();
                    notificationManager.notify(2, notification);
                }
            });
        }
    }

    /**
     * Accepts Bulk, Trial, Personal, WOTD and None. A null action fails every equals and so is
     * unknown.
     */
    private boolean isUnknownAction(String action) {
        return !(NotificationType.Bulk.toString().equals(action)
                || NotificationType.Trial.toString().equals(action)
                || NotificationType.Personal.toString().equals(action)
                || NotificationType.WOTD.toString().equals(action)
                || NotificationType.None.toString().equals(action));

    }

    /**
     * INSTALL_DAY defaults to 0 when absent. Unknown actions return before rescheduling, so they
     * do not re-arm anything. A None action sends nothing and only reschedules. WOTD failures are
     * caught so that rescheduling at the end still runs.
     */
    private void handleAction(final Context context, Intent intent) {

        String action = intent.getAction();
        int today = intent.getIntExtra("INSTALL_DAY", 0);
        if (isUnknownAction(action)) {
            return;
        }
        if (action.equals(NotificationType.Bulk.toString())) {
            sendBulk(context);
        } else if (action.equals(NotificationType.Trial.toString())) {
            // The Trial action goes through the ownership checks in checkAdEligibility before any
            // trial notice is considered.
            checkAdEligibility(context);
        } else if (action.equals(NotificationType.Personal.toString())) {
            sendPersonal(context);
        } else if (action.equals(NotificationType.WOTD.toString())) {
            try {
                sendWotd(context);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
        scheduleAllNotifications(context, today);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {


        // Both callbacks run handleAction, so notifications use freshly fetched config on success
        // and whatever config is available after a failure.
        AppConfig.fetchRemoteConfig(new ConfigCallback() {
            @Override
            public void onFailure() {
                handleAction(context, intent);
            }

            @Override
            public void onSuccess() {
                handleAction(context, intent);

            }
        });

    }

    /**
     * Entry point for rebuilding the schedule from the trial start day. Initializes TrialManager
     * when needed and ignores any exception from that. If no instance is available even then, it
     * defers scheduling to a listener that runs when TrialManager reports ready.
     */
    public static void refreshSchedule(Context context) {
        TrialManager tm = TrialManager.getInstance();
        if (tm == null) {
            try {
                TrialManager.initialize(context);
                tm = TrialManager.getInstance();
            } catch (Exception ignored) {
            }
        }

        if (tm != null) {
            scheduleAllNotifications(context, tm.getStartDay());
        } else {
            TrialManager.listeners.add(new TrialManager.Listener() {
                @Override
                public void onReady() {
                    TrialManager tm = TrialManager.getInstance();
                    scheduleAllNotifications(context, tm.getStartDay());
                }
            });
        }
    }

    /**
     * Creates channels before anything can be posted on Android O and later, then evaluates each
     * type in turn. The ids 1, 2, 4 and 5 become the alarm request codes and match the channel
     * mapping in getChannelId(int). While the dictionary is not ready, a None wake-up with id -1
     * is also scheduled.
     */
    private static void scheduleAllNotifications(Context context, int today) {
        MSDictApp.ensureInitialized(context);

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            createChannels(context);
        }

        scheduleNotificationIfNeeded(context, today, NotificationType.WOTD, "last-wotd-received-on", 1);
        scheduleNotificationIfNeeded(context, today, NotificationType.Bulk, "last-bulk-received-on", 2);
        scheduleNotificationIfNeeded(context, today, NotificationType.Trial, "last-trial-received-on", 4);
        scheduleNotificationIfNeeded(context, today, NotificationType.Personal, "last-personal-received-on", 5);

        DictionaryManager manager = DictionaryManager.getInstance(context);
        if (!manager.isReady()) {
            scheduleNotificationIfNeeded(context, today, NotificationType.None, null, -1);
        }
    }

    /**
     * Walks a one-way state kept under "notification-state" in the default preferences: 0 means
     * none shown, then 1, 2 and 3 for the first, second and third notice. Each notice shows at
     * most once. Trial days 4 to 27 give the first notice; 1 to 3 give the second, only when the
     * dictionary count exceeds 1; 0 or below gives the third. For example, trialDays 3 with state
     * 1 shows the second notice and stores 2.
     */
    private void sendTrialNotifications(Context context) {
        DictionaryManager manager = DictionaryManager.getInstance(context);
        RegistrationManager registrationManager = RegistrationManager.getInstance(context);

        final String STATE = "notification-state";
        TrialManager.initialize(context);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int state = sharedPreferences.getInt(STATE, 0);
        int trialDays = registrationManager.getTrialDays();
        boolean shouldNotifyTrialTTT = MSDictApp.isBillingEnabled(context);
        // With billing enabled, only a purchase counts as ad-free; otherwise registration or
        // premium status does. Ad-free users return before any date or state is written.
        boolean isAdFree = shouldNotifyTrialTTT ? Billing.isPurchased(context) : MSDictApp.isRegistered(context) || MSDictApp.isPremiumUser(context);
        if (isAdFree) {

            return;
        }

        if (trialDays <= 27 && trialDays > 3) {
            if (state == 0) {
                String title1 = context.getString(R.string.msg_trial_notification1_title);
                String text1 = context.getString(R.string.msg_trial_notification1_text);
                showNotification(context, title1, text1, "com.fenlerel.msdict.intent.action.BUY", 4);
                state = 1;
            }
        }

        if (trialDays <= 3 && trialDays > 0) {
            if (state < 2) {
                int count = manager.getDictionaryCount();
                if (count > 1) {
                    String title2 = String.format(context.getString(R.string.msg_trial_notification2_title), trialDays);
                    String text2 = context.getString(R.string.msg_trial_notification2_text);
                    showNotification(context, title2, text2, "com.fenlerel.msdict.intent.action.BUY", 4);
                    state = 2;
                }
            }
        }
        if (trialDays <= 0) {
            if (state < 3) {
                String title3 = context.getString(R.string.msg_trial_notification3_title);
                String text3 = context.getString(R.string.msg_trial_notification3_text);
                showNotification(context, title3, text3, "com.fenlerel.msdict.intent.action.BUY", 4);
                state = 3;
            }
        }
        // The received date and analytics are written on every call that gets past the ad-free
        // check, whichever branch ran.
        saveDate(context, Calendar.getInstance(), "last-trial-received-on");
        MonetizationAnalytics.logNotificationShown(context, "Trial");

        sharedPreferences.edit().putInt(STATE, state).apply();
    }

    /**
     * Saves today's received date first, so rescheduling treats WOTD as received today even when
     * it is then disabled or unavailable. saveDate itself ignores a null context.
     */
    private void sendWotd(final Context context) {
        Calendar calendar = Calendar.getInstance();

        saveDate(context, calendar, "last-wotd-received-on");
        if (context == null) {
            return;
        }

        // The "word_day" preference defaults to true, so WOTD stays on until the user turns it
        // off.
        boolean canDisplay = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("word_day", true);
        if (!canDisplay) {
            MonetizationAnalytics.logNotificationNotShown(context, "WOTD", "Disabled");
            return;
        }

        // When isUnlocked is false, nothing loads and the skip is logged as "No_Internet". The
        // notification is posted from the loader callback, not within this method.
        if (MainActivity.isUnlocked(context)) {
            ArticleLoader.load(new ArticleLoadCallback() {
                @Override
                public void onArticleLoaded(ArticleData mainData) {
                }

                @Override
                public void onWordFound(String url) {
                    // In plain-word mode the word is everything after the last '=', so
                    // "word=house" gives "house". With no '=', lastIndexOf returns -1 and the
                    // whole url is used.
                    if (WordOfTheDayStore.getInstance(context).usesPlainWords()) {
                        // remove substring up till '='
                        String text = url.substring(url.lastIndexOf('=') + 1);
                        // display
                        String title = context.getString(R.string.msg_word_day_notification_title);
                        CharSequence formattedText = Html.fromHtml("<b>" + text + "</b>");
                        showNotification(context, title, formattedText, "com.fenlerel.msdict.intent.action.WOTD", 1);
                        MonetizationAnalytics.logNotificationShown(context, "WOTD");
                    } else {
                        // Otherwise the url's query is parsed, and the notification text is the
                        // language name for the parsed index; a null parse shows nothing.
                        LinkParser link = LinkParser.parse(Uri.parse(url).getQuery());
                        if (link != null) {
                            String querySuffix = DictionaryManager.getInstance(context).getLanguageName(link.getIndex());
                            String title = context.getString(R.string.msg_word_day_notification_title);
                            CharSequence formattedText = Html.fromHtml("<b>" + querySuffix + "</b>");
                            showNotification(context, title, formattedText, "com.fenlerel.msdict.intent.action.WOTD", 1);
                            MonetizationAnalytics.logNotificationShown(context, "WOTD");
                        }
                    }

                }
            }, context);
        } else {
            MonetizationAnalytics.logNotificationNotShown(context, "WOTD", "No_Internet");
        }
    }

    /**
     * Skips registered or premium users, and skips when the bulk promo is due on the current day
     * so that the two never coincide. The received date is saved only after the notification is
     * posted.
     */
    private void sendPersonal(Context context) {
        if (MSDictApp.isRegistered(context) || MSDictApp.isPremiumUser(context)) {
            MonetizationAnalytics.logNotificationNotShown(context, NotificationType.Personal.toString(), "Registered");
            return;
        }

        boolean bulkNotifiedToday = shouldNotifyType(context, TrialManager.currentDay(), NotificationType.Bulk);
        if (bulkNotifiedToday) {
            MonetizationAnalytics.logNotificationNotShown(context, NotificationType.Personal.toString(), "Bulk_Shown");
            return;
        }

        String title = AppConfig.getPersonalPromoTitle();
        String text = AppConfig.getPersonalPromoBody();
        CharSequence formattedText = Html.fromHtml("<b>" + text + "</b>");
        showNotification(context, title, formattedText, "com.fenlerel.msdict.intent.action.PERSONAL_PROMO", 5);
        saveDate(context, Calendar.getInstance(), "last-personal-received-on");

        MonetizationAnalytics.logNotificationShown(context, "Personal");
    }

    /**
     * Skips registered or premium users; title and text come from the bulk remote config, and the
     * body is rendered bold.
     */
    private void sendBulk(Context context) {
        if (MSDictApp.isRegistered(context) || MSDictApp.isPremiumUser(context)) {
            MonetizationAnalytics.logNotificationNotShown(context, "Bulk", "Registered");
            return;
        }

        String bulkTitle = AppConfig.getBulkNotificationTitle();
        String bulkText = AppConfig.getBulkNotificationText();
        CharSequence formattedText = Html.fromHtml("<b>" + bulkText + "</b>");
        showNotification(context, bulkTitle, formattedText, "com.fenlerel.msdict.intent.action.BULK_PROMO", 2);

        saveDate(context, Calendar.getInstance(), "last-bulk-received-on");
        MonetizationAnalytics.logNotificationShown(context, "Bulk");
    }

    /**
     * Stores the absolute day number as a date string for isTrialPostponedToday to match on that
     * day.
     */
    private static void postponeTrialUntil(Context context, int day) {
        final String preferencesFileName = "preference-notifications";
        final String nextShowKey = "postpone-trial-for";
        SharedPreferences preferences = context.getSharedPreferences(preferencesFileName, 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(nextShowKey, dateStringForDay(day));
        editor.commit();
    }

    /**
     * && binds tighter than ||, so this reads as: billing enabled and not purchased, or neither
     * registered nor premium.
     */
    private void checkAdEligibility(Context context) {
        boolean shouldNotifyTrialTTT = MSDictApp.isBillingEnabled(context);

        if (shouldNotifyTrialTTT && !Billing.isPurchased(context)
                || !MSDictApp.isRegistered(context) && !MSDictApp.isPremiumUser(context)) {
            checkAdAndTrial(context);
        }
    }

    /**
     * Both isUnlocked and the dictionary manager's isOnline must hold before trial notices are
     * considered. The default dictionary is restored before isOnline is read.
     */
    private void checkAdAndTrial(final Context context) {
        boolean connected = MainActivity.isUnlocked(context);
        if (!connected) {
            return;
        }
        DictionaryManager.getInstance(context).restoreDefaultDictionary();
        boolean isOnline = DictionaryManager.getInstance(context).isOnline();

        if (!isOnline) {
            return;
        }

        sendTrialNotifications(context);

    }

    /**
     * Builds and posts one notification whose tap opens target with the given action. Bulk promos
     * open BulkNotificationActivity when a target screen is configured.
     */
    private void showNotification(final Context context, CharSequence title, CharSequence text, String action, int id) {

        Class target = MainActivity.class;
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)
                && !TextUtils.isEmpty(AppConfig.getBulkNotificationTargetScreen())) {
            target = BulkNotificationActivity.class;
        }

        Intent intent = new Intent(context, target);
        intent.setAction(action);
        // Every PendingIntent here uses request code 0, but intents with different actions do not
        // match, so each action keeps its own PendingIntent. FLAG_UPDATE_CURRENT refreshes an
        // existing one.
        PendingIntent alarmIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getChannelId(id);
        // From Android O the builder needs the channel id mapped from the notification id; earlier
        // versions use the builder without a channel.
        final NotificationCompat.Builder builder = Build.VERSION.SDK_INT>=Build.VERSION_CODES.O?new NotificationCompat.Builder(context,channelId):new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.drawable.ic_status_wotd)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentIntent(alarmIntent);
        // Bulk promos go through PictureThread so the image download does not block this thread,
        // and that thread does the posting.
        if ("com.fenlerel.msdict.intent.action.BULK_PROMO".equals(action)) {
            PictureThread thread = new PictureThread(context, builder, text);
            thread.start();

        } else {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Notification notification = builder.build();
            // Posting with the action as tag and the type's id makes a new notification of the
            // same type replace the previous one.
            notificationManager.notify(action, id, notification);
        }

    }

}
