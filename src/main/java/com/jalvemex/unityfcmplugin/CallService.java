/*
 * Rings an incoming call while the app is not in front. The first start command reads the call
 * fields from the intent, loops a ringtone, watches the call's Firebase record and promotes the
 * service to the foreground with a full-screen call notification. The notification's accept button
 * and full-screen intent open the app's launch activity with the call extras. The reject button
 * and dismissal send ACTION_REJECT back here, which writes declined and ended flags to the record.
 * When the record is deleted or flagged ended, the listener stops the service, first posting a
 * missed-call notice if the call was canceled before being answered; onDestroy releases the player
 * and detaches the listener.
 */
package com.jalvemex.unityfcmplugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CallService
 *
 * - 앱이 백그라운드/종료상태일 때, 수신자에게 "고우선순위 + ForegroundService" 방식으로
 *   벨소리 및 풀스크린 Intent를 수행.
 * - 수신/거절 액션을 처리
 * - SYSTEM_ALERT_WINDOW 미사용
 *
 * [중요]
 *   1) Foreground Service는 항상 startForeground를 호출해야 합니다.
 *   2) Android 14 이상에서는 FGS 시작 시 반드시 type 파라미터를 명시해야 합니다.
 */
public class CallService extends Service {
    private static final String TAG = "CallService";
    /**
     * On Android 8+ the system keeps the importance and behaviour of the first channel created
     * under this ID, so later edits in createNotificationChannel do not reach devices that already
     * have the channel.
     */
    public static final String CHANNEL_ID = "CALL_RING_CHANNEL";
    /**
     * Used by startForeground and removed by stopForeground(true); the missed-call notice uses a
     * different ID (2002), so stopping the foreground state does not remove it.
     */
    public static final int NOTIFICATION_ID = 1002;

    // 인텐트 액션 - 수신 or 거절
    private static final String ACTION_ACCEPT = "com.jalvemex.unityfcmplugin.ACTION_ACCEPT";
    /**
     * Both actions arrive as explicit intents to this service, and only the reject intent is built
     * by this class.
     */
    private static final String ACTION_REJECT = "com.jalvemex.unityfcmplugin.ACTION_REJECT";

    // 어느 채널(방)에서 걸려온 통화인지
    private String channelId;
    // 발신자 정보
    private String callerId;
    // 발신자 닉네임
    private String nickname;
    // 통화 고유 키
    private String callKey;
    // 응답하는 사람 ID
    private String calleeId;

    // 벨소리를 재생할 MediaPlayer
    private MediaPlayer mediaPlayer;
    
