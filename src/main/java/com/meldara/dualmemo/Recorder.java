package com.meldara.dualmemo;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.Date;

/*
 * Records audio from the microphone and saves the recording.
 */
class Recorder {

    private static final float REFERENCE = 0.00002f;
    private final Date date;
    private final Context context;
    private final FileOperations fileOperations;
    private boolean isRecording = false;
    private int id;
    private MediaRecorder mediaRecorder;

    /*
     * Constructor
     * @param context is the context of the application.
     */
    public Recorder(Context context) {
        this.context = context;
        // The date is fixed when this Recorder is built, so every recording saved through it
        // carries that time.
        date = new Date();
        fileOperations = new FileOperations();
    }

    /*
     * This method starts the recording with settings based on user preferences.
     */
    public void startRecording() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String extension = preferences.getString("file_extension", ".3gp");
        // The id is based on the clock and serves both as the temporary file name and as the id
        // stored in the database.
        id = Math.abs((int) System.currentTimeMillis());
        fileOperations.setTempFileName(String.valueOf(id));
        // MediaRecorder requires the source, then the output format, then the encoder and output
        // file, and only then prepare and start. Reordering these calls throws
        // IllegalStateException.
        if (extension.equals(".3gp")) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            fileOperations.setFileExtension(".3gp");
        } else if (extension.equals(".mp4")) {
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            fileOperations.setFileExtension(".mp4");
        }
        mediaRecorder.setOutputFile(fileOperations.getTempFilePath());
        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            // The output file could not be opened, so nothing is started and isRecording stays false.
            mediaRecorder.release();
            return;
        }
        mediaRecorder.start();
        isRecording = true;
    }

    /*
     * This method stops the recording.
     */
    public void stopRecording() {
        // A released recorder cannot be reused, so startRecording builds a new one each time. It is
        // released even when stop throws because nothing was captured yet.
        try {
            mediaRecorder.stop();
        } finally {
            mediaRecorder.release();
            isRecording = false;
        }
    }

    /*
     * This method moves the temporary recording to its final path and stores it in the database.
     * @param name is the name to save the recording under.
     */
    public void saveRecording(String name) {
        fileOperations.checkDirectory();
        DatabaseOperations databaseOperations = new DatabaseOperations(context);
        String recordingPath = fileOperations.changeFilePath(name);
        // A database row is written only when the moved file exists at its new path.
        if (fileOperations.checkFile(recordingPath)) {
            databaseOperations.insertVoiceItem(name, date, id, recordingPath);
        }
    }

    /*
     * This method deletes the current temporary recording.
     */
    public void deleteTemporaryRecording() {
        fileOperations.deleteTempFile();
    }

    /*
     * This is a getter method to check if the recorder is recording.
     * @return isRecording is a boolean.
     */
    public boolean isRecording() {
        return isRecording;
    }

    /*
     * This gets the sound level intensity from the dynamic microphone input.
     * @return db is a float representing the sound level intensity, or 0 if it is not a positive finite value.
     */
    public float getDB() {
        // getMaxAmplitude reports the peak since its previous call. An amplitude of 0 makes log10
        // return negative infinity, which abs turns into positive infinity.
        float db = Math.abs(20f * (float) Math.log10(mediaRecorder.getMaxAmplitude() / 51805.535f / REFERENCE));
        // Infinite, NaN and zero results all fall through to 0.
        if (db != Float.POSITIVE_INFINITY && db > 0) {
            return db;
        }
        return 0;
    }
}
