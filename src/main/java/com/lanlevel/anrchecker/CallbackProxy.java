/*
 * Wraps an ICallback so each call either runs inline or is posted to a Handler. setupCallback
 * creates that Handler only in SaveThread mode, binding it to the Looper of the thread that calls
 * the constructor or setCallback. Each OnCallback overload wraps the real call in a Runnable, and
 * invokeCallback chooses between post and direct run by mode.
 */
package com.lanlevel.anrchecker;

import android.os.Handler;

public class CallbackProxy implements ICallback {
    public enum HandlerMode {
        NotControl,
        SaveThread
    }

    private Handler _handler;
    private HandlerMode _handlerMode;
    private ICallback _callback;

    public CallbackProxy() {
        setupCallback(null, HandlerMode.NotControl);
    }

    public CallbackProxy(ICallback callback, HandlerMode handlerMode) {
        setupCallback(callback, handlerMode);
    }

    public void setCallback(ICallback callback) {
        setupCallback(callback, _handlerMode);
    }

    public void setCallback(ICallback callback, HandlerMode handlerMode) {
        setupCallback(callback, handlerMode);
    }

    private void setupCallback(ICallback callback, HandlerMode handlerMode) {
        _handler = null;
        _callback = callback;

        if (handlerMode != null) {
            _handlerMode = handlerMode;
            if (_handlerMode == HandlerMode.SaveThread)
                _handler = new Handler();
        }
    }

    private void invokeCallback (Runnable r) {
        // A null target drops the call. The Runnable checks again because a posted call runs later
        // and uses whichever callback is set at that moment.
        if (_callback != null) {
            switch (_handlerMode) {
                case SaveThread:
                    _handler.post(r);
                    break;
                case NotControl:
                default:
                    r.run();
                    break;
            }
        }
    }

    @Override
    public void OnCallback() {
        invokeCallback(new Runnable() {
            @Override
            public void run() {
                if (_callback != null) _callback.OnCallback();
            }
        });
    }

    @Override
    public void OnCallback(String data) {
        invokeCallback(new Runnable() {
            @Override
            public void run() {
                if (_callback != null) _callback.OnCallback(data);
            }
        });
    }
}
