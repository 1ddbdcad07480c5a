/*
 * onReceiveNewTask gives the number of new tasks, with one sample task name and one sample ad
 * name.
 */
package com.zalnonor.social.listener;

/**
 * Told what happens to a task wall: ready, shown, closed, failed, or new tasks waiting.
 */
public interface ZalnoNorTaskWallListener {
    void onTaskWallInitSuccess();

    void onTaskWallShow();

    void onTaskWallClose();

    void onTaskWallError(String error);

    void onReceiveNewTask(int newTaskCount, String sampleNewTaskName, String sampleAdName);
}
