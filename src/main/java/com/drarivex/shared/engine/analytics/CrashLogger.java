/*
 * Contract for reporting handled exceptions and the current user id.
 */
package com.drarivex.shared.engine.analytics;

interface CrashLogger {
    void onHandledException(Exception e);
    void setUserId(String id);
}
