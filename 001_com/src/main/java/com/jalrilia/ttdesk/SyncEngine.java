/*
 * Reconciles the local clients, projects, day entries and expenses with the records an iPhone sync
 * task streams in, and sends each side the changes it needs. The process methods read flat string
 * tokens from one shared Iterator and match each record to a local object: first by its mapped
 * iPhone id, then by name, then among local deletions. They merge fields one at a time through
 * MergeComparator, asking the user through a dialog when it returns 2. Local edits are applied at
 * once, while iPhone edits are collected and sent only after the whole list has been read.
 * processIphoneProjects hands the same iterator to processIphoneDates and, at sync level 3 or
 * more, to processIphoneExpenses, so the token layouts must line up exactly. The matching passes
 * flag every matched client and project, and the push methods read those flags to decide what to
 * create or delete on the iPhone, so the processing calls have to run first.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Merges clients, projects, dates and expenses between the local data
 * and the iPhone.
 */
public class SyncEngine {
	/**
	 * Local client id used by findOrLinkProject when the iPhone client id maps to no local client,
	 * so the name search runs with -1 instead of a real client id.
	 */
	private static final int NONE = -1;

	private ProjectCollection workspace = null;
	/**
	 * Static, yet set per instance: each constructor call overwrites it, and the static describe
	 * methods read it, so an engine must be constructed before those are called.
	 */
	private static TimeTrackerProperties settings = null;
	private ClientRegistry clients;
	private ProjectList projects;
	/**
	 * Set once the user ticks apply-to-all in a ConflictDialog, and nothing in this class clears
	 * it. From then on, askResolveConflict and askResolveNumericConflict return
	 * cachedConflictChoice without asking, for the rest of this engine's use.
	 */
	private boolean conflictCached = false;
	private int cachedConflictChoice;
	/**
	 * Controls the token layout and the extra work. At 2 or more, each project record carries an
	 * end date token. At 3 or more, an expense list follows each project's date list, and local
	 * expenses are pushed.
	 */
	private int syncLevel;

	/**
	 * Pending iPhone update for one client. Its fields start with the iPhone's own values and are
	 * overwritten only where the local value wins, so an update always resends both name and rate.
	 * changed is set once any field takes the local value, and only then is the update queued.
	 */
	private static class ClientUpdate {
		boolean changed = false;
		String name;
		int rate;

		ClientUpdate(String name, int rate) {
			this.name = name;
			this.rate = rate;
		}
	}

	/**
	 * Same pattern for a project: name, end date, rate and iPhone client id start as received and
	 * are replaced by local values where the local side wins. The end date is sent back as an ISO
	 * string.
	 */
	private static class ProjectUpdate {
		boolean changed = false;
		String name;
		Date endDate;
		int rate;
		int clientId;

		ProjectUpdate(String name, Date endDate, int rate, int clientId) {
			this.name = name;
			this.endDate = endDate;
			this.rate = rate;
			this.clientId = clientId;
		}
	}
	
	/**
	 * Built with the project's iPhone id and the raw iPhone date string as key, so the update
	 * addresses the very record it came from. Time, billed and note may be replaced by local
	 * values; the archived flag is always sent back as received.
	 */
	private static class DateUpdate {
		boolean changed = false;
		int index;		// project index
		String key;		// iPhone date key
		int time;		// time spent
		boolean billed;
		boolean flag;	// archived
		String note;
		
		DateUpdate(int index, String key, int time, boolean billed, boolean flag, String note) {
			this.index = index;
			this.key = key;
			this.time = time;
			this.billed = billed;
			this.flag = flag;
			this.note = note;
		}
		
	}
	
	/**
	 * Expense counterpart, keyed by the project's iPhone id and the expense's iPhone id. Name,
	 * amount, billed and note may take local values, while the date and archived flag always go
	 * back as received.
	 */
	private static class ExpenseUpdate {
		boolean changed = false;
		int index;
		int id;
		Date date;
		String name;
		int amount;
		boolean billed;
		boolean flag;	// archived
		String note;
		
		ExpenseUpdate(int index, int id, Date date, String name, int amount, boolean billed, boolean flag, String note) {
			this.index = index;
			this.id = id;
			this.date = date;
			this.name = name;
			this.amount = amount;
			this.billed = billed;
			this.flag = flag;
			this.note = note;
		}
		
	}

	/**
	 * First lookup tier: matches only through the iPhone id mapped under this namespace; callers
	 * treat null as no mapping.
	 */
	private Client findClient(String namespace, int id) {
		return clients.findClientByKey(namespace, id);
	}

	/**
	 * Searches by name and maps the iPhone id if a match is found.
	 */
	private Client linkClientByName(String namespace, int id, String name) {
		// look this client up by name
		Client c = clients.findClientByName(name, true);
		// On a name hit the iPhone id is mapped onto the client, so later findClient calls with
		// the same id find it directly.
		if (c != null) {
			// found it, so map this name match
			c.mapName(namespace, id);
		}
		return c;
	}

	/**
	 * Third lookup tier: searches clients already deleted locally by iPhone id and name, so an
	 * iPhone record for one of them is not created again.
	 */
	private Client lookupClient(final String namespace, final int id, final String name) {
		return clients.findDeletedClient(namespace, id, name);
	}

	/**
	 * Clears the deleted-client list, then passes ChangeFlags.ALL to setId on every client in the
	 * registry.
	 */
	void resetClientSyncState() {
		clients.clearDeleted();
		Client[] cl = clients.getClientArray();
		for (int i = 0; i < cl.length; i++) {
			cl[i].setId(ChangeFlags.ALL);
		}
	}
	
	private Project findProject(String namespace, int id) {
		return projects.findByNameKey(namespace, id);
	}

	/**
	 * Name-based fallback for projects. The iPhone client id is turned into a local client id
	 * (NONE, -1, if unmapped) and the project is sought by name under that client. A hit is
	 * registered under the iPhone id, so later findProject calls succeed.
	 */
	private Project findOrLinkProject(String namespace, int id, String projectName, int cid) {
		int clientlocalId = NONE;
		Client c = findClient(namespace, cid);
		if (c != null)
			clientlocalId = c.getId();
		Project tp = projects.findByName(projectName, clientlocalId);
		if (tp != null) {
			tp.registerId(namespace, id);
		}
		return tp;
	}

	/**
	 * Searches the locally deleted projects, so a deleted project is neither merged nor created
	 * again from iPhone data.
	 */
	private Project lookupProject(String namespace, int id, String projectName, int cid) {
		return projects.findDeletedProject(namespace, id, projectName, cid);
	}

	/**
	 * Find day entry for this project name/key with the specified date
	 */
	private DayEntry findDayEntry(String namespace, int id, Date date) {
		// Only the project's deleted tasks are searched. processIphoneDates calls this after
		// findTask missed, and a hit means the day was deleted locally and must not be merged or
		// recreated.
		Project tp = projects.findByNameKey(namespace, id);
		if (tp == null)	return null;
		return tp.findDeletedTask(date);
	}

	/**
	 * Called after the regular expense lookup missed; a non-null result makes
	 * processIphoneExpenses skip both merging and creating that expense.
	 */
	private Expense findExpense(String namespace, int id, int expenseId) {
		Project tp = projects.findByNameKey(namespace, id);
		if (tp == null)	return null;
		return tp.getEntry(expenseId);
	}

	/**
	 * Refreshes the deleted-project list, then passes ChangeFlags.ALL to
	 * setupOwnerEditorPlaceholder on every project, walking them by index.
	 */
	void resetProjectSyncState() {
		projects.refreshDeleted();
		for (int i = 0; i < projects.size(); i++) {
			projects.getProject(i).setupOwnerEditorPlaceholder(ChangeFlags.ALL);
		}
	}

