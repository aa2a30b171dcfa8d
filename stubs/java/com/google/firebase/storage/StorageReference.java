// Stand-in for Cloud Storage for Firebase's StorageReference: one object of the local bucket folder.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        File file = FirebaseStorage.fileAt(path);
        if (!file.isFile()) {
            // This fails with IOException, while Firebase gives a StorageException with code
            // ERROR_OBJECT_NOT_FOUND.
            return Tasks.forException(new IOException("Object does not exist at location: " + path));
        }
        if (file.length() > maxDownloadSizeBytes) {
            return Tasks.forException(new IOException("Object " + path + " is larger than " + maxDownloadSizeBytes + " bytes"));
        }
        try {
            return Tasks.forResult(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(FirebaseStorage.fileAt(path), destinationFile);
    }
}
