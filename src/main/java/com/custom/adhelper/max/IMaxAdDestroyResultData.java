package com.custom.adhelper.max;

/**
 * Data holder that stores ad destroy result information.
 */
public interface IMaxAdDestroyResultData {
    /**
     * Same setters as IAdResultData, kept as a separate interface for destroy results.
     */
    void SetIsSuccess(boolean isSuccess);
    void SetAdUnitId(String adUnitId);
    void SetErrorMessage(String message);
    void SetIsCriticalError(boolean isCriticalError);
}
