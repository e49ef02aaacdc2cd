/*
 * Static logging helper whose i, w, e and d methods have empty bodies, plus methods that find the
 * calling code through the current stack trace.
 */
package com.velverel.plugin.helper;

public class MoYuLog {

      private final static boolean debug = false;

    public static StackTraceElement getCaller(){

        // Frame 0 is getCaller, 1 is getClassName or getExtraMessage, 2 their caller, so index 3
        // is that caller's own caller; shorter stacks give null.
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        StackTraceElement caller = null;
        if(stackTraceElements != null && stackTraceElements.length > 3){
            caller = stackTraceElements[3];
        }
        return caller;
    }

    public static String getClassName(){
        StackTraceElement caller = getCaller();
        String className = null;
        if(caller != null){
            // Keeps the text before ".java", so "Foo.java" becomes "Foo".
            className = caller.getFileName().split(".java")[0];
        }
        return className;
    }

    public static String getExtraMessage(){
        StackTraceElement caller = getCaller();
        String message = null;
        if(caller != null){
            message = caller.getMethodName() +"-"+ caller.getLineNumber();
        }
        return message;
    }

    public static void i(String info){
    }

    public static void w(String tag, String method ,String message){
    }

    public static void e(String message, Exception ex){
    }

    public static void d(String tag, String method, String message){
    }
}