	/**
	 * Lenient parse of iPhone tokens: "42" gives 42, while "abc" or null give 0, because
	 * Integer.parseInt throws NumberFormatException for both.
	 */
	private int parseIntOrZero(String s) {
		int value = 0;
		try {
			value = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// use 0
		}
		return value;
	}

	/**
	 * Always shows the dialog: it neither reads nor sets the apply-to-all cache. In its only
	 * caller the last argument carries the combined time, which the user can pick as choice 2.
	 */
	private int askResolveStringConflict(String name, String num, String value, String client, String server) {
		return new StringConflictDialog(settings, MainFrame.getFrame(), "Sync conflict",
			name, num, value, client, server).showAndGetChoice();
	}

	/**
	 * Callers read -1 as keep local, 1 as take the iPhone value, and anything else as abort.
	 * Values are shown as plain integers, so a rate of 7500 appears as "7500" rather than as
	 * formatted currency.
	 */
	private int askResolveNumericConflict(String name, String num, int client, int server) {
		if (conflictCached) {
			return cachedConflictChoice;
		} else {
			ConflictDialog dlg = new ConflictDialog(settings, MainFrame.getFrame(), "Sync conflict",
				name, num, String.valueOf(client), String.valueOf(server));
			int userChoice = dlg.showAndGetChoice();
			if (dlg.isApplyToAll()) {
				conflictCached = true;
				cachedConflictChoice = userChoice;
			}
			return userChoice;
		}
	}

	/**
	 * Same flow for string values. It shares conflictCached with the numeric variant, so one
	 * apply-to-all answer covers both kinds of conflict.
	 */
	private int askResolveConflict(String name, String num, String client, String server) {
		if (conflictCached) {
			return cachedConflictChoice;
		} else {
			ConflictDialog dlg = new ConflictDialog(settings, MainFrame.getFrame(), "Sync conflict",
				name, num, client, server);
			int userChoice = dlg.showAndGetChoice();
			if (dlg.isApplyToAll()) {
				conflictCached = true;
				cachedConflictChoice = userChoice;
			}
			return userChoice;
		}
	}

	/**
	 * Builds the label used in log and dialog text. For example, with monikers Project and Client,
	 * name Site and client label Acme, it gives Project "Site" (Client "Acme").
	 */
	static String describeProjectNamed(String name, Project tp) {
		return settings.projMoniker +" \""+ name +"\" ("+ settings.clntMoniker +" \""+ tp.getTypeLabel() +"\")";
	}

	static String describeProject(Project tp) {
		return describeProjectNamed(tp.getName(), tp);
	}

	/**
	 * With updateServer true, the first name is the iPhone's old value and the second is the local
	 * name being sent. Otherwise it names the local client before the client takes the iPhone
	 * name.
	 */
	private void logClientNameUpdate(IphoneSyncTask task, String local, Client c, boolean updateServer) {
		if (updateServer)
			// show the old iPhone value first
			task.logMessage("Updating iPhone "+ settings.clntMoniker +" \""+ local +"\", setting name to "+ c.getName());
		else
			task.logMessage("Updating local "+ settings.clntMoniker +" \""+ c.getName() +"\", setting name to "+ local);
	}

	private void logProjectNameUpdate(IphoneSyncTask task, String local, Project tp, boolean updateServer) {
		if (updateServer)
			// show the old iPhone value first
			task.logMessage("Updating iPhone "+ describeProjectNamed(local, tp) +", setting name to "+ tp.getName());
		else
			task.logMessage("Updating local "+ describeProject(tp) +", setting name to "+ local);
	}

	/**
	 * Rate helpers format integer amounts as currency. The iPhone variant reads the value from the
	 * local object. The local variant is given the incoming amount, because it is logged before
	 * setType changes the client.
	 */
	private void logClientRateUpdate(IphoneSyncTask task, Client c) {
		task.logMessage("Updating iPhone "+ settings.clntMoniker +" \""+ c.getName() +"\","+
			" setting hourly rate to "+ DateTimeUtil.formatCurrency(c.getType()));
	}

	private void logLocalClientRateUpdate(IphoneSyncTask task, Client c, int amount) {
		task.logMessage("Updating local "+ settings.clntMoniker +" \""+ c.getName() +"\","+
			" setting hourly rate to "+ DateTimeUtil.formatCurrency(amount));
	}

	private void logProjectRateUpdate(IphoneSyncTask task, Project tp) {
		task.logMessage("Updating iPhone "+ describeProject(tp) +","+
			" setting hourly rate to "+ DateTimeUtil.formatCurrency(tp.getProgress()));
	}

	private void logLocalProjectRateUpdate(IphoneSyncTask task, Project tp, int amount) {
		task.logMessage("Updating local "+ describeProject(tp) +","+
			" setting hourly rate to "+ DateTimeUtil.formatCurrency(amount));
	}

	private void logProjectEndDateUpdate(IphoneSyncTask task, Project tp) {
		task.logMessage("Updating iPhone "+ describeProject(tp) +","+
			" setting end date to "+ DateTimeUtil.formatDateWithDay(tp.getEndDate()));
	}

	private void logLocalProjectEndDate(IphoneSyncTask task, Project tp, Date date) {
		task.logMessage("Updating local "+ describeProject(tp) +","+
			" setting end date to "+ DateTimeUtil.formatDateWithDay(date));
	}

	private void logProjectClientUpdate(IphoneSyncTask task, Project tp) {
		task.logMessage("Updating iPhone "+ settings.projMoniker +" \""+ tp.getName() +"\", setting client to "+ tp.getTypeLabel());
	}

	private void logLocalProjectClientUpdate(IphoneSyncTask task, Project tp, String name) {
		task.logMessage("Updating local "+ settings.projMoniker +" \""+ tp.getName() +"\", setting client to "+ name);
	}

	/**
	 * Format a time value for display in log messages and conflict dialogs.
	 */
	private String formatTime(int time) {
		return DateTimeUtil.formatDurationFull(time, true, false, true);
	}

	/**
	 * The local variant below is passed the incoming seconds, because it is logged before
	 * setSecondsQuiet changes the entry.
	 */
	private void logIphoneDateTimeUpdate(IphoneSyncTask task, Project tp, DayEntry entry) {
		task.logMessage("Updating iPhone date "+ entry.getDateString() +" for "+ describeProject(tp) +","+
			" setting time to "+ entry.getFormattedDuration());
	}

	private void logLocalDateTimeUpdate(IphoneSyncTask task, Project tp, DayEntry entry, int time) {
		task.logMessage("Updating local date "+ entry.getDateString() +" for "+ describeProject(tp) +","+
			" setting time to "+ formatTime(time));
	}

	private void logIphoneDateBilledUpdate(IphoneSyncTask task, Project tp, DayEntry entry) {
		task.logMessage("Updating iPhone date "+ entry.getDateString() +" for "+ describeProject(tp) +","+
				" setting billed to "+ settings.getYesNo(entry.isBilled()));
	}

	private void logIphoneExpenseBilledUpdate(IphoneSyncTask task, Project tp, Expense e) {
		task.logMessage("Updating iPhone expense \""+ e.getLabel() +"\" for "+ describeProject(tp) +","+
			" setting billed to "+ settings.getYesNo(e.isBilled()));
	}

	private void logLocalDateBilledUpdate(IphoneSyncTask task, Project tp, DayEntry entry, boolean billed) {
		task.logMessage("Updating local date "+ entry.getDateString() +" for "+ describeProject(tp) +","+
			" setting billed to "+ settings.getYesNo(billed));
	}

