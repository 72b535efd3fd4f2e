/*
 * Adds items and separators to the macOS application menu and adjusts window titlebars by sending
 * Objective-C messages through JNA. Menu work is queued in MAIN_THREAD_TASKS, and runOnMainQueue
 * asks a freshly allocated instance of a runtime-built NSObject subclass to perform a selector on
 * the main thread; that selector's callback drains the queue. The same subclass answers menu
 * clicks by looking up the receiving instance in ACTIONS. Mutation happens only when
 * allowMenuMutation is set and the task really runs on the Cocoa main thread; every public entry
 * returns quietly when isAvailable is false.
 */
package solnotra.helpers;

import com.sun.jna.Callback;
import com.sun.jna.Function;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Native macOS helper for Java Swing applications.
 *
 * This helper can:
 *
 * <ul>
 *   <li>Make the Swing window title area transparent on a JFrame's native
 *       window pointer.</li>
 *   <li>Add additional items and separators into the macOS application menu.</li>
 *   <li>Log the Java thread / NSThread main-thread state.</li>
 * </ul>
 *
 * The menu insertion calls are disabled by default. To opt in:
 *
 * <pre>
 * MacApplicationMenuJNA.setAllowMenuMutation(true);
 * </pre>
 */
public final class MacApplicationMenuJNA {

   /**
    * Maps each menu item's target instance to the Runnable its clicks run.
    */
   private static final Map<Pointer, Runnable> ACTIONS = new HashMap<>();

   private static final Queue<Runnable> MAIN_THREAD_TASKS = new ConcurrentLinkedQueue<>();

   /**
    * Created once by ensureTargetClass and shared by every queued task and menu target.
    */
   private static Pointer targetClass;

   private static boolean diagnosticsEnabled = false;
   private static boolean allowMenuMutation = false;

   private MacApplicationMenuJNA() {
   }

   private interface ObjCActionCallback extends Callback {
      void callback(Pointer self, Pointer cmd, Pointer sender);
   }

   /**
    * Each menu item gets its own target, so the receiving self identifies which action to run;
    * unknown receivers are ignored.
    */
   private static final ObjCActionCallback ACTION_CALLBACK = (self, cmd, sender) -> {
      Runnable action = ACTIONS.get(self);

      if (action != null) {
         action.run();
      }
   };

   /**
    * Drains the whole queue, so a task queued by another thread before this callback fires runs
    * here too and a later callback may find the queue empty.
    */
   private static final ObjCActionCallback RUN_ON_MAIN_THREAD_CALLBACK = (self, cmd, sender) -> {
      log("RUN_ON_MAIN_THREAD_CALLBACK entered. Java thread="
              + Thread.currentThread().getName()
              + ", NSThread.isMainThread=" + isNSThreadMainThread());

      Runnable runnable;

      while ((runnable = MAIN_THREAD_TASKS.poll()) != null) {
         runnable.run();
      }
   };

   /**
    * Enables or disables Java-side diagnostic logging.
    */
   public static void setDiagnosticsEnabled(boolean enabled) {
      diagnosticsEnabled = enabled;
   }

   /**
    * Enables native application-menu mutation.
    */
   public static void setAllowMenuMutation(boolean allowed) {
      allowMenuMutation = allowed;
   }

   public static boolean isAvailable() {
      // Any OS name containing "mac", compared in lower case, passes.
      String os = System.getProperty("os.name", "").toLowerCase();

      if (!os.contains("mac")) {
         return false;
      }

      try {
         // Loading the JNA class and the objc library proves both are present; a missing class or
         // library surfaces as a Throwable and yields false.
         Class.forName("com.sun.jna.Native");
         NativeLibrary.getInstance("objc");
         return true;
      } catch (Throwable t) {
         return false;
      }
   }

