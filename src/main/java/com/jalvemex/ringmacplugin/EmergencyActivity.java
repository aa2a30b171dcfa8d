/*
 * Full-screen emergency alert that appears over the lock screen, plays a looping siren at full
 * alarm volume, vibrates, and offers a call button and a cancel button. onCreate prepares the
 * window and the buttons, saves and raises the volumes, starts sound and vibration, and may
 * schedule an automatic call after 500 ms. Every exit goes through safeFinish, which runs its work
 * once: it notifies BleBackgroundService, stops sound and vibration, restores the saved audio
 * state and cancels the notification. Calling needs CALL_PHONE. While that permission is missing,
 * the screen stays open until onRequestPermissionsResult places the call or opens the dialer, and
 * then it finishes.
 */
package com.jalvemex.ringmacplugin;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.jalvemex.unityfcmplugin.R;

public class EmergencyActivity extends AppCompatActivity {
    /**
     * Holds the current player, either the siren or its fallback. playSystemAlarm replaces it, and
     * stopAlarmAndVibration releases it and sets it to null.
     */
    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private AudioManager audioManager;

    private AudioFocusRequest audioFocusRequest;
    /**
     * These originals are captured in setupAudioForEmergency before any change.
     * restoreAudioSettings writes them back only when audioManager was obtained, so their default
     * value 0 is never applied.
     */
    private int originalVolume;
    private int originalMusicVolume;
    private int originalRingerMode;

    /**
     * Set only in safeFinish. It makes repeated taps and the delayed auto-call do nothing, and it
     * tells onDestroy that cleanup already ran.
     */
    private boolean isFinishing = false;
    private Handler handler = new Handler();
    private Runnable vibrateRunnable;

    /**
     * Read from the intent in onCreate; when true, the service is told about the interaction as
     * soon as the screen opens.
     */
    private boolean hasAutoCall = false;