	private void logLocalExpenseBilledUpdate(IphoneSyncTask task, Project tp, Expense e, boolean billed) {
		task.logMessage("Updating local expense \""+ e.getLabel() +"\" for "+ describeProject(tp) +","+
			" setting billed to "+ settings.getYesNo(billed));
	}

	private void logIphoneDateNoteUpdate(IphoneSyncTask task, Project tp, DayEntry entry) {
		task.logMessage("Updating iPhone date "+ entry.getDateString() +" for "+ describeProject(tp) +","+
			" setting note to \""+ entry.getNotesText(true) +"\"");
	}

	private void logIphoneExpenseNoteUpdate(IphoneSyncTask task, Project tp, Expense entry) {
		task.logMessage("Updating iPhone expense \""+ entry.getLabel() +"\" for "+ describeProject(tp) +","+
			" setting note to \""+ entry.getNotesText(true) +"\"");
	}

	private void logLocalDateNoteUpdate(IphoneSyncTask task, Project tp, DayEntry entry, String note) {
		task.logMessage("Updating local date "+ entry.getDateString() +" for "+ describeProject(tp) +","+
			" setting note to \""+ note +"\"");
	}

	private void logLocalExpenseNoteUpdate(IphoneSyncTask task, Project tp, Expense entry, String note) {
		task.logMessage("Updating local expense \""+ entry.getLabel() +"\" for "+ describeProject(tp) +","+
			" setting note to \""+ note +"\"");
	}

	/**
	 * Logged before anything changes: name is the iPhone's old description and getLabel is the
	 * local one being sent.
	 */
	private void logIphoneExpenseNameUpdate(IphoneSyncTask task, Project tp, String name, Expense e) {
		task.logMessage("Updating iPhone expense \""+ name +"\" for "+ describeProject(tp) +","+
			" changing name to \""+ e.getLabel() +"\"");
	}

	private void logLocalExpenseNameUpdate(IphoneSyncTask task, Project tp, Expense e, String name) {
		task.logMessage("Updating local expense \""+ e.getLabel() +"\" for "+ describeProject(tp) +","+
			" changing name to \""+ name +"\"");
	}

	private void logIphoneExpenseAmountUpdate(IphoneSyncTask task, Project tp, Expense e) {
		task.logMessage("Updating iPhone expense \""+ e.getLabel() +"\" for "+ describeProject(tp) +","+
			" changing amount to \""+ e.format(true) +"\"");
	}

	private void logLocalExpenseAmountUpdate(IphoneSyncTask task, Project tp, Expense e, int newAmount) {
		task.logMessage("Updating local expense \""+ e.getLabel() +"\" for "+ describeProject(tp) +","+
				" changing amount to \""+ DateTimeUtil.formatMoney(newAmount, true) +"\"");
	}

	/**
	 * Takes the settings and both stores from the workspace. Writing settings into the static
	 * field replaces whatever an earlier engine left there.
	 */
	SyncEngine(ProjectCollection workspace, int syncLevel) {
		this.workspace = workspace;
		settings = this.workspace.getProperties();
		this.clients = this.workspace.clientStore;
		this.projects = this.workspace.projectStore;
		this.syncLevel = syncLevel;
	}

	/**
	 * Find the records belonging to the client(s) that were deleted on iPhone
	 */
	void processDeletedClients(IphoneSyncTask task, Iterator it, String namespace) {
		// Tokens come in pairs of iPhone client id and name; an odd count makes the second next()
		// run past the end. A match by mapped id or by name removes the local client and confirms
		// the delete to the iPhone. A match among local deletions only marks that record. A pair
		// that matches nothing sends no confirmation.
		while (it.hasNext()) {
			String sCid = (String) it.next();
			String clientName = (String) it.next();
			task.debugLog("iPhone deleted Client="+ sCid +","+ clientName);
			int cid = parseIntOrZero(sCid);
			Client tc = findClient(namespace, cid);
			if (tc != null) {
				task.logMessage("Deleting local "+ settings.clntMoniker +" \""+ tc.getName() +"\"");
				clients.removeClient(tc.getId());
				task.deleteIphoneById(cid);
			} else {
				// match by name
				tc = linkClientByName(namespace, cid, clientName);
				if (tc != null) {
					task.logMessage("Deleting local "+ settings.clntMoniker +" \""+ tc.getName() +"\"");
					clients.removeClient(tc.getId());
					task.deleteIphoneById(cid);
				} else {
					int hid = cid;	// look up among the deleted clients
					tc = lookupClient(namespace, hid, clientName);
					if (tc != null) {
						clients.markDeleted(tc.getId());	// mark record as deleted
						task.deleteIphoneById(cid);
					}
				}
			}
		}
	}

	void processDeletedProjects(IphoneSyncTask task, Iterator it, String namespace) {
		// Each record is three tokens: project iPhone id, client iPhone id and name. A match by
		// id, or by name within the mapped client, is removed locally. A match among local
		// deletions is purged from that list.
		while (it.hasNext()) {
			String sTid = (String) it.next();
			String sCid = (String) it.next();
			String projectName = (String) it.next();

			int tid = parseIntOrZero(sTid);
			int cid = parseIntOrZero(sCid);
			task.debugLog("iPhone deleted Project="+ tid +","+ projectName);

			Project tp = findProject(namespace, tid);
			if (tp == null)
				tp = findOrLinkProject(namespace, tid, projectName, cid);
			if (tp != null) {
				// A completed project is kept when archiving of completed projects is on; only a
				// warning is logged.
				if (tp.isEnded() && settings.iphoneArchiveDones) {
					task.logWarning("Skipping delete of local "+ describeProject(tp) +
						" because it is marked as \"Completed\" and \"Archive Completed Projects\" is set");
				} else {
					task.logMessage("Deleting local "+ describeProject(tp));
					projects.removeById(tp.getProjectId());
				}
			} else {
				tp = lookupProject(namespace, tid, projectName, cid);
				if (tp != null) {
					// found among the deleted projects
					projects.removeDeleted(tp.getProjectId());
				}
			}
			// Sent for every record, whichever branch ran, including when nothing matched and when
			// the local delete was skipped.
			task.deleteProjectById(tid);
		}
	}

