package com.jalrilia.ttdesk;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This utility provides timer services, but only one actual
 * timer thread is created for all running timed instances
 * no matter how many projects are actually underway.<p>
 */
final class TimerThread implements Runnable, ChangeListener
{
	// Check for recurring flat rates every hour
	private static final long	FLAT_RATE_CHECK_INTERVAL		= 1000 * 60 * 60;

	/**
	 * This class is used as a container for timer change event information that is returned
	 * to listeners.
	 */
	static class TimerChangeEvent
	{
		/**
		 * Null when no timers are running.
		 */
		private ProjectInfo projInfo;
		private boolean timerStarted;

		TimerChangeEvent(ProjectInfo projInfo, boolean timerStarted)
		{
			this.projInfo = projInfo;
			this.timerStarted = timerStarted;
		}

		ProjectInfo getProjInfo()				{ return projInfo; }
		boolean isTimerStarted()				{ return timerStarted; }
	}

	private static class TimingInfo
	{
		private long timerStartTime	= 0;
		private ProjectInfo projInfo	= null;
		private InstElement todaysInst	= null;
		private int	instStartingDuration	= 0;
	}

	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	private ProjectListPanel projectListPanel;
	private CalendarPanel calendarPanel;
	private Vector timerStateChangeListeners	= new Vector();
	private final ArrayList		runningTimers	= new ArrayList();
	/**
	 * The first flat-rate check comes 30 seconds after construction, then one comes every
	 * FLAT_RATE_CHECK_INTERVAL.
	 */
	private long nextRecurringFlatRateCheckTime	= System.currentTimeMillis() + (30 * 1000);
	private long nextAutoSaveTime;
	private volatile boolean	keepRunning		= true;
	private static TimerThread myInstance;

	TimerThread(TimeTrackerData data, ProjectListPanel panel)
	{
		ttData = data;
		ttProps = ttData.getProperties();
		projectListPanel = panel;
		ttProps.addAutoSaveIntervalChangeListener(this);
		// Holds the most recently constructed instance. Each constructor call starts its own
		// thread.
		myInstance = this;
		(new Thread(this)).start();
	}

	static TimerThread getInstance()							{ return myInstance; }
	void setCalendarPanel(CalendarPanel panel)					{ calendarPanel = panel; }
	boolean isTimerRunning()									{ return runningTimers.size() > 0; }

	/**
	 * Starts timing a project.
	 * Returns false if the project was already being timed.
	 */
	boolean add(ProjectInfo projInfo)
	{
		if (projInfo == null)
		{
			return false;
		}

		synchronized (runningTimers)
		{
			for (int idx = 0; idx < runningTimers.size(); idx++) {
				TimingInfo timingInfo = (TimingInfo)runningTimers.get(idx);
				// Duplicates are found with equals here, while the stop methods match on project
				// id.
				if (projInfo.equals(timingInfo.projInfo))
				{
					return false;
				}
			}

			TimingInfo timingInfo = new TimingInfo();
			timingInfo.projInfo = projInfo;
			timingInfo.todaysInst = projInfo.getTodaysInstanceAndStartBeingTimed();
			// Recording the starting duration means each tick adds the total elapsed seconds to a
			// fixed base, so rounding does not build up from tick to tick.
			timingInfo.instStartingDuration = timingInfo.todaysInst.getDuration();
			timingInfo.timerStartTime = System.currentTimeMillis();
			runningTimers.add(timingInfo);
			notifyListeners(projInfo, true);
			return true;
		}
	}