    /**
     * Set by the call paths: the screen then stays until the CALL_PHONE answer, since a finishing
     * activity gets no permission result.
     */
    private boolean isCallRequested = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // API 27 and later use the activity methods; older versions need the window flags below.
        // FLAG_KEEP_SCREEN_ON is set only on the older path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (keyguardManager != null) {
                // With a null callback, the result of the dismiss request is not observed. A
                // secure lock still asks the user for credentials.
                keyguardManager.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            |
                            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }

        // Immersive sticky mode hides the system bars. They reappear briefly when the user swipes
        // from an edge.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        setContentView(R.layout.activity_emergency);

        // 메시지만 설정 (전화번호는 표시 안함)
        String message = getIntent().getStringExtra("message");
        TextView messageView = findViewById(R.id.emergency_message);
        // The view and the extra are both null-checked, so a missing message leaves the layout
        // text unchanged.
        if (messageView != null && message != null) {
            messageView.setText(message);
        }

        Button callButton = findViewById(R.id.btn_emergency_call);
        if (callButton != null) {
            // safeFinish runs first so the alarm stops before the call. Because isCallRequested is
            // already true, safeFinish keeps the activity open when CALL_PHONE is missing, which
            // lets makePhoneCall's permission request get an answer.
            callButton.setOnClickListener(v -> {
                isCallRequested = true;
                safeFinish();
                makePhoneCall();
            });
        }

        Button cancelButton = findViewById(R.id.btn_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(v -> safeFinish());
        }

        // 자동 전화가 예정된 경우 서비스에 상호작용 알림
        hasAutoCall = getIntent().getBooleanExtra("hasAutoCall", false);
        if (hasAutoCall) {
            notifyInteraction();
        }

        boolean shouldCallImmediately = getIntent().getBooleanExtra("shouldCallImmediately", false);
        // Volumes are raised before playback starts, so the siren begins at maximum and not at the
        // user's level.
        setupAudioForEmergency();

        startAlarmSound();
        startVibration();

        // 바로 전화를 걸어야 하는 경우, 0.5초 후에 전화 연결
        if (shouldCallImmediately) {
            // The Handler is created on the main thread in onCreate, so the delayed call runs on
            // the UI thread like the button handlers do.
            new Handler().postDelayed(() -> {
                // 그 사이 취소나 전화 버튼으로 이미 닫힌 경우 다시 걸지 않음
                if (isFinishing) return;
                isCallRequested = true;
                safeFinish();
                makePhoneCall();
            }, 500); // 0.5초 지연
        }
    }

    private void setupAudioForEmergency() {
        // If the service is unavailable, nothing is saved or changed, and restoreAudioSettings
        // skips its work as well.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager == null)
            return;

        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        originalMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        originalRingerMode = audioManager.getRingerMode();

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // The ringer mode is changed only with notification policy access. restore uses the same
        // check, so the mode is never changed without being put back.
        if (notificationManager != null &&
                notificationManager.isNotificationPolicyAccessGranted()) {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        }

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        // FLAG_SHOW_UI shows the volume panel and FLAG_PLAY_SOUND plays a tone, so the jump to
        // maximum is visible and audible.
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume,
                AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);

        int mediaMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Music volume is raised too; restoreAudioSettings puts the saved one back.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mediaMaxVolume, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            // Transient focus asks other players to pause while the alarm sounds. The request is
            // kept so it can be abandoned on restore.
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(audioAttributes)
                    .setWillPauseWhenDucked(false)
                    .setAcceptsDelayedFocusGain(false)
                    .build();

            audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            // Before API 26 there is no request object, so focus is requested with a null
            // listener, and restore abandons it the same way.
            audioManager.requestAudioFocus(null,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }
    }

    private void startAlarmSound() {
        try {
            mediaPlayer = new MediaPlayer();

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setLegacyStreamType(AudioManager.STREAM_ALARM)
                    .build();

            mediaPlayer.setAudioAttributes(audioAttributes);

            int resourceId = R.raw.siren;

            Uri audioUri = Uri.parse("android.resource://" +
                    getPackageName() + "/" + resourceId);

            mediaPlayer.setDataSource(this, audioUri);
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(true);

            // prepareAsync returns at once, so playback starts only from this listener after
            // preparation.
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                Log.d("EmergencyActivity", "사이렌 재생 시작! 볼륨: 최대");
            });

            // Playback or preparation errors switch to the system alarm. Returning true marks the
            // error as handled.
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("EmergencyActivity", "MediaPlayer 에러: " + what + ", " + extra);
                playSystemAlarm();
                return true;
            });

            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EmergencyActivity", "사이렌 재생 예외: " + e.getMessage());
            // Exceptions thrown before preparation, for example from setDataSource, take the same
            // fallback.
            playSystemAlarm();
        }
    }

    private void playSystemAlarm() {
        try {
            // The defaults are tried in order: alarm, then notification, then ringtone, taking the
            // first one that exists.
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            if (alarmSound == null) {
                alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }

            // 실패한 사이렌 플레이어 해제
            if (mediaPlayer != null) {
                // The failed siren player is released before the field is replaced, so only one
                // player holds resources.
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);

            mediaPlayer.setDataSource(this, alarmSound);
            mediaPlayer.setVolume(1.0f, 1.0f);
            mediaPlayer.setLooping(true);

            mediaPlayer.setOnPreparedListener(mp -> mp.start());
            mediaPlayer.prepareAsync();

        } catch (Exception e) {
            // Failures here are only printed; no further fallback is tried, so vibration may be
            // the only alert.
            e.printStackTrace();
        }
    }

    private void restoreAudioSettings() {
        if (audioManager != null) {
            try {
                // The saved volumes are restored before focus is abandoned. Each step sits in one
                // try, so an exception skips the remaining steps.
                audioManager.setStreamVolume(AudioManager.STREAM_ALARM, originalVolume, 0);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalMusicVolume, 0);

                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null &&
                        notificationManager.isNotificationPolicyAccessGranted()) {
                    audioManager.setRingerMode(originalRingerMode);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                    audioManager.abandonAudioFocusRequest(audioFocusRequest);
                } else {
                    audioManager.abandonAudioFocus(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void notifyInteraction() {
        // BleBackgroundService에 사용자 상호작용 알림
        Intent intent = new Intent(this, BleBackgroundService.class);
        // This action is sent both when an auto-call is scheduled and on every safeFinish.
        intent.setAction("EMERGENCY_INTERACTION");
        startService(intent);
    }

    private void safeFinish() {
        // The guard keeps the service intents, the audio restore and finish from running twice,
        // for example when a tap races the delayed auto-call.
        if (!isFinishing) {
            isFinishing = true;

            // 서비스에 사용자 상호작용 알림
            notifyInteraction();

            stopAlarmAndVibration();
            restoreAudioSettings();

            Intent serviceIntent = new Intent(this, BleBackgroundService.class);
            // Asks BleBackgroundService to stop its own alarm sound, separate from the player
            // stopped above.
            serviceIntent.setAction("STOP_ALARM_SOUND");
            startService(serviceIntent);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            // Removes the notification with id 911.
            notificationManager.cancel(911);

            // finish runs unless a call was requested without CALL_PHONE. In that case the
            // activity stays to receive the permission result, which then calls finish.
            if (!isCallRequested || ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                finish();
            }
        }
    }

    private void makePhoneCall() {
        // 저장된 전화번호 가져오기
        String phoneNumber = getEmergencyPhoneNumber();

        // Request code 1 must match the check in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CALL_PHONE }, 1);
        } else {
            try {
                // An empty number opens the dialer with nothing filled in; a non-empty number is
                // called directly. For example, a stored "  " trims to "" and opens the dialer.
                Intent intent = new Intent(phoneNumber.isEmpty() ? Intent.ACTION_DIAL : Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                // If the direct call fails, the dialer opens with the same number instead.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
        }
    }

    // 유니티 PlayerPrefs에 저장된 비상 연락처 가져오기
    private String getEmergencyPhoneNumber() {
        try {
            // Unity의 PlayerPrefs 저장소
            android.content.SharedPreferences prefs = getSharedPreferences(
                    getPackageName() + ".v2.playerprefs",
                    Context.MODE_PRIVATE);

            // A missing key and an empty string are treated alike: no number, so the dialer opens
            // empty.
            String savedNumber = prefs.getString(
                    "PersistentInputField_1",
                    "");

            if (!savedNumber.isEmpty()) {
                // 저장된 번호가 있으면 사용
                return savedNumber.trim();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 저장된 번호가 없으면 빈 값 (다이얼 화면에서 직접 입력)
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            String phoneNumber = getEmergencyPhoneNumber();

            // An empty grantResults, which happens when the request is interrupted, takes the
            // dialer path like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The permission is now granted, so makePhoneCall goes straight to the call branch
                // and does not ask again.
                makePhoneCall();
            } else {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(intent);
            }
            // This closes the activity that safeFinish kept open while waiting for the permission
            // answer.
            finish();
        }
    }

    private void startVibration() {
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // Pattern: wait 0 ms, vibrate 1000, pause 500, vibrate 1000, pause 500. Repeat
                // index 0 loops this 3000 ms cycle until cancel.
                long[] pattern = { 0, 1000, 500, 1000, 500 };

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    VibrationEffect effect = VibrationEffect.createWaveform(pattern, 0);
                    vibrator.vibrate(effect);
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopAlarmAndVibration() {
        try {
            // isPlaying is checked first, because stop in the wrong player state throws; release
            // still runs whenever the player exists.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Vibration is stopped in its own try, so a player error cannot leave the device
        // vibrating.
        try {
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (vibrateRunnable != null && handler != null) {
            handler.removeCallbacks(vibrateRunnable);
            vibrateRunnable = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If safeFinish already cleaned up, this is skipped to avoid restoring twice. When the
        // activity is destroyed another way, only local cleanup runs and no service intents are
        // sent.
        if (!isFinishing) {
            stopAlarmAndVibration();
            restoreAudioSettings();
        }
    }
}
