package com.easemob;

/**
 * Stand-in for Easemob's callback (Easemob chat is not served).
 */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
