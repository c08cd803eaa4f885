/*
 * Static logging helpers: e sends a message, with an optional throwable, to BuglyLog only, while f
 * also passes it to KLog.file for the file e.log in the directory held in logDir. Callers set
 * logDir, which is public static state.
 */
package com.socks.library;

import android.util.Log;

import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;

/**
 *  logger  工具类，统一  log 输出，方便管理
 */

public class L {
    private static final String fileName="e.log";
    public static File logDir;
    public static void e(String tag, String msg) {
        e(tag,msg,null);
    }

    public static void e(String tag, String msg, Throwable ex) {
        if (ex != null) {
            BuglyLog.e(tag, msg, ex);
        } else {
            BuglyLog.e(tag, msg);
        }
    }

    public static void f(String tag, String msg){
        f(tag,msg,null);
    }

    public static void f(String tag, String msg, Throwable ex){
        if (ex==null){
            KLog.file(tag,logDir,fileName,msg);
            BuglyLog.e(tag, msg);
        }else{
            // If msg is null, the file text starts with the stack-trace label instead of the word
            // "null". BuglyLog still gets the original msg and ex.
            String text=(msg==null?"\n stackTraceString:\n":msg+"\n stackTraceString:\n")+Log.getStackTraceString(ex);
            KLog.file(tag,logDir,fileName,text);
            BuglyLog.e(tag, msg,ex);
        }

    }
}
