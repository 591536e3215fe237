/*
 * Merges clients, projects and daily time entries in both directions between the local project
 * store and a phone, working through an IPhoneSync connection. Phone records arrive as flat
 * iterators of string tokens. The merge methods read fixed-size groups from these iterators and
 * look up each group among local records, first by sync id, then by name, then by id-and-name. For
 * each field they either apply the phone value locally or queue the local value to send back.
 * Queued updates go to the server only after a whole list has merged, and a cancelled conflict
 * prompt returns false before anything queued is sent. The push and send methods then create
 * unsynced local records on the phone and report synced local deletions to it.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class IPhoneSync2 {
	/**
	 * Value of a date's merge-flags token that marks the date as deleted on the phone. A token of
	 * "-1" parses to it, while an unparseable token becomes 0 and is treated as a normal entry.
	 */
	private final static int NO_VALUE = -1;
	private ProjectDataModel store = null;
	/**
	 * Static, so each construction overwrites it, and the static label formatters read whichever
	 * store was set last. At least one instance must be built before those formatters are called,
	 * or they dereference null.
	 */
	private static TimeTrackerProperties settings = null;
	private ClientData clients;
	private ProjectData projects;
	/**
	 * Set once the user ticks apply-to-all in a two-way prompt. From then on askConflictChoice and
	 * askConflictChoiceInts return cachedDecision without a dialog, and nothing in this class
	 * clears it.
	 */
	private boolean hasDecision = false;
	private int cachedDecision;
	/**
	 * At 2 or above, each phone project record carries an extra end-date token, which changes how
	 * many tokens mergeProjectsFromPhone reads per record.
	 */
	private int protocolVersion;

	IPhoneSync2(ProjectDataModel store, int protocolVersion) {
		this.store = store;
		settings = store.getProperties();
		this.clients = store.clientData;
		this.projects = store.projectData;
		this.protocolVersion = protocolVersion;
	}

	/**
	 * Pending outgoing change for one phone client. It starts with the phone's values and only
	 * fields won by the local side are replaced, so a field the phone won goes back exactly as the
	 * phone sent it.
	 */
	private static class ClientUpdate {
		boolean changed = false;
		String name;
		int hourlyRate;

		ClientUpdate(String name, int hourlyRate) {
			this.name = name;
			this.hourlyRate = hourlyRate;
		}
	}
	
	/**
	 * clientId holds a phone-side client id, not a local one, because the update is addressed to
	 * the phone.
	 */
	private static class ProjectUpdate {
		boolean changed = false;
		String name;
		Date endDate;
		int hourlyRate;
		int clientId;

		ProjectUpdate(String name, Date endDate, int hourlyRate, int clientId) {
			this.name = name;
			this.endDate = endDate;
			this.hourlyRate = hourlyRate;
			this.clientId = clientId;
		}
	}
	
	/**
	 * index is the phone project id and instanceId is the raw date token, so the update is
	 * addressed on the phone exactly as it arrived.
	 */
	private static class DateUpdate {
		boolean changed = false;
		int index;
		String instanceId;
		int time;
		boolean billed;
		boolean flagged;
		String note;

		DateUpdate(int index, String instanceId, int time, boolean billed, boolean flagged, String note) {
			this.index = index;
			this.instanceId = instanceId;
			this.time = time;
			this.billed = billed;
			this.flagged = flagged;
			this.note = note;
		}
	}
	
	private ClientRecord findClient(String syncUser, int id) {
		return clients.findBySyncId(syncUser, id);
	}

	/**
	 * Matches by name and, on success, binds the record to this phone id for syncUser, so later
	 * lookups by sync id find it directly.
	 */
	private ClientRecord findClientByName(String syncUser, int id, String name) {
		ClientRecord client;
		client = clients.findByName(name, true);
		if (client != null) {
			client.setSyncId(syncUser, id);
		}
		return client;
	}
	
	private ClientRecord findClientByIdAndName(String syncUser, int id, String name) {
		return clients.findByIdAndName(syncUser, id, name);
	}
	
	/**
	 * Marks each client NOT_SYNCED after the container's own reset.
	 */
	void resetClientsSyncState() {
		clients.resetSyncState();
		
		ClientRecord[] c = clients.getClients();
		for (int i = 0; i < c.length; i++) {
			c[i].setSyncState(SyncState.NOT_SYNCED);
		}
	}
	
	private Project findProject(String syncUser, int id) {
		return projects.findBySyncId(syncUser, id);
	}

	/**
	 * Resolves the phone client id to a local owner id first. ownerId stays -1 when that client is
	 * unknown, and findByName is then searched with -1. A match is bound to the phone id, as in
	 * findClientByName.
	 */
	private Project findProjectByName(String syncUser, int id, String name, int clientId) {
		int ownerId = -1;
		ClientRecord client = findClient(syncUser, clientId);
		if (client != null) {
			ownerId = client.getId();
		}
		Project project;
		project = projects.findByName(name, ownerId);
		if (project != null) {
			project.setSyncId(syncUser, id);
		}
		return project;
	}
	
	private Project findProjectByIdAndName(String syncUser, int id, String name, int clientId) {
		return projects.findByIdAndName(syncUser, id, name, clientId);
	}
	
	/**
	 * Looks the project up again by phone project id instead of using one already in hand, then
	 * searches it for the date. Returns null when either the project or the date is absent.
	 */
	private DateEntry findProjectDate(String syncUser, int id, Date date) {
		Project p = projects.findBySyncId(syncUser, id);
		if (p == null) return null;
		return p.findEntry(date);
	}
	
	void resetProjectsSyncState() {
		projects.resetSyncState();
		for (int i = 0; i < projects.getProjectCount(); i++) {
			projects.getProject(i).setSyncState(SyncState.NOT_SYNCED);
		}
	}
	
	/**
	 * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text, so
	 * both give 0. For example, "250" gives 250 and "abc" gives 0.
	 */
	private int parseIntOrZero(String s) {
		int sentinel;
        try {
			sentinel = Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			sentinel = 0;
		}
		return sentinel;
	}
	
	/**
	 * Opens a dialog showing four values for one property and returns its choice. Unlike the
	 * two-way prompts, it neither reads nor sets the cached apply-to-all decision, so it appears
	 * every time.
	 */
	private int askConflictChoiceFive(String property, String oldval, String curval, String newval, String preserval) {
		ConflictMergeDialog dlg;
		dlg = new ConflictMergeDialog(settings, 
				MainFrame.getFrame(), "Sync conflict", property, oldval, curval, newval, preserval);
		return dlg.getChoice();
	}
	
	/**
	 * Same caching as askConflictChoice, with both integers shown as decimal text.
	 */
	private int askConflictChoiceInts(String property, String name, int curint, int newint) {
		ConflictDialog dlg;
		if (hasDecision) {
			return cachedDecision;
		}
		int choice;
		dlg = new ConflictDialog(settings, 
				MainFrame.getFrame(), "Sync conflict", property, name, String
				.valueOf(curint), String.valueOf(newint));
		choice = dlg.getChoice();
		if (dlg.isApplyToAll()) {
			hasDecision = true;
			cachedDecision = choice;
		}
		return choice;
	}
	
	/**
	 * Callers treat -1 as keep the local value, 1 as take the phone value, and anything else as
	 * cancel. A cached decision answers every later two-way prompt, whatever the property or
	 * record.
	 */
	private int askConflictChoice(String property, String name, String curval, String newval) {
		ConflictDialog dlg;
		if (hasDecision) {
			return cachedDecision;
		}
		int choice;
		dlg = new ConflictDialog(settings, 
				MainFrame.getFrame(), "Sync conflict", property, name, curval, newval);
		choice = dlg.getChoice();
		if (dlg.isApplyToAll()) {
			hasDecision = true;
			cachedDecision = choice;
		}
		return choice;
	}
	
	/**
	 * Builds text such as <projMoniker> "Alpha" (<clntMoniker> "Beta"), using projName in place of
	 * the project's own name. This lets a log line show the phone's name while the client still
	 * comes from the local record.
	 */
	static String formatProjectLabelWith(String projName, Project p) {
		return new StringBuffer().append(settings.projMoniker).append(" \"")
				.append(projName).append("\" (").append(settings.clntMoniker).append(" \"")
				.append(p.getCalendarNameOrNone()).append("\")").toString();
	}
	
	static String formatProjectLabel(Project p) {
		return new StringBuffer().append(settings.projMoniker).append(" \"")
				.append(p.getProjectName()).append("\" (").append(settings.clntMoniker).append(" \"")
				.append(p.getCalendarNameOrNone()).append("\")").toString();
	}
	
	/**
	 * With isPhone true, the phone record is renamed to the local name; otherwise the local record
	 * takes the phone name. Callers log before setName, so c still carries the old local name in
	 * the message.
	 */
	private void logClientNameUpdate(IPhoneSync server, String cliName, ClientRecord c, boolean isPhone) {
		if (isPhone) {
			server.info("Updating iPhone " + settings.clntMoniker + " \"" + cliName
					+ "\", setting name to " + c.getName());			
		}
		else {
			server.info("Updating local " + settings.clntMoniker + " \"" + c.getName()
					+ "\", setting name to " + cliName);			
		}
	}
	
	private void logProjectNameUpdate(IPhoneSync server, String projName, Project p, boolean isPhone) {
		if (isPhone) {
			server.info("Updating iPhone " + formatProjectLabelWith(projName, p)
					+ ", setting name to " + p.getProjectName());			
		}
		else {
			server.info("Updating local " + formatProjectLabel(p)
					+ ", setting name to " + projName);			
		}
	}
	
	private void logClientRateFromPhone(IPhoneSync server, ClientRecord client) {
		server.info("Updating iPhone " + settings.clntMoniker + " \"" + client.getName()
				+ "\", setting hourly rate to " + DateCodec.formatRate(client.getHourlyRate()));			
	}
	
	private void logClientRateToLocal(IPhoneSync server, ClientRecord client, int newRate) {
		server.info("Updating local " + settings.clntMoniker + " \"" + client.getName()
				+ "\", setting hourly rate to " + DateCodec.formatRate(newRate));			
	}
	
	private void logProjectRateFromPhone(IPhoneSync server, Project p) {
		server.info("Updating iPhone " + formatProjectLabel(p)
				+ ", setting hourly rate to " + DateCodec.formatRate(p.getHourlyRate()));				
	}
	
	private void logProjectRateToLocal(IPhoneSync server, Project p, int newRate) {
		server.info("Updating local " + formatProjectLabel(p)
				+ ", setting hourly rate to " + DateCodec.formatRate(newRate));				
	}
	
	private void logProjectEndDateFromPhone(IPhoneSync server, Project p) {
		server.info("Updating iPhone " + formatProjectLabel(p)
				+ ", setting end date to " + DateCodec.formatDate(p.getEndDate()));				
	}
	
	private void logProjectEndDateToLocal(IPhoneSync server, Project p, Date newDate) {
		server.info("Updating local " + formatProjectLabel(p)
				+ ", setting end date to " + DateCodec.formatDate(newDate));				
	}
	
	private void logProjectClientFromPhone(IPhoneSync server, Project p) {
		server.info("Updating iPhone " + settings.projMoniker + " \"" + p.getProjectName()
				+ "\", setting client to " + p.getCalendarNameOrNone());				
	}
	
	private void logProjectClientToLocal(IPhoneSync server, Project p, String clientName) {
		server.info("Updating local " + settings.projMoniker + " \"" + p.getProjectName()
				+ "\", setting client to " + clientName);				
	}
	
	private String formatTime(int minutes) {
		return DateCodec.formatMinutes(minutes, true, false, true);
	}

	/**
	 * Reads the entry's own time, so it is called while the entry still holds the local value
	 * being sent.
	 */
	private void logDateTimeFromPhone(IPhoneSync server, Project p, DateEntry d) {
		server.info("Updating iPhone date " + d.getDateText() + " for " + formatProjectLabel(p)
				+ ", setting time to " + d.getTimeText());				
	}
	
	private void logDateTimeToLocal(IPhoneSync server, Project p, DateEntry d, int newTime) {
		server.info("Updating local date " + d.getDateText() + " for " + formatProjectLabel(p)
				+ ", setting time to " + formatTime(newTime));			
	}
	
	private void logDateBilledFromPhone(IPhoneSync server, Project p, DateEntry d) {
		server.info("Updating iPhone date " + d.getDateText() + " for " + formatProjectLabel(p)
				+ ", setting billed to " + settings.booleanToText(d.isBilled()));				
	}
	
	private void logDateBilledToLocal(IPhoneSync server, Project p, DateEntry d, boolean val) {
		server.info("Updating local date " + d.getDateText() + " for " + formatProjectLabel(p)
				+ ", setting billed to " + settings.booleanToText(val));			
	}
	
	private void logDateNoteFromPhone(IPhoneSync server, Project p, DateEntry d) {
		server.info("Updating iPhone date " + d.getDateText() + " for " + formatProjectLabel(p)
				+ ", setting note to \"" + d.getNote(true) + "\"");				
	}
	
	private void logDateNoteToLocal(IPhoneSync server, Project p, DateEntry d, String val) {
		server.info("Updating local date " + d.getDateText() + " for " + formatProjectLabel(p)
				+ ", setting note to \"" + val + "\"");
	}

	/**
	 * Consumes two tokens per deletion: id, then name. The lookup tiers run in order and the first
	 * match wins. Sync-id and name matches delete the local client with a log line, while the
	 * id-and-name match calls removeClient without logging. In every matched case the phone copy
	 * is dropped with deleteClientById; when nothing matches, the phone is not told.
	 */
	void applyClientDeletions(IPhoneSync server, Iterator clientIt, String syncUser) {
		while (clientIt.hasNext()) {
			String sid = (String) clientIt.next();
			String name = (String) clientIt.next();
			server.debugLog("iPhone deleted Client=" + sid + "," + name);
			int id = parseIntOrZero(sid);

			ClientRecord c = findClient(syncUser, id);
			if (c != null) {
				server.info("Deleting local " + settings.clntMoniker + " \"" + c.getName() + "\""); 
				clients.deleteClient(c.getId());
				server.deleteClientById(id);
				continue;
			}
			c = findClientByName(syncUser, id, name);
			if (c != null) {
				server.info("Deleting local " + settings.clntMoniker + " \"" + c.getName() + "\"");
				clients.deleteClient(c.getId());
				server.deleteClientById(id);
				continue;				
			}
			c = findClientByIdAndName(syncUser, id, name);
			if (c != null) {
				clients.removeClient(c.getId());
				server.deleteClientById(id);								
			}
		}
	}
	
	/**
	 * Consumes three tokens per deletion: id, client id, name. Unlike client deletions,
	 * deleteProjectById is sent for every record, even when the local project is kept or no match
	 * is found.
	 */
	void applyProjectDeletions(IPhoneSync server, Iterator projectIt, String syncUser) {
		while (projectIt.hasNext()) {
			String sid = (String) projectIt.next();
			String clientId = (String) projectIt.next();
			String name = (String) projectIt.next();
			int id = parseIntOrZero(sid);
			int cid = parseIntOrZero(clientId);
			server.debugLog("iPhone deleted Project=" + id + "," + name);
			
			Project p = findProject(syncUser, id);
			if (p == null) {
				//lookup by userid+name+client
				p = findProjectByName(syncUser, id, name, cid);
			}
			if (p != null) {
				// A completed project is kept locally when archiving of completed projects is on,
				// yet the phone copy is still deleted below.
				if (p.hasEndDate() && settings.iphoneArchiveDones) {
					server.warn("Skipping delete of local " + formatProjectLabel(p) 
							+ " because it is marked as \"Completed\" and \"Archive Completed Projects\" is set");											
				}
				else {
					server.info("Deleting local " + formatProjectLabel(p));
					projects.deleteProject(p.getProjectId());
				}
			}
			else {
				// Reached only when neither sync id nor name matched. This path calls
				// removeProject and logs nothing.
				p = findProjectByIdAndName(syncUser, id, name, cid);
				if (p != null) {
					projects.removeProject(p.getProjectId());
				}
				
			}				
			server.deleteProjectById(id);
		}		
	}

	/**
	 * Consumes four tokens per client: id, name, rate, flags. Bit 1 of flags marks the name as
	 * edited on the phone and bit 0x10 the rate; isEdited with the same bit reports the local
	 * side. For example, flags "17" (0x11) marks both. Returns false when a prompt is cancelled,
	 * leaving earlier local edits applied and nothing sent.
	 */
	boolean mergeClientsFromPhone(IPhoneSync server, Iterator clientIt, String syncUser) {
		Hashtable remoteChanges = new Hashtable();		
		// Merged marks are cleared first, so after the loop only clients named by the phone carry
		// one.
		clients.clearMerged();
		while (clientIt.hasNext()) {
			String sid = (String) clientIt.next();
			String name = (String) clientIt.next();
			String srate = (String) clientIt.next();
			String cflags = (String) clientIt.next();
			server.debugLog("iPhone client=" + sid + "," + name);
			int id = parseIntOrZero(sid);
			int rate = parseIntOrZero(srate);
			int flags = parseIntOrZero(cflags);
			ClientUpdate cu = new ClientUpdate(name, rate);
			ClientRecord c = findClient(syncUser, id);
			if (c != null) {
				// resolve results: -1 sends the local value to the iPhone, 1 takes the iPhone value, 2 asks the user
				int res = MergeResolver.resolve(c.getName(), name,
						c.isEdited(1, SyncSide.LOCAL), 
						(flags & 1) != 0);
				if (res == -1) {
					logClientNameUpdate(server, name, c, true);
					cu.name = c.getName();
					cu.changed = true;
				}
				else if (res == 1) {
					logClientNameUpdate(server, name, c, false);
					c.setName(name);
				}
				else if (res == 2) {
					int choice = askConflictChoice("Name", settings.clntMoniker + " \""
							+ c.getName() + "\"", c.getName(), name);
					if (choice == -1) {
						logClientNameUpdate(server, name, c, true);
						cu.name = c.getName();
						cu.changed = true;
					}
					else if (choice == 1) {
						logClientNameUpdate(server, name, c, false);
						c.setName(name);
					}
					else {
						return false;
					}
				}
			}
			else {
				// No sync-id match, so try a name match, which also binds the id. The name merge
				// is skipped on this path.
				c = findClientByName(syncUser, id, name);
			}
			// Clients found by id-and-name or newly created skip the rate merge. Only sync-id and
			// name matches reach the else branch.
			if (c == null) {
				c = findClientByIdAndName(syncUser, id, name);
				if (c == null) {
					server.info("Creating new local " + settings.clntMoniker + " \"" + name + "\"");
					// A new client takes the phone's name and rate and is bound to the phone id.
					c = clients.addClient(name, rate, syncUser, id);
				}
			}
			else {
				int res = MergeResolver.resolve(new Integer(c.getHourlyRate()),
						new Integer(rate), c.isEdited(16, SyncSide.LOCAL), 
						(flags & 0x10) != 0);
				if (res == -1) {
					logClientRateFromPhone(server, c);
					cu.hourlyRate = c.getHourlyRate();
					cu.changed = true;						
				}
				else if (res == 1) {
					logClientRateToLocal(server, c, rate);
					c.setHourlyRate(rate);
				}
				else if (res == 2) {
					int choice = askConflictChoiceInts("Hourly Rate", settings.clntMoniker + " \""
							+ c.getName() + "\"", c.getHourlyRate(), rate);
					if (choice == -1) {
						logClientRateFromPhone(server, c);
						cu.hourlyRate = c.getHourlyRate();
						cu.changed = true;
					}
					else if (choice == 1) {
						logClientRateToLocal(server, c, rate);
						c.setHourlyRate(rate);
					}
					else {
						return false;
					}
				}
			}
			c.setMerged(true);
			if (cu.changed) {
				// Keyed by phone id, so a repeated id keeps only its last update. Hashtable
				// enumeration order is unspecified, so updates are sent in no fixed order.
				remoteChanges.put(new Integer(id), cu);
			}
		}		
		// Updates go out only after every record has merged, so an early return false sends none
		// of them.
		for (Enumeration e = remoteChanges.keys(); e.hasMoreElements();) {
			Integer cid = (Integer) e.nextElement();
			ClientUpdate cu = (ClientUpdate) remoteChanges.get(cid);
			server.updateClient(cid.intValue(), cu.name, cu.hourlyRate);
		}
		return true;
	}

	/**
	 * Creates each unsynced local client on the phone and binds the returned id. A null reply
	 * throws, and a stop request ends the loop, leaving later clients unsynced.
	 */
	void pushLocalClients(IPhoneSync server, String syncUser) 
			throws IOException, IPhoneSync.MissingReturnValueException {
		ClientRecord[] c = clients.getClients();		
		for (int i = 0; i < c.length; i++) {
			if (server.isStopped()) {
				break;
			}
			if (c[i].isSynced()) {
			}
			else {
				String id = server.createClient(c[i]);
				if (id == null) {
					throw new IPhoneSync.MissingReturnValueException();
				}
				server.debugLog("Got back iClientId:" + id);
				// A non-numeric reply binds sync id 0.
				c[i].setSyncId(syncUser, parseIntOrZero(id));
			}
		}		
	}
	
	/**
	 * Sends unsynced projects, then the unsynced dates of every project that was sent or already
	 * synced. Flat-rate projects, and completed ones when archiving is on, are skipped along with
	 * all their dates. A stop request between projects breaks the loop; between dates it returns
	 * at once.
	 */
	void pushLocalProjects(IPhoneSync server, String syncUser)
			throws IPhoneSync.MissingReturnValueException {
		for (int i = 0; i < projects.getProjectCount(); i++) {
			if (server.isStopped()) {
				break;
			}
			Project p = projects.getProject(i);
			if (p.isSynced()) {
			}
			else {
				if (p.isFlatRate()) {
					server.warn("Skipping local " + formatProjectLabel(p) 
							+ " because it is flat rate, not supported on iPhone");										
					continue;
				}
				if (p.hasEndDate() && settings.iphoneArchiveDones) {
					server.warn("Skipping local " + formatProjectLabel(p) 
							+ " because it is marked as \"Completed\" and \"Archive Completed Projects\" is set");											
					continue;
				}
				String id = server.sendNewProject(p);
				if (id == null) {
					throw new IPhoneSync.MissingReturnValueException();
				}
				server.debugLog("Got back iProjectId:" + id);
				p.setSyncId(syncUser, parseIntOrZero(id));
			}
			for (Enumeration dit = p.dates(); dit.hasMoreElements();) {
				if (server.isStopped()) {
					return;
				}
				DateEntry d = (DateEntry) dit.nextElement();
				if (d.isSynced()) {
				}
				else {
					// The sync id is read after setSyncId above, so a new project's dates carry
					// its fresh phone id.
					server.sendNewDate(d, String.valueOf(p.getSyncId(syncUser)), p);
				}
			}
		}		
	}

	/**
	 * Reports only deletions: each locally deleted client that had been synced is deleted on the
	 * phone, and never-synced ones are left alone.
	 */
	void sendChangedClients(IPhoneSync server) throws IOException {
		for (Enumeration e = clients.deletedClients(); e.hasMoreElements();) {
			ClientRecord c = (ClientRecord) e.nextElement();
			if (c.isSynced()) {
				server.deleteClient(c);
			}
		}		
	}

	void sendChangedProjects(IPhoneSync server) throws IOException {
		for (Enumeration e = projects.deletedProjects(); e.hasMoreElements();) {
			Project p = (Project) e.nextElement();
			if (p.isSynced()) {
				server.deleteProject(p);
			}
		}		
	}

	/**
	 * Sends each synced deleted date with its project's phone id, since the phone addresses dates
	 * per project.
	 */
	void sendChangedDates(IPhoneSync server, String syncUser) throws IOException {
		for (int i = 0; i < projects.getProjectCount(); i++) {
			Project p = projects.getProject(i);
			for (Enumeration dit = p.deletedDates(); dit.hasMoreElements();) {
				DateEntry d = (DateEntry) dit.nextElement();
				if (d.isSynced()) {
					server.deleteDate(d, p.getSyncId(syncUser), p);
				}
			}
		}		
	}	
	
	/**
	 * Reads per project: id, client id, name, start, an end date only when protocolVersion is 2 or
	 * more, rate and flags. It then reads the project's date records up to END_OF_INSTANCES
	 * through mergeDatesFromPhone. Flag bits are 1 name, 2 client, 8 end date and 0x10 rate.
	 * Project updates are sent before date updates, and only when every project has merged.
	 */
	boolean mergeProjectsFromPhone(IPhoneSync server, Iterator projectIt, String syncUser) {
		Hashtable remoteChanges = new Hashtable();
		ArrayList dateChanges = new ArrayList();
		projects.clearMerged();
		while (projectIt.hasNext()) {
			String sid = (String) projectIt.next();
			String cid = (String) projectIt.next();
			String name = (String) projectIt.next();
			String start = (String) projectIt.next();
			String end = null;
			// Reading this token on an older protocol would shift every later token by one.
			if (protocolVersion >= 2) {
				end = (String) projectIt.next();
			}
			String srate = (String) projectIt.next();
			String pflags = (String) projectIt.next();
			server.debugLog("iPhone project:" + sid + "," + name);
			server.debugLog("iClientId =" + cid);
			int id = parseIntOrZero(sid);
			int clientId = parseIntOrZero(cid);
			int rate = parseIntOrZero(srate);
			Date st = DateCodec.parseDate(start);
			Date et = DateCodec.parseDate(end);
			int flags = parseIntOrZero(pflags);
			boolean isNew = false;			
			ProjectUpdate u = new ProjectUpdate(name, et, rate, clientId);
			ClientRecord pclient = clients.findBySyncId(syncUser, clientId);
			// An unknown phone client maps to NO_CLIENT, so ownerId becomes that placeholder's id.
			if (pclient == null) {
				pclient = ClientData.NO_CLIENT;
			}
			int ownerId = pclient.getId();
			
			Project p = findProject(syncUser, id);
			if (p != null) {
				int res = MergeResolver.resolve(p.getProjectName(), name,
						p.isEdited(1, SyncSide.LOCAL), 
						(flags & 1) != 0);
				if (res == -1) {
					logProjectNameUpdate(server, name, p, true);
					u.name = p.getProjectName();
					u.changed = true;						
				}
				else if (res == 1) {
					logProjectNameUpdate(server, name, p, false);
					p.setProjectName(name);
				}
				else if (res == 2) {
					int choice = askConflictChoice("Name", formatProjectLabel(p),
							p.getProjectName(), name);
					if (choice == -1) {
						logProjectNameUpdate(server, name, p, true);
						u.name = p.getProjectName();
						u.changed = true;
					}
					else if (choice == 1) {
						logProjectNameUpdate(server, name, p, false);
						p.setProjectName(name);
					}
					else {
						return false;
					}
				}				
			}
			else {
				p = findProjectByName(syncUser, id, name, clientId);				
			}
			// A project found only by id-and-name is marked isNew, which makes mergeDatesFromPhone
			// read but discard its dates. A project created here keeps isNew false and takes the
			// phone's dates.
			if (p == null) {
				p = findProjectByIdAndName(syncUser, id, name, clientId);
				if (p != null) {
					isNew = true;				
				}
				else {					
					// Creation uses the phone's start date st but not its end date.
					p = projects.addProject(name, ownerId, rate, st, syncUser, id);
					server.info("Creating new local " + formatProjectLabelWith(name, p));
				}
			}
			else {
				// Compares the local client id with the owner id resolved from the phone's client
				// id.
				int res = MergeResolver.resolve(new Integer(p.getClientId()),
						new Integer(ownerId), p.isEdited(2, SyncSide.LOCAL),
						(flags & 2) != 0);
				if (res == -1) {
					logProjectClientFromPhone(server, p);
					// The phone knows clients by its own ids, so the local client's sync id is
					// sent, not its local id.
					u.clientId = p.getClient().getSyncId(syncUser);
					u.changed = true;
				}
				else if (res == 1) {
					logProjectClientToLocal(server, p, pclient.getName());
					p.setClientId(pclient.getId(), false);
				}
				else if (res == 2) {
					int choice = askConflictChoice("Client", settings.projMoniker + " \""
							+ p.getProjectName() + "\"", p.getCalendarNameOrNone(),
							pclient.getName());
					if (choice == -1) {
						logProjectClientFromPhone(server, p);
						u.clientId = p.getClient().getSyncId(syncUser);
						u.changed = true;							
					}
					else if (choice == 1) {
						logProjectClientToLocal(server, p, pclient.getName());
						p.setClientId(pclient.getId(), false);
					}
					else {
						return false;
					}
				}
				res = MergeResolver.resolve(new Integer(p.getHourlyRate()),
							new Integer(rate), p.isEdited(16, SyncSide.LOCAL),
							(flags & 0x10) != 0);
				if (res == -1) {
					logProjectRateFromPhone(server, p);
					u.hourlyRate = p.getHourlyRate();
					u.changed = true;
				}
				else if (res == 1) {
					logProjectRateToLocal(server, p, rate);
					p.setHourlyRate(rate);
				}
				else if (res == 2) {
					int choice = askConflictChoiceInts("Hourly Rate", formatProjectLabel(p), p.getHourlyRate(), rate);
					if (choice == -1) {
						logProjectRateFromPhone(server, p);
						u.hourlyRate = p.getHourlyRate();
						u.changed = true;
					}
					else if (choice == 1) {
						logProjectRateToLocal(server, p, rate);
						p.setHourlyRate(rate);
					}
					else {
						return false;
					}
				}
				// End dates are compared only when a non-null date came from the phone; otherwise
				// the local end date is left untouched.
				if (et != null) {
					res = MergeResolver.resolve(p.getEndDate(), et,
							p.isEdited(8, SyncSide.LOCAL),
							(flags & 8) != 0);
					if (res == -1) {
						logProjectEndDateFromPhone(server, p);
						u.endDate = p.getEndDate();
						u.changed = true;
					}
					else if (res == 1) {
						logProjectEndDateToLocal(server, p, et);
						p.setEndDate(true, et);
					}
					else if (res == 2) {
						int choice = askConflictChoice("Project End Date", formatProjectLabel(p), 
								DateCodec.formatDate(p.getEndDate()), DateCodec.formatDate(et));
						if (choice == -1) {
							logProjectEndDateFromPhone(server, p);
							u.endDate = p.getEndDate();
							u.changed = true;
						}
						else if (choice == 1) {
							logProjectEndDateToLocal(server, p, et);
							p.setEndDate(true, et);
						}
						else {
							return false;
						}
					}
				}
			}
			p.setMerged(true);
			if (u.changed) {
				remoteChanges.put(new Integer(id), u);
			}
			// Runs for every project, including ones just created, so the token stream moves past
			// this project's date records before the next project is read.
			if (!mergeDatesFromPhone(server, p, id, projectIt, syncUser, dateChanges, isNew)) {
				return false;	
			}
		}		

		for (Enumeration e = remoteChanges.keys(); e.hasMoreElements();) {
			Integer pid = (Integer) e.nextElement();
			ProjectUpdate u = (ProjectUpdate) remoteChanges.get(pid);
			// When the local end date did not win, u.endDate still holds the phone's own value,
			// which is encoded and sent back unchanged.
			server.updateProject(pid.intValue(), u.name, u.clientId, DateCodec.encodeDate(u.endDate), u.hourlyRate);
		}
		for (int i = 0; i < dateChanges.size(); i++) {
			DateUpdate u = (DateUpdate) dateChanges.get(i); 
			server.updateDate(u.index, u.instanceId, u.time, u.billed, u.flagged, u.note);
		}
		return true;
	}

	/**
	 * Reads date records until END_OF_INSTANCES, each as date, minutes, billed, flagged, flags and
	 * note. Flags of -1 mean the date was deleted on the phone. Otherwise bits 2 (time), 8
	 * (billed) and 0x20 (note) follow the same resolve rule as projects. Changes meant for the
	 * phone are appended to dateChanges for the caller to send.
	 */
	boolean mergeDatesFromPhone(IPhoneSync server, Project p, int ownerIndex, 
			Iterator projectIt, String syncUser, ArrayList dateChanges, boolean newProject) {
		String inst = null;
		while (true) {									
			inst = (String) projectIt.next();
			if ("END_OF_INSTANCES".equals(inst)) {
				server.debugLog("end of instances: " + inst);
				break;
			}
			else {
				String stime = (String) projectIt.next();
				String sbilled = (String) projectIt.next();
				String sflagged = (String) projectIt.next();
				String sflags = (String) projectIt.next();
				String comment = (String) projectIt.next();
				
				// All six tokens are consumed before skipping, so the stream stays aligned.
				if (newProject) {
					continue;
				}
				Date d = DateCodec.parseDate(inst);
				int time = parseIntOrZero(stime);
				// Only the exact text "1" counts as true.
				boolean billed = sbilled.equals("1");
				boolean flagged = sflagged.equals("1");
				int merge = parseIntOrZero(sflags);
									
				server.debugLog("iPhone instance:" + inst + " - " + 
						DateCodec.parseDate(inst));
				if (merge == NO_VALUE) {
					// Entries older than the server's limit date stay locally; only the phone copy
					// is removed.
					if (settings.limitIphoneDates) {
						DateEntry de = p.getEntry(d);
						if (de != null && de.getDate().before(server.getLimitDate())) {
							server.warn("Skipping local delete of date " + DateCodec.formatDate(de.getDate())
								 + " for " + formatProjectLabel(p) + " because it is before the minimum");
							server.deleteDateById(inst, ownerIndex);								
							continue;
						}
					}
					// removeEntry reports false while the entry is being timed. In that case
					// neither side changes and the phone keeps its copy.
					if (p.removeEntry(d)) {
						server.info("Deleting local date " + DateCodec.formatDate(d)
								+ " for " + formatProjectLabel(p));
						server.deleteDateById(inst, ownerIndex);
					}
					else {
						server.info("Cannot delete local date " + DateCodec.formatDate(d)
								+ " for " + formatProjectLabel(p) + ", it is currently being timed.");
					}
					continue;
				}			
				DateUpdate u = new DateUpdate(ownerIndex, inst, time, billed, flagged, comment);
				DateEntry de = p.getEntry(d);
				if (de == null) {
					// Falls back to a lookup through the phone project id. A date found this way
					// is only marked merged; its fields are not compared.
					de = findProjectDate(syncUser, ownerIndex, d);
					if (de == null) {
						server.info("Creating new local date " + 
								DateCodec.formatDate(d) + " for " + 
								formatProjectLabel(p));
						// A new entry takes all the phone's values and queues nothing back.
						de = new DateEntry(p, d, time, flagged, billed, comment);
						p.addEntry(de);						
					}
				}
				else if (de != null) {
					int res = MergeResolver.resolve(new Integer(de.getMinutes()),
							new Integer(time), de.isEdited(2, SyncSide.LOCAL),
							(merge & 2) != 0);
					if (res == -1) {
						logDateTimeFromPhone(server, p, de);
						u.time = de.getMinutes();
						u.changed = true;
					}
					else if (res == 1) {
						logDateTimeToLocal(server, p, de, time);
						de.setMinutes(time);
					}
					else if (res == 2) {
						// The sum is offered as a third option. For example, local 90 and phone 30
						// minutes give 120, which choice 2 writes to both sides.
						int add = de.getMinutes() + time;
						int choice = askConflictChoiceFive("Time",
								"Date " + de.getDateText() + " for "
										+ formatProjectLabel(p), de
										.getTimeText(), formatTime(time),
								formatTime(add));
						if (choice == -1) {
							logDateTimeFromPhone(server, p, de);
							u.time = de.getMinutes();
							u.changed = true;
						}
						else if (choice == 1) {
							logDateTimeToLocal(server, p, de, time);
							de.setMinutes(time);
						}
						else if (choice == 2) {
							// keep both: the sum of both times goes to both sides
							logDateTimeToLocal(server, p, de, add);
							de.setMinutes(add);
							server.info("Updating iPhone date " + de.getDateText() + " for " + formatProjectLabel(p)
								+ ", setting time to " + formatTime(add));
							u.time = add;
							u.changed = true;
						}
						else {
							return false;
						}
					}
					res = MergeResolver.resolve(
							new Boolean(de.isBilled()),
							new Boolean(billed), de.isEdited(8, SyncSide.LOCAL),
							(merge & 8) != 0);
					if (res == -1) {
						logDateBilledFromPhone(server, p, de);
						u.billed = de.isBilled();
						u.changed = true;
					}
					else if (res == 1) {
						logDateBilledToLocal(server, p, de, billed);
						de.setBilled(billed);
					}
					else if (res == 2) {
						int choice = askConflictChoice("Billed",
								"Date " + de.getDateText() + " for "
										+ formatProjectLabel(p), 
										settings.booleanToText(de.isBilled()), 
										settings.booleanToText(billed));		
						if (choice == -1) {
							logDateBilledFromPhone(server, p, de);
							u.billed = de.isBilled();
							u.changed = true;
						}
						else if (choice == 1) {
							logDateBilledToLocal(server, p, de, billed);
							de.setBilled(billed);
						}
						else {
							return false;
						}
					}

					// The local note is read once so the same text is compared, shown in the
					// prompt and sent back.
					String ncomm = de.getNote(true);						
					res = MergeResolver.resolve(ncomm, comment,
							de.isEdited(32, SyncSide.LOCAL),
							(merge & 0x20) != 0);
					if (res == -1) {
						logDateNoteFromPhone(server, p, de);
						u.note = ncomm;
						u.changed = true;
					}
					else if (res == 1) {
						logDateNoteToLocal(server, p, de, comment);
						de.setNote(comment);
					}
					else if (res == 2) {
						int choice = askConflictChoice("Note", "Date "
								+ de.getDateText() + " for "
								+ formatProjectLabel(p), ncomm,
								comment);
						if (choice == -1) {
							logDateNoteFromPhone(server, p, de);
							u.note = ncomm;
							u.changed = true;
						}
						else if (choice == 1) {
							logDateNoteToLocal(server, p, de, comment);
							de.setNote(comment);
						}
						else {
							return false;
						}
					}
				}
				// Marked merged whether it was matched, found by fallback or newly created.
				de.setMerged(true);
				if (u.changed) {
					dateChanges.add(u);
				}
			}
		}
		return true;
	}
}
