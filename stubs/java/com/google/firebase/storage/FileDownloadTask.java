// Stand-in for Cloud Storage for Firebase's FileDownloadTask: copies the object from the local
// bucket folder in chunks on the main thread, reporting progress after each chunk.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {
    private static final int CHUNK_SIZE = 8 * 1024;

    public class TaskSnapshot {
        public long getBytesTransferred() {
            // This reads the task's live count, so a kept snapshot goes on changing, unlike
            // Firebase's, which keeps the count it was made with.
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return source.length();
        }
    }

    private final TaskCompletionSource<TaskSnapshot> completion = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final File source;
    private final File destination;
    private FileInputStream in;
    private FileOutputStream out;
    private long bytesTransferred;

    FileDownloadTask(File source, File destination) {
        this.source = source;
        this.destination = destination;
        mainHandler.post(this::copyChunk);
    }

    private void copyChunk() {
        try {
            if (in == null) {
                in = new FileInputStream(source);
                out = new FileOutputStream(destination);
            }
            byte[] buffer = new byte[CHUNK_SIZE];
            int read = in.read(buffer);
            if (read > 0) {
                out.write(buffer, 0, read);
                bytesTransferred += read;
                for (OnProgressListener<? super TaskSnapshot> listener : progressListeners) {
                    listener.onProgress(new TaskSnapshot());
                }
                mainHandler.post(this::copyChunk);
                return;
            }
            close();
            completion.setResult(new TaskSnapshot());
        } catch (IOException e) {
            close();
            // The failure is the raw IOException, such as FileNotFoundException for a missing
            // object, while Firebase fails with a StorageException.
            completion.setException(e);
        }
    }

    private void close() {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException ignored) {
            // 복사가 끝난 뒤의 닫기 오류는 결과에 영향이 없음
        }
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        completion.getTask().addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        completion.getTask().addOnFailureListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        completion.getTask().addOnFailureListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        completion.getTask().addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() {
        return completion.getTask().getException();
    }

    @Override
    public TaskSnapshot getResult() {
        return completion.getTask().getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return completion.getTask().getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() {
        return completion.getTask().isCanceled();
    }

    @Override
    public boolean isComplete() {
        return completion.getTask().isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return completion.getTask().isSuccessful();
    }
}
