/*
 * Keeps the set of client records for the time tracker and can load them from a binary database
 * file, from a tokenized text stream, or by merging another registry. Live records sit in a
 * Hashtable keyed by boxed id, and deleted ones in a second table. After each change to the live
 * table, rebuildIndex copies it into the array sorted by name, which the index and name accessors
 * read. New ids come from a static counter that every load raises past the ids it sees, so
 * generated ids never reuse a loaded one. Saving walks the live table and, in some cases, the
 * deleted one.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;

final class ClientRegistry extends PicoTrakDatabase
	{
	/**
	 * Id used for "no client"; hasClientId treats it as always present.
	 */
	static final int NO_ID = -1;
	static final int DEFAULT_ID = 0; 
	static final String NONE_NAME = "-none-";
	static final String PLACEHOLDER_NAME = "~~~~";
	/**
	 * Shared by all instances and built by the first constructor that runs, using that instance's
	 * properties; lookups return it instead of null when nothing matches.
	 */
	static ClientRecord NONE_CLIENT = null;
	/**
	 * Live records keyed by Integer id, and the source from which rebuildIndex builds the sorted
	 * array.
	 */
	private Hashtable clientsById = new Hashtable();
	/**
	 * Records moved out by markDeleted or read from ClientDel lines; kept so they can still be
	 * written out and matched by findDeletedClient.
	 */
	private Hashtable deletedClients = new Hashtable();
	/**
	 * Name-sorted snapshot of clientsById; replaced with a new array on every rebuildIndex, so a
	 * reference returned earlier keeps the old contents.
	 */
	private ClientRecord[] clients = new ClientRecord[0];
	/**
	 * Set by merges and structural changes; only writeClientsWithOptions with dirtyOnly clears it.
	 */
	private boolean dirty = false;
	private static final int FILE_VERSION = 2;
	private TimeTrackerProperties properties;
	private static int maxLoadedId = 0;
	/**
	 * Static so ids stay unique across instances; with no higher id loaded, the first generated id
	 * is 0x8000 + 1 = 32769.
	 */
	private static int idCounter = 0x8000;

	
	ClientRegistry( TimeTrackerProperties props )
		{
		properties = props;
		if(NONE_CLIENT == null)
			NONE_CLIENT = new ClientRecord( ClientRegistry.NO_ID, ClientRegistry.DEFAULT_ID, 0, NO_ID, ClientRegistry.NONE_NAME, properties);
		}
		
	ClientRegistry( File file, TimeTrackerProperties props ) throws IOException, AppException
		{
		// Each record's layout from version 2 on: id in 2 bytes, colour in 4 at +2, rate hours in
		// 2 at +6, rate minutes in 1 at +8, a byte at +9, name at +10; version 0 has the name at
		// +2.
		super.load(file, FILE_VERSION);
		properties = props;
		if(NONE_CLIENT == null)
			NONE_CLIENT = new ClientRecord( ClientRegistry.NO_ID, ClientRegistry.DEFAULT_ID, 0, NO_ID, ClientRegistry.NONE_NAME, properties);
		int namePos = (dbVersion == 0 ? 2 : 10);
		Range r;

		for(Enumeration e = records(); e.hasMoreElements(); )
			{
			r = (Range)e.nextElement();
			if(r == null) break;
			int pos = r.start;
			int id = readUnsigned(pos, 2);
			if(id > maxLoadedId)
				maxLoadedId = id;
			// Loading id 40000 lifts the counter from 32768 to 40000, so the next nextId returns
			// 40001.
			raiseIdCounter(id);
			//do the version dependant attributes here:
			int colorValue = 0;
			int rateHoursValue = -1;
			int rateMinsValue = -1;
			int imageId = -1;
			// Older files keep the defaults: colour 0 and -1 for the rate values.
			if(dbVersion >= 2)
				{
				colorValue = readUnsigned(pos + 2, 4);
				rateHoursValue = readUnsigned(pos + 6, 2);								
				rateMinsValue = readUnsigned(pos + 8, 1);
				imageId = readUnsigned(pos + 9, 1);
				}
			String nm = readString(pos + namePos);
			clientsById.put(new Integer(id), new ClientRecord(id, colorValue, rateHoursValue, rateMinsValue, nm, properties));
			}
		// Builds the sorted array once after all records are in the table.
		rebuildIndex(null);
		}

	
  ClientRegistry(StreamTokenizer tokens, TimeTrackerProperties props, int projectVersion) throws IOException, ProjectCollection.DataFormatException
  	{
  	properties = props;
		if(NONE_CLIENT == null)
			NONE_CLIENT = new ClientRecord( ClientRegistry.NO_ID, ClientRegistry.DEFAULT_ID, 0, NO_ID, ClientRegistry.NONE_NAME, properties);
  	readClients( tokens, projectVersion );
  	}



 void resetStates()
		{
		for(Enumeration e = clientsById.elements(); e.hasMoreElements(); )
			{
			ClientRecord nextRecord = (ClientRecord)e.nextElement();
			nextRecord.setFlagged(false);
			}
		if(deletedClients != null)
			{
			for(Enumeration e = deletedClients.elements(); e.hasMoreElements(); )
				{
				ClientRecord nextRecord = (ClientRecord)e.nextElement();
				nextRecord.setFlagged(false);
				}
			}
		}
  
  
	/**
	 * Reads lines that start with Client (live) or ClientDel (deleted): id, default rate, default
	 * minutes, RGB colour, change fields, then the name. A line starting with any other token is
	 * pushed back and reading stops, so the caller can go on parsing the rest of the stream from
	 * that token.
	 */
	void readClients( StreamTokenizer tokens, int projectVersion )	throws IOException, ProjectCollection.DataFormatException
		{
		ClientRecord nextRecord = null;
		boolean isDeletedMode = false;
		while(tokens.nextToken() != StreamTokenizer.TT_EOF)
			{
			// An IdMapClient line adds peer id mappings to the record read just before it.
			if(tokens.sval.equals("IdMapClient"))
				{
				readClientProperties(tokens, nextRecord);
				}
			if(tokens.sval.equals("Client"))
				isDeletedMode = false;
			else if(tokens.sval.equals("ClientDel"))
				isDeletedMode = true;
			else
				{
				tokens.pushBack();
				break;
				}
				
			//id
			readToken(tokens);
			int id = parseIntToken(tokens.sval, tokens);
			
			raiseIdCounter(id);

			readToken(tokens);
			int defaultRate = parseIntToken(tokens.sval, tokens); 
			
			readToken(tokens);
			int defaultMins = parseIntToken(tokens.sval, tokens); 
			
			readToken(tokens);
			int color = parseIntToken(tokens.sval, tokens); 
			Color col = new Color(color);
			
			ChangeFlags change = new ChangeFlags(0);
			
			// Versions up to 3 store two boolean tokens that are read and discarded; version 4
			// adds two change flags, and version 5 a third.
			if(projectVersion <= 3)
				{
				readToken(tokens);
				(new Boolean(tokens.sval)).booleanValue();
				
				readToken(tokens);
				(new Boolean(tokens.sval)).booleanValue();
				}
			else
				{
				readToken(tokens);
				int ch = parseIntToken(tokens.sval, tokens); 
				change.setFlag(ChangeFlags.FLAG_1, ch);
				
				readToken(tokens);
				ch = parseIntToken(tokens.sval, tokens); 
				change.setFlag(ChangeFlags.FLAG_2, ch);

				if(projectVersion >= 5)
				  {
				  readToken(tokens);
				  ch = parseIntToken(tokens.sval, tokens); 
				  change.setFlag(ChangeFlags.FLAG_3, ch);
				  }
				}
	
	
			readToken(tokens);
			// The name is passed through AppUtils.encodeFormValue before it is stored.
			String nm = AppUtils.encodeFormValue(tokens.sval);

			nextRecord = new ClientRecord( id, defaultRate, defaultMins, col, nm, properties, change );
			if(isDeletedMode)
				{
				//mark as deleted...
				nextRecord.markDeleted();
				deletedClients.put(new Integer(id), nextRecord);
				}
			else
				clientsById.put(new Integer(id), nextRecord);
			//Check if there is something beyond this...
			
			if((tokens.nextToken() == StreamTokenizer.TT_EOL)
								|| (tokens.nextToken() == StreamTokenizer.TT_EOF))			
				continue;
			
      
			//There is something extra expected...
			throw new ProjectCollection.DataFormatException("Data file line (" + tokens.lineno() + ") is too long.");
			}
	
		rebuildIndex(null);
		}
	
	/**
	 * Reads name/id pairs until end of line and maps each peer name to its id on r, then reads one
	 * more token for the caller to test.
	 */
	private void readClientProperties( StreamTokenizer tokens, ClientRecord r ) 
																				throws IOException, ProjectCollection.DataFormatException
		{
		while(tokens.nextToken() != tokens.TT_EOL)
			{
			String peerName = AppUtils.encodeFormValue(tokens.sval);
			readToken(tokens);
			r.mapName(peerName, parseIntToken(tokens.sval, tokens));
			}
		readToken(tokens);
		}
	
	/**
	 * Method will merge client information into the collection.
	 * This is done in a way that existing clients will be reused.
	 *
	 */
	void mergeFrom( ClientRegistry remotes, String remotePeerName, MergeComparator choice )
		{
		ClientRecord[] clts = remotes.getClientArray();
		if(clts == null) return;

		for(int i = 0; i < clts.length; i++)
			{
			ClientRecord nextClient = clts[i];
			ClientRecord subject = findClientByKey(remotePeerName, nextClient.getId());
			if(subject != null)
				{
				subject.applyRemoteName(nextClient, remotePeerName, choice);
				continue;
				}
			//Check in case it is named exactly as the one in the store...
			//If it is not named the same, then we have a new one to insert.
			
			ClientRecord sameNamed = findClient(nextClient.getName());
			// findClient returns NONE_CLIENT, not null, when no name matches.
			if(sameNamed.equals(NONE_CLIENT))
				insertMerged(nextClient, remotePeerName);
			else	//just map it
				sameNamed.mapName(remotePeerName, nextClient.getId());
			}
		dirty = true;
		rebuildIndex(choice.mode);
		}
	

	/**
	 * Stores the remote record object itself, not a copy: its remote id is first kept as the peer
	 * mapping, and then the object is given a local id.
	 */
	private void insertMerged(ClientRecord nextClient, String remotePeerName)
		{
		nextClient.mapCurrentId(remotePeerName);
		int newId = nextId();
		nextClient.setId(newId);
		nextClient.markDirty();
		clientsById.put(nextClient.getBoxedId(), nextClient);
		}
	

	/**
	 * Simpler format with one line per client: id, colour, name. Names already present, ignoring
	 * case, are skipped, and new ones get a fresh id through addNamedClient, which also rebuilds
	 * the index.
	 */
	void readClientStream( StreamTokenizer tokens, int projectVersion )	throws IOException, ProjectCollection.DataFormatException
		{
		while(tokens.nextToken() != StreamTokenizer.TT_EOF)
			{
			if(!tokens.sval.equals("Client"))
				{
				tokens.pushBack();
				break;
				}
				
			//id
			readToken(tokens);
			int id = parseIntToken(tokens.sval, tokens);

			readToken(tokens);
			int color = parseIntToken(tokens.sval, tokens); 
			Color col = new Color(color);
	
			readToken(tokens);
			String nm = AppUtils.encodeFormValue(tokens.sval);

			if(findClientByName(nm, true) == null)
				addNamedClient(nm, id, col);

			//Check if there is something beyond this...
			if((tokens.nextToken() == StreamTokenizer.TT_EOL)
								|| (tokens.nextToken() == StreamTokenizer.TT_EOF))			
				continue;
			
			//There is something extra expected...
			throw new ProjectCollection.DataFormatException("Data stream line (" + tokens.lineno() + ") is too long.");
			}	
		}

	/**
	 * Each record first merges its attributes under the given view option (null outside merges),
	 * then the array is sorted case-insensitively by name.
	 */
	private void rebuildIndex( ViewOption viewOption )
		{
		clients = new ClientRecord[clientsById.size()];
		int i = 0;
		for(Enumeration e = clientsById.elements(); e.hasMoreElements(); )
			{
			ClientRecord nextRecord = (ClientRecord)e.nextElement();
			nextRecord.mergeAttributes(viewOption);
			clients[i++] = nextRecord;
			}
		sortRange( 0, clients.length - 1 );
		}
  
	/**
	 * Checks the registry flag and every live record; deleted records are not consulted.
	 */
	boolean isDirty()
		{
		if(dirty)
			return true;
		for(Enumeration e = clientsById.elements(); e.hasMoreElements(); )
			{
			ClientRecord nextRecord = (ClientRecord)e.nextElement();
			if(nextRecord.isDirty())	
				return true;
			}
		return false;
		}
  
	/**
	 * Index 0 holds NONE_NAME, so client i appears at i+1; this matches getClientsWithNone.
	 */
	String[] getNamesWithNone()
		{
		String n[] = new String[clients.length + 1];
		n[0] = NONE_NAME;
		for( int i = 0; i < clients.length; i++ )
			n[i+1] = clients[i].getName();

		return n;
		}  
  
	String[] getClientNames()
		{
		String[] names = new String[clients.length];
		for ( int i = 0; i < clients.length; i++ )
			names[i] = clients[i].getName();
		return names;
		}
  
	/**
	 * Returns the internal array itself, not a copy.
	 */
	ClientRecord[] getClientArray()
		{
		return clients;
		}
  
	ClientRecord[] getClientsWithNone()
		{
		ClientRecord[] clts = new ClientRecord[clients.length + 1];
		clts[0] = NONE_CLIENT;	//<- has to be something
		for( int i = 0; i < clients.length; i++ )
			clts[i+1] = clients[i];

		return clts;
		}
  
  
	int getClientCount()
		{
		return clients.length;
		}
  
	/**
	 * Out-of-range indexes, including any index on an empty registry, give NO_ID rather than an
	 * exception.
	 */
	int getClientIdAt( int i )
		{
		if ( i < 0 || i >= clients.length )
			return NO_ID;
		else
			return clients[i].getId();
		}
  
	ClientRecord getClientAt( int i )
		{
		if ( i < 0 || i >= clients.length )
			return NONE_CLIENT;
		else
			return clients[i];
		}
  
	ClientRecord findClient( String target )
		{
		return findClientByName(target, false);
		}
		
	/**
	 * Linear scan with equalsIgnoreCase; if two names match, whichever the Hashtable enumerates
	 * first wins. With allowNull false, a miss returns NONE_CLIENT.
	 */
	ClientRecord findClientByName( String target, boolean allowNull )
		{
		for(Enumeration e = clientsById.elements(); e.hasMoreElements(); )
			{
			ClientRecord nextClient = (ClientRecord)e.nextElement();
			if(nextClient.getName().equalsIgnoreCase(target))
				return nextClient;
			}
		return allowNull? null : NONE_CLIENT;
		}
  
  
	ClientRecord getClientById( int clientId )
		{
		ClientRecord cr = (ClientRecord)clientsById.get(new Integer(clientId));
		return cr == null ? NONE_CLIENT : cr;
		}
	

	boolean hasClientId( int clientId )
		{
		return clientId == NO_ID || clientsById.get(new Integer(clientId)) != null;
		}
	

	/**
	 * The peer name is lowercased and trimmed before the mapped-id lookup; unlike getClientById, a
	 * miss returns null.
	 */
	ClientRecord findClientByKey( String remotePeerName, int id )
		{
		String key = remotePeerName.toLowerCase().trim();
		for(Enumeration e = clientsById.elements(); e.hasMoreElements(); )
			{
			ClientRecord nextClient = (ClientRecord)e.nextElement();
			if(id == nextClient.getMappedId(key))
				return nextClient;
			}
		return null;
		}
  
	Enumeration getDeletedClients()
		{
		return deletedClients.elements();
		}

	/**
	 * Discards the collected deleted clients.
	 */
	void clearDeleted()
		{
		deletedClients = new Hashtable();
		}
		
	
	/**
	 * Tries the peer's mapped id first, then falls back to the name. A name match records the
	 * mapping, so the next lookup for that id succeeds on the first pass.
	 */
	ClientRecord findDeletedClient( String peerName, int id, String name )
		{
		String key = peerName.toLowerCase().trim();
		for(Enumeration e = deletedClients.elements(); e.hasMoreElements(); )
			{
			ClientRecord nextClient = (ClientRecord)e.nextElement();
			if(id == nextClient.getMappedId(key))
				return nextClient;
			}
			
		//Nothing found by id, so match it by name.
		for(Enumeration e = deletedClients.elements(); e.hasMoreElements(); )
			{
			ClientRecord nextClient = (ClientRecord)e.nextElement();
			if(nextClient.getName().equalsIgnoreCase(name))
				{
				nextClient.mapName(key, id);
				return nextClient;
				}
			}
		return null;
		}
  
	/**
	 * Expects a live id, since the looked-up record is used without a null check; the record moves
	 * to the deleted table instead of being dropped.
	 */
	void markDeleted( int id )
		{
		Integer idObj = new Integer(id);
		ClientRecord target = (ClientRecord)clientsById.get(idObj);
		clientsById.remove(idObj);
		target.markDeleted();
		deletedClients.put(idObj, target);
		dirty = true;
		rebuildIndex(null);
		}

	/**
	 * Drops the record without keeping a deleted entry, unlike markDeleted.
	 */
	void removeClient( int id )
		{
		Integer idObj = new Integer(id);
		clientsById.remove(idObj);
		dirty = true;
		rebuildIndex(null);
		}

	/**
	 * Touches only the deleted table; neither the dirty flag nor the index changes.
	 */
	void purgeDeleted( int targetId )
		{
		Integer idObj = new Integer(targetId);
		deletedClients.remove(idObj);
		}

	/**
	 * Pre-increment, so the returned id is always above every id seen by raiseIdCounter.
	 */
	private synchronized int nextId()
		{
		idCounter++;
		return idCounter;
		}

	private synchronized void raiseIdCounter( int id )
		{
		if(id > idCounter)
			idCounter = id;
		}
		
	/**
	 * Replaces the stored record only when equals reports a difference, which avoids a needless
	 * re-sort.
	 */
	void updateClient (ClientRecord clt)
		{
		ClientRecord inRegistry = (ClientRecord)clientsById.get(clt.getBoxedId());
		if(!clt.equals(inRegistry))
			{
			clientsById.put(clt.getBoxedId(), clt);
			rebuildIndex(null);
			}
		}
	
	void addClient( String name, int rate )
		{
		addNamedClient(name, rate, null);
		}


	void addNamedClient( String name, int rate, Color col )
		{
		int id = nextId();
		clientsById.put(new Integer(id), 
							new ClientRecord( id, rate, 0, col, name, properties));
		rebuildIndex(null);
		}

	/**
	 * The new record keeps the peer's own id as a mapping, so later findClientByKey calls for that
	 * peer resolve to it.
	 */
	ClientRecord createClient( String name, int rate, String peerName, int id )
		{
		int newId = nextId();
		ClientRecord client = new ClientRecord( newId, rate, name, properties );
		client.mapName(peerName, id);
	
		clientsById.put(new Integer(newId), client);
		rebuildIndex(null);
		return client;
		}


	private boolean isNameLess( int one, int other )
		{
		return clients[one].getName().compareToIgnoreCase( clients[other].getName() ) < 0;
		}


	private void swap( int i, int j )
		{
		ClientRecord tmp = clients[i];
		clients[i] = clients[j];
		clients[j] = tmp;
		}

	/**
	 * Quicksort on the clients array: the middle element is swapped to the front as pivot, names
	 * smaller than it are gathered after it, and the pivot is placed between the two halves. For
	 * b,a,c the pivot a ends at index 0 and only c,b is sorted further. Ranges with from >= to,
	 * including an empty array (0, -1), return at once.
	 */
	private void sortRange( int from, int to )
		{
		if ( from < to )
			{
			int lastTooSmall = from;
			swap( from, ( to + from ) / 2 );
			
			for(int i = from+1; i <= to; i++)
				if ( isNameLess( i, from) )
					swap( ++lastTooSmall, i );

			swap( from, lastTooSmall );
			sortRange( from, lastTooSmall - 1 );
			sortRange( lastTooSmall + 1, to );
			}
		}


	void writeClients( PrintWriter out )
		{
		writeClientsWithOptions( out, false, false );
		}
  
  
	void writeClientList( PrintWriter out )
		{
		for(Enumeration e = clientsById.elements(); e.hasMoreElements(); )
			{
			((ClientRecord)e.nextElement()).writeClient(out);
			}
		}
  
	/**
	 * Each live record decides itself whether to write, based on the two flags. Deleted records
	 * are written only when ProjectCollection has lastModifiedText, and always in full.
	 */
	void writeClientsWithOptions( PrintWriter out, boolean dirtyOnly, boolean cleanAfter )
		{
		for(Enumeration e = clientsById.elements(); e.hasMoreElements(); )
			{
			((ClientRecord)e.nextElement()).writeDetails(out, dirtyOnly, cleanAfter);
			}

		if(ProjectCollection.getInstance().lastModifiedText != null)
			{
			for(Enumeration e = deletedClients.elements(); e.hasMoreElements(); )
				{
				((ClientRecord)e.nextElement()).writeDetails(out, false, false);
				}
			}

		// Only a dirty-only write clears the registry flag; a full write leaves it set.
		if(dirtyOnly)
			dirty = false;
		}
	}
