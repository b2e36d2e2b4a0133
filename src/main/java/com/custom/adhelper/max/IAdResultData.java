/*
 * Setter-only sink where ad operations record success, ad unit id and errors.
 */
package com.custom.adhelper.max;

public interface IAdResultData {
    void SetIsSuccess(boolean isSuccess);
    void SetAdUnitId(String adUnitId);
    void SetErrorMessage(String message);
    void SetIsCriticalError(boolean isCriticalError);
}
