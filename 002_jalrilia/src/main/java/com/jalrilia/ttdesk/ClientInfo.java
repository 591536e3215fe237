package com.jalrilia.ttdesk;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * One client record. clone() is Object.clone, a shallow copy, so a clone shares remoteClientIds,
 * syncChangeFlags and ttProps with the original.
 */
final class
ClientInfo
	implements Cloneable
{
	static final int			NAME_CHANGED_BIT				= 0x01;
	static final int			COLOR_CHANGED_BIT				= 0x02;
	static final int			HOURLY_RATE_CHANGED_BIT			= 0x10;
	
	static final int			NEW_CLIENT_INFO_BIT				= 0x10000;

/*******************************************************/
/**                INSTANCE VARIABLES                 **/

	private int					clientId;
	private Integer				clientIdInteger;
	private Hashtable			remoteClientIds				= new Hashtable();	// key is (String) owner name, value is (Integer) client ID for that owner's data

	private int					hourlyRate;
	private int					xnumProjects;
	private int					palmColorIndex;
	private Color				curColor					= null;
	private String				clientName;
	private boolean				isOnIphone;
	private boolean				isDeleted					= false;
	
	private boolean				isChangedSinceSave			= false;
	private SyncChangeFlags		syncChangeFlags				= new SyncChangeFlags(0);

	private TimeTrackerProperties ttProps;

/**                END INSTANCE VARIABLES                **/
/********************************************************/

	/**
	 * Table which converts the Palm color index into a java color object.
	 */
	private static final int []	palmColorTable		=
	{	0x000000, 0x000000, 0xFF99FF, 0xFF66FF, 0xFF33FF, 0xFF00FF, 0xFFFFCC, 0xFFCCCC,
		0xFF99CC, 0xFF66CC, 0xFF33CC, 0xFF00CC, 0xFFFF99, 0xFFCC99, 0xFF9999, 0xFF6699,
		0xFF3399, 0xFF0099, 0xCCFFFF, 0xCCCCFF, 0xCC99FF, 0xCC66FF, 0xCC33FF, 0xCC00FF,
		0xCCFFCC, 0xCCCCCC, 0xCC99CC, 0xCC66CC, 0xCC33CC, 0xCC00CC, 0xCCFF99, 0xCCCC99,
		0xCC9999, 0xCC6699, 0xCC3399, 0xCC0099, 0x99FFFF, 0x99CCFF, 0x9999FF, 0x9966FF,
		0x9933FF, 0x9900FF, 0x99FFCC, 0x99CCCC, 0x9999CC, 0x9966CC, 0x9933CC, 0x9900CC,
		0x99FF99, 0x99CC99, 0x999999, 0x996699, 0x993399, 0x990099, 0x66FFFF, 0x66CCFF,
		0x6699FF, 0x6666FF, 0x6633FF, 0x6600FF, 0x66FFCC, 0x66CCCC, 0x6699CC, 0x6666CC,
		0x6633CC, 0x6600CC, 0x66FF99, 0x66CC99, 0x669999, 0x666699, 0x663399, 0x660099,
		0x33FFFF, 0x33CCFF, 0x3399FF, 0x3366FF, 0x3333FF, 0x3300FF, 0x33FFCC, 0x33CCCC,
		0x3399CC, 0x3366CC, 0x3333CC, 0x3300CC, 0x33FF99, 0x33CC99, 0x339999, 0x336699,
		0x333399, 0x330099, 0x00FFFF, 0x00CCFF, 0x0099FF, 0x0066FF, 0x0033FF, 0x0000FF,
		0x00FFCC, 0x00CCCC, 0x0099CC, 0x0066CC, 0x0033CC, 0x0000CC, 0x00FF99, 0x00CC99,
		0x009999, 0x006699, 0x003399, 0x000099, 0xFFFF66, 0xFFCC66, 0xFF9966, 0xFF6666,
		0xFF3366, 0xFF0066, 0xFFFF33, 0xFFCC33, 0xFF9933, 0xFF6633, 0xFF3333, 0xFF0033,
		0xFFFF00, 0xFFCC00, 0xFF9900, 0xFF6600, 0xFF3300, 0xFF0000, 0xCCFF66, 0xCCCC66,
		0xCC9966, 0xCC6666, 0xCC3366, 0xCC0066, 0xCCFF33, 0xCCCC33, 0xCC9933, 0xCC6633,
		0xCC3333, 0xCC0033, 0xCCFF00, 0xCCCC00, 0xCC9900, 0xCC6600, 0xCC3300, 0xCC0000,
		0x99FF66, 0x99CC66, 0x999966, 0x996666, 0x993366, 0x990066, 0x99FF33, 0x99CC33,
		0x999933, 0x996633, 0x993333, 0x990033, 0x99FF00, 0x99CC00, 0x999900, 0x996600,
		0x993300, 0x990000, 0x66FF66, 0x66CC66, 0x669966, 0x666666, 0x663366, 0x660066,
		0x66FF33, 0x66CC33, 0x669933, 0x666633, 0x663333, 0x660033, 0x66FF00, 0x66CC00,
		0x669900, 0x666600, 0x663300, 0x660000, 0x33FF66, 0x33CC66, 0x339966, 0x336666,
		0x333366, 0x330066, 0x33FF33, 0x33CC33, 0x339933, 0x336633, 0x333333, 0x330033,
		0x33FF00, 0x33CC00, 0x339900, 0x336600, 0x333300, 0x330000, 0x00FF66, 0x00CC66,
		0x009966, 0x006666, 0x003366, 0x000066, 0x00FF33, 0x00CC33, 0x009933, 0x006633,
		0x003333, 0x000033, 0x00FF00, 0x00CC00, 0x009900, 0x006600, 0x003300, 0x111111,
		0x222222, 0x444444, 0x555555, 0x777777, 0x888888, 0xAAAAAA, 0xBBBBBB, 0xDDDDDD,
		0xEEEEEE, 0xC0C0C0, 0x800000, 0x800080, 0x008000, 0x008080
	};

/**                INITIALIZATION                **/

	/**
	 * Constructor for a client read from the old TTDesk data file.
	 * 
	 * @param aClientId
	 * @param hourlyRate_p
	 * @param numProjects_p
	 * @param clientName_p
	 */
	ClientInfo(int aClientId, int hourlyRate_p, int numProjects_p, int colorIndex_p, String clientName_p, TimeTrackerProperties ttProps_p)
	{
		clientId		= aClientId;
		clientIdInteger	= new Integer(clientId);
		hourlyRate	= hourlyRate_p;
		xnumProjects	= numProjects_p;
		palmColorIndex	= colorIndex_p;
		clientName	= clientName_p;
		ttProps		= ttProps_p;
		
		// Only indexes 1 to palmColorTable.length-1 are looked up; zero, negative or too-large
		// indexes fall back to black.
		if (palmColorIndex > 0 && palmColorIndex < palmColorTable.length)
			curColor = new Color(palmColorTable[palmColorIndex]);
		else
			curColor = Color.black;
	}

	/**
	 * Constructor for a client read from the new TTDesk data file.
	 * 
	 * @param clientId_p
	 * @param hourlyRate_p
	 * @param clientName_p
	 */
	ClientInfo(int clientId_p, int hourlyRate_p, int numProjects_p, Color color_p, String clientName_p, TimeTrackerProperties ttProps_p, SyncChangeFlags syncChangeFlags_p)
	{
		clientId		= clientId_p;
		clientIdInteger	= new Integer(clientId);
		hourlyRate	= hourlyRate_p;
		xnumProjects	= numProjects_p;
		curColor		= color_p;
		if (curColor == null) curColor = Color.black;
		// -1 marks a client whose color came as an RGB Color rather than a palm index.
		palmColorIndex	= -1;
		clientName	= clientName_p;
		ttProps		= ttProps_p;
		syncChangeFlags	= syncChangeFlags_p;
	}

	/**
	 * Constructor for new client created by user (i.e. not from previous data file)
	 * 
	 * @param clientId_p
	 * @param hourlyRate_p
	 * @param numProjects_p
	 * @param color_p
	 * @param clientName_p
	 */
	ClientInfo(int clientId_p, int hourlyRate_p, int numProjects_p, Color color_p, String clientName_p, TimeTrackerProperties ttProps_p)
	{
		// Call the main constructor but set the sync flags to say that this is a new object
		this(clientId_p, hourlyRate_p, numProjects_p, color_p, clientName_p, ttProps_p, new SyncChangeFlags(NEW_CLIENT_INFO_BIT));
		// The sync flags are already set by this(...); this also marks the client unsaved so it
		// gets written on the next save.
		setIsNew();
	}

	/**
	 * Constructor for special client objects created internally.
	 * 
	 * @param clientId_p
	 * @param hourlyRate_p
	 * @param clientName_p
	 */
	ClientInfo(int clientId_p, int hourlyRate_p, String clientName_p, TimeTrackerProperties ttProps_p)
	{
		// Internal clients start with no projects and black. Id -1 is what getClientNameForCompare
		// treats as a fixed entry.
		this(clientId_p, hourlyRate_p, 0, Color.black, clientName_p, ttProps_p, new SyncChangeFlags(NEW_CLIENT_INFO_BIT));
		setIsNew();
	}

/**                END INITIALIZATION                        **/


	boolean
	isOnIphone()
	{	return isOnIphone; }
	
	void
	setOnIphone(boolean state)
	{	isOnIphone = state; }
	
	void
	addRemoteIdFromCurrentId(String ownerName)
	{
		addRemoteId(ownerName, this.clientId);
	}

	void
	addRemoteId(String ownerName, int remoteId)
	{
		// Owner keys are lower-cased and trimmed, so "Owner " and "owner" share one entry. A null
		// owner name throws.
		ownerName = ownerName.toLowerCase().trim();
		remoteClientIds.put(ownerName, new Integer(remoteId));
	}

	int
	getRemoteIdForOwner(String ownerName)
	{
		ownerName = ownerName.toLowerCase().trim();
		// -1 means no id is mapped for this owner.
		Integer remoteId = (Integer)remoteClientIds.get(ownerName);
		if (remoteId == null)
			return -1;
		else
			return remoteId.intValue();
	}
	
	void
	mergeClient(ClientInfo newClntInfo, String ownerName, SyncChangeResolver syncResolver)
	{
		// Only the name is merged. A result of 1 takes the incoming name, and setClientName also
		// sets the save and sync change flags.
		int changeResult = syncResolver.resolvePossibleChanges(getClientName(), newClntInfo.getClientName(), SyncChangeResolver.CLIENT_NAME,
																	hasChangedSinceSync(NAME_CHANGED_BIT, syncResolver.syncType),
																	newClntInfo.hasChangedSinceSync(NAME_CHANGED_BIT, syncResolver.syncType));
		if (changeResult == 1)
			setClientName(newClntInfo.getClientName());
	}
	
	void
	setIsNew()
	{	isChangedSinceSave = true; }	

	void
	setIsDeleted()
	{	isDeleted = true; }	

	/**
	 * Every setter goes through here so both the unsaved state and the per-type sync flags record
	 * the change.
	 */
	private void
	setIsChanged(int bit)
	{
		isChangedSinceSave = true;
		syncChangeFlags.setBit(bit);
	}

	void
	resetSyncFlags(SyncType whatToReset)
	{
		// A null sync type means there is nothing to reset.
		if (whatToReset == null)
			return;
		
		syncChangeFlags.reset(whatToReset);
	}

	boolean
	hasChangedSinceSync(int bit, SyncType syncType)
	{	return syncChangeFlags.isBitSet(syncType, bit); }
	
	boolean
	hasChangedSinceSave()
	{	return isChangedSinceSave; }

	void
	setClientID(int clientId_p)
	{	clientId = clientId_p;
		// Keeps the boxed id in step with clientId.
		clientIdInteger	= new Integer(clientId);
	}
	
	int
	getClientId()
	{	return clientId; }
	
	Integer
	getClientIdInteger()
	{	return clientIdInteger; }
	
	void
	setClientRate(int hourlyRate_p)
	{	hourlyRate	= hourlyRate_p;
		setIsChanged(HOURLY_RATE_CHANGED_BIT);
	}
	
	int
	getHourlyRate()
	{	return hourlyRate; }

	void
	setColor(Color color_p)
	{	curColor	= color_p;
		setIsChanged(COLOR_CHANGED_BIT);
	}
	
	Color
	getColor()
	{	if (!ttProps.useColor  ||  curColor == null)
			return Color.black;
		else
			return curColor;
	}

	void
	setClientName(String clientName_p)
	{	clientName = clientName_p;
		setIsChanged(NAME_CHANGED_BIT);
	}

	String
	getClientName()
	{	return clientName; }

	/**
	 * When we sort by client name, we add the 'nocharge' client that the user can't
	 * change, so its position needs to be fixed in here.
	 * We use a client id of -1 for all of the internal, fixed positions, so we use
	 * that as the switch to always put them last.
	 * 
	 * @return	the name to sort by
	 */
	String
	getClientNameForCompare()
	{
		// '~' is the highest printable ASCII character, so "~~~~" sorts after names made of
		// letters and digits under String.compareTo.
		if (clientId == -1)
			return "~~~~";
		else
			return clientName;
	}

	/**
	 * Used so we can see if this client is already in a list or collection...
	 */
	public boolean
	equals(Object obj)
	{
		if (obj == null  ||  !(obj instanceof ClientInfo))
		   return false;
		  
		ClientInfo otherInfo = (ClientInfo) obj;
		// Color is not compared. clientName must be non-null here.
		return clientId	== otherInfo.clientId  &&
			hourlyRate	== otherInfo.hourlyRate  &&
			clientName.equals(otherInfo.clientName);
	}

	/**
	 * Returns a copy of ourselves.
	 * 
	 * @return  null if something went wrong, otherwise the copied object 
	 */
	public Object
	clone()
	{
		try
		{	return super.clone();
		}
		catch (CloneNotSupportedException cexp)
		{
			// Returns null instead of throwing; callers must check.
			InerTrak.logMajorError(cexp, "CI.c", this);
			return null;
		}
	}


	void
	writeNameList(PrintWriter writer)
	{
		// -1 is written when no color is set.
		int colorRGB = (curColor == null) ? -1 : curColor.getRGB();
		writer.println(	"Client," + hourlyRate + "," + colorRGB + "," + Utils.encodeForFile(clientName) );
	}

	void
	writeToDataStream(PrintWriter writer, boolean resetChangedSinceSave, boolean resetChangedSinceSync)
	{
		int colorRGB = (curColor == null) ? -1 : curColor.getRGB();

		String typeName = isDeleted ? "ClientDel" : "Client";
		// Field order is type, id, rate, project count, RGB, PDB, upload and iPhone flag values,
		// then the name. The name is encoded and goes last.
		writer.println(	typeName + "," + clientId + "," + hourlyRate + "," + xnumProjects + "," + colorRGB + "," +
						syncChangeFlags.getValue(SyncChangeFlags.PDB_TYPE)     + "," +
						syncChangeFlags.getValue(SyncChangeFlags.UPLOAD_TYPE)  + "," +
						syncChangeFlags.getValue(SyncChangeFlags.IPHONE_TYPE)  + "," +
						Utils.encodeForFile(clientName)
					 );
		
		// The id map goes on the line right after its client line, e.g.
		// "IdMapClient,ownera,12,ownerb,7". Hashtable key order is not fixed. Deleted clients
		// write no map.
		if (!isDeleted  &&  remoteClientIds.size() > 0)
		{
			String ownerName;
			String idList = "";
			// This local hides the clientId field inside this block.
			Integer clientId;
			for (Enumeration keys = remoteClientIds.keys(); keys.hasMoreElements(); )
			{
				ownerName = (String) keys.nextElement();
				clientId = (Integer)remoteClientIds.get(ownerName);
				idList += "," + Utils.encodeForFile(ownerName) + "," + clientId.intValue();
			}
			
			writer.println("IdMapClient" + idList);
		}
		
		// Flags are reset only after being written, so the file keeps the values from before the
		// reset. Only the upload flags are cleared here.
		if (resetChangedSinceSave)
			isChangedSinceSave = false;
		if (resetChangedSinceSync)
			syncChangeFlags.reset(SyncChangeFlags.UPLOAD_TYPE);
	}


	public String
	toString()
	{
		String ret = "Client[" + clientName + ", " + clientId + "]";
		return ret;
	}

}
