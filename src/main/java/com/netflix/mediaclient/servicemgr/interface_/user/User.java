package com.netflix.mediaclient.servicemgr.interface_.user;

/**
 * The signed-in account. toString gives the JSON that is persisted and read back.
 */
public interface User {
    String getUserGuid();
}
