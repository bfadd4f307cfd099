/*
 * Builds paths for a temporary recording file in a DualMemo folder on external storage, and
 * renames or deletes that file. The temp name and extension are set first, and getTempFilePath or
 * checkDirectory then sets the folder path that the other methods read.
 */
package com.meldara.dualmemo;

import android.os.Environment;

import java.io.File;

class FileOperations {
    private String directoryPath;
    private String fileExtension;
    private String tempFileName;

    public FileOperations() {
    }

    /**
     * Creates only the last folder level when it is missing, and this is the only place
     * directoryPath is set.
     */
    public void checkDirectory() {
        directoryPath = Environment.getExternalStorageDirectory().toString() + "/DualMemo";
        File dir = new File(directoryPath);
        if (!dir.exists())
            dir.mkdir();
    }

    public boolean checkFile(String filePath) {
        File file = new File(filePath);
        if(file.exists()){
            return true;
        } else return false;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public void setTempFileName(String tempFileName) {
        this.tempFileName = tempFileName;
    }

    /**
     * Also clears the temp name and extension, so they must be set again before the next
     * recording's path is built.
     */
    public void deleteTempFile() {
        File fileToDelete = new File(getTempFilePath());
        if (fileToDelete.exists()) {
            fileToDelete.delete();
        }
        tempFileName = null;
        fileExtension = null;
    }

    public String getTempFilePath() {
        checkDirectory();
        return directoryPath + "/" + tempFileName + fileExtension;
    }

    /**
     * Puts the memo name in front of the temp name: name "Walk", temp name "t1" and extension ".x"
     * give ".../DualMemo/Walkt1.x". It returns null if the rename fails. directoryPath is read
     * before getTempFilePath sets it, so checkDirectory must have run earlier.
     */
    public String changeFilePath(String name) {
        String newName = directoryPath + "/" + name + tempFileName + fileExtension;
        String currentName = getTempFilePath();
        File oldFile = new File(currentName);
        File newFile = new File(newName);

        boolean renamed = oldFile.renameTo(newFile);

        return renamed ? newName : null;
    }
}