	/**
	 * Process info sent from iPhone for client names and hourly rates
	 * 2 iPhone fields that define a client record: Name and Hourly Rate
	 */
	boolean processIphoneClients(IphoneSyncTask task, Iterator it, String namespace) {
		// Keyed by iPhone client id, so a second record with the same id replaces the earlier
		// pending update. Hashtable keeps no order, so updates are not sent in arrival order.
		Hashtable updates = new Hashtable();
		clients.resetStates();
		// Each client record is four tokens: iPhone id, name, hourly rate and change mask. Mask
		// bit 0x01 means the iPhone changed the name and 0x10 the rate; for example, mask "17"
		// (0x11) marks both. The local side is checked with the same values, 1 and 16, through
		// checkAttribute.
		while (it.hasNext()) {
			String sCid = (String) it.next();
			String iphoneName = (String) it.next();
			String sRate = (String) it.next();
			String sMask = (String) it.next();
			task.debugLog("iPhone client="+ sCid +","+ iphoneName);

			int cid = parseIntOrZero(sCid);
			int hrRate = parseIntOrZero(sRate);
			int changeMask = parseIntOrZero(sMask);
			ClientUpdate update = new ClientUpdate(iphoneName, hrRate);

			// Search for client record using iPhone ID
			Client tc = findClient(namespace, cid);
			if (tc != null) {
				// found that client so sync up the client name and hourly rate
				int result;
				// compare the client name
				// result: -1 keep the local value, 1 take the iPhone value, 2 ask the user
				result = MergeComparator.compareValues(tc.getName(), iphoneName,
					tc.checkAttribute(1, ViewOption.EIGHT), (changeMask & 0x01) != 0);
				// On -1 the local name goes into the pending update, and on 1 the local client is
				// renamed at once. Any dialog answer other than -1 or 1 returns false: local edits
				// already made stay in place, and no collected update is sent.
				if (result == -1) {
					logClientNameUpdate(task, iphoneName, tc, true);
					update.name = tc.getName();
					update.changed = true;
				} else if (result == 1) {
					logClientNameUpdate(task, iphoneName, tc, false);
					tc.setName(iphoneName);
				} else if (result == 2) {
					int resolveChoice = askResolveConflict("Name", settings.clntMoniker +" \""+ tc.getName() +"\"", tc.getName(), iphoneName);
					if (resolveChoice == -1) {
						logClientNameUpdate(task, iphoneName, tc, true);
						update.name = tc.getName();
						update.changed = true;
					} else if (resolveChoice == 1) {
						logClientNameUpdate(task, iphoneName, tc, false);
						tc.setName(iphoneName);
					} else {
						// ABORT
						return false;
					}
				}
			} else {
				// search by name
				tc = linkClientByName(namespace, cid, iphoneName);
			}

			// A client found only by name skips the name merge but still gets the rate merge
			// below. A client found nowhere is sought among local deletions, and a deleted match
			// is neither merged nor created again.
			if (tc == null) {
				// not matched - search deleted items
				tc = lookupClient(namespace, cid, iphoneName);
				if (tc == null) {
					// item does not exist locally
					// add new client record from iPhone
					task.logMessage("Creating new local "+ settings.clntMoniker +" \""+ iphoneName +"\"");
					// The new client is created already mapped to this namespace and iPhone id,
					// with the iPhone's rate.
					tc = clients.createClient(iphoneName, hrRate, namespace, cid);
				}
			} else {
				// found record in user list
				// see if the hourly rate is changed on iPhone
				int result =
					MergeComparator.compareValues(new Integer(tc.getType()), new Integer(hrRate),
						tc.checkAttribute(16, ViewOption.EIGHT), (changeMask & 0x10) != 0);
				// Rate merge follows the same rules; in a conflict the numeric dialog shows both
				// rates as raw integers.
				if (result == -1) {
					logClientRateUpdate(task, tc);
					update.rate = tc.getType();
					update.changed = true;
				} else if (result == 1) {
					logLocalClientRateUpdate(task, tc, hrRate);
					tc.setType(hrRate);
				} else if (result == 2) {
					int resolveChoice = askResolveNumericConflict("Hourly Rate", settings.clntMoniker +" \""+ tc.getName() +"\"", tc.getType(), hrRate);
					if (resolveChoice == -1) {
						logClientRateUpdate(task, tc);
						update.rate = tc.getType();
						update.changed = true;
					} else if (resolveChoice == 1) {
						logLocalClientRateUpdate(task, tc, hrRate);
						tc.setType(hrRate);
					} else {
						// ABORT
						return false;
					}
				}
			}
			// Marks every client that reaches this point as matched, including deleted and newly
			// created ones. pushLocalClients sends only clients without this flag.
			tc.setFlagged(true);	// matched with the iPhone
			if (update.changed)		{ updates.put(new Integer(cid), update); }
		}
		// send client updates to iPhone
		Enumeration e = updates.keys();
		// Updates go out only after every record has been read, so an abort returns before any of
		// them is sent.
		while (e.hasMoreElements()) {
			Integer cid = (Integer) e.nextElement();
			ClientUpdate u = (ClientUpdate) updates.get(cid);
			task.sendUpdateClient(cid.intValue(), u.name, u.rate);
		}
		return true;
	}

	/**
	 * Send client names and hourly rates up to iPhone
	 */
	void pushLocalClients(IphoneSyncTask task, String namespace) throws IOException, IphoneSyncTask.MissingReturnValueException {
		// Each client the matching pass did not flag is created on the iPhone and mapped to the
		// returned id. A null id throws MissingReturnValueException, leaving the clients already
		// sent mapped. A stop request returns quietly, leaving the rest unsent.
		Client[] sortedClients = clients.getClientArray();
		for (int i = 0; i < sortedClients.length; i++) {
			if (task.isStopRequested())	return;
			Client tc = sortedClients[i];
			if (!tc.isFlagged()) {
				// client was not matched on iPhone. Send it across.
				String iphoneClientId = task.createIphone(tc);
				if (iphoneClientId == null)	throw new IphoneSyncTask.MissingReturnValueException();
				task.debugLog("Got back iClientId:"+ iphoneClientId);
				// map name with namespace
				tc.mapName(namespace, parseIntOrZero(iphoneClientId));
			}
		}
	}

	void pushLocalProjects(IphoneSyncTask task, String namespace) throws IphoneSyncTask.MissingReturnValueException {
		Enumeration e;
		// Walks the projects by index. A project not flagged by the matching pass is created on
		// the iPhone unless it is flat rate, or completed while archiving of completed projects is
		// on. Either skip uses continue, so the project's days and expenses are skipped too.
		for (int i = 0; i < projects.size(); i++) {
			if (task.isStopRequested())	return;
			Project tp = projects.getProject(i);

			// send project info
			if (!tp.isSuspended()) {
				// not matched on the iPhone, so send it across
				if (tp.isFlatRate()) {
					task.logWarning("Skipping local "+ describeProject(tp) +" because it is flat rate, not supported on iPhone");
					continue;
				} else if (tp.isEnded() && settings.iphoneArchiveDones) {
					task.logWarning("Skipping local "+ describeProject(tp) +" because it is marked as \"Completed\" and \"Archive Completed Projects\" is set");
					continue;
				}
				String iphoneProjectId = task.sendNewProject(tp);
				if (iphoneProjectId == null)	throw new IphoneSyncTask.MissingReturnValueException();
				task.debugLog("Got back iProjectId:"+ iphoneProjectId);
				// map name with namespace
				tp.registerId(namespace, parseIntOrZero(iphoneProjectId));
			}

			// Read after registerId, so a project created just above uses its new iPhone id, and a
			// matched project uses the id mapped during processing.
			String projectIdStr = String.valueOf(tp.lookupId(namespace));
	
			// send new days
			e = tp.taskEnumeration();
			// Every non-deleted day of each project that gets this far is passed to sendNewDate,
			// for matched projects as well as new ones.
			while (e.hasMoreElements()) {
				if (task.isStopRequested())	return;
				DayEntry entry = (DayEntry) e.nextElement();
				if (!entry.isDeleted()) {
					task.sendNewDate(entry, projectIdStr, tp);
				}
			}

			// Expenses are sent only at sync level 3 or more; j runs from 0 to getEntryCount()
			// minus one and is passed to getEntryById.
			if (syncLevel >= 3) {
				// send new expenses
				for (int j = 0; j < tp.getEntryCount(); j++) {
					if (task.isStopRequested())	return;
					Expense expense = tp.getEntryById(j);
					if (!expense.isDeleted()) {
						task.sendNewExpense(expense, projectIdStr, tp);
					}
				}
			}
		}
	}

