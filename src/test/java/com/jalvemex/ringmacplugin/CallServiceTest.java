/*
 * Drives CallService under Robolectric against a call node at calls/callee1/<callKey> in the
 * Firebase Realtime Database. Each test seeds the node and starts the service with an incoming
 * call's extras. It then checks the foreground notification, the looping ring sound, the writes
 * made on reject, the activity opened on accept, and when the service stops itself. Every
 * MediaPlayer the service creates is collected in players, and the app's process importance
 * decides whether the call rings at all.
 */
package com.jalvemex.ringmacplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.jalvemex.unityfcmplugin.CallService;
import com.jalvemex.unityfcmplugin.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The incoming call, rung by CallService while the app is in the background. */
public class CallServiceTest extends PluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Filled in creation order by the listener set in appInBackground, so players.get(0) is the
     * first ring sound.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void appInBackground() {
        appInFront(false);
        // This URI has to equal the data source the service sets, because ShadowMediaPlayer needs
        // registered media info for any source it is given. MediaInfo(100, 0) describes a 100 ms
        // sound with no preparation delay.
        Uri ringSound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.ring_sound);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringSound), new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private void appInFront(boolean front) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = front ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // Replaces the process list with this app's entry only, so the app counts as background
        // (CACHED) by default and as foreground after appInFront(true).
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(Collections.singletonList(process));
    }

    private static DatabaseReference call(String callKey) {
        // callee1 matches the calleeId extra set in incoming, so this is the node whose changes
        // the tests make the service react to.
        return FirebaseDatabase.getInstance().getReference("calls").child("callee1").child(callKey);
    }

    private Intent incoming(String callKey) {
        return new Intent(app, CallService.class).putExtra("callerId", "caller7").putExtra("channel", "room3")
                .putExtra("nickname", "홍길동").putExtra("callKey", callKey).putExtra("calleeId", "callee1");
    }

    private ServiceController<CallService> ring(String callKey) {
        // Later commands reuse this controller with startId 2, so they reach the same running
        // instance.
        ServiceController<CallService> controller = Robolectric.buildService(CallService.class, incoming(callKey)).create()
                .startCommand(0, 1);
        idle();
        return controller;
    }

    private static Map<?, ?> read(DatabaseReference ref) {
        // A one-element array lets the anonymous listener hand back the snapshot. The result is
        // null if no data event arrived by the time idle() returns, and the listener stays
        // attached.
        Map<?, ?>[] value = new Map<?, ?>[1];
        ref.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue(Map.class);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    private static String action(Notification notification, int index) {
        return notification.actions[index].title.toString();
    }

    @Test
    public void ringsWithNotificationAndRejectMarksTheCallDeclined() {
        call("key1").setValue(Collections.singletonMap("status", "calling"));
        ServiceController<CallService> service = ring("key1");

        // Index 0 assumes the ringing notification is the only active one at this point.
        Notification ringing = notifications.getActiveNotifications()[0].getNotification();
        // 1002 is the ringing foreground notification id; 2002 is used below for the missed-call
        // notice.
        assertEquals(1002, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("CALL_RING_CHANNEL", ringing.getChannelId());
        assertEquals("수락", action(ringing, 0));
        assertEquals("거절", action(ringing, 1));
        assertEquals("홍길동(caller7) 님의 전화", shadowOf(ringing).getContentText().toString());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertTrue(players.get(0).isLooping());

        // Replays the intent saved in action 1's PendingIntent to the running instance, which is
        // the same path a tap on reject takes.
        service.withIntent(shadowOf(ringing.actions[1].actionIntent).getSavedIntent()).startCommand(0, 2);
        idle();

        Map<?, ?> node = read(call("key1"));
        assertEquals(true, node.get("declined"));
        assertEquals(true, node.get("ended"));
        // Only the type of endedAt is checked, since its value is a time.
        assertTrue(node.get("endedAt") instanceof Long);
        assertEquals("callee", node.get("endBy"));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, notifications.getActiveNotifications().length);
        service.destroy();
        // Destroying the service releases the ring player, which leaves it in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void acceptOpensTheAppWithTheCaller() {
        ComponentName launcher = new ComponentName(app.getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher activity needs a MAIN/LAUNCHER filter so that the package's launch intent
        // resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        call("key2").setValue(Collections.singletonMap("status", "calling"));
        ServiceController<CallService> service = ring("key2");

        // The accept intent carries no extras. The caller data on the opened activity therefore
        // comes from the first start of the service.
        service.withIntent(new Intent(app, CallService.class).setAction("com.jalvemex.unityfcmplugin.ACTION_ACCEPT"))
                .startCommand(0, 2);

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(launcher, opened.getComponent());
        assertEquals("caller7", opened.getStringExtra("callerId"));
        assertEquals("room3", opened.getStringExtra("channel"));
        assertEquals("홍길동", opened.getStringExtra("nickname"));
        assertEquals("key2", opened.getStringExtra("callKey"));
        assertTrue(opened.getBooleanExtra("isIncomingCall", false));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void removedCallStopsAndRemoteCancelShowsMissedCall() {
        call("key3").setValue(Collections.singletonMap("status", "calling"));
        ServiceController<CallService> removed = ring("key3");
        // Still ringing right after the start; only the node's removal below stops it.
        assertFalse(shadowOf(removed.get()).isStoppedBySelf());
        call("key3").removeValue();
        idle();
        assertTrue(shadowOf(removed.get()).isStoppedBySelf());
        // A call whose node simply disappears leaves no missed-call notification.
        assertNull(shadowOf(notifications).getNotification(2002));

        call("key4").setValue(Collections.singletonMap("status", "calling"));
        ServiceController<CallService> canceled = ring("key4");
        Map<String, Object> cancel = new HashMap<>();
        cancel.put("ended", true);
        cancel.put("canceled", true);
        // Ended plus canceled from the caller's side turns the ring into missed-call notice 2002
        // and removes the ringing 1002.
        call("key4").updateChildren(cancel);
        idle();

        assertTrue(shadowOf(canceled.get()).isStoppedBySelf());
        assertEquals("홍길동(caller7) 님의 부재중 전화", shadowOf(shadowOf(notifications).getNotification(2002))
                .getContentText().toString());
        assertNull(shadowOf(notifications).getNotification(1002));
    }

    @Test
    public void aSecondCallStopsOnlyWithItsOwnEnd() {
        call("key6").setValue(Collections.singletonMap("status", "calling"));
        call("key7").setValue(Collections.singletonMap("status", "calling"));
        ServiceController<CallService> service = ring("key6");
        // A second incoming call to the same instance switches what ends the ring to key7.
        service.withIntent(incoming("key7")).startCommand(0, 2);
        idle();

        call("key6").removeValue();
        idle();
        // Removing the first call's node no longer stops the service.
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        call("key7").removeValue();
        idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void withoutCallKeyItRingsButListensToNothingAndInFrontNothingRings() {
        // A null callKey still rings in the foreground with sound.
        ServiceController<CallService> service = ring(null);

        assertEquals(1002, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // Removing the whole callee subtree has no effect, since no call node is being listened
        // to.
        FirebaseDatabase.getInstance().getReference("calls").child("callee1").removeValue();
        idle();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        appInFront(true);
        ServiceController<CallService> front = ring("key5");
        // With the app in front, no foreground notification is posted (id 0) and no second player
        // is created, so players keeps its single entry.
        assertEquals(0, shadowOf(front.get()).getLastForegroundNotificationId());
        assertEquals(1, players.size());
    }
}
