/*
 * Saves and restores a single Java-serialized object in the app's private file storage through the
 * Context's file streams; a read returns null and a write returns false when anything fails.
 */
package com.selvimex.npaper.file_manager;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FileManager {
    /**
     * Reads an object written by writeFileWithObject; the caller casts the result.
     */
    public Object readObjectFromFile(Context usedContext, String filePathName) {
        Object objectRead = null;

        try (FileInputStream fis = usedContext.openFileInput(filePathName);
             ObjectInputStream is = new ObjectInputStream(fis)) {
            objectRead = is.readObject();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return objectRead;
    }

    /**
     * fileMode is passed straight to openFileOutput.
     */
    public boolean writeFileWithObject(Context usedContext, String filePathName, Object objectToSave,int fileMode) {
        boolean actionStatus = false;
        try (FileOutputStream fos = usedContext.openFileOutput(filePathName,fileMode);
             ObjectOutputStream os = new ObjectOutputStream(fos)) {
            os.writeObject(objectToSave);
            os.close();
            // Set to true only after writeObject and close both succeed.
            actionStatus = true;
        }
        catch (Exception ex) {
        }
        return actionStatus;
    }
}