	/**
	 * The body of this thread.
	 * This thread updates any running timers every second, until they're all stopped.
	 */
	public void run()
	{
		Date today = new Date();
		nextAutoSaveTime = System.currentTimeMillis() + ttProps.autoSaveInterval;

		while (keepRunning)
		{
			try
			{
				long wakeupTime = System.currentTimeMillis();
				// Size is read without the lock only as a quick check. The loop inside the lock
				// reads it again.
				if (runningTimers.size() > 0)
				{
					synchronized (runningTimers)
					{
						for (int idx = 0; idx < runningTimers.size(); idx++) {
							TimingInfo timingInfo = (TimingInfo)runningTimers.get(idx);
							// Derived from wall-clock time, so the total stays right even if ticks
							// are late or skipped.
							int elapsedTimeSecs =(int)((System.currentTimeMillis() - timingInfo.timerStartTime) / 1000);
							int newDuration = timingInfo.instStartingDuration + elapsedTimeSecs;

							// A jump of more than 60 seconds between the computed duration and the
							// last stored one means the loop did not run for a while, for example
							// during sleep. With 3600 stored and a 10-minute gap, newDuration is
							// 4200 and the difference is 600.
							int durationDiff = newDuration - timingInfo.todaysInst.getDuration();
							if (ttProps.autoTimerOffAfterSleep	&&
								durationDiff > 60 /* seconds*/)
							{
								/*
								 * Looks like the computer has just been
								 * woken up from sleep.  Automatically stop the timer
								 * as of the time the computer went to sleep.
								 */
								SwingUtilities.invokeLater(new AutoStopper());
								// Now wait around so we don't keep changing things
								// while AutoStopper does its work and we open a modal dialog.
								try
								{
									// wait() releases the runningTimers lock, so AutoStopper on
									// the event thread can take it. Its notifyAll ends this wait
									// early, and the 10-second limit caps it otherwise. Sleeping
									// here instead would keep the lock held.
									runningTimers.wait(10000L);
								}
								catch (InterruptedException exp)
								{
									// Ignored; the loop carries on
								}
								// Leaves the loop without updating the remaining timers. The
								// calendar refresh below still runs.
								break;
							}
							timingInfo.todaysInst.setDurationFromTimer(newDuration);
							projectListPanel.updateTodayTimeForProject(timingInfo.projInfo, idx == 0);
						}

						if (calendarPanel != null)
						{
							calendarPanel.refreshTodaysTable();
						}
					}
				}

				if (!TimeMgmt.isToday(today))
				{
					// Day has changed
					today = new Date();
					MainFrame.debugOut("TimerThread: day changed, new today=" + today);
					ttData.dayChanged();
				}

				// If it's time, check for new recurring flat rate projects
				if (wakeupTime > nextRecurringFlatRateCheckTime)
				{
					if (ttData.getProjectData().checkForRecurringFlatRates())
					{
						ttData.dataChanged();
					}
					nextRecurringFlatRateCheckTime = System.currentTimeMillis() + FLAT_RATE_CHECK_INTERVAL;
				}

				// Do the auto save if it's time
				if (wakeupTime > nextAutoSaveTime)
				{
					if (ttProps.doAutoSave) ttData.maybeDoAutoSave(false);
					nextAutoSaveTime = System.currentTimeMillis() + ttProps.autoSaveInterval;
				}

				// Keeps a one-second cadence: if the work took 150 ms, this sleeps 850 ms. If the
				// work took longer than a second, there is no sleep.
				long sleepDuration = 1000 - (System.currentTimeMillis() - wakeupTime);
				if (sleepDuration > 0)
				{
					Thread.sleep(sleepDuration);
				}
			}
			catch (Throwable exp)
			{
				// Catching everything keeps the timer thread alive. An exception skips the sleep,
				// so the next pass starts at once.
				MainFrame.debugOut("TimerThread: Exception in run loop: " + exp);
			}
		}
	}

	/**
	 * Returns the number of timers that are running.
	 */
	int numRunning()
	{
		return runningTimers.size();
	}