	void pushNewClients(IphoneSyncTask task) throws IOException {
		// Sends an iPhone delete for each flagged client in the enumeration from getNamesWithNone;
		// processIphoneClients sets that flag on every client it matched.
		Enumeration e = clients.getNamesWithNone();
		while (e.hasMoreElements()) {
			Client client = (Client) e.nextElement();
			if (client.isFlagged()) {
				// delete this client on the iPhone
				task.deleteIphone(client);
			}
		}
	}

	void pushNewProjects(IphoneSyncTask task) throws IOException {
		// Sends an iPhone delete for each deleted project that the matching pass flagged through
		// setSuspended.
		Enumeration e = projects.getDeletedProjects();
		while (e.hasMoreElements()) {
			Project account = (Project) e.nextElement();
			if (account.isSuspended()) {
				// delete this project on the iPhone
				task.deleteProject(account);
			}
		}
	}

	void deleteIphoneDates (IphoneSyncTask task, String namespace) throws IOException {
		DayEntry entry;

		// send delete messages for deleted date instances
		for (int i = 0; i < projects.size(); i++) {
			// For each entry in the project's deleted enumeration whose isDeleted is true, looks
			// up the project's iPhone id and sends a delete.
			Project tp = projects.getProject(i);
			Enumeration e = tp.deletedEnumeration();
			while (e.hasMoreElements()) {
				entry = (DayEntry) e.nextElement();
				if (entry.isDeleted()) {
					int projectId = tp.lookupId(namespace);
					task.debugLog("Deleting iPhone instance:"+ entry +" for "+ tp);
					task.deleteDate(entry, projectId, tp);
				}
			}
		}
	}

	void deleteIphoneExpenses(IphoneSyncTask task, String namespace) throws IOException {
		Expense expense;
		Iterator e;

		// send delete messages for deleted expenses
		for (int i = 0; i < projects.size(); i++) {
			// Walks all of a project's expenses and sends an iPhone delete for each one that is
			// marked deleted, addressed by the project's mapped iPhone id.
			Project tp = projects.getProject(i);
			e = tp.entryIterator();
			while (e.hasNext()) {
				expense = (Expense) e.next();
				if (expense.isDeleted()) {
					int projectId = tp.lookupId(namespace);
					task.debugLog("Deleting iPhone expense:"+ expense +" for "+ tp);
					task.deleteExpense(expense, projectId, tp);
				}
			}
		}		
	}

	/**
	 * Parse list of projects sent from the iPhone. Display a conflict resolution
	 * dialog for any differences. Send a list of single updates up to the
	 * iPhone for projects, dates and expenses that need to be updated.
	 */
	boolean processIphoneProjects(IphoneSyncTask task, Iterator it, String namespace) {
		Hashtable updates;
		ArrayList iphoneDateUpdates;
		ArrayList expenseUpdates;

		// Project updates are keyed by iPhone project id, so a repeated id keeps only the last.
		// Date and expense updates are lists, sent in the order they were found.
		updates = new Hashtable();
		iphoneDateUpdates = new ArrayList();
		expenseUpdates = new ArrayList();

		Project tp;
		projects.resetStates();
		// Each project record is: iPhone id, client iPhone id, name, start, end (only at sync
		// level 2 or more), rate and change mask, so it is 7 tokens at level 2 and 6 below. Its
		// date list follows at once, then its expense list at level 3 or more, and both must be
		// consumed before the next project.
		while (it.hasNext()) {
			String sTid = (String) it.next();
			String sCid = (String) it.next();
			String iphoneName = (String) it.next();
			String sStart = (String) it.next();
			String sEnd = null;
			if (syncLevel >= 2) {
				sEnd = (String) it.next();
			}
			String sRate = (String) it.next();
			String mask = (String) it.next();

			task.debugLog("iPhone project:"+ sTid +","+ iphoneName);
			task.debugLog("iClientId ="+ sCid);

			int tid = parseIntOrZero(sTid);
			int cid = parseIntOrZero(sCid);
			int hrRate = parseIntOrZero(sRate);
			Date startDate = DateTimeUtil.parseIsoDateTime(sStart);
			Date endDate = DateTimeUtil.parseIsoDateTime(sEnd);
			int changeMask = parseIntOrZero(mask);

			boolean nothingLocalNeedsUpdating = false;
			ProjectUpdate projectToUpdate = new ProjectUpdate(iphoneName, endDate, hrRate, cid);

			// An unmapped iPhone client id falls back to NONE_CLIENT. tcid, its local id, is what
			// the client comparison and project creation use.
			Client tc = clients.findClientByKey(namespace, cid);
			if (tc == null) {
				tc = ClientRegistry.NONE_CLIENT;
			}
			int tcid = tc.getId();

			// search for iPhone project as a regular local project
			tp = findProject(namespace, tid);
			// Project mask bits: 0x01 name, 0x02 client, 0x08 end date and 0x10 rate. Each is
			// paired with the same local value passed to hasChange.
			if (tp != null) {
				int result;
				// compare the project name
				result = MergeComparator.compareValues(tp.getName(), iphoneName,
					tp.hasChange(1, ViewOption.EIGHT), (changeMask & 0x01) != 0);
				if (result == -1) {
					logProjectNameUpdate(task, iphoneName, tp, true);
					projectToUpdate.name = tp.getName();
					projectToUpdate.changed = true;
				} else if (result == 1) {
					logProjectNameUpdate(task, iphoneName, tp, false);
					tp.setName(iphoneName);
				} else if (result == 2) {
					int resolveChoice = askResolveConflict("Name", describeProject(tp), tp.getName(), iphoneName);
					if (resolveChoice == -1) {
						logProjectNameUpdate(task, iphoneName, tp, true);
						projectToUpdate.name = tp.getName();
						projectToUpdate.changed = true;
					} else if (resolveChoice == 1) {
						logProjectNameUpdate(task, iphoneName, tp, false);
						tp.setName(iphoneName);
					} else {
						// ABORT
						return false;
					}
				}
			} else {
				// search for iPhone project by name
				tp = findOrLinkProject(namespace, tid, iphoneName, cid);
			}

			// A project found by name skips the name merge but gets the client, rate and end date
			// merges. One found nowhere is created from the iPhone data with its start date,
			// mapped to this id. One found only among local deletions sets
			// nothingLocalNeedsUpdating, so its dates and expenses are read but ignored.
			if (tp == null) {
				// project does not exist as a regular local project
				tp = lookupProject(namespace, tid, iphoneName, cid);
				if (tp == null) {
					// still not found, add new project from iPhone data to the local project list
					tp = projects.createProjectWithDate(iphoneName, tcid, hrRate, startDate, namespace, tid);
					task.logMessage("Creating new local "+ describeProjectNamed(iphoneName, tp));
				} else {
					nothingLocalNeedsUpdating = true;
				}
			} else {
				// project exists in personal project list
				// compare local and iPhone values for the entire project
				int result;
				// compare the Client ID of this project
				result = MergeComparator.compareValues(new Integer(tp.getClientId()), new Integer(tcid),
					tp.hasChange(2, ViewOption.EIGHT), (changeMask & 0x02) != 0);
				// Keeping the local client sends that client's iPhone id from getMappedId. Taking
				// the iPhone client calls setEntryFlag with the matched local client id, which is
				// NONE_CLIENT's id when the iPhone id was unmapped.
				if (result == -1) {
					logProjectClientUpdate(task, tp);
					projectToUpdate.clientId = tp.getProjectType().getMappedId(namespace);
					projectToUpdate.changed = true;
				} else if (result == 1) {
					logLocalProjectClientUpdate(task, tp, tc.getName());
					tp.setEntryFlag(tc.getId(), false);
				} else if (result == 2) {
					int resolveChoice = askResolveConflict("Client", settings.projMoniker +" \""+ tp.getName() +"\"", tp.getTypeLabel(), tc.getName());
					if (resolveChoice == -1) {
						logProjectClientUpdate(task, tp);
						projectToUpdate.clientId = tp.getProjectType().getMappedId(namespace);
						projectToUpdate.changed = true;
					} else if (resolveChoice == 1) {
						logLocalProjectClientUpdate(task, tp, tc.getName());
						tp.setEntryFlag(tc.getId(), false);
					} else {
						// ABORT
						return false;
					}
				}

				// compare the hourly rate of this project
				result = MergeComparator.compareValues(new Integer(tp.getProgress()), new Integer(hrRate),
					tp.hasChange(16, ViewOption.EIGHT), (changeMask & 0x10) != 0);
				if (result == -1) {
					logProjectRateUpdate(task, tp);
					projectToUpdate.rate = tp.getProgress();
					projectToUpdate.changed = true;
				} else if (result == 1) {
					logLocalProjectRateUpdate(task, tp, hrRate);
					tp.setProgress(hrRate);
				} else if (result == 2) {
					int resolveChoice = askResolveNumericConflict("Hourly Rate", describeProject(tp), tp.getProgress(), hrRate);
					if (resolveChoice == -1) {
						logProjectRateUpdate(task, tp);
						projectToUpdate.rate = tp.getProgress();
						projectToUpdate.changed = true;
					} else if (resolveChoice == 1) {
						logLocalProjectRateUpdate(task, tp, hrRate);
						tp.setProgress(hrRate);
					} else {
						// ABORT
						return false;
					}
				}

				// compare the project end date
				if (endDate != null) {
					// Runs only when an end date was parsed; below sync level 2 there is no end
					// token at all. Taking the iPhone date also marks the project ended, through
					// setEnded(true, endDate).
					result = MergeComparator.compareValues(tp.getEndDate(), endDate,
						tp.hasChange(8, ViewOption.EIGHT), (changeMask & 0x08) != 0);
					if (result == -1) {
						logProjectEndDateUpdate(task, tp);
						projectToUpdate.endDate = tp.getEndDate();
						projectToUpdate.changed = true;
					} else if (result == 1) {
						logLocalProjectEndDate(task, tp, endDate);
						tp.setEnded(true, endDate);
					} else if (result == 2) {
						int resolveChoice = askResolveConflict("Project End Date", describeProject(tp),
							DateTimeUtil.formatDateWithDay(tp.getEndDate()),
							DateTimeUtil.formatDateWithDay(endDate));
						if (resolveChoice == -1) {
							logProjectEndDateUpdate(task, tp);
							projectToUpdate.endDate = tp.getEndDate();
							projectToUpdate.changed = true;
						} else if (resolveChoice == 1) {
							logLocalProjectEndDate(task, tp, endDate);
							tp.setEnded(true, endDate);
						} else {
							// ABORT
							return false;
						}
					}
				}
			}

			// Flags the project as matched, whichever branch found or created it.
			// pushLocalProjects creates only unflagged projects, and pushNewProjects deletes
			// flagged ones among the deleted projects.
			tp.setSuspended(true);			// matched with the iPhone
			if (projectToUpdate.changed)	{ updates.put(new Integer(tid), projectToUpdate); }

			// parse the project days
			if (!processIphoneDates(task, tp, tid, it, namespace, iphoneDateUpdates, nothingLocalNeedsUpdating))
				// allow ABORT
				return false;

			// parse the project expenses
			if (syncLevel >= 3) {
				if (!processIphoneExpenses(task, tp, tid, it, namespace, expenseUpdates, nothingLocalNeedsUpdating))
					// allow ABORT
					return false;
			}
		}

		// Send project updates to iPhone
		Enumeration e = updates.keys();
		while (e.hasMoreElements()) {
			Integer tid = (Integer) e.nextElement();
			ProjectUpdate p = (ProjectUpdate) updates.get(tid);
			// The end date is the iPhone's own unless the local one won, and it is sent back
			// formatted as an ISO string.
			task.sendUpdateProject(tid.intValue(), p.name, p.clientId, DateTimeUtil.formatIsoDateTime(p.endDate), p.rate);
		}

		// Send date updates to iPhone
		for (int i = 0; i < iphoneDateUpdates.size(); i++) {
			DateUpdate d = (DateUpdate) iphoneDateUpdates.get(i);
			task.sendUpdateDate(d.index, d.key, d.time, d.billed, d.flag, d.note);
		}

		// Send expense updates to iPhone
		for (int i = 0; i < expenseUpdates.size(); i++) {
			ExpenseUpdate u = (ExpenseUpdate) expenseUpdates.get(i);
			task.sendUpdateExpense(u.index, u.id, DateTimeUtil.formatIsoDateTime(u.date), u.name, u.amount, u.billed, u.flag, u.note);
		}

		return true;
	}

