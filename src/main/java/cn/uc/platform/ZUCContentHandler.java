/*
 * Passes a URL to the platform through the running MIDlet's platformRequest; any exception it
 * throws is shown as a toast and does not reach the caller.
 */
package cn.uc.platform;

import cn.uc.application.app.WebClient;

// 把文件交给平台打开 (MIDlet.platformRequest)
public class ZUCContentHandler {
    public static void invoke(String url) {
        handle(url);
    }

    public static void handle(String url) {
        try {
            WebClient.midlet.platformRequest(url);
        } catch (Exception e) {
            WebClient.app.showToast(e.toString());
        }
    }
}
