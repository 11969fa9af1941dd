package com.seldalor.employee;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start command: plays the host's and the user's part for one reminder given with
 * -Dtitle, -Dmessage, -Did and -DisAlarmSound, and prints what the app shows and does.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        System.out.println("Launcher started " + launch.getComponent().getClassName());

        // The device's own alarm tone, a minute long
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(60_000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // Delivered as the AlarmManager would, with only the extras that were given
        Intent reminder = new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_TRIGGER);
        for (String extra : new String[]{"title", "message", "id"}) {
            if (System.getProperty(extra) != null) reminder.putExtra(extra, System.getProperty(extra));
        }
        if (System.getProperty("isAlarmSound") != null) {
            reminder.putExtra("isAlarmSound", Boolean.parseBoolean(System.getProperty("isAlarmSound")));
        }
        app.sendBroadcast(reminder);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        Notification shown = null;
        for (Notification n : shadowOf(notificationManager).getAllNotifications()) {
            shown = n;
            StringBuilder actions = new StringBuilder();
            for (Notification.Action action : n.actions == null ? new Notification.Action[0] : n.actions) {
                actions.append(" [").append(action.title).append(']');
            }
            System.out.println("Notification on " + n.getChannelId()
                    + "\n  title:   " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\n  text:    " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + "\n  ongoing: " + ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    + "\n  actions:" + (actions.length() == 0 ? " none" : actions));
        }
        System.out.println("Alarm sound playing: " + soundPlaying());
        System.out.println("Vibrating: " + shadowOf(app.getSystemService(Vibrator.class)).isVibrating());

        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Tap starts " + shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        if (shown.actions != null) {
            shown.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("After Dismiss: " + shadowOf(notificationManager).getAllNotifications().size()
                    + " notification(s) shown, alarm sound playing: " + soundPlaying());
        }
    }

    private boolean soundPlaying() {
        return players.stream().anyMatch(p -> shadowOf(p).getState() == ShadowMediaPlayer.State.STARTED);
    }
}