	/**
	 * Compare lists of dates between iPhone and local. Display a conflict resolution
	 * dialog for any differences in day entries and collect the updates that
	 * need to be sent to the iPhone.
	 * doNotSync is passed for projects that have been deleted locally. In this
	 * case we simply ignore whatever entries come in from the iPhone.
	 */
	boolean processIphoneDates(IphoneSyncTask task, Project tp, int tid, Iterator it, String namespace, ArrayList iphoneDateUpdates, boolean doNotSync) {
		DayEntry entry;		// local day entry object
		String sDatetime;
		String sSeconds;	// iPhone time
		String sBilled;	// iPhone billed status
		String sArch;	// iPhone archive status
		String sMask;	// change mask
		String note;

		boolean done = false;
		// Each date record is six tokens: ISO date string, seconds, billed, archived, change mask
		// and note. The loop stops only at the END_OF_INSTANCES token; without it, next() runs
		// past the end.
		while (!done)
		{
			sDatetime = (String) it.next();
			if ("END_OF_INSTANCES".equals(sDatetime)) {
				done = true;
				task.debugLog("end of instances: "+ sDatetime);
				continue;
			}
			sSeconds = (String) it.next();
			sBilled = (String) it.next();
			sArch = (String) it.next();
			sMask = (String) it.next();
			note = (String) it.next();

			// For a project deleted locally, each record is still consumed in full so the iterator
			// stays aligned for the next project.
			if (doNotSync)
				// we are skipping updates for a locally deleted project
				// continue inner while loop, looking for END_OF_INSTANCES
				continue;

			Date date = DateTimeUtil.parseIsoDateTime(sDatetime);
			int seconds = parseIntOrZero(sSeconds);
			// Only the exact string "1" counts as true; "0", "true" or any other text gives false.
			boolean billed = sBilled.equals("1");
			boolean archived = sArch.equals("1");
			int changeMask = parseIntOrZero(sMask);

			task.debugLog("iPhone instance:"+ sDatetime +" - "+ DateTimeUtil.parseIsoDateTime(sDatetime));
			// A mask of -1 asks for a local delete. With limitIphoneDates on, a local day before
			// the task's minimum date is kept, yet the iPhone is still told to delete its copy. If
			// deleteTaskByDate refuses, the iPhone is not told, so its copy stays.
			if (changeMask == -1) {	// we must DELETE this date instance
				if (settings.limitIphoneDates) {
					// disallow delete before the minimum date
					DayEntry localEntry = tp.findTask(date);
					if (localEntry != null && localEntry.getLocalDate().before(task.getMinDate())) {
						task.logWarning("Skipping local delete of date "+
							 DateTimeUtil.formatDateWithDay(localEntry.getLocalDate())
							 +" for "+ describeProject(tp) +" because it is before the minimum");
						task.deleteDateById(sDatetime, tid);
						continue;
					}
				}
				if (tp.deleteTaskByDate(date)) {
					task.logMessage("Deleting local date "+ DateTimeUtil.formatDateWithDay(date) +" for "+ describeProject(tp));
					task.deleteDateById(sDatetime, tid);
				} else {
					task.logMessage("Cannot delete local date "+ DateTimeUtil.formatDateWithDay(date) +" for "+ describeProject(tp) +", it is currently being timed.");
				}
				continue;	// next day entry from iPhone
			}

			// Starts from the iPhone values, so only the fields where the local side wins are
			// replaced.
			DateUpdate dateToUpdate = new DateUpdate(tid, sDatetime, seconds, billed, archived, note);

			// handle normal local dates
			entry = tp.findTask(date);

			// A day found neither in the live list nor among the project's deleted days is created
			// from the iPhone values. One found among the deleted days is left unmerged, but is
			// still marked modified below.
			if (entry == null) {
				// Does not exist in normal list
				// search deleted items by iPhone key
				entry = findDayEntry(namespace, tid, date);
				if (entry == null) {
					// item does not exist locally
					// add entry from iPhone
					task.logMessage("Creating new local date "+ DateTimeUtil.formatDateWithDay(date)+" for "+ describeProject(tp));
					entry = new DayEntry(tp, date, seconds, archived, billed, note);
					tp.addTask(entry);
				}
				// else skip this date's merge, because it is a deleted local entry
			} else {
				// we have a local entry
				int result;
				// compare the time spent of this date
				result = MergeComparator.compareValues(new Integer(entry.getDuration()), new Integer(seconds),
					entry.hasChange(2, ViewOption.EIGHT), (changeMask & 0x02) != 0);
				// Date mask bits: 0x02 time, 0x08 billed and 0x20 note, matched against hasChange
				// with 2, 8 and 32.
				if (result == -1) {
					logIphoneDateTimeUpdate(task, tp, entry);
					dateToUpdate.time = entry.getDuration();
					dateToUpdate.changed = true;
				} else if (result == 1) {
					logLocalDateTimeUpdate(task, tp, entry, seconds);
					entry.setSecondsQuiet(seconds);
				} else if (result == 2) {
					// Choice 2 adds both durations: local 3600 s plus iPhone 1800 s gives 5400 s,
					// which is written locally and queued for the iPhone so both sides end equal.
					// This dialog bypasses the apply-to-all cache.
					int combinedSeconds = entry.getDuration() + seconds;
					// choice 2 combines both times
					int resolveChoice = askResolveStringConflict("Time", "Date "+ entry.getDateString() +" for "+ describeProject(tp),
						entry.getFormattedDuration(), formatTime(seconds), formatTime(combinedSeconds));
					if (resolveChoice == -1) {
						logIphoneDateTimeUpdate(task, tp, entry);
						dateToUpdate.time = entry.getDuration();
						dateToUpdate.changed = true;
					} else if (resolveChoice == 1) {
						logLocalDateTimeUpdate(task, tp, entry, seconds);
						entry.setSecondsQuiet(seconds);
					} else if (resolveChoice == 2) {
						logLocalDateTimeUpdate(task, tp, entry, combinedSeconds);
						entry.setSecondsQuiet(combinedSeconds);
						task.logMessage("Updating iPhone date "+ entry.getDateString() +" for "+ describeProject(tp) +", setting time to "+ formatTime(combinedSeconds));
						dateToUpdate.time = combinedSeconds;
						dateToUpdate.changed = true;
					} else {
						// ABORT
						return false;
					}
				}

				// compare the billed status of this date
				result = MergeComparator.compareValues(new Boolean(entry.isBilled()), new Boolean(billed),
					entry.hasChange(8, ViewOption.EIGHT), (changeMask & 0x08) != 0);
				if (result == -1) {
					logIphoneDateBilledUpdate(task, tp, entry);
					dateToUpdate.billed = entry.isBilled();
					dateToUpdate.changed = true;
				} else if (result == 1) {
					logLocalDateBilledUpdate(task, tp, entry, billed);
					entry.setBilled(billed);
				} else if (result == 2) {
					int resolveChoice = askResolveConflict("Billed", "Date "+ entry.getDateString() +" for "+ describeProject(tp),
						settings.getYesNo(entry.isBilled()), settings.getYesNo(billed));
					if (resolveChoice == -1) {
						logIphoneDateBilledUpdate(task, tp, entry);
						dateToUpdate.billed = entry.isBilled();
						dateToUpdate.changed = true;
					} else if (resolveChoice == 1) {
						logLocalDateBilledUpdate(task, tp, entry, billed);
						entry.setBilled(billed);
					} else {
						// ABORT
						return false;
					}
				}

				// compare the note for this date
				String existingNote = entry.getNotesText(true);
				// Notes are compared as the text from getNotesText(true), and when the local side
				// wins that same text is what gets sent.
				result = MergeComparator.compareValues(existingNote, note, entry.hasChange(32, ViewOption.EIGHT), (changeMask & 0x20) != 0);
				if (result == -1) {
					logIphoneDateNoteUpdate(task, tp, entry);
					dateToUpdate.note = existingNote;
					dateToUpdate.changed = true;
				} else if (result == 1) {
					logLocalDateNoteUpdate(task, tp, entry, note);
					entry.setNotes(note);
				} else if (result == 2) {
					int resolveChoice = askResolveConflict("Note", "Date "+ entry.getDateString() +" for "+ describeProject(tp), existingNote, note);
					if (resolveChoice == -1) {
						logIphoneDateNoteUpdate(task, tp, entry);
						dateToUpdate.note = existingNote;
						dateToUpdate.changed = true;
					} else if (resolveChoice == 1) {
						logLocalDateNoteUpdate(task, tp, entry, note);
						entry.setNotes(note);
					} else {
						// ABORT
						return false;
					}
				}
			}
			// Set on every day that reaches this point: merged, newly created, or found among the
			// deleted days.
			entry.setModified(true);
			if (dateToUpdate.changed) { iphoneDateUpdates.add(dateToUpdate); }
		}

		return true;
	}

