/*
 * Captures audio on a worker thread and streams power spectra to registered Handlers. run() checks
 * the minimum buffer size and the recorder state, then sends the buffer size as a MSG_INFO
 * message. It then reads bufferSize samples at a time, passes each full read to FFT and posts the
 * result as MSG_DATA. On exit it stops and releases the recorder and reports any error code as
 * MSG_INFO. stop() clears a volatile flag, which ends the loop after the current read. Handlers
 * are best added before run starts, because the list is a plain ArrayList that the worker thread
 * iterates.
 */
package com.lordeto.soundanalyzer;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class SoundRecord implements Runnable {

    public static final int MSG_DATA = 0;
    public static final int MSG_INFO = 1;
    public static final int MSG_ERROR = 3;

    public static final int MSG_ERROR_1 = 11; //минимальный размер буфера устройства больше допустимого
    public static final int MSG_ERROR_2 = 12; //ошибка получения минимального размера буфера
    public static final int MSG_ERROR_3 = 13; //ошибка параметров входного потока
    public static final int MSG_ERROR_4 = 14; //ошибка неправильного указанного аудиоформата
    public static final int MSG_ERROR_5 = 15; //ошибка состояния
    public static final int MSG_ERROR_6 = 16; //ошибка невозможности начала записи
    public static final int MSG_ERROR_7 = 17; //ошибка недопустимой операции чтения
    public static final int MSG_ERROR_8 = 18; //ошибка неверных параметров чтения
    public static final int MSG_ERROR_9 = 19; //ошибка остановки записи

    public static final int MSG_ERROR_SMALL_BUFFER = 0;
    public static final int MSG_ERROR_UNINITIALIZE = 1;


    /**
     * Reads go into BUFF_COUNT short arrays in turn; BUFF_MAGN scales bufferSize into the
     * recorder's internal buffer size.
     */
    private final int BUFF_COUNT = 10;
    private final int BUFF_MAGN = 10;

    private AudioRecord mRecord;
    private volatile boolean mIsRunning;

    private int audioFormat;
    private int channelConfig;
    private int sampleRateInHz;
    private int source;
    private int bufferSize;

    private FFT fft;

    private List<Handler> handlers;

    private int synchro;

    public void addHandler(Handler handler) {
        handlers.add(handler);
    }

    public void stop() {
        mIsRunning = false;
    }

    public boolean getStateRun()
    {
        return mIsRunning;
    }

    public SoundRecord(int inAudioFormat, int inChannelConfig, int inSampleRateInHz, int inSource, int inBufferSize){
        audioFormat = inAudioFormat;
        channelConfig = inChannelConfig;
        sampleRateInHz = inSampleRateInHz;
        source = inSource;
        bufferSize = inBufferSize;

        // The passed rate, channel and format are replaced here, so recording is always 44100 Hz
        // mono 16-bit PCM; only source and bufferSize are kept.
        sampleRateInHz = 44100;
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        audioFormat = AudioFormat.ENCODING_PCM_16BIT;

        handlers = new ArrayList<Handler>();
        mIsRunning = false;

        mRecord = null;

        fft = new FFT();
    }

    @Override
    public void run() {
        short fftBuf[];

        int i;
        int bufferOld;
        int minBuffer;
        int errorCode = 0;

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);


        // Later checks overwrite earlier codes, so the last failing condition decides which error
        // is reported.
        minBuffer = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);

        if (minBuffer > bufferSize * 5) errorCode = MSG_ERROR_1;
        if (minBuffer == AudioRecord.ERROR) errorCode = MSG_ERROR_2;
        if (minBuffer == AudioRecord.ERROR_BAD_VALUE) errorCode = MSG_ERROR_3;
        if (audioFormat != AudioFormat.ENCODING_PCM_16BIT) errorCode = MSG_ERROR_4;

        short[][] buffer = new short[BUFF_COUNT][bufferSize];

        // This is a byte count: bufferSize * 10 bytes holds five reads of bufferSize 16-bit
        // samples.
        mRecord = new AudioRecord(source, sampleRateInHz, channelConfig, audioFormat, bufferSize * BUFF_MAGN);

        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) errorCode = MSG_ERROR_5;

        if (errorCode == 0){
            // Here arg1 carries the buffer size, whereas later MSG_INFO messages carry error codes
            // 11 to 19.
            sendMsgInfo(bufferSize);

            mIsRunning = true;
            try {
                mRecord.startRecording();
            } catch (IllegalStateException e){
                e.printStackTrace();
                errorCode = MSG_ERROR_6;
                mIsRunning = false;
            }

            bufferOld = 0;
            while(mIsRunning) {
                // Blocks until samples arrive; it returns the number of shorts read or a negative
                // error code.
                i = mRecord.read(buffer[bufferOld], 0, bufferSize);

                if (i == AudioRecord.ERROR_INVALID_OPERATION || i == AudioRecord.ERROR || i == AudioRecord.ERROR_DEAD_OBJECT) {
                    errorCode = MSG_ERROR_7;
                    mIsRunning = false;
                } else if (i == AudioRecord.ERROR_BAD_VALUE) {
                    errorCode = MSG_ERROR_8;
                    mIsRunning = false;
                } else if (i == bufferSize){
                    fftBuf = buffer[bufferOld];
                    float[] result = fft.FFTtransformation(fftBuf, (short)bufferSize);

                    // FFT allocates a new result array on each call, so each handler message gets
                    // its own spectrum array.
                    sendMsgData(result);

                    bufferOld++;
                    bufferOld %= BUFF_COUNT;
                }
            }

            try {
                mRecord.stop();
            } catch (IllegalStateException e){
                e.printStackTrace();

                errorCode = MSG_ERROR_9;
            } finally {
                // The finally block releases the recorder and reports errors even when stop()
                // throws.
                mRecord.release();
                mRecord = null;
                mIsRunning = false;
                if (errorCode != 0) sendMsgInfo(errorCode);
            }
        } else {
            mRecord.release();
            mRecord = null;
            mIsRunning = false;
            if (errorCode != 0) sendMsgInfo(errorCode);
        }
    }

    private void sendMsgData(float[] data){
        for(Handler handler : handlers){
            handler.sendMessage(handler.obtainMessage(MSG_DATA, data));
        }
    }

    private void sendMsgInfo(int errCode){
        for(Handler handler : handlers){
            handler.sendMessage(handler.obtainMessage(MSG_INFO, errCode, 0));
        }
    }
}
