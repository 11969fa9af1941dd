package com.seldalor.employee;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

/** Each reminder reaches AlarmReceiver as a real broadcast, routed by the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
    private final AudioManager audioManager = app.getSystemService(AudioManager.class);
    private final ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.addMediaInfo(alarmTone(), minuteLongTone());
    }

    /** Longer than the 30 s auto-stop, so the shadow player never loops within a test. */
    private static ShadowMediaPlayer.MediaInfo minuteLongTone() {
        return new ShadowMediaPlayer.MediaInfo(60_000, 0);
    }

    private DataSource alarmTone() {
        return DataSource.toDataSource(app, Settings.System.DEFAULT_ALARM_ALERT_URI);
    }

    private Intent reminder(String id, String title, String message) {
        return new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_TRIGGER)
                .putExtra("id", id).putExtra("title", title).putExtra("message", message);
    }

    /** Sends the broadcast, lets the main looper run, and returns the newest notification. */
    private Notification deliver(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        List<Notification> shown = shadowOf(notificationManager).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private MediaPlayer lastPlayer() {
        return players.get(players.size() - 1);
    }

    private State lastPlayerState() {
        return shadowOf(lastPlayer()).getState();
    }

    @Test
    public void alarmReminderRingsVibratesAndStopsAfterThirtySeconds() {
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);

        Notification n = deliver(reminder("shift-1", "Shift starts", "Your shift starts at 09:00"));

        assertEquals(AlarmReceiver.CHANNEL_ID_ALARM, n.getChannelId());
        assertEquals("Shift starts", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your shift starts at 09:00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertNotNull(n.fullScreenIntent);
        assertEquals(1, n.actions.length);
        assertEquals(State.STARTED, lastPlayerState());
        assertTrue(lastPlayer().isLooping());
        assertArrayEquals(new long[]{0, 800, 400, 800, 400, 800, 400, 800}, vibrator.getPattern());
        assertEquals(-1, vibrator.getRepeat());
        assertEquals(5, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));

        assertEquals(State.END, lastPlayerState());
        assertTrue(vibrator.isCancelled());
    }

    @Test
    public void gentleReminderIsPlainAndSilent() {
        Notification n = deliver(reminder("break-1", "Break", "Lunch break").putExtra("isAlarmSound", false));

        assertEquals(AlarmReceiver.CHANNEL_ID_NOTIFICATION, n.getChannelId());
        assertEquals(0, n.flags & Notification.FLAG_ONGOING_EVENT);
        assertNull(n.actions);
        assertNull(n.fullScreenIntent);
        assertTrue(players.isEmpty());
    }

    @Test
    public void dismissStopsTheAlarmAndCancelsOnlyAGivenNotification() throws Exception {
        Notification n = deliver(reminder("shift-1", "Shift starts", "Now"));
        n.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(State.END, lastPlayerState());
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());

        deliver(reminder("shift-2", "Shift starts", "Now"));
        deliver(new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_DISMISS));

        assertEquals(State.END, lastPlayerState());
        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
    }

    @Test
    public void tapAndFullScreenIntentOpenTheLauncherActivity() throws Exception {
        Notification n = deliver(reminder("shift-1", "Shift starts", "Now"));
        assertSame(n.contentIntent, n.fullScreenIntent);
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void missingTextsGetDefaultsSameIdReplacesAndOldChannelsAreDeleted() {
        notificationManager.createNotificationChannel(new NotificationChannel("seldalor_reminders_alarm", "old", NotificationManager.IMPORTANCE_HIGH));
        notificationManager.createNotificationChannel(new NotificationChannel("seldalor_reminders_gentle", "old", NotificationManager.IMPORTANCE_DEFAULT));

        deliver(reminder("shift-1", "First", "One"));
        Notification n = deliver(new Intent(app, AlarmReceiver.class).setAction(AlarmReceiver.ACTION_TRIGGER).putExtra("id", "shift-1"));

        assertEquals(1, shadowOf(notificationManager).getAllNotifications().size());
        assertEquals("SeldaLor Reminder", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You have an upcoming shift or break reminder.", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(notificationManager.getNotificationChannel("seldalor_reminders_alarm"));
        assertNull(notificationManager.getNotificationChannel("seldalor_reminders_gentle"));
    }

    @Test
    public void unmutedStreamKeepsItsVolumeAndTheNextUriPlaysWhenTheFirstFails() {
        Uri ringtone = Settings.System.DEFAULT_RINGTONE_URI;
        ShadowMediaPlayer.addException(alarmTone(), new IOException("unplayable"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), minuteLongTone());
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);

        deliver(reminder("shift-1", "Shift starts", "Now"));

        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(State.STARTED, lastPlayerState());
        assertEquals(DataSource.toDataSource(app, ringtone), shadowOf(lastPlayer()).getDataSource());
        assertEquals("the failed player is released", State.END, shadowOf(players.get(0)).getState());
    }
}