    // 통화 상태 감지를 위한 Firebase 참조
    private DatabaseReference callDatabaseRef;
    /**
     * Kept with callDatabaseRef so the same listener object can be detached later, both when a new
     * call replaces it and in onDestroy.
     */
    private ValueEventListener callStatusListener;
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "CallService onCreate()");
        // The channel must exist before the first startForeground posts to CHANNEL_ID, so it is
        // created once per service instance, ahead of any start command.
        createNotificationChannel();
    }

    /**
     * Android 14(34) 이상에서는 startForeground() 호출 시 startType을 지정해야 하며,
     * 여기서는 FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK를 사용합니다.
     */
    @SuppressLint("ForegroundServiceType")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no call data, which is what the system delivers when it recreates
        // a START_STICKY service after killing the process, so nothing rings.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // 앱이 이미 포그라운드 상태이고 액션이 없는 최초 호출이면 알림 없이 종료
        if (isAppInForeground() && intent.getAction() == null) {
            Log.d(TAG, "App is already in foreground, not showing notification");
            return START_NOT_STICKY;
        }

        // This is read after the foreground check, which only returns early when the action is
        // null, so reject and accept deliveries are always handled even with the app in front.
        String action = intent.getAction();
        // The reject path depends on callKey and calleeId kept from the first start command of
        // this same instance; if the instance was recreated they are null and
        // updateMultipleCallStatus only logs.
        if (ACTION_REJECT.equals(action)) {
            Log.d(TAG, "Incoming call rejected by user.");
            
            // 통화 상태를 거절/종료로 업데이트
            updateMultipleCallStatus();
            
            // Removes the ongoing notification before stopping; onDestroy then stops the ringtone
            // and detaches the listener.
            stopForeground(true);
            stopSelf();
            return START_STICKY;
        } else if (ACTION_ACCEPT.equals(action)) {
            Log.d(TAG, "Incoming call accepted by user.");
            
            // 수신 화면 실행 처리 - 통합된 메서드 호출
            handleAcceptCall();
            
            return START_STICKY;
        }

        // 최초 호출 시 (ACTION_REJECT나 ACTION_ACCEPT가 아닌 경우)
        // Intent에서 발신자 정보 추출
        callerId = intent.getStringExtra("callerId");
        // Every actionless start overwrites all five fields, so a second incoming call replaces
        // the first call's data in the notification and the listener; missing extras become null.
        channelId = intent.getStringExtra("channel");
        nickname = intent.getStringExtra("nickname");
        callKey = intent.getStringExtra("callKey");
        calleeId = intent.getStringExtra("calleeId");

        // 벨소리 재생 시작 (raw 폴더의 ring_sound)
        if (mediaPlayer == null) {
            // The player is only created when none exists, so a repeated start keeps the current
            // loop instead of layering a second one; create returns null if the resource cannot be
            // prepared, and then the call shows silently.
            mediaPlayer = MediaPlayer.create(this, R.raw.ring_sound);
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        }
        
        // 발신자가 통화를 취소했는지 확인하기 위한 Firebase 감지자 설정
        setupDatabaseListener();

        // Android 14 이상에서 startForeground() 호출 시 startType 지정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14(34) 이상
            startForeground(
                NOTIFICATION_ID,
                buildNotification(),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            );
        } else {
            // Android 13 이하
            startForeground(NOTIFICATION_ID, buildNotification());
        }

        // Asks the system to recreate the service after a kill; that restart arrives with a null
        // intent and returns at the first check.
        return START_STICKY;
    }

    // 앱이 전면(Foreground)인지 확인하는 로직
    private boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // The list can be null when no processes are reported, which is treated as "not in front".
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;

        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process whose name equals the package name counts, so a secondary process
            // named with a ":suffix" never marks the app as foreground.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so callers get no binder.
        return null; // 바인딩 사용 안 함
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Firebase 이벤트 리스너 제거
        if (callDatabaseRef != null && callStatusListener != null) {
            // Detaching first means no further Firebase callbacks reach this instance after it is
            // destroyed.
            callDatabaseRef.removeEventListener(callStatusListener);
        }

        Log.d(TAG, "CallService onDestroy()");
        // 벨소리 정지
        if (mediaPlayer != null) {
            // Release frees the native player, and nulling the field lets a later start create a
            // fresh one.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * NotificationChannel 생성
     */
    private void createNotificationChannel() {
        // Channels exist only on Android 8+; on older versions the builder's PRIORITY_MAX sets how
        // prominent the notification is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Call Ring Channel",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Ringing for incoming call");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.enableLights(true);
            channel.setBypassDnd(true);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    private Notification buildNotification() {
        // 1. Unity 액티비티 인텐트 생성
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        
        // 만약 null이면 대체 인텐트 생성
        if (launchIntent == null) {
            // 명시적으로 클래스 이름을 지정하여 인텐트 생성 (Unity 액티비티 클래스)
            launchIntent = new Intent();
            // Used when the package manager returns no launch intent for this package, targeting
            // the activity class by name.
            launchIntent.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        }
        
        // 공통 플래그 설정
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // 필요한 확장 데이터 추가
        launchIntent.putExtra("callerId", callerId);
        launchIntent.putExtra("channel", channelId);
        launchIntent.putExtra("nickname", nickname);
        launchIntent.putExtra("callKey", callKey);
        launchIntent.putExtra("isIncomingCall", true);
        // handleAcceptCall does not add this extra, so the activity can tell a launch from the
        // notification apart from one made through ACTION_ACCEPT.
        launchIntent.putExtra("stopService", true);

        // PendingIntent 생성 (직접 launchIntent 사용)
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                this,
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 2. 거절 인텐트
        Intent rejectIntent = new Intent(this, CallService.class);
        rejectIntent.setAction(ACTION_REJECT);
        // The request codes 0, 1 and 2 keep the three PendingIntents separate even though the
        // reject and delete intents are identical, and FLAG_UPDATE_CURRENT refreshes the caller
        // extras of code 0 when a new call arrives.
        PendingIntent rejectPendingIntent = PendingIntent.getService(
                this,
                1,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Intent deleteIntent = new Intent(this, CallService.class);
        deleteIntent.setAction(ACTION_REJECT);
        PendingIntent deletePendingIntent = PendingIntent.getService(
                this,
                2,
                deleteIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Example text: nickname "Alpha" and callerId "u42" give "Alpha(u42) 님의 전화"; with a null
        // nickname it is "u42 님의 전화". The full-screen intent doubles as the accept action, so
        // accepting opens the activity directly rather than passing through this service.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_call_incoming) // 기본 시스템 전화 아이콘
            .setContentTitle("📞 수신 전화")
            .setContentText((nickname != null ? nickname + "(" + callerId + ")" : callerId) + " 님의 전화")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
            .setStyle(new NotificationCompat.BigTextStyle()
                    .bigText((nickname != null ? nickname + "(" + callerId + ")" : callerId) + " 님의 전화")
                    .setBigContentTitle("📞 수신 전화")
                    .setSummaryText("지금 응답하세요"))
            // 큰 아이콘 추가
            .setLargeIcon(BitmapFactory.decodeResource(
                getResources(), android.R.drawable.ic_menu_call))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .addAction(android.R.drawable.sym_action_call, "수락", fullScreenPendingIntent)
            .addAction(android.R.drawable.sym_action_call, "거절", rejectPendingIntent)
            .setDeleteIntent(deletePendingIntent)
            .setAutoCancel(false)
            .setOngoing(true)
            .setFullScreenIntent(fullScreenPendingIntent, true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
        }

        // The check only logs; the notification is still built and startForeground still runs,
        // because the service must enter the foreground either way.
        if (ActivityCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "No POST_NOTIFICATIONS permission. Notification may not show on Android 13+.");
        }

        return builder.build();
    }

    /**
     * 수신(Accept) 처리
     * 1) Unity 액티비티 실행
     * 2) 서비스 종료
     */
    @SuppressLint("UnsafeIntentLaunch")
    private void handleAcceptCall() {
        // The finally block removes the notification and stops the service even when startActivity
        // throws, so the ringtone never keeps looping after an accept.
        try {
            Log.d(TAG, "handleAcceptCall() - 시작");
            
            // 1. Unity 액티비티 실행
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            
            // Same launch-intent lookup as buildNotification, but here a null result is logged as
            // an error before the fallback.
            if (launchIntent != null) {
                Log.d(TAG, "launchIntent 찾음: " + getPackageName());
                
                // 필요한 플래그 설정
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                
                // 필요한 데이터 추가
                launchIntent.putExtra("callerId", callerId);
                launchIntent.putExtra("channel", channelId);
                launchIntent.putExtra("nickname", nickname);
                launchIntent.putExtra("callKey", callKey);
                // These extras match the ones the notification's full-screen intent carries, minus
                // "stopService", so the activity reads the same keys either way.
                launchIntent.putExtra("isIncomingCall", true); // 수신 통화 플래그 추가
                
                // 액티비티 실행
                Log.d(TAG, "startActivity 호출 전");
                startActivity(launchIntent);
                Log.d(TAG, "startActivity 호출 후");
            } else {
                // 대체 방법으로 명시적 인텐트 생성
                Log.e(TAG, "launchIntent를 찾을 수 없음!");
                
                try {
                    // 대안 1: 명시적 클래스 이름으로 인텐트 생성
                    Intent intent = new Intent();
                    // The fallback launch passes only isIncomingCall and callerId, so the activity
                    // gets no channel, nickname or callKey on this path.
                    intent.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("isIncomingCall", true);
                    intent.putExtra("callerId", callerId);
                    startActivity(intent);
                    Log.d(TAG, "명시적 인텐트 성공");
                } catch (Exception e) {
                    Log.e(TAG, "명시적 인텐트 실패: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "handleAcceptCall 예외 발생: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // 2. 서비스 종료 및 알림 제거 (예외 여부와 관계없이 실행)
            stopForeground(true);
            // stopSelf leads to onDestroy, which stops and releases the ringtone player.
            stopSelf();
        }
    }

    private void setupDatabaseListener() {
        // 이전 통화의 리스너 제거 (새 통화가 울리는 중에 이전 통화 종료로 서비스가 멈추지 않도록)
        if (callDatabaseRef != null && callStatusListener != null) {
            // Without this, the previous call's listener would still be attached, and that call
            // ending would stop the service while the new call is ringing.
            callDatabaseRef.removeEventListener(callStatusListener);
        }

        // Both IDs form the path calls/{calleeId}/{callKey}; without them no listener is attached
        // and the call rings until the user accepts or rejects.
        if (callKey == null || callKey.isEmpty() || calleeId == null || calleeId.isEmpty()) {
            Log.e(TAG, "Cannot setup database listener: callKey or calleeId is missing");
            return;
        }

        // FirebaseDatabase.getInstance throws if no Firebase app is initialised; the catch only
        // logs, leaving the ringtone and notification running without remote cancellation.
        try {
            // Firebase 참조 설정
            callDatabaseRef = FirebaseDatabase.getInstance()
                    .getReference("calls")
                    .child(calleeId)
                    .child(callKey);

            // 이벤트 리스너 정의
            callStatusListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    // 데이터가 더 이상 존재하지 않으면 (호출 취소됨)
                    if (!snapshot.exists()) {
                        // A value listener fires once right after registration with the current
                        // data, so a record that is already gone stops the service immediately.
                        Log.d(TAG, "Call data deleted, stopping service");
                        stopSelf();
                        return;
                    }

                    // ended 플래그 확인
                    Boolean ended = snapshot.child("ended").getValue(Boolean.class);
                    // A missing child yields null, and the checks below treat null the same as
                    // false.
                    Boolean canceled = snapshot.child("canceled").getValue(Boolean.class);
                    Boolean answered = snapshot.child("answered").getValue(Boolean.class);

                    // Cases: ended true, canceled true and answered missing gives a missed-call
                    // notice and then stop; ended true with canceled absent gives stop only; ended
                    // false or missing keeps ringing.
                    if (ended != null && ended) {
                        Log.d(TAG, "Call ended or canceled remotely, stopping service");
                        
                        // 응답 전에 canceled면 부재중 알림 표시 (수신자 관점에서)
                        if (canceled != null && canceled && (answered == null || !answered)) {
                            // Posted before stopForeground, under its own ID, so removing the
                            // ringing notification leaves this one in place.
                            showMissedCallNotification();
                        }
                        
                        // 서비스 종료
                        stopForeground(true);
                        stopSelf();
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    // Only logs; the service keeps ringing until the user acts, because the remote
                    // end of the call can no longer be seen.
                    Log.e(TAG, "Database listener cancelled: " + error.getMessage());
                }
            };
            
            // 리스너 등록
            callDatabaseRef.addValueEventListener(callStatusListener);

        } catch (Exception e) {
            Log.e(TAG, "Error setting up database listener: " + e.getMessage());
        }
    }
    
    // 부재중 전화 알림 표시
    private void showMissedCallNotification() {
        // 부재중 채널 생성 (기존 채널과 다른 ID 사용)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Recreating an existing channel is harmless: the system updates only its name and
            // description and keeps the importance chosen at first creation.
            NotificationChannel missedChannel = new NotificationChannel(
                    "MISSED_CALL_CHANNEL",
                    "Missed Calls",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            missedChannel.setDescription("Notifications for missed calls");
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(missedChannel);
            }
        }
        
        // 앱 실행 인텐트
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (intent == null) {
            intent = new Intent();
            intent.setClassName(getPackageName(), "com.unity3d.player.UnityPlayerActivity");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        // Request code 100 keeps this PendingIntent separate from the ringing notification's
        // activity intent, which uses code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 100, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // 알림 구성
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "MISSED_CALL_CHANNEL")
                .setSmallIcon(android.R.drawable.sym_call_missed)
                .setContentTitle("부재중 전화")
                .setContentText((nickname != null ? nickname + "(" + callerId + ")" : callerId) + " 님의 부재중 전화")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        
        // 알림 표시
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // A fixed ID means a newer missed call replaces the previous missed-call notice
            // instead of stacking.
            notificationManager.notify(2002, builder.build()); // 다른 ID 사용
        }
    }
    
    /**
     * Writes all four fields in one updateChildren so any listener on the record sees ended=true
     * together with declined; canceled is not set, so a listener reacting to this write posts no
     * missed-call notice.
     */
    private void updateMultipleCallStatus() {
        if (callKey == null || callKey.isEmpty() || calleeId == null || calleeId.isEmpty()) {
            Log.e(TAG, "Cannot update call status: callKey or calleeId is missing");
            return;
        }

        try {
            // 통화 경로 참조
            DatabaseReference callRef = FirebaseDatabase.getInstance()
                    .getReference("calls")
                    .child(calleeId)
                    .child(callKey);

            // 리스너가 감지하는 핵심 필드들을 함께 업데이트
            Map<String, Object> updates = new HashMap<>();
            updates.put("declined", true); // 거절 상태
            updates.put("ended", true); // 이 필드가 리스너가 감지하는 핵심 필드
            // The server replaces this placeholder with its own millisecond time when it applies
            // the write.
            updates.put("endedAt", ServerValue.TIMESTAMP); // 타임스탬프
            updates.put("endBy", "callee");

            // 업데이트 실행
            callRef.updateChildren(updates)
                    .addOnSuccessListener(aVoid -> {
                        // The write completes asynchronously and its result is only logged; the
                        // reject branch calls stopSelf right after issuing it without waiting.
                        Log.d(TAG, "Call status updated with all required fields");
                    })
                    .addOnFailureListener(e -> {
                        Log.e(TAG, "Failed to update call status: " + e.getMessage());
                    });

        } catch (Exception e) {
            Log.e(TAG, "Error updating Firebase: " + e.getMessage());
        }
    }
}