   /**
    * Configures the native macOS window titlebar.
    *
    * This does not add menu items or separators.
    */
   public static void configureTransparentTitlebar(long nativeWindowHandle) {
      if (!isAvailable() || nativeWindowHandle == 0L) {
         return;
      }

      try {
         Pointer window = new Pointer(nativeWindowHandle);

         msgBoolean(window, "setTitlebarAppearsTransparent:", true);

         msg(
                 window,
                 "setTitleVisibility:",
                 1L /* NSWindowTitleHidden */
         );

         // The current mask is ORed with the new bit so existing style bits stay set.
         long mask = msgLong(window, "styleMask");

         msg(
                 window,
                 "setStyleMask:",
                 mask | (1L << 15) /* NSWindowStyleMaskFullSizeContentView */
         );
      } catch (Throwable ignored) {
         // Cosmetic only. Failing here should not affect app startup.
      }
   }

   /**
    * Runs native diagnostic checks without inserting menu items.
    */
   public static void runDiagnostics() {
      if (!isAvailable()) {
         log("JNA/Cocoa diagnostics skipped: unavailable.");
         return;
      }

      log("Diagnostics requested. Java thread="
              + Thread.currentThread().getName()
              + ", NSThread.isMainThread="
              + isNSThreadMainThread());

      logMenuState("diagnostics/direct");

      // Logs the same state once from the caller's thread and once from the main-thread callback,
      // letting the two be compared.
      runOnMainQueue(() -> {
         log("Diagnostics running via runOnMainQueue. Java thread="
                 + Thread.currentThread().getName()
                 + ", NSThread.isMainThread="
                 + isNSThreadMainThread());

         logMenuState("diagnostics/main-selector");
      });
   }

   public static void addApplicationMenuItem(String title,
                                             Runnable action) {
      if (!isAvailable()) {
         return;
      }

      runOnMainQueue(() -> {
         log("addApplicationMenuItem requested: "
                 + title
                 + ". Java thread="
                 + Thread.currentThread().getName()
                 + ", NSThread.isMainThread="
                 + isNSThreadMainThread());

         logMenuState("before add item");

         // The flag is read when the task runs, not when it was queued.
         if (!allowMenuMutation) {
            log("Menu mutation disabled. Not inserting item: " + title);
            return;
         }

         if (!isNSThreadMainThread()) {
            log("Refusing to insert menu item because NSThread.isMainThread is false.");
            return;
         }

         try {
            ensureTargetClass();

            Pointer appMenu = getApplicationMenu();

            if (isNull(appMenu)) {
               log("Cannot insert menu item because appMenu is null.");
               return;
            }

            Pointer item = msg(cls("NSMenuItem"), "alloc");

            // The action selector is the one ensureTargetClass binds to ACTION_CALLBACK.
            item = msg(
                    item,
                    "initWithTitle:action:keyEquivalent:",
                    nsString(title),
                    sel("balfMenuItemClicked:"),
                    nsString("")
            );

            Pointer target = msg(targetClass, "alloc");
            target = msg(target, "init");

            // The extra retain keeps the target alive while the menu item refers to it, since a
            // Cocoa menu item does not own its target.
            ACTIONS.put(target, action);
            msg(target, "retain");

            msg(item, "setTarget:", target);

            log("Inserting menu item at index 3: " + title);

            // Everything is inserted at index 3, so each new entry pushes earlier ones down:
            // adding an item and then a separator leaves the separator above the item.
            msg(appMenu, "insertItem:atIndex:", item, 3);

            logMenuState("after add item");
         } catch (Throwable t) {
            log("Java-side throwable while adding menu item: "
                    + t.getClass().getName()
                    + ": "
                    + t.getMessage());
         }
      });
   }

   public static void addApplicationMenuSeparator() {
      if (!isAvailable()) {
         return;
      }

      runOnMainQueue(() -> {
         log("addApplicationMenuSeparator requested. Java thread="
                 + Thread.currentThread().getName()
                 + ", NSThread.isMainThread="
                 + isNSThreadMainThread());

         logMenuState("before add separator");

         if (!allowMenuMutation) {
            log("Menu mutation disabled. Not inserting separator.");
            return;
         }

         if (!isNSThreadMainThread()) {
            log("Refusing to insert separator because NSThread.isMainThread is false.");
            return;
         }

         try {
            Pointer appMenu = getApplicationMenu();

            if (isNull(appMenu)) {
               log("Cannot insert separator because appMenu is null.");
               return;
            }

            Pointer separator = msg(cls("NSMenuItem"), "separatorItem");

            log("Inserting separator at index 3.");

            msg(appMenu, "insertItem:atIndex:", separator, 3);

            logMenuState("after add separator");
         } catch (Throwable t) {
            log("Java-side throwable while adding separator: "
                    + t.getClass().getName()
                    + ": "
                    + t.getMessage());
         }
      });
   }