	/**
	 * Stops the timer for the passed project information object.
	 * Returns true if the timer was running, false if not.
	 */
	boolean stop(ProjectInfo projInfo)
	{
		synchronized (runningTimers)
		{
			for (int idx = 0; idx < runningTimers.size(); idx++)
			{
				TimingInfo timingInfo2Stop = (TimingInfo)runningTimers.get(idx);
				// projInfo must not be null here.
				if (projInfo.getProjectId() == timingInfo2Stop.projInfo.getProjectId())
				{
					projInfo.stopBeingTimed();
					runningTimers.remove(idx);
					ttData.displayChanged(); // so the user sees the stopped project.
					notifyListeners(projInfo, false);
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Stops all running timers.
	 */
	void stopAllTimers()
	{
		synchronized (runningTimers)
		{
			for (int idx = 0; idx < runningTimers.size(); idx++)
			{
				TimingInfo timingInfo2Stop = (TimingInfo)runningTimers.get(idx);
				timingInfo2Stop.projInfo.stopBeingTimed();
			}

			runningTimers.clear();
			ttData.displayChanged(); // so the user sees the stopped project.
			notifyListeners(null, false);
		}
	}

	/**
	 * Stops the first (oldest) timer and returns the project that the timer is related to.
	 *
	 * @return the project instance that was stopped, null if no timers are running.
	 */
	ProjectInfo stopFirstTimer()
	{
		synchronized (runningTimers)
		{
			if (runningTimers.isEmpty())
			{
				// No timers are running
				return null;
			}
			TimingInfo timingInfo = (TimingInfo)runningTimers.remove(0);

			timingInfo.projInfo.stopBeingTimed();
			ttData.displayChanged(); // so the user sees the stopped project.
			notifyListeners(timingInfo.projInfo, false);
			return timingInfo.projInfo;
		}
	}

	/**
	 * Adds an entity that listens for changes to this timer.
	 */
	void addChangeListener(ChangeListener listener)
	{
		timerStateChangeListeners.addElement(listener);
	}

	/**
	 * Notifies all change listeners that something has changed.
	 * @param projInfo the project whose timer changed, null if no timers are running.
	 * @param wasStarted true if this timer was just started
	 */
	private void notifyListeners(ProjectInfo projInfo, boolean wasStarted)
	{
		// Runs after the list has changed, so when the last timer stops, listeners get a null
		// project even if one was passed in.
		if (numRunning() == 0)
		{
			projInfo = null;
		}

		ChangeEvent cevt = new ChangeEvent(new TimerChangeEvent(projInfo, wasStarted));
		for (Enumeration e = timerStateChangeListeners.elements(); e.hasMoreElements(); )
		{
			ChangeListener listener = (ChangeListener)e.nextElement();
			listener.stateChanged(cevt);
		}
	}

	/**
	 * Implementation of ChangeListener interface.
	 * Called when the auto save interval changes.
	 */
	public void stateChanged(ChangeEvent evt)
	{
		// A changed interval restarts the countdown from now.
		nextAutoSaveTime = System.currentTimeMillis() + ttProps.autoSaveInterval;
		MainFrame.debugOut("TimerThread.stateChanged, new interval=" + (ttProps.autoSaveInterval / 1000) +
						   ", next time=" + new Date(nextAutoSaveTime));
	}

	/**
	 * Closes down machinery associated with this object.
	 */
	void stopMe()					{ keepRunning = false; }

	private static class MessageShower implements Runnable
	{
		private String msg;
		private String title;

		MessageShower(String msg, String title)
		{
			this.msg = msg;
			this.title = title;
		}

		public void run()
		{
			try
			{
				MainFrame.showMessage(msg, title);
			}
			catch (Throwable exp)
			{
				InerTrak.logMajorError(exp, "TTh.AS2", this);
			}
		}
	}

	// This class runs in the event thread
	private class AutoStopper implements Runnable
	{
		public void run()
		{
			String msg = "It appears that this computer has just awoken from sleep. \n";
			String title = null;
			synchronized (runningTimers)
			{
				try
				{
					if (runningTimers.size() == 0)
					{
						// Nothing left to stop.
						return;
					}
					else if (runningTimers.size() == 1)
					{
						TimingInfo timingInfo = (TimingInfo)runningTimers.get(0);
						msg += "The timer for project \"" + timingInfo.projInfo.getProjectName() +
							   "\" has been stopped, \n";
						title = "Timer Stopped";
					}
					else
					{
						msg += "All the timers have been stopped \n";
						title = "Timers Stopped";
					}
					msg += "as of the time the computer went to sleep.";

					// Java monitors are reentrant, so calls on this thread that lock runningTimers
					// again do not block.
					projectListPanel.stopAllTimers(true);
				}
				catch (Exception exp)
				{
					InerTrak.logMajorError(exp, "TTh.AS", TimerThread.this);
				}
				finally
				{
					// Runs on every path, including the early return, so the timer thread waiting
					// in run() always wakes.
					runningTimers.notifyAll();
				}
			}
			
			if (InerTrak.IS_MAC && InerTrak.getMainFrame().windowState == 4)
			{
				// On the Mac, show no dialog while the main window is iconified
				MainFrame.debugOut("Window is iconified, show no dialog");
			}
			else
			{
				// Queued as a separate event, so the dialog opens only after the lock has been
				// released.
				SwingUtilities.invokeLater(new MessageShower(msg, title));
			}
		}
	}
}
