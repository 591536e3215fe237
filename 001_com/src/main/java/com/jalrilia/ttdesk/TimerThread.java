/*
 * Runs a background loop on its own thread, started by the constructor. Once per second it
 * advances every running project timer and refreshes the tracker rows and calendar totals, and it
 * also triggers day-change refreshes, hourly view refreshes and auto-saves. The list of running
 * timers is shared between this loop and the start and stop methods, and each of those methods
 * changes the list only while holding the list's monitor. Every start or stop notifies the
 * registered ChangeListeners with a TimerChange payload. The class also listens for auto-save
 * setting changes and reschedules the next save; getInstance returns the last instance
 * constructed.
 */
package com.jalrilia.ttdesk;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TimerThread
        implements Runnable, ChangeListener
{
   private static final long AUTO_TIMER_OFF_MS = 60 * 60 * 1000;

   private ProjectCollection store;
   private TimeTrackerProperties properties;
   private ProjectListPanel tracker;
   private CalendarPanel persistor;

   private Vector changeListeners = new Vector();

   /**
    * Holds TimerEntry objects; its monitor also carries the wait and notify handshake between run
    * and SleepCheckTask.
    */
   private final ArrayList timers = new ArrayList();

   /**
    * The first hourly check comes 30 seconds after construction, and later ones come every hour.
    */
   private long nextHourlyCheck = System.currentTimeMillis() + 30 * 1000;
   private long nextAutoSave;

   /**
    * volatile so that a stop() call from another thread is seen by the loop.
    */
   private volatile boolean running = true;

   private static TimerThread instance;

   /**
    * Payload of each ChangeEvent; timer is null after stopAll, or when a stop leaves no timers
    * running.
    */
   static class TimerChange {
      private Project timer;
      private boolean started;

      TimerChange(Project timer, boolean started) {
         this.timer = timer;
         this.started = started;
      }

      Project getTimer() {
         return this.timer;
      }

      boolean isStarted() {
         return this.started;
      }
   }

   /**
    * startTime and baseSeconds let run recompute elapsed time from the clock instead of counting
    * loop passes.
    */
   private static class TimerEntry {
      private long startTime = 0;
      private Project timer = null;
      private TimerInstance instance = null;
      private int baseSeconds = 0;

      TimerEntry() { }
   }

   private static class MessageDialogTask implements Runnable {
      private String message, title;

      MessageDialogTask(String message, String title) {
         this.message = message;
         this.title = title;
      }

      public void run() {
         try {
            MainFrame.showInfo(this.message, this.title);
         } catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "TTh.AS2", this);
         }
      }
   }

   /**
    * Scheduled on the Swing event thread. It stops all timers through the tracker while holding
    * the list's monitor, then shows the dialog only after the monitor is released.
    */
   private class SleepCheckTask implements Runnable {
      public void run() {
         String message = "It appears that this computer has just awoken from sleep. \n";
         String title = null;
         synchronized (timers) {
            try {
               if (timers.size() == 0) {
                  return;
               }
               else if (timers.size() == 1) {
                  TimerEntry te = (TimerEntry) timers.get(0);
                  message += "The timer for project \"" + te.timer.getName() + "\" has been stopped, \n";
                  title = "Timer Stopped";
               }
               else {
                  message += "All the timers have been stopped \n";
                  title = "Timers Stopped";
               }
               message += "as of the time the computer went to sleep.";
               tracker.stopAllTimers(true);
            } catch (Exception e) {
               InerTrak.reportErrorWithState(e, "TTh.AS", TimerThread.this);
            } finally {
               // Wakes the loop waiting in run even after an early return or an exception, so the
               // loop does not sit out the full 10-second wait.
               timers.notifyAll();
            }
         }
         // On macOS with windowState 4 the message is only logged and no dialog is shown.
         if (InerTrak.onMacOs && InerTrak.getMainFrame().windowState == 4) {
            MainFrame.debugLog("Window is iconified, show no dialog");
         }
         else {
            SwingUtilities.invokeLater(new MessageDialogTask(message, title));
         }
      }
   }

   /**
    * Registers for auto-save changes, publishes itself as the instance and starts the loop, so run
    * may begin before setPersistor is called.
    */
   TimerThread(final ProjectCollection store, ProjectListPanel tracker) {
      this.store = store;
      this.properties = this.store.getProperties();
      this.tracker = tracker;
      this.properties.addAutoSaveListener(this);
      this.instance = this;      // singleton
      new Thread(this).start();
   }

   static TimerThread getInstance() {
      return instance;
   }

   void setPersistor(CalendarPanel persistor) {
      this.persistor = persistor;
   }

   boolean hasActiveTimers() {
      return (timers.size() > 0);
   }

   /**
    * Returns false for null or for a project already being timed (per isSameProject). Otherwise
    * the instance's existing duration becomes baseSeconds; e.g. 300 s already recorded plus 12.4 s
    * of wall time gives 312 on a later pass.
    */
   boolean startTimer(Project timer) {
      if (timer == null) {
         return false;
      }
      synchronized (timers) {
         for (int i = 0; i < timers.size(); i++) {
            TimerEntry te = (TimerEntry) timers.get(i);
            if (timer.isSameProject(te.timer)) {
               return false;
            }
         }
         // can't start timer twice!
         TimerEntry te = new TimerEntry();
         te.timer = timer;
         te.instance = timer.startTimer();
         te.baseSeconds = te.instance.getDuration();
         te.startTime = System.currentTimeMillis();
         timers.add(te);
         fireChange(timer, true);
         return true;
      }
   }

   public void run() {
      // Remembers the date last seen so that the loop can detect a change of day.
      Date today = new Date();
      this.nextAutoSave = System.currentTimeMillis() + this.properties.autoSaveInterval;
      while (this.running) {
         try {
            long startTime = System.currentTimeMillis();
            if (timers.size() > 0) {
               synchronized (timers) {
                  for (int i = 0; i < timers.size(); i++) {
                     TimerEntry te = (TimerEntry) timers.get(i);
                     // Integer division truncates to whole seconds.
                     int nowSeconds = (int) ((System.currentTimeMillis() - te.startTime) / 1000);
                     int currentSeconds = te.baseSeconds + nowSeconds;
                     // Each pass stores currentSeconds into the instance and then sleeps about a
                     // second, so this gap is normally small. A gap over 60 means the loop was
                     // held up for more than a minute; e.g. 312 stored and 500 computed gives 188.
                     int levelChanged = currentSeconds - te.instance.getDuration();
                     if (this.properties.autoTimerOffAfterSleep && levelChanged > 60) {
                        // the computer was probably asleep: let the UI stop the timers
                        // and wait until it has done so
                        SwingUtilities.invokeLater(new SleepCheckTask());
                        try {
                           // wait releases the monitor so that SleepCheckTask can take it on the
                           // event thread. break then ends this pass over the timers, and the next
                           // pass sees whatever the task left in the list.
                           timers.wait(10000);
                        } catch (InterruptedException ignore) { }
                        break;
                     }
                     te.instance.setSecondsAndMark(currentSeconds);
                     // Only the first entry's refresh passes true.
                     tracker.refreshRow(te.timer, (i == 0));
                  }
                  if (this.persistor != null) {
                     this.persistor.refreshTotals();
                  }
               }
            }

            if (!DateTimeUtil.isToday(today)) {
               today = new Date();
               MainFrame.debugLog("TimerThread: day changed, new today=" + today);
               store.refreshNow();
            }

            // Compared against this pass's start time; the next check is scheduled one hour from
            // now.
            if (startTime > nextHourlyCheck) {
               if (store.getProjectData().needsRefresh()) {
                  store.refreshView();
               }
               this.nextHourlyCheck = System.currentTimeMillis() + 3600 * 1000;
            }
            // autoSaveInterval is added to currentTimeMillis, so it is in milliseconds.
            if (startTime > nextAutoSave) {
               store.saveData(false);
               this.nextAutoSave = System.currentTimeMillis() + this.properties.autoSaveInterval;
            }

            long elapsedTime = System.currentTimeMillis() - startTime;

            // Sleeps only for the rest of the one-second cycle; if the work took a second or more,
            // the next pass starts at once.
            if (1000 - elapsedTime > 0) {
               Thread.sleep(1000 - elapsedTime);
            }
         } catch (Throwable t) {
            MainFrame.debugLog("TimerThread: Exception in run loop: " + t);
         }
      }
   }

   int getTimerCount() {
      return timers.size();
   }

   /**
    * Matches on getProjectId, whereas startTimer uses isSameProject. Only the first match is
    * stopped; the method returns false when the project is not being timed.
    */
   boolean stopTimer(Project timer) {
      synchronized (timers) {
         for (int i = 0; i < timers.size(); i++) {
            TimerEntry te = (TimerEntry) timers.get(i);
            if (timer.getProjectId() == te.timer.getProjectId()) {
               timer.stopTimer();
               timers.remove(i);
               this.store.refreshPending();
               fireChange(timer, false);
               return true;
            }
         }
         return false;
      }
   }

   /**
    * Stops every timer, empties the list and then notifies with a null timer.
    */
   void stopAll() {
      synchronized (timers) {
         for (int i = 0; i < timers.size(); i++) {
            TimerEntry te = (TimerEntry) timers.get(i);
            te.timer.stopTimer();
         }
         timers.clear();
         this.store.refreshPending();
         fireChange(null, false);
      }
   }

   /**
    * Removes the entry started earliest, since entries are appended in start order.
    */
   Project removeFirstTimer() {
      synchronized (timers) {
         if (timers.isEmpty()) {
            return null;
         }
         TimerEntry te = (TimerEntry) timers.remove(0);
         if (te == null) {
            return null;
         }
         te.timer.stopTimer();
         this.store.refreshPending();
         fireChange(te.timer, false);
         return te.timer;
      }
   }

   void addChangeListener(ChangeListener listener) {
      changeListeners.addElement(listener);
   }

   /**
    * Called while the caller holds the timers monitor, so listeners run under it on the caller's
    * thread. When the list is empty, the payload's timer is null; e.g. stopping the only running
    * timer sends TimerChange(null, false).
    */
   private void fireChange(Project timer, boolean started) {
      if (getTimerCount() == 0) {
         timer = null;
      }
      ChangeEvent ce = new ChangeEvent(new TimerChange(timer, started));
      for (Enumeration e = changeListeners.elements(); e.hasMoreElements();) {
         ChangeListener cl = (ChangeListener) e.nextElement();
         cl.stateChanged(ce);
      }
   }

   public void stateChanged(ChangeEvent ce) {     // implements ChangeListener
      // Any change event from the properties pushes the next auto-save a full interval from now.
      this.nextAutoSave = System.currentTimeMillis() + this.properties.autoSaveInterval;
      MainFrame.debugLog("TimerThread.stateChanged, new interval=" + (this.properties.autoSaveInterval / 1000)
                         + ", next time=" + new Date(this.nextAutoSave));
   }

   /**
    * The loop ends after its current pass; the thread is not interrupted, so this can take up to
    * about a second.
    */
   void stop() {
      this.running = false;
   }
}
