/*
 * Connects a running ZPE program to a debug client over TCP and relays breakpoint, watchpoint and
 * profiling traffic between them. The constructor marks the runtime as debugging, publishes the
 * instance in activeDebugger, retries the connection, and then starts a daemon profiler that
 * samples memory, CPU and the current function and sends the samples in batches as
 * "profile_samples" messages. onBreakpoint and onWatchpoint send a JSON event and block the
 * calling thread until a reply line maps to 0 continue, 1 step, 2 stop or -1. On the receiving
 * side, respond accepts one connection on its own thread, decodes each JSON line, and hands it to
 * the static listeners or to the active debugger's watchpoints. close flushes pending samples,
 * writes completion events and closes the socket.
 */
package solnotra.zpe.core;

import solnotra.helpers.HelperFunctions;
import solnotra.parsers.json.MalformedJSONException;
import solnotra.parsers.json.ZenithJSONParser;
import solnotra.zpe.core.interfaces.ZPEType;
import solnotra.zpe.core.types.ZPEList;
import solnotra.zpe.core.types.ZPEMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Contains methods for interacting with the debugger.
 *
 */
public class ZPEDebugger {

  /**
   * A BreakPoint calls this to end execution; the callback built in respond writes "stop" back to
   * the sender.
   */
  @FunctionalInterface
  public static interface BreakPointStopAction {
    public void stop();
  }

  /**
   * The callback built in respond writes "step" and sets that session's stepping flag.
   */
  @FunctionalInterface
  public static interface BreakPointStepAction {
    public void step();
  }

  /**
   * The callback built in respond writes "continue" and clears that session's stepping flag.
   */
  @FunctionalInterface
  public static interface BreakPointResumeAction {
    public void resume();
  }

  /**
   * Called on respond's accept thread for each breakpoint_hit, with a BreakPoint to answer through
   * and the message's "vars" map.
   */
  public static interface BreakPointReachedListener {
    public void onBreakPointReached(BreakPoint breakPoint, ZPEMap vars);
  }

  public static interface ProfileSampleListener {
    public void onProfileSample(ProfileSample sample);
  }

  /**
   * Immutable sample built by notifyProfileSample; a numeric field is -1 when its key was absent
   * from the message.
   */
  public static final class ProfileSample {
    /**
     * Nanoseconds since the sending profiler started, measured with System.nanoTime.
     */
    public final long elapsedNanoseconds;
    public final long heapUsed;
    public final long heapCommitted;
    public final long heapMaximum;
    public final long nonHeapUsed;
    public final long nonHeapCommitted;
    /**
     * -1 when the platform OS bean is not the com.sun.management extension.
     */
    public final long processCpuNanoseconds;
    /**
     * Fraction from 0 to 1 of all processors used since the previous sample, or -1 on the first
     * sample or when CPU time is unavailable.
     */
    public final double processCpuLoad;
    public final int threadCount;
    public final String functionName;

    public ProfileSample(long elapsedNanoseconds, long heapUsed, long heapCommitted, long heapMaximum, long nonHeapUsed,
        long nonHeapCommitted, long processCpuNanoseconds, double processCpuLoad, int threadCount, String functionName) {
      this.elapsedNanoseconds = elapsedNanoseconds;
      this.heapUsed = heapUsed;
      this.heapCommitted = heapCommitted;
      this.heapMaximum = heapMaximum;
      this.nonHeapUsed = nonHeapUsed;
      this.nonHeapCommitted = nonHeapCommitted;
      this.processCpuNanoseconds = processCpuNanoseconds;
      this.processCpuLoad = processCpuLoad;
      this.threadCount = threadCount;
      // Null becomes empty so listeners never need a null check.
      this.functionName = functionName == null ? "" : functionName;
    }
  }

