/*
 * Watches the app for hangs by running a TestLoop on its own single-thread executor and reacting
 * to the callbacks the constructor hands that loop. A failed check takes a thread dump from
 * CheckerLogger, caches it in a private app file, and then restarts or kills the process according
 * to the two auto flags. A later launch can read that cached dump once through
 * getCashedStackTrace. Possible and false ANR signals go to the caller's callbacks, and the
 * possible-ANR dump is kept in a field so the false-ANR callback receives the same text.
 * setContext must be called before a failure, or neither the file cache nor the restart can work.
 */
package com.lanlevel.anrchecker;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.util.Consumer;
import androidx.core.util.Supplier;

import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AnrChecker {
    private final int _checkInterval;
    private final int _checkTimeout;
    private final int _healthPositiveCheckTimeout;
    /**
     * Not final so setStackTraceMaxLinesNumber can change it, and it is read at every dump, so a
     * change applies to the next capture. A negative value makes CheckerLogger fall back to three
     * frames per thread.
     */
    private int _maxLinesNumberForStackTraceCache;
    private final boolean _useAutoKilling;
    private final boolean _useAutoRestart;
    public final LogLevel _logLevel;
    private final CheckerLogger _logger;
    private final ExecutorService _executorService;
    private final TestLoop _testLoop;
    private final CheckerLifecycleObserver _lifecycleObserver;
    /**
     * Null when the caller passes no callback; every use checks for null first.
     */
    private CallbackProxy _possibleAnrDetectedCallback;
    private CallbackProxy _falseAnrDetectedCallback;

    /**
     * Dump taken at the last possible ANR. It is handed to the false-ANR callback and then
     * cleared, so that callback gets null if no possible ANR came first.
     */
    private String _possibleAnrStackTrace;

    public AnrChecker(int checkInterval, int checkTimeout, int healthPositiveCheckTimeout, int logLevel, boolean useAutoKilling, boolean useAutoRestart, boolean logAllThreads, int maxLinesNumberForStackTraceCache,
                      ICallback possibleAnrDetected, ICallback falseAnrDetected) {
        _checkInterval = checkInterval;
        _checkTimeout = checkTimeout;
        _healthPositiveCheckTimeout = healthPositiveCheckTimeout;
        _maxLinesNumberForStackTraceCache = maxLinesNumberForStackTraceCache;
        _useAutoKilling = useAutoKilling;
        _useAutoRestart = useAutoRestart;

        // Any integer other than 0 maps to Production.
        _logLevel = getLogLevelFromInt(logLevel);
        _logger = new CheckerLogger(_logLevel,logAllThreads);

        // SaveThread mode creates a Handler on the thread running this constructor, so the
        // callbacks later run on that thread. That thread therefore needs a Looper.
        if (possibleAnrDetected != null)
            _possibleAnrDetectedCallback = new CallbackProxy(possibleAnrDetected, CallbackProxy.HandlerMode.SaveThread);

        if (falseAnrDetected != null)
            _falseAnrDetectedCallback = new CallbackProxy(falseAnrDetected, CallbackProxy.HandlerMode.SaveThread);

        // With a single worker thread, at most one submitted loop runs at a time.
        _executorService = Executors.newSingleThreadExecutor();

        _lifecycleObserver = new CheckerLifecycleObserver();

        _testLoop = new TestLoop(
                checkInterval,
                checkTimeout,
                healthPositiveCheckTimeout,
                _logger,
                _lifecycleObserver::getWasPause,
                this::handleTestStarted,
                this::handleTestLoopState,
                this::handleTestResult,
                this::handlePossibleAnrDetected,
                this::handleFalseAnrDetected);

        _logger.log(LogLevel.Production,"Created");
    }

    /**
     * Kept in the app's private files directory; written after a failed check and deleted after it
     * is read.
     */
    private static final String CachedAnrStackTraceFileName = "anr_stacktrace.txt";
    private Context _context = null;

    public void setContext(Context context) {
        _context = context;
    }

    /**
     * A stopped loop is submitted to the executor to begin running. In any other state it is only
     * resumed, so repeated start calls do not submit a second loop.
     */
    public void start() {
        if (_testLoop.getState() == TestLoopState.Stopped) {
            _logger.log(LogLevel.Production, "Calling start of test cycle");
            _executorService.execute(_testLoop);
        }
        else {
            _logger.log(LogLevel.Production, "Calling resume of test cycle");
            _testLoop.resume();
        }
    }

    public void stop() {
        _logger.log(LogLevel.Production, "Calling stop of test cycle");
        _testLoop.stop();
    }

    public void generateTestAnr() {
        _logger.log( LogLevel.Debug, "Test ANR generation started");
        _logger.log( LogLevel.Debug, "Generating locked thread");

        // The generator shares the live loop and is run directly on the calling thread.
        TestAnrGenerator anrGenerator = new TestAnrGenerator(_testLoop);
        anrGenerator.run();

        _logger.log( LogLevel.Debug, "Test ANR is ready. Waiting for report");
    }

    /**
     * Returns the dump cached by an earlier failed check, or an empty string when there is none or
     * no context is set. Reading deletes the file, so a second call returns empty.
     */
    public String getCashedStackTrace() {
        return readStackTrace();
    }

    public void setStackTraceMaxLinesNumber(int maxLinesNumber) {
        _maxLinesNumberForStackTraceCache = maxLinesNumber;
    }

    public void setLogAllThreads (boolean logAllThreads) {
        _logger.setLogAllThreads(logAllThreads);
    }

    private LogLevel getLogLevelFromInt (int logLevelInt) {
        switch (logLevelInt) {
            case 0:
                return LogLevel.Debug;
            case 1:
                return LogLevel.Production;
            default:
                return LogLevel.Production;
        }
    }

    //callbacks functions

    private void handleTestStarted() {
        // Clears the pause flag when each check starts, so the loop sees only lifecycle events
        // from the current check.
        _lifecycleObserver.reset();
    }

    private void handleTestLoopState (TestLoopState state) {
        // The observer is added when the loop reports Running and removed on StopCalled; other
        // states leave the registration unchanged.
        switch (state) {
            case Running:
                _lifecycleObserver.registerLifecycleObserver();
                break;
            case StopCalled:
                _lifecycleObserver.unregisterLifecycleObserver();
                break;
            default:
                break;
        }
        _logger.log( LogLevel.Debug, "Test loop in state: " + state);
    }

    private void handleTestResult (boolean result) {
        // A false result is the hang case: the dump is captured and cached, then followed by a
        // restart or kill.
        if (result)
            _logger.log(LogLevel.Debug, "Anr check passed");
        else {
            _logger.log(LogLevel.Debug, "Anr check failed in timeout " + _checkTimeout + " ms.");
            handleTestFail();
        }
    }

    private void handlePossibleAnrDetected() {
        // The dump is captured at once, while the suspected hang is still in progress, and stored
        // so a later false-ANR report can pass the same text.
        String stackTrace = _possibleAnrStackTrace = _logger.getThreadsState(_maxLinesNumberForStackTraceCache);
        if (_possibleAnrDetectedCallback != null)
            _possibleAnrDetectedCallback.OnCallback(stackTrace);
    }

    private void handleFalseAnrDetected() {
        if (_falseAnrDetectedCallback != null)
            _falseAnrDetectedCallback.OnCallback(_possibleAnrStackTrace);
        _possibleAnrStackTrace = null;
    }

    private void handleTestFail() {
        // The dump is logged and written to the cache before killOrRestartApp, because that call
        // can end the process.
        String stackTrace = _logger.getThreadsState(_maxLinesNumberForStackTraceCache);
        _logger.log(LogLevel.Debug, stackTrace);
        writeStackTrace(stackTrace);
        killOrRestartApp();
    }

    private void writeStackTrace(String stackTrace) {
        // A null dump returns before the delete, so any earlier cached file is left as it is.
        if (stackTrace == null)
            return;

        if (_context == null) {
            _logger.log( LogLevel.Debug, "Context is null");
            return;
        }

        try {
            // The old file is removed first; openFileOutput with MODE_PRIVATE then creates a fresh
            // file that only this app can access.
            _context.deleteFile(CachedAnrStackTraceFileName);
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(_context.openFileOutput(CachedAnrStackTraceFileName, Context.MODE_PRIVATE))) {
                outputStreamWriter.write(stackTrace);
            }
        }
        catch (IOException e) {
            // Write errors are logged and swallowed, so the kill or restart that follows still
            // happens.
            _logger.logError("Failed to save stacktrace: " + e);
        }
    }

    private String readStackTrace() {
        if (_context == null) {
            _logger.log( LogLevel.Debug, "Context is null");
            return "";
        }

        String ret = "";
        // When no dump was cached, openFileInput throws FileNotFoundException, which is handled
        // below as the normal empty case.
        try (InputStream inputStream = _context.openFileInput(CachedAnrStackTraceFileName)) {
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;
                StringBuilder stringBuilder = new StringBuilder();
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    // Each line is prefixed with a newline, so the result starts with one: stored
                    // lines a and b come back as newline, a, newline, b.
                    stringBuilder.append( "\n" ).append(receiveString);
                }
                ret = stringBuilder.toString();
            }
            // Deleting after a successful read makes each cached dump readable only once.
            _context.deleteFile(CachedAnrStackTraceFileName);
        }
        catch (FileNotFoundException fnf) {
            _logger.log( LogLevel.Debug, "No previous StackTrace." );
        }
        catch (IOException e) {
            _logger.logError("Can not read stacktrace: " + e);
            // A file that cannot be read is removed, so the next call does not hit the same error.
            _context.deleteFile(CachedAnrStackTraceFileName);
        }

        return ret;
    }

    private void killOrRestartApp () {
        // Restart takes priority when both flags are set. With neither flag set, the process keeps
        // running after the dump is saved.
        if (_useAutoRestart)
            restartApp();
        else if (_useAutoKilling)
            killApp();

    }

    private void killApp(){
        _logger.log( LogLevel.Debug, "App killing");
        android.os.Process.killProcess(android.os.Process.myPid());
        // Reached only if killProcess returns.
        System.exit(0);
    }

    private void restartApp() {
        _logger.log( LogLevel.Debug, "App restart");
        triggerRebirth(_context);
    }

    private void triggerRebirth(Context context) {

        // Without a context no launch intent can be looked up, so the process is killed instead.
        if (context == null) {
            _logger.log( LogLevel.Debug, "Context is null");
            killApp();
            return;
        }

        String packageName = context.getPackageName();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);

        if (intent != null) {
            // makeRestartActivityTask builds an intent that clears the task and starts the
            // launcher activity as its new root. It is started before the kill below.
            Intent restartIntent = Intent.makeRestartActivityTask(intent.getComponent());
            restartIntent.setPackage(context.getPackageName());
            safedk_Context_startActivity(context, restartIntent);
        }

        // Runs whether or not a launch intent was found, so a missing intent results in a plain
        // kill.
        killApp();
    }

    /**
     * Logs the call through the imported Logger, returns on a null intent, and otherwise starts
     * the activity from the given context.
     */
    public static void safedk_Context_startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