	/**
	 * Compare lists of expenses between iPhone and local. Display a conflict resolution
	 * dialog for any differences in expenses and collect the updates that
	 * need to be sent to the iPhone.
	 * doNotSync is passed for projects that have been deleted locally. In this
	 * case we simply ignore whatever entries come in from the iPhone.
	 */
	boolean processIphoneExpenses(IphoneSyncTask task, Project tp, int tid, Iterator it, String namespace, ArrayList expenseUpdates, boolean doNotSync) {
		Expense entry;		// local expense object
		String sKey;	// iPhone expense ID
		String sDatetime;
		String name;	// name/description
		String sAmount;
		String sBilled;	// iPhone billed status
		String sArch;	// iPhone archive status
		String sMask;	// change mask
		String note;

		boolean done = false;
		// Each expense record is eight tokens: iPhone expense id, ISO date, description, amount,
		// billed, archived, change mask and note. The list ends with END_OF_EXPENSES, and
		// doNotSync still consumes every token.
		while (!done)
		{
			sKey = (String) it.next();
			if ("END_OF_EXPENSES".equals(sKey)) {
				done = true;
				task.debugLog("end of expenses: "+ sKey);
				continue;
			}
			sDatetime = (String) it.next();
			name = (String) it.next();
			sAmount = (String) it.next();
			sBilled = (String) it.next();
			sArch = (String) it.next();
			sMask = (String) it.next();
			note = (String) it.next();

			if (doNotSync)
				// we are skipping updates for a locally deleted project
				// continue inner while loop, looking for END_OF_EXPENSES
				continue;

			// A non-numeric id becomes 0 and is then looked up as expense 0.
			int iphoneId = parseIntOrZero(sKey);
			Date date = DateTimeUtil.parseIsoDateTime(sDatetime);
			int amount = parseIntOrZero(sAmount);
			boolean billed = sBilled.equals("1");
			boolean archived = sArch.equals("1");
			int changeMask = parseIntOrZero(sMask);

			task.debugLog("iPhone expense:"+ name +"["+ sKey +"] on "+ DateTimeUtil.parseIsoDateTime(sDatetime));
			// Same delete rule as for dates, keyed by the iPhone expense id. With limitIphoneDates
			// on, an older local expense is kept while the iPhone copy is deleted; a refused local
			// delete leaves the iPhone copy in place.
			if (changeMask == -1) {	// we must DELETE this expense
				if (settings.limitIphoneDates) {
					// disallow delete before the minimum date
					Expense localEntry = tp.getEntryList().findById(iphoneId);
					if (localEntry != null && localEntry.getDate().before(task.getMinDate())) {
						task.logWarning("Skipping local delete of expense \""+ name +"\" for "+ describeProject(tp) +" because it is before the minimum");
						task.deleteExpenseById(iphoneId, tid);
						continue;
					}
				}
				if (tp.deleteEntry(iphoneId)) {
					task.logMessage("Deleting local expense \""+ name +"\" for "+ describeProject(tp));
					task.deleteExpenseById(iphoneId, tid);
				} else {
					task.logMessage("Cannot delete local expense \""+ name +"\" for "+ describeProject(tp));
				}
				continue;
			}

			// Starts from the iPhone values, so only the fields where the local side wins are
			// replaced before sending.
			ExpenseUpdate update = new ExpenseUpdate(tid, iphoneId, date, name, amount, billed, archived, note);

			// handle normal local expenses
			entry = tp.getEntryList().findById(iphoneId);
			// Expenses are matched by using the iPhone id as the local id in findById. A new
			// expense keeps that id, and carries the iPhone change mask in its ChangeFlags.
			if (entry == null) {
				// no entry in normal list
				// search Expense in deleted items by iPhone key
				entry = findExpense(namespace, tid, iphoneId);
				if (entry == null) {
					// This is a new expense from iPhone
					task.logMessage("Creating new local expense \""+ name +"\" for "+ describeProject(tp));
					entry = new Expense(tp, iphoneId, date, name, amount, archived, billed, note, new ChangeFlags(changeMask));
					tp.addEntry(entry);
				}
				// else skip this expense's merge, because it is a deleted local entry
			} else {
				// we have a local entry
				int result;
				// compare the description of this expense
				result = MergeComparator.compareValues(entry.getLabel(), name,
					entry.hasChange(1, ViewOption.EIGHT), (changeMask & 0x01) != 0);
				// Expense mask bits: 0x01 description, 0x02 amount, 0x08 billed and 0x20 note,
				// matched against hasChange with 1, 2, 8 and 32.
				if (result == -1) {
					logIphoneExpenseNameUpdate(task, tp, name, entry);
					update.name = entry.getLabel();
					update.changed = true;
				} else if (result == 1) {
					logLocalExpenseNameUpdate(task, tp, entry, name);
					entry.setDescription(name);
				} else if (result == 2) {
					int resolveChoice = askResolveConflict("Expense Description", "Date "+ entry.getDate() +" for "+ describeProject(tp), entry.getLabel(), name);
					if (resolveChoice == -1) {
						logIphoneExpenseNameUpdate(task, tp, name, entry);
						update.name = entry.getLabel();
						update.changed = true;
					} else if (resolveChoice == 1) {
						logLocalExpenseNameUpdate(task, tp, entry, name);
						entry.setDescription(name);
					} else {
						// ABORT
						return false;
					}
				}

				// compare the amount of this expense
				result = MergeComparator.compareValues(new Integer(entry.getType()), new Integer(amount),
					entry.hasChange(2, ViewOption.EIGHT), (changeMask & 0x02) != 0);
				if (result == -1) {
					logIphoneExpenseAmountUpdate(task, tp, entry);
					update.amount = entry.getType();
					update.changed = true;
				} else if (result == 1) {
					logLocalExpenseAmountUpdate(task, tp, entry, amount);
					entry.setAmount(amount);
				} else if (result == 2) {
					// The dialog shows both amounts formatted as money, not as the raw integers
					// the numeric dialog would show; an apply-to-all answer given earlier still
					// skips it.
					String serverValue = entry.format(true);
					String iphoneValue = DateTimeUtil.formatMoney(amount, true);
					int resolveChoice = askResolveConflict("Expense Amount", "Date "+ entry.getDate() +" for "+ describeProject(tp), serverValue, iphoneValue);
					if (resolveChoice == -1) {
						logIphoneExpenseAmountUpdate(task, tp, entry);
						update.amount = entry.getType();
						update.changed = true;
					} else if (resolveChoice == 1) {
						logLocalExpenseAmountUpdate(task, tp, entry, amount);
						entry.setAmount(amount);
					} else {
						// ABORT
						return false;
					}
				}

				// compare the billed status of this expense
				result = MergeComparator.compareValues(new Boolean(entry.isBilled()), new Boolean(billed),
					entry.hasChange(8, ViewOption.EIGHT), (changeMask & 0x08) != 0);
				if (result == -1) {
					logIphoneExpenseBilledUpdate(task, tp, entry);
					update.billed = entry.isBilled();
					update.changed = true;
				} else if (result == 1) {
					logLocalExpenseBilledUpdate(task, tp, entry, billed);
					entry.setBilled(billed);
				} else if (result == 2) {
					int resolveChoice = askResolveConflict("Billed", "Date "+ entry.getDate() +" for "+ describeProject(tp),
						settings.getYesNo(entry.isBilled()), settings.getYesNo(billed));
					if (resolveChoice == -1) {
						logIphoneExpenseBilledUpdate(task, tp, entry);
						update.billed = entry.isBilled();
						update.changed = true;
					} else if (resolveChoice == 1) {
						logLocalExpenseBilledUpdate(task, tp, entry, billed);
						entry.setBilled(billed);
					} else {
						// ABORT
						return false;
					}
				}

				// compare the note for this expense
				String existingNote = entry.getNotesText(true);
				result = MergeComparator.compareValues(existingNote, note, entry.hasChange(32, ViewOption.EIGHT), (changeMask & 0x20) != 0);
				if (result == -1) {
					logIphoneExpenseNoteUpdate(task, tp, entry);
					update.note = existingNote;
					update.changed = true;
				} else if (result == 1) {
					logLocalExpenseNoteUpdate(task, tp, entry, note);
					entry.setNotes(note);
				} else if (result == 2) {
					int resolveChoice = askResolveConflict("Note", "Date "+ entry.getDate() +" for "+ describeProject(tp), existingNote, note);
					if (resolveChoice == -1) {
						logIphoneExpenseNoteUpdate(task, tp, entry);
						update.note = existingNote;
						update.changed = true;
					} else if (resolveChoice == 1) {
						logLocalExpenseNoteUpdate(task, tp, entry, note);
						entry.setNotes(note);
					} else {
						// ABORT
						return false;
					}
				}
			}
			// Set on every expense that reaches this point: merged, newly created, or found
			// through findExpense after the regular lookup missed.
			entry.setModified(true);
			if (update.changed) { expenseUpdates.add(update); }
		}

		return true;
	}
}