  /**
   * On the JVM, sampling every 10 ms and sending every 100 ms gives about ten samples per message;
   * in a native image, 1 ms sampling with 6 ms sends gives about six.
   */
  private static final long PROFILE_INTERVAL_MILLISECONDS = 10L;
  private static final long PROFILE_SEND_INTERVAL_NANOSECONDS = 100_000_000L;
  private static final long ZPEX_PROFILE_INTERVAL_MILLISECONDS = 1L;
  private static final long ZPEX_PROFILE_SEND_INTERVAL_NANOSECONDS = 6_000_000L;

  /**
   * Static, so listeners registered once receive events from every respond session; the accept
   * thread reads them for each event.
   */
  private static final ArrayList<BreakPointReachedListener> breakPointReachedListeners = new ArrayList<>();
  private static final ArrayList<ProfileSampleListener> profileSampleListeners = new ArrayList<>();
  /**
   * Target of the watchpoint commands that respond receives; volatile so the accept thread sees
   * the value set by the constructor or cleared by close.
   */
  private static volatile ZPEDebugger activeDebugger;
  private final ArrayList<WatchPoint> watchPoints = new ArrayList<>();
  /**
   * Serialises socket writes from the profiler thread and the interpreter thread, and guards the
   * closed flag.
   */
  private final Object debugOutputLock = new Object();
  /**
   * Guards pendingProfilePayloads and lastProfileSendTime between the profiler thread and close.
   */
  private final Object profileBufferLock = new Object();
  /**
   * Serialised JSON objects waiting for the next batch; a capacity of 12 covers about one send
   * interval.
   */
  private final ArrayList<String> pendingProfilePayloads = new ArrayList<>(12);
  private final MemoryMXBean memoryBean =
      ManagementFactory.getMemoryMXBean();
  private final ThreadMXBean threadBean =
      ManagementFactory.getThreadMXBean();
  private final OperatingSystemMXBean operatingSystemBean =
      ManagementFactory.getOperatingSystemMXBean();

  private final long profileIntervalMilliseconds;
  private final long profileSendIntervalNanoseconds;
  private Socket debugSocket;
  private BufferedReader debugIn;
  private PrintWriter debugOut;
  private final ZPERuntimeEnvironment env;

  private ScheduledExecutorService profilerExecutor;
  private long profilerStartTime;
  /**
   * -1 means no earlier sample yet, so the first sample reports no CPU load.
   */
  private long previousProfileWallTime = -1;
  private long previousProfileCpuTime = -1;
  private long lastProfileSendTime;
  private volatile boolean profilerActive;
  /**
   * Once true, sendRawDebugEvent drops every event.
   */
  private volatile boolean closed;

  /**
   * The profiler starts only after connectToDebugger returns, so a failed connection throws before
   * any sampling thread exists.
   */
  ZPEDebugger(ZPERuntimeEnvironment env, String host, int port) throws IOException {
    this.env = env;
    boolean nativeImage = HelperFunctions.isNativeImage();
    this.profileIntervalMilliseconds =
        nativeImage ? ZPEX_PROFILE_INTERVAL_MILLISECONDS : PROFILE_INTERVAL_MILLISECONDS;
    this.profileSendIntervalNanoseconds =
        nativeImage ? ZPEX_PROFILE_SEND_INTERVAL_NANOSECONDS : PROFILE_SEND_INTERVAL_NANOSECONDS;

    // These runtime flags and activeDebugger are set before the connection attempt, so they stay
    // set even if it throws.
    env.isDebugging = true;
    env.useZPEEvents = true;
    activeDebugger = this;

    connectToDebugger(host, port);
    startProfiler();
  }

  /**
   * Handle given to breakpoint listeners; each method logs and then runs its callback, so a
   * listener answers the sender by calling one of them.
   */
  public static class BreakPoint {
    private final BreakPointResumeAction resume;
    private final BreakPointStopAction stop;
    private final BreakPointStepAction step;
    private final String rawEventLine;

