package com.velvabex.gametools.bugly;

import android.app.Application;

import com.velvabex.gametools.GTCore;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Map;

/**
 * Thin static wrapper over the Bugly CrashReport API; every method forwards directly with no state
 * of its own.
 */
public class BuglyHelper {

    /**
     * Bugly的SDK初始化
     *
     * @param app     应用业务实例
     * @param buglyId bugly后台上传apk后分配的应用ID
     * @param isDebug 是否开启调试模式
     */
    public static void init(Application app, String buglyId, boolean isDebug) {
        // Must run before the other methods here, since they assume CrashReport is already
        // initialised.
        CrashReport.initCrashReport(app, buglyId, isDebug);
    }

    /**
     * @param categoryTagFromJNICrash 上报分类（Bugly后台分析设置的分类标签）
     * @param message                 上报信息(例如获取的设备信息，包括操作系统版本、网络类型等)
     * @param throwable               上报错误信息（Android端可以上报JAVA层抛出的异常）
     * @param exceptionStackTrace     上报错误堆栈信息（Native层可以通过backtrace等方法获取栈帧信息）
     */
    public static void postException(int categoryTagFromJNICrash, String message, String throwable, String exceptionStackTrace) {
        // Forwards with a null extra-info map, so callers that have no extra data use this
        // overload.
        postException(categoryTagFromJNICrash, message, throwable, exceptionStackTrace, null);
    }

    public static void setChannel(String channel) {
        // Uses the game activity from GTCore as the context, so it must not be called before that
        // activity exists.
        CrashReport.setAppChannel(GTCore.getInstance().getGameActivity(), channel);
    }

    public static void setGameVersion(String version) {
        CrashReport.setAppVersion(GTCore.getInstance().getGameActivity(), version);
    }

    public static void setUserId(String userId) {
        CrashReport.setUserId(userId);
    }

    /**
     * @param categoryTagFromJNICrash 上报分类（Bugly后台分析设置的分类标签）
     * @param message                 上报信息(例如获取的设备信息，包括操作系统版本、网络类型等)
     * @param throwable               上报错误信息（Android端可以上报JAVA层抛出的异常）
     * @param exceptionStackTrace     上报错误堆栈信息（Native层可以通过backtrace等方法获取栈帧信息）
     * @param extraInfo               你可以上报额外的信息
     */
    public static void postException(int categoryTagFromJNICrash, String message, String throwable, String exceptionStackTrace, Map<String, String> extraInfo) {
        // All exception reports pass through this call; the category value is handed to Bugly
        // unchanged.
        CrashReport.postException(categoryTagFromJNICrash, message, throwable, exceptionStackTrace, extraInfo);
    }

}