   /**
    * Builds the target class once; afterwards the cached pointer is reused.
    */
   private static void ensureTargetClass() {
      if (targetClass != null) {
         return;
      }

      Pointer nsObject = cls("NSObject");

      // The runtime returns null when a class of that name already exists, handled just below.
      targetClass = (Pointer) objc("objc_allocateClassPair").invoke(
              Pointer.class,
              new Object[]{
                      nsObject,
                      "BalfJnaMenuTarget",
                      0
              }
      );

      // The class already exists, so it is looked up by name and its methods are taken as already
      // added.
      if (targetClass == null) {
         targetClass = cls("BalfJnaMenuTarget");
         return;
      }

      // The encoding "v@:@" declares a void method taking self, a selector and one object,
      // matching ObjCActionCallback.
      objc("class_addMethod").invoke(
              Integer.TYPE,
              new Object[]{
                      targetClass,
                      sel("balfRunOnMainThread:"),
                      RUN_ON_MAIN_THREAD_CALLBACK,
                      "v@:@"
              }
      );

      objc("class_addMethod").invoke(
              Integer.TYPE,
              new Object[]{
                      targetClass,
                      sel("balfMenuItemClicked:"),
                      ACTION_CALLBACK,
                      "v@:@"
              }
      );

      // The class must be registered before instances can be allocated from it.
      objc("objc_registerClassPair").invokeVoid(
              new Object[]{
                      targetClass
              }
      );
   }

   private static void runOnMainQueue(Runnable runnable) {
      if (runnable == null) {
         return;
      }

      try {
         ensureTargetClass();

         // The task is queued before the selector is sent so the callback finds it when it drains
         // the queue.
         MAIN_THREAD_TASKS.add(runnable);

         Pointer target = msg(targetClass, "alloc");
         target = msg(target, "init");

         // Each call allocates and retains a new target, released twice once the task has run.
         msg(target, "retain");

         log("Calling performSelectorOnMainThread. Current Java thread="
                 + Thread.currentThread().getName()
                 + ", NSThread.isMainThread="
                 + isNSThreadMainThread());

         // With waitUntilDone true this blocks until the callback has run, and runs it at once
         // when already on the main thread, so both releases come after the task finishes.
         msg(
                 target,
                 "performSelectorOnMainThread:withObject:waitUntilDone:",
                 sel("balfRunOnMainThread:"),
                 null,
                 true
         );
         msg(target, "release");
         msg(target, "release");
      } catch (Throwable t) {
         log("runOnMainQueue failed: "
                 + t.getClass().getName()
                 + ": "
                 + t.getMessage());
      }
   }

   private static Pointer getApplicationMenu() {
      Pointer nsApp = msg(cls("NSApplication"), "sharedApplication");

      if (isNull(nsApp)) {
         log("NSApplication.sharedApplication returned null.");
         return null;
      }

      Pointer mainMenu = msg(nsApp, "mainMenu");

      if (isNull(mainMenu)) {
         log("NSApplication.mainMenu returned null.");
         return null;
      }

      // Index 0 of the main menu is the application menu; its submenu holds the items.
      Pointer appMenuItem = msg(mainMenu, "itemAtIndex:", 0);

      if (isNull(appMenuItem)) {
         log("mainMenu itemAtIndex:0 returned null.");
         return null;
      }

      Pointer appMenu = msg(appMenuItem, "submenu");

      if (isNull(appMenu)) {
         log("Application menu submenu returned null.");
         return null;
      }

      return appMenu;
   }

