/*
 * Callback contract that receives ad information as a JSON string.
 */
package com.custom.adhelper.max;

public interface IAdInfoListener {
    void OnAdInfoJson(String adInfoJson);
}
