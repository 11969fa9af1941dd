/*
 * Posts a reminder notification when a scheduled broadcast arrives and, for alarm-style reminders,
 * also plays a looping sound and a vibration that stop after 30 seconds or when the notification's
 * Dismiss action is tapped. onReceive sends the dismiss action to stopAlarm and cancels the
 * matching notification. Every other intent has its title, message, id and isAlarmSound extras
 * read, gets a notification channel created, and posts a notification; for alarms it then calls
 * startAlarmSound. The player, ringtone, vibrator and auto-stop handler live in static fields so a
 * later dismiss broadcast, a new alarm or the delayed callback can reach and release them through
 * stopAlarm.
 */
package com.seldalor.employee;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * The two channel IDs are also the only values onReceive passes to the notification builder,
     * so each channel must be created under the same ID before a notification using it is posted.
     */
    public static final String CHANNEL_ID_ALARM        = "seldalor_alarm_channel_v3";
    public static final String CHANNEL_ID_NOTIFICATION = "seldalor_notification_channel_v3";
    public static final String ACTION_DISMISS          = "com.seldalor.employee.ALARM_DISMISS";
    public static final String ACTION_TRIGGER          = "com.seldalor.employee.ALARM_TRIGGER";

    /**
     * Static so the playback started by one broadcast can be stopped by a different receiver
     * instance handling the dismiss action or by the auto-stop callback; null means nothing of
     * that kind is active.
     */
    private static MediaPlayer activeMediaPlayer;
    private static Ringtone    activeRingtone;
    private static Vibrator    activeVibrator;
    private static Handler     autoStopHandler;

    /**
     * Tears down all four static resources, each in its own try block so one failing call does not
     * stop the rest from being released and nulled. Calling it when nothing is active does
     * nothing, so it can run on every dismiss, on every new alarm and from the delayed callback.
     */
    public static synchronized void stopAlarm() {
        try {
            if (activeMediaPlayer != null) {
                try { if (activeMediaPlayer.isPlaying()) activeMediaPlayer.stop(); } catch (Exception ignored) {}
                try { activeMediaPlayer.release(); } catch (Exception ignored) {}
                activeMediaPlayer = null;
            }
            if (activeRingtone != null) {
                try { if (activeRingtone.isPlaying()) activeRingtone.stop(); } catch (Exception ignored) {}
                activeRingtone = null;
            }
            if (activeVibrator != null) {
                try { activeVibrator.cancel(); } catch (Exception ignored) {}
                activeVibrator = null;
            }
            if (autoStopHandler != null) {
                // Removing every pending message cancels the 30-second auto-stop when the alarm is
                // stopped early, so the stale callback cannot later stop a newer alarm.
                try { autoStopHandler.removeCallbacksAndMessages(null); } catch (Exception ignored) {}
                autoStopHandler = null;
            }
        } catch (Exception ignored) {}
    }

    /**
     * Plays the alarm on the alarm audio usage, trying MediaPlayer over a list of URIs and only
     * then a one-shot Ringtone; whichever starts is stored in a static field for stopAlarm.
     */
    private static void startAlarmSound(Context context, Uri uri) {
        // Ensures at most one player or ringtone is held in the static fields at a time, so a
        // repeated alarm does not leave an earlier looping player running unreachable.
        stopAlarm(); // Stop any alarm already playing
        
        // Attempt MediaPlayer first
        try {
            // Raise STREAM_ALARM volume if it is muted
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                try {
                    int maxVol = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
                    int curVol = am.getStreamVolume(AudioManager.STREAM_ALARM);
                    // Only a muted alarm stream is raised, to 80% of its maximum rounded down but
                    // at least 1; for example a maximum of 7 gives 5, and a maximum of 1 gives
                    // 0.8, truncated to 0, so the floor of 1 applies.
                    if (curVol <= 0) {
                        am.setStreamVolume(AudioManager.STREAM_ALARM, Math.max(1, (int) (maxVol * 0.8)), 0);
                    }
                } catch (Exception ignored) {}
            }

            // List of fallback URIs
            Uri[] fallbackUris = {
                uri,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                Settings.System.DEFAULT_ALARM_ALERT_URI,
                Settings.System.DEFAULT_RINGTONE_URI,
                Settings.System.DEFAULT_NOTIFICATION_URI
            };

            // Tries each URI in order and keeps the first one that prepares and starts; null
            // entries are skipped, and a failed attempt releases its player.
            for (Uri fallbackUri : fallbackUris) {
                // The caller's URI can be null when none of the default sounds exist, and the
                // default entries can be null too, so those entries are skipped rather than passed
                // to setDataSource.
                if (fallbackUri == null) continue;
                MediaPlayer mp = null;
                try {
                    mp = new MediaPlayer();
                    mp.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build());
                    mp.setDataSource(context, fallbackUri);
                    mp.setLooping(true);
                    mp.setVolume(1.0f, 1.0f);
                    // Synchronous prepare blocks this thread until the source is ready, so a URI
                    // that cannot be read throws here and the loop moves on to the next entry.
                    mp.prepare();
                    mp.start();
                    activeMediaPlayer = mp;
                    return; // Keep it playing
                } catch (Exception ignored) {
                    if (mp != null) mp.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An unexpected failure outside the per-URI attempts ends the method without trying
            // the Ringtone fallback below.
            return;
        }

        // Ringtone fallback if MediaPlayer failed
        try {
            // Reached only when every URI in the list failed to play through MediaPlayer; unlike
            // the player, this ringtone is not set to loop.
            Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (fallback == null) fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (fallback == null) fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (fallback != null) {
                Ringtone rt = RingtoneManager.getRingtone(context, fallback);
                if (rt != null) {
                    rt.setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                    rt.play();
                    activeRingtone = rt;
                }
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // isAlarmSound defaults to true, so a broadcast without that extra is treated as a full
        // alarm; missing title and message get fixed default texts.
        if (intent == null) return;

        // Handle manual Dismiss button
        if (ACTION_DISMISS.equals(intent.getAction())) {
            stopAlarm();
            // A missing extra reads as 0, which is taken to mean there is no notification to
            // cancel.
            int notificationId = intent.getIntExtra("notificationId", 0);
            if (notificationId != 0) {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.cancel(notificationId);
            }
            return;
        }

        String title        = intent.getStringExtra("title");
        String message      = intent.getStringExtra("message");
        String reminderId   = intent.getStringExtra("id");
        boolean isAlarmSound = intent.getBooleanExtra("isAlarmSound", true);

        if (title == null) title = "SeldaLor Reminder";
        if (message == null) message = "You have an upcoming shift or break reminder.";

        // WakeLock to ensure CPU runs while receiver executing
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = null;
        if (powerManager != null) {
            try {
                // Using FULL_WAKE_LOCK (wakes the display for up to 20 seconds)
                wakeLock = powerManager.newWakeLock(
                        PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP |
                        PowerManager.ON_AFTER_RELEASE,
                        "SeldaLor:AlarmWakeLock");
                // The 20-second timeout lets the lock release itself even if the final release is
                // never reached.
                wakeLock.acquire(20 * 1000L);
            } catch (Exception e) {
                // If the screen-waking lock cannot be created or acquired, a CPU-only lock is
                // tried instead; if that fails too, the receiver continues without a lock.
                try {
                    // Fallback to PARTIAL_WAKE_LOCK
                    wakeLock = powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "SeldaLor:AlarmWakeLockPartial");
                    wakeLock.acquire(20 * 1000L);
                } catch (Exception ignored) {}
            }
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Uri soundUri;
        // The alarm path falls back from the default alarm sound to the ringtone and then the
        // notification sound, so soundUri is null only when all three are missing.
        if (isAlarmSound) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (soundUri == null) soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        } else {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        // Create notification channels on Oreo+ devices
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager != null) {
            try {
                // Remove old channel IDs
                notificationManager.deleteNotificationChannel("seldalor_reminders_alarm");
                notificationManager.deleteNotificationChannel("seldalor_reminders_gentle");
            } catch (Exception ignored) {}

            if (isAlarmSound) {
                NotificationChannel alarmChannel = new NotificationChannel(
                        CHANNEL_ID_ALARM,
                        "Shift & Break Alarms (अलार्म)",
                        NotificationManager.IMPORTANCE_HIGH
                );
                alarmChannel.setDescription("High priority sound alarms for work shifts and lunch breaks");
                alarmChannel.enableVibration(true);
                // The pattern alternates off and on durations in milliseconds starting with a zero
                // delay: three 800 ms pulses separated by 400 ms gaps, 3200 ms in total.
                alarmChannel.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
                alarmChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                alarmChannel.setBypassDnd(true);
                
                if (soundUri != null) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .build();
                    alarmChannel.setSound(soundUri, audioAttributes);
                }
                notificationManager.createNotificationChannel(alarmChannel);
            } else {
                NotificationChannel notificationChannel = new NotificationChannel(
                        CHANNEL_ID_NOTIFICATION,
                        "Shift & Break Notifications (सूचना)",
                        NotificationManager.IMPORTANCE_DEFAULT
                );
                notificationChannel.setDescription("Gentle reminders for shifts and breaks");
                notificationChannel.enableVibration(true);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        // Deriving the ID from the reminder ID means a repeated broadcast for the same reminder
        // replaces its notification instead of adding another; without an ID the current time
        // truncated to int is used.
        int notificationId = (reminderId != null) ? Math.abs(reminderId.hashCode()) : (int) System.currentTimeMillis();

        Intent contentIntent = new Intent(context, MainActivity.class);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, notificationId, contentIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Intent dismissIntent = new Intent(context, AlarmReceiver.class);
        dismissIntent.setAction(ACTION_DISMISS);
        dismissIntent.putExtra("notificationId", notificationId);
        // Offsetting the request code by 10000 keeps the dismiss broadcast from sharing a request
        // code with the content activity intent of the same notification; FLAG_UPDATE_CURRENT lets
        // a re-fire refresh the notificationId extra.
        PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(context, notificationId + 10000, dismissIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = isAlarmSound ? CHANNEL_ID_ALARM : CHANNEL_ID_NOTIFICATION;

        // Build the notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(isAlarmSound ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_REMINDER)
                .setAutoCancel(true)
                .setOngoing(isAlarmSound)
                .setContentIntent(contentPendingIntent);

        // Alarm notifications are made ongoing so they cannot be swiped away, and they carry the
        // Dismiss action, since that broadcast is the only early way to stop playback.
        if (isAlarmSound) {
            builder.setFullScreenIntent(contentPendingIntent, true);
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "अलार्म बंद करें (Dismiss)", dismissPendingIntent);
            builder.setVibrate(new long[]{0, 800, 400, 800, 400, 800});
            if (soundUri != null) {
                builder.setSound(soundUri, AudioManager.STREAM_ALARM);
            }
        }

        if (notificationManager != null) {
            try {
                notificationManager.notify(notificationId, builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Play the looping alarm sound directly on STREAM_ALARM
        if (isAlarmSound) {
            try {
                // startAlarmSound calls stopAlarm, which nulls activeVibrator, so the vibrator
                // must be fetched after this call or the new vibration would be dropped from the
                // static field.
                startAlarmSound(context, soundUri);

                // Vibrate once with the alarm pattern
                activeVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (activeVibrator != null && activeVibrator.hasVibrator()) {
                    long[] pattern = {0, 800, 400, 800, 400, 800, 400, 800};
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The second argument -1 means the eight-step pattern plays once without
                        // repeating, four 800 ms pulses over 4400 ms.
                        activeVibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
                    } else {
                        activeVibrator.vibrate(pattern, -1);
                    }
                }

                // Auto-stop after 30 seconds; the Dismiss button stops it earlier
                autoStopHandler = new Handler(Looper.getMainLooper());
                // The handler uses the main looper because this receiver's method returns before
                // the delay ends; stopAlarm removes this callback if Dismiss arrives first.
                autoStopHandler.postDelayed(() -> stopAlarm(), 30000);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Release WakeLock safely
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {}
        }
    }
}