    public BreakPoint(
        BreakPointResumeAction resume,
        BreakPointStopAction stop,
        BreakPointStepAction step,
        String rawEventLine) {
      this.resume = resume;
      this.stop = stop;
      this.step = step;
      this.rawEventLine = rawEventLine;
    }

    public void stopExecution() {
      ZPE.log("Stopping breakpoint");
      stop.stop();
    }

    public void stepOver() {
      ZPE.log("Step over breakpoint");
      step.step();
    }

    public void resume() {
      ZPE.log("Resuming breakpoint");
      resume.resume();
    }

    /**
     * The undecoded JSON line, for listeners that need fields beyond vars.
     */
    public String getRawEventLine() {
      return rawEventLine;
    }
  }

  /**
   * Registers a listener that is called whenever a breakpoint is reached.
   *
   * @param listener the listener to register
   */
  public static void addBreakPointReachedListener(BreakPointReachedListener listener) {
    breakPointReachedListeners.add(listener);
  }

  /**
   * Registers a listener that is called whenever the debugger receives memory and CPU statistics.
   */
  public static void addProfileSampleListener(ProfileSampleListener listener) {
    profileSampleListeners.add(listener);
  }

  /**
   * Registers a watchpoint for a specific variable.
   *
   * @param variable the variable name to watch for changes
   * @param scope the scope name to watch, or "*" for any scope
   */
  public synchronized void addWatchPoint(String variable, String scope) {
    // WatchPoint stores a null or empty scope as "*"; adding the same pair twice creates two
    // entries.
    watchPoints.add(new WatchPoint(variable, scope));
  }

  /** Removes a previously registered watchpoint. */
  public synchronized void removeWatchPoint(String variable, String scope) {
    // Every entry with the same variable and normalised scope is removed, duplicates included;
    // removing "*" removes only wildcard entries, not entries for specific scopes.
    Iterator<WatchPoint> it = watchPoints.iterator();
    while (it.hasNext()) {
      WatchPoint wp = it.next();
      // Normalises the scope the same way WatchPoint's constructor does, so "" matches a stored
      // "*".
      if (wp.variable.equals(variable) && wp.scope.equals((scope == null || scope.isEmpty()) ? "*" : scope)) {
        it.remove();
      }
    }
  }

  /** Removes all registered watchpoints. */
  public synchronized void clearWatchPoints() {
    watchPoints.clear();
  }

