package com.lannenia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.LinkedList;

class Reader extends Thread {

    /**
     * Volatile so a stop set from another thread is seen by the read loop.
     */
    public volatile boolean isThreadStopped = false;
    InputStream inputStream;
    int maxEntries;
    LinkedList<String> logs;

    Reader(InputStream readerStream, LinkedList<String> list, int numOfLines) {
        inputStream = readerStream;
        logs = list;
        maxEntries = numOfLines;
    }

    public void stopThread(){
        this.isThreadStopped =true;
    }

    public void run() {
        try {
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            String line;
            int entryCount=0;
            // The stop flag is checked only after readLine returns, so a blocked read ends only at
            // new data or end of stream. logcat dumps oldest first, so only the last maxEntries
            // lines are kept.
            while (((line = bufferedReader.readLine()) != null) && !this.isThreadStopped) {
                entryCount++;
                // The list is shared with the caller and is not synchronized, so read it only
                // after the loop is done.
                logs.add(line);
                if (entryCount > maxEntries) {
                    logs.removeFirst();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