   private static void logMenuState(String label) {
      try {
         Pointer nsApp = msg(cls("NSApplication"), "sharedApplication");

         Pointer mainMenu = isNull(nsApp) ? null : msg(nsApp, "mainMenu");

         // Each lookup is skipped once an earlier one is null, so a missing main menu yields null
         // for the rest and an item count of -1.
         Pointer appMenuItem =
                 isNull(mainMenu) ? null : msg(mainMenu, "itemAtIndex:", 0);

         Pointer appMenu =
                 isNull(appMenuItem) ? null : msg(appMenuItem, "submenu");

         long count =
                 isNull(appMenu) ? -1L : msgLong(appMenu, "numberOfItems");

         log(label
                 + ": nsApp="
                 + pointerToString(nsApp)
                 + ", mainMenu="
                 + pointerToString(mainMenu)
                 + ", appMenuItem="
                 + pointerToString(appMenuItem)
                 + ", appMenu="
                 + pointerToString(appMenu)
                 + ", appMenu item count="
                 + count);
      } catch (Throwable t) {
         log(label
                 + ": failed to log menu state: "
                 + t.getClass().getName()
                 + ": "
                 + t.getMessage());
      }
   }

   /**
    * Any failure in the message send counts as not on the main thread, which makes the mutation
    * paths refuse to insert.
    */
   private static boolean isNSThreadMainThread() {
      try {
         return msgBoolean(cls("NSThread"), "isMainThread");
      } catch (Throwable t) {
         return false;
      }
   }

   private static Pointer cls(String name) {
      return (Pointer) objc("objc_getClass").invoke(
              Pointer.class,
              new Object[]{name}
      );
   }

   private static Pointer sel(String name) {
      return (Pointer) objc("sel_registerName").invoke(
              Pointer.class,
              new Object[]{name}
      );
   }

   private static Pointer nsString(String text) {
      return msg(cls("NSString"), "stringWithUTF8String:", text);
   }

   private static Pointer msg(Pointer receiver,
                              String selector,
                              Object... args) {
      // objc_msgSend takes the receiver and selector before the message's own arguments.
      Object[] fullArgs = new Object[args.length + 2];

      fullArgs[0] = receiver;
      fullArgs[1] = sel(selector);

      System.arraycopy(args, 0, fullArgs, 2, args.length);

      // The return type passed to invoke sets how JNA converts the raw result; msgBoolean and
      // msgLong differ only in that type.
      return (Pointer) objc("objc_msgSend").invoke(
              Pointer.class,
              fullArgs
      );
   }

   private static boolean msgBoolean(Pointer receiver,
                                     String selector,
                                     Object... args) {
      Object[] fullArgs = new Object[args.length + 2];

      fullArgs[0] = receiver;
      fullArgs[1] = sel(selector);

      System.arraycopy(args, 0, fullArgs, 2, args.length);

      return (Boolean) objc("objc_msgSend").invoke(
              Boolean.TYPE,
              fullArgs
      );
   }

   private static long msgLong(Pointer receiver,
                               String selector,
                               Object... args) {
      Object[] fullArgs = new Object[args.length + 2];

      fullArgs[0] = receiver;
      fullArgs[1] = sel(selector);

      System.arraycopy(args, 0, fullArgs, 2, args.length);

      return (Long) objc("objc_msgSend").invoke(
              Long.TYPE,
              fullArgs
      );
   }

   private static Function objc(String name) {
      return NativeLibrary.getInstance("objc").getFunction(name);
   }

   /**
    * Treats both a Java null and a Pointer wrapping address zero as nil.
    */
   private static boolean isNull(Pointer pointer) {
      return pointer == null || Pointer.nativeValue(pointer) == 0L;
   }

   private static String pointerToString(Pointer pointer) {
      if (isNull(pointer)) {
         return "null";
      }

      return "0x" + Long.toHexString(Pointer.nativeValue(pointer));
   }

   private static void log(String message) {
      // Logging is off unless setDiagnosticsEnabled(true) was called.
      if (!diagnosticsEnabled) {
         return;
      }

      System.out.println(
              "[MacApplicationMenuJNA] " + message
      );
   }
}