  /** Returns true if the given variable/scope matches any registered watchpoint. */
  boolean matchesWatchPoint(String variable, String scope) {
    // A stored "*" matches any scope, but a stored scope must equal the given one exactly: a watch
    // on ("x","main") matches ("x","main") but not ("x","other").
    synchronized (this) {
      for (WatchPoint wp : watchPoints) {
        if (wp.variable.equals(variable) && (wp.scope.equals("*") || wp.scope.equals(scope))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Variable and scope pair; a scope of "*" stands for every scope.
   */
  private static final class WatchPoint {
    private final String variable;
    private final String scope;

    private WatchPoint(String variable, String scope) {
      this.variable = variable;
      this.scope = (scope == null || scope.isEmpty()) ? "*" : scope;
    }
  }

  /**
   * Accepts a debug client connection and handles the events it sends.
   *
   * @param debugServer the server socket to accept the connection on
   */
  public static void respond(ServerSocket debugServer) {
    ZenithJSONParser parser = new ZenithJSONParser();
    // Runs on its own thread so respond returns at once; the thread serves a single accepted
    // connection and ends on end of stream, a "done" or "failure" event, or an IOException.
    new Thread(
            () -> {
              // Closing the accepted socket, however the session ends, closes its streams too.
              try (Socket s = debugServer.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                String line;

                boolean loop = true;
                // Shared by the callbacks of every breakpoint in this session.
                AtomicBoolean stepping = new AtomicBoolean(false);

                // readLine runs before loop is tested, so after a done or failure event the thread
                // still waits for one more line or end of stream before leaving.
                while ((line = in.readLine()) != null && loop) {
                  try {
                    ZPEMap pline = (ZPEMap) parser.jsonDecode(line, false);
                    // Events not matched by a case fall through the switch and are ignored.
                    String event = pline.get("event").toString();

                    switch (event) {
                      case "watchpoint_add":
                        if (activeDebugger != null) {
                          // getString turns missing keys into "", and WatchPoint then stores an
                          // empty scope as "*".
                          activeDebugger.addWatchPoint(getString(pline, "variable"), getString(pline, "scope"));
                        }
                        break;

                      case "watchpoint_remove":
                        if (activeDebugger != null) {
                          activeDebugger.removeWatchPoint(getString(pline, "variable"), getString(pline, "scope"));
                        }
                        break;

                      case "watchpoint_clear":
                        if (activeDebugger != null) {
                          activeDebugger.clearWatchPoints();
                        }
                        break;

                      case "breakpoint_hit":
                        ZPEMap vars = (ZPEMap) pline.get("vars");

                        // Each callback writes one command line back on this connection and
                        // flushes, using the words that waitForDebuggerCommand recognises.
                        BreakPoint b =
                            new BreakPoint(
                                () -> {
                                  out.write("continue\n");
                                  stepping.set(false);
                                  out.flush();
                                },
                                () -> {
                                  out.write("stop\n");
                                  out.flush();
                                },
                                () -> {
                                  out.write("step\n");
                                  stepping.set(true);
                                  out.flush();
                                },
                                line);

                        // Listeners run on the accept thread, so further messages are not read
                        // until every listener returns.
                        for (BreakPointReachedListener listener : breakPointReachedListeners) {
                          listener.onBreakPointReached(b, vars);
                        }
                        break;

                      case "profile_sample":
                        notifyProfileSample(pline);
                        break;

                      // The batched form that queueProfileSample sends; list entries that are not
                      // maps are skipped.
                      case "profile_samples":
                        Object samplesObject = pline.get("samples");
                        if (samplesObject instanceof ZPEList) {
                          for (Object sampleObject : (ZPEList) samplesObject) {
                            if (sampleObject instanceof ZPEMap) {
                              notifyProfileSample((ZPEMap) sampleObject);
                            }
                          }
                        }
                        break;

                      case "failure":
                        System.out.println("failure");
                        loop = false;
                        break;

                      case "done":
                        loop = false;
                        break;
                    }
                  } catch (MalformedJSONException e) {
                    // A malformed line is reported and skipped, and the session keeps reading.
                    System.err.println("[debugger] Ignoring malformed message: " + line);
                    System.err.println("[debugger] " + e.getMessage());
                    continue;
                  }
                }
              } catch (IOException ex) {
                // By this point try-with-resources has already closed the accepted socket.
                ex.printStackTrace();
              }
            },
            "zpe-debug-accept")
        .start();
  }

  /**
   * Missing numeric keys become -1 and a missing function becomes "", through the helpers below.
   */
  private static void notifyProfileSample(ZPEMap data) {
    // thread_count is parsed as a long and narrowed to int.
    ProfileSample sample = new ProfileSample(getLong(data, "elapsed_ns"),
        getLong(data, "heap_used"), getLong(data, "heap_committed"),
        getLong(data, "heap_max"), getLong(data, "non_heap_used"),
        getLong(data, "non_heap_committed"), getLong(data, "process_cpu_ns"),
        getDouble(data, "process_cpu_load"), (int) getLong(data, "thread_count"),
        getString(data, "function"));
    for (ProfileSampleListener listener : profileSampleListeners) {
      listener.onProfileSample(sample);
    }
  }

  private static long getLong(ZPEMap map, String key) {
    Object value = map.get(key);
    // Parses the value's string form, so both numbers and numeric strings from the decoder work,
    // e.g. "123" gives 123.
    return value == null ? -1 : Long.parseLong(value.toString());
  }

  private static double getDouble(ZPEMap map, String key) {
    Object value = map.get(key);
    return value == null ? -1 : Double.parseDouble(value.toString());
  }

  private static String getString(ZPEMap map, String key) {
    Object value = map.get(key);
    return value == null ? "" : value.toString();
  }

  /**
   * Makes up to 20 attempts 100 ms apart, so a client that starts listening within about two
   * seconds is still reached.
   */
  private void connectToDebugger(String host, int port) throws IOException {
    IOException last = null;
    for (int i = 0; i < 20; i++) {
      try {
        this.debugSocket = new Socket(host, port);
        this.debugIn = new BufferedReader(new InputStreamReader(debugSocket.getInputStream()));
        this.debugOut = new PrintWriter(debugSocket.getOutputStream(), true);
        // The PrintWriter auto-flushes on println, so the handshake leaves at once.
        sendDebugEvent("connected", "\"status\":\"ok\"");
        return;
      } catch (IOException e) {
        last = e;
        try {
          // An interrupt during the pause is swallowed, and the retries continue.
          Thread.sleep(100);
        } catch (InterruptedException ignored) {
        }
      }
    }
    // After 20 failed attempts, last holds the final exception.
    throw (last != null) ? last : new IOException("Could not connect to debugger");
  }

  /**
   * Blocks the interpreter thread until the client replies or disconnects.
   */
  int onBreakpoint(ZPEMap vars) throws MalformedJSONException {
    ZenithJSONParser p = new ZenithJSONParser();
    ZPEMap m = new ZPEMap();
    m.put("event", "breakpoint_hit");
    // The line field is sent as the constant string "0".
    m.put("line", "0");
    m.put("vars", vars);
    String varData = p.jsonEncode(m);
    ZPE.log(varData);

    sendRawDebugEvent(varData);
    return waitForDebuggerCommand(); // 0=continue, 1=step, 2=stop
  }

  int onWatchpoint(
      String variable,
      String scope,
      ZPEType oldValue,
      ZPEType newValue,
      ZPEMap vars)
      throws MalformedJSONException {
    ZenithJSONParser p = new ZenithJSONParser();
    ZPEMap m = new ZPEMap();
    m.put("event", "watchpoint_hit");
    m.put("line", "0");
    m.put("variable", variable);
    m.put("scope", scope);
    // Absent values are sent as the text "undefined" and all others through toString.
    m.put("old_value", oldValue == null ? "undefined" : oldValue.toString());
    m.put("new_value", newValue == null ? "undefined" : newValue.toString());
    m.put("vars", vars);
    sendRawDebugEvent(p.jsonEncode(m));
    return waitForDebuggerCommand(); // 0=continue, 1=step, 2=stop
  }

  /**
   * Matching uses contains in the order continue, step, stop, so a line containing more than one
   * word gets the first of these; unmatched lines are skipped. An IOException counts as stop, and
   * end of stream returns -1.
   */
  private int waitForDebuggerCommand() {
    try {
      String line;
      while ((line = debugIn.readLine()) != null) {
        if (line.contains("continue")) return 0;
        if (line.contains("step")) return 1;
        if (line.contains("stop")) return 2;
      }
    } catch (IOException e) {
      return 2;
    }
    return -1; // debugger disconnected
  }

  /**
   * The payload must already be JSON member text without braces: ("connected",
   * "\"status\":\"ok\"") produces {"event":"connected","status":"ok"}. The event name is not
   * escaped.
   */
  public void sendDebugEvent(String event, String payload) {
    sendRawDebugEvent("{\"event\":\"" + event + "\"," + payload + "}");
  }

  private void sendRawDebugEvent(String event) {
    synchronized (debugOutputLock) {
      // Events sent before the connection exists or after close are dropped without error.
      if (closed || debugOut == null) {
        return;
      }
      debugOut.println(event);
    }
  }

  /**
   * The first sample runs immediately and later ones at a fixed rate; setting lastProfileSendTime
   * to the start time delays the first batch by one send interval. The daemon thread does not keep
   * the JVM alive.
   */
  private void startProfiler() {
    profilerActive = true;
    profilerStartTime = System.nanoTime();
    lastProfileSendTime = profilerStartTime;
    profilerExecutor =
        Executors.newSingleThreadScheduledExecutor(
            r -> {
              Thread t = new Thread(r, "ZPE-Debug-Profiler");
              t.setDaemon(true);
              return t;
            });
    profilerExecutor.scheduleAtFixedRate(
        this::sendProfileSample,
        0,
        profileIntervalMilliseconds,
        TimeUnit.MILLISECONDS);
  }

  private void sendProfileSample() {
    // Skips a run that was already queued when close cleared the flag.
    if (!profilerActive) {
      return;
    }
    try {
      long now = System.nanoTime();
      Runtime runtime = Runtime.getRuntime();
      long heapCommitted = runtime.totalMemory();
      // Used heap is derived from Runtime as committed minus free memory.
      long heapUsed = heapCommitted - runtime.freeMemory();
      long heapMaximum = runtime.maxMemory();
      MemoryUsage nonHeap = memoryBean.getNonHeapMemoryUsage();

      long processCpuTime = -1;
      double processCpuLoad = -1;
      if (operatingSystemBean instanceof com.sun.management
          .OperatingSystemMXBean) {
        com.sun.management.OperatingSystemMXBean extendedOperatingSystemBean =
            (com.sun.management.OperatingSystemMXBean)
                operatingSystemBean;
        processCpuTime = extendedOperatingSystemBean.getProcessCpuTime();
        // A load is computed only when a previous sample exists, wall time has advanced and CPU
        // time has not gone backwards.
        if (previousProfileWallTime >= 0
            && previousProfileCpuTime >= 0
            && now > previousProfileWallTime
            && processCpuTime >= previousProfileCpuTime) {
          double cpuTimeDifference =
              processCpuTime - previousProfileCpuTime;
          double wallTimeDifference = now - previousProfileWallTime;
          int processors =
              Math.max(
                  1,
                  extendedOperatingSystemBean
                      .getAvailableProcessors());
          // For example, 20 ms of CPU time over 10 ms of wall time on 4 processors gives 20/10/4 =
          // 0.5; the result is then clamped to the range 0 to 1.
          processCpuLoad = cpuTimeDifference / wallTimeDifference / processors;
          processCpuLoad = Math.max(0, Math.min(1, processCpuLoad));
        }
      }
      // Stored even when it is -1, so the sample after one without CPU time also reports no load.
      previousProfileWallTime = now;
      previousProfileCpuTime = processCpuTime;

      ZPEFunction currentFunction = env.getCurrentFunction();
      String currentFunctionName =
          currentFunction == null || currentFunction.getName() == null
              ? ""
              : currentFunction.getName();

      // Built by hand: every other field is numeric, so only the function name needs escaping, and
      // the load prints as a Java double such as 0.5 or -1.0.
      String payload = "{"
          + "\"elapsed_ns\":" + (now - profilerStartTime) + ","
          + "\"heap_used\":" + heapUsed + ","
          + "\"heap_committed\":" + heapCommitted + ","
          + "\"heap_max\":" + heapMaximum + ","
          + "\"non_heap_used\":" + nonHeap.getUsed() + ","
          + "\"non_heap_committed\":" + nonHeap.getCommitted() + ","
          + "\"process_cpu_ns\":" + processCpuTime + ","
          + "\"process_cpu_load\":" + processCpuLoad + ","
          + "\"thread_count\":" + threadBean.getThreadCount() + ","
          + "\"function\":\"" + escapeJsonString(currentFunctionName) + "\""
          + "}";
      // An exception thrown out of a scheduleAtFixedRate task cancels all later runs, so catching
      // it here drops only this sample.
      queueProfileSample(payload, now);
    } catch (Exception ignored) {
    }
  }

  private String escapeJsonString(String value) {
    StringBuilder escaped = new StringBuilder(value.length() + 8);
    for (int i = 0; i < value.length(); i++) {
      char character = value.charAt(i);
      switch (character) {
        case '"':
          escaped.append("\\\"");
          break;
        case '\\':
          escaped.append("\\\\");
          break;
        case '\b':
          escaped.append("\\b");
          break;
        case '\f':
          escaped.append("\\f");
          break;
        case '\n':
          escaped.append("\\n");
          break;
        case '\r':
          escaped.append("\\r");
          break;
        case '\t':
          escaped.append("\\t");
          break;
        default:
          if (character < ' ') {
            escaped.append(String.format("\\u%04x", (int) character));
          } else {
            escaped.append(character);
          }
      }
    }
    return escaped.toString();
  }

  /**
   * Buffers the sample and, once a send interval has passed, takes the whole buffer as one batch;
   * the batch is sent after the buffer lock is released, so socket writes never hold it.
   */
  private void queueProfileSample(String payload, long sampleTime) {
    String batch = null;
    synchronized (profileBufferLock) {
      // Checked under the lock, so once close has flushed no further samples are added.
      if (!profilerActive) {
        return;
      }
      pendingProfilePayloads.add(payload);
      if (sampleTime - lastProfileSendTime >= profileSendIntervalNanoseconds) {
        batch = takeProfileBatch();
        lastProfileSendTime = sampleTime;
      }
    }
    if (batch != null) {
      sendDebugEvent("profile_samples", "\"samples\":" + batch);
    }
  }

  /**
   * Sends whatever is buffered, whether or not the send interval has passed.
   */
  private void flushProfileSamples() {
    String batch;
    synchronized (profileBufferLock) {
      batch = takeProfileBatch();
    }
    if (batch != null) {
      sendDebugEvent("profile_samples", "\"samples\":" + batch);
    }
  }

  /**
   * Callers must hold profileBufferLock. Returns null when the buffer is empty; otherwise it
   * returns a JSON array of the buffered objects and empties the buffer, sizing the builder at 192
   * characters per sample.
   */
  private String takeProfileBatch() {
    if (pendingProfilePayloads.isEmpty()) {
      return null;
    }
    StringBuilder batch = new StringBuilder(pendingProfilePayloads.size() * 192);
    batch.append('[');
    for (int i = 0; i < pendingProfilePayloads.size(); i++) {
      if (i > 0) {
        batch.append(',');
      }
      batch.append(pendingProfilePayloads.get(i));
    }
    batch.append(']');
    pendingProfilePayloads.clear();
    return batch.toString();
  }

  /**
   * Clears activeDebugger before the closed check, so even a repeat call detaches this instance.
   * Stops sampling first, then flushes the remaining samples, then writes the completion events.
   */
  public void close() {
    if (activeDebugger == this) {
      activeDebugger = null;
    }
    if (closed) {
      return;
    }
    profilerActive = false;
    if (profilerExecutor != null) {
      profilerExecutor.shutdownNow();
      profilerExecutor = null;
    }
    flushProfileSamples();
    synchronized (debugOutputLock) {
      if (debugOut != null) {
        // Written directly under the lock that also sets closed, so no other event can follow
        // "done".
        debugOut.println("{\"event\":\"profile_complete\",\"status\":\"ok\"}");
        debugOut.println("{\"event\":\"done\",\"status\":\"ok\"}");
      }
      closed = true;
      if (debugOut != null) {
        debugOut.flush();
      }
    }
    try {
      if (debugSocket != null) debugSocket.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Escapes only backslashes and quotes, backslashes first so added escapes are not doubled: a"b
   * becomes a\"b.
   */
  private String escapeJson(String s) {
    return s.replace("\\", "\\\\").replace("\"", "\\\"");
  }
}
