/*
 * Callback contract: a bare signal plus a variant carrying string data.
 */
package com.lanlevel.anrchecker;

public interface ICallback {
    void OnCallback ();
    void OnCallback (String data);
}
