/*
 * Keeps the client table for the time tracker: live clients keyed by integer id, a separate table
 * of deleted clients, and a name-sorted array that list and index lookups read. Clients are loaded
 * from a binary record file, from a line-oriented token stream, or from a name-only stream, and
 * more can be merged in per owner. Each source tracks foreign ids as remote ids per owner name.
 * Every change to the live table must be followed by makeClientList, because index and name-list
 * lookups read only the sorted array. Ids assigned here come from a static counter, so they stay
 * unique across instances.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Enumeration;
import java.util.Hashtable;

final class ClientData extends PdbData
{
    static final int NO_CLIENT_ID = -1;
    static final int IPHONE_NO_CLIENT_ID = 0;
    static final String NO_CLIENT_NAME = "-none-";
    static final String NO_CLIENT_NAME_FOR_COMPARE = "~~~~";

    /**
     * Shared "no client" entry returned instead of null by the lookups below; the first
     * constructor to run creates it with that instance's properties, and later instances reuse it.
     */
    static ClientInfo noClient = null;

    private static final int CURRENT_PALM_DB_VERSION = 2;
    /**
     * Live clients keyed by Integer id; deletedClients has the same shape, holds clients removed
     * with deleteClientForId or read from ClientDel lines, and is never placed in clientList.
     */
    private Hashtable clients = new Hashtable();
    private Hashtable deletedClients = new Hashtable();
    /**
     * Sorted copy of the live clients' values, replaced by a new array on every makeClientList
     * call; empty until the first rebuild.
     */
    private ClientInfo[] clientList = new ClientInfo[0];
    private boolean isChangedSinceSave = false;

    private TimeTrackerProperties ttProps;

    /**
     * Highest id seen in a binary record file; static, so it only grows across loads.
     */
    private static int curMaxPdbID = 0;
    /**
     * Ids handed out here are above this floor: getNextDeskId pre-increments, so the first new id
     * is 32769 unless a larger id was read from a data file.
     */
    private static int curMaxDeskId = 32768;

    ClientData(TimeTrackerProperties props)
    {
        ttProps = props;
        if (noClient == null)
            noClient = new ClientInfo(NO_CLIENT_ID, 0, 0, -1, NO_CLIENT_NAME, ttProps);
    }

    ClientData(File file, TimeTrackerProperties props)
        throws IOException, DbVersionTooHighException
    {
        // Must run first, since it sets dbVersion and the record offsets used below.
        super.readPdbFile(file, CURRENT_PALM_DB_VERSION);

        ttProps = props;
        if (noClient == null)
            noClient = new ClientInfo(NO_CLIENT_ID, 0, 0, -1, NO_CLIENT_NAME, ttProps);
        // Version 0 records hold only a 2-byte id before the name, so the name starts at byte 2;
        // later versions put id (2), rate (4), project count (2), color index (1) and flags (1)
        // first, so the name starts at 2+4+2+1+1 = 10.
        int localNameOffset = (dbVersion == 0) ? 2 : 10;


        for (Enumeration e = getRecordOffsets(); e.hasMoreElements(); )
        {
            RecordStartEnd rse = (RecordStartEnd)e.nextElement();
            // A null entry ends the scan early.
            if (rse == null)
                break;
            int recOff = rse.recStart;
            int clientID = getIntegerAt(recOff, 2);
            if (clientID > curMaxPdbID)
                curMaxPdbID = clientID;

            // Defaults kept for versions below 2, which carry no rate, count, color or flags;
            // version 1 still skips those 10 bytes to reach the name.
            int hourlyRate = 0;
            int numProjects = -1;
            int colorIdx = -1;
            int flags = -1;

            if (dbVersion >= 2)
            {
                hourlyRate = getIntegerAt(recOff + 2, 4);
                numProjects = getIntegerAt(recOff + 6, 2);
                colorIdx = getIntegerAt(recOff + 8, 1);
                flags = getIntegerAt(recOff + 9, 1);
            }

            String clientName = getStringAt(recOff + localNameOffset);
            clients.put(new Integer(clientID),
                new ClientInfo(clientID, hourlyRate, numProjects,
                               colorIdx, clientName, ttProps));
        }

        makeClientList(null);
    }

    ClientData(StreamTokenizer st, TimeTrackerProperties props,
               int fileVersion)
        throws IOException, TimeTrackerData.InvalidDataFileException
    {
        ttProps = props;
        if (noClient == null)
            noClient = new ClientInfo(NO_CLIENT_ID, 0, 0, -1, NO_CLIENT_NAME, ttProps);
        readDataFile(st, fileVersion);
    }

    /**
     * Clears the on-iPhone mark on every live and deleted client.
     */
    void resetIsOnIphone()
    {
        for (Enumeration e = clients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo) e.nextElement();
            clientInfo.setOnIphone(false);
        }
        if (deletedClients != null)
        {
            for (Enumeration delEnum = deletedClients.elements(); delEnum.hasMoreElements(); )
            {
                ClientInfo clientInfo = (ClientInfo) delEnum.nextElement();
                clientInfo.setOnIphone(false);
            }
        }
    }

    /**
     * Each line reads: keyword (Client or ClientDel), id, hourly rate, project count, RGB color,
     * the change flags for this file version, then the encoded name. Reading stops at end of
     * stream or at the first other keyword.
     */
    void readDataFile(StreamTokenizer st, int fileVersion)
        throws IOException, TimeTrackerData.InvalidDataFileException
    {
        ClientInfo clientInfo = null;
        while (st.nextToken() != StreamTokenizer.TT_EOF)
        {
            // An IdMapClient line adds remote ids to the client read on the line just before it;
            // readClientIdMap leaves the next line's keyword in st.sval, so the checks below then
            // handle that line.
            if (st.sval.equals("IdMapClient"))
            {
                readClientIdMap(st, clientInfo);
            }
            boolean isDeleted;
            if (st.sval.equals("Client"))
                isDeleted = false;
            else if (st.sval.equals("ClientDel"))
                isDeleted = true;
            else
            {
                // Put back so the caller can read the unknown keyword as the start of its own
                // section.
                st.pushBack();
                break;
            }
            readNextToken(st); int clientId = myParseInt(st.sval, st);
            // Keeps later desk ids above every id already stored in the file.
            maybeUpdateMaxDeskID(clientId);
            readNextToken(st); int hourlyRate = myParseInt(st.sval, st);
            readNextToken(st); int numProjects = myParseInt(st.sval, st);
            readNextToken(st); int colorRGB = myParseInt(st.sval, st);
            Color clientColor = new Color(colorRGB);

            SyncChangeFlags syncChangeFlags = new SyncChangeFlags(0);
            // Files up to version 3 store two boolean tokens here, read and discarded, so all
            // flags start at 0; version 4 stores PDB and upload counts, and version 5 adds an
            // iPhone count.
            if (fileVersion <= 3)
            {
                // skip changedSincePdbSync flag
                readNextToken(st); new Boolean(st.sval).booleanValue();
                // skip changedSinceUpload flag
                readNextToken(st); new Boolean(st.sval).booleanValue();
            }
            else
            {
                readNextToken(st); int changedSincePdbSync = myParseInt(st.sval, st);
                syncChangeFlags.setValueFor(SyncChangeFlags.PDB_TYPE, changedSincePdbSync);
                readNextToken(st); int changedSinceUpload = myParseInt(st.sval, st);
                syncChangeFlags.setValueFor(SyncChangeFlags.UPLOAD_TYPE, changedSinceUpload);
                if (fileVersion >= 5)
                {
                    readNextToken(st); int changedSinceIphoneSync = myParseInt(st.sval, st);
                    syncChangeFlags.setValueFor(SyncChangeFlags.IPHONE_TYPE, changedSinceIphoneSync);
                }
            }

            readNextToken(st);
            String clientName = Utils.decodeFromFile(st.sval);

            clientInfo = new ClientInfo(clientId, hourlyRate,
                    numProjects, clientColor, clientName, ttProps, syncChangeFlags);
            if (isDeleted)
            {
                clientInfo.setIsDeleted();
                deletedClients.put(new Integer(clientId), clientInfo);
            }
            else
                clients.put(new Integer(clientId), clientInfo);

            // The name must end the line: the next token has to be end of line; otherwise one more
            // token is read, and anything but end of stream there rejects the line.
            if ((st.nextToken() != StreamTokenizer.TT_EOL) &&
                (st.nextToken() != StreamTokenizer.TT_EOF))
                throw new TimeTrackerData.InvalidDataFileException("Data file line (" +
                    st.lineno() + ") is too long.");
        }

        makeClientList(null);
    }

    // Reads owner name / remote id pairs up to the end of the line for the client read last.
    private void readClientIdMap(StreamTokenizer st, ClientInfo clientInfo)
        throws IOException, TimeTrackerData.InvalidDataFileException
    {
        // Reads owner name and id pairs until end of line.
        while (st.nextToken() != StreamTokenizer.TT_EOL)
        {
            String ownerName = Utils.decodeFromFile(st.sval);
            readNextToken(st); int clientId = myParseInt(st.sval, st);
            clientInfo.addRemoteId(ownerName, clientId);
        }
        // Moves past the end of line so st.sval holds the following line's keyword for
        // readDataFile.
        readNextToken(st);
    }

    /**
     * Each incoming client is matched first by its id as a remote id for ownerName, then by name
     * ignoring case. A remote-id match merges fields, a name match only records the remote id, and
     * no match adds the client under a new desk id.
     */
    void mergeMoreClientData(ClientData newClientData, String ownerName,
            SyncChangeResolver syncResolver)
    {
        ClientInfo[] newClientList = newClientData.getClientList();
        if (newClientList == null)
            return;

        for (int idx = 0; idx < newClientList.length; idx++)
        {
            ClientInfo newClientInfo = newClientList[idx];
            ClientInfo existingClientInfo = getClientForRemoteId(ownerName,
                    newClientInfo.getClientId());
            if (existingClientInfo != null)
                existingClientInfo.mergeClient(newClientInfo, ownerName, syncResolver);
            else
            {
                existingClientInfo = getClientByName(newClientInfo.getClientName());
                // getClientByName answers noClient rather than null when no name matches, so
                // equality with noClient means "not found".
                if (existingClientInfo.equals(noClient))
                    addMergedClient(newClientInfo, ownerName);
                else
                    existingClientInfo.addRemoteId(ownerName, newClientInfo.getClientId());
            }
        }

        // Set unconditionally, even if nothing in the incoming list changed.
        isChangedSinceSave = true;
        makeClientList(syncResolver.syncType);
    }

    private void addMergedClient(ClientInfo newClientInfo, String fileOwnerName)
    {
        // The incoming id is saved as the owner's remote id before setClientID overwrites it;
        // swapping these two calls would record the new desk id instead.
        newClientInfo.addRemoteIdFromCurrentId(fileOwnerName);
        newClientInfo.setClientID(getNextDeskId());
        newClientInfo.setIsNew();
        clients.put(newClientInfo.getClientIdInteger(), newClientInfo);
    }

    /**
     * Lines read "Client", rate, RGB color and encoded name, with no id. Names already present,
     * ignoring case, are skipped; others get a new desk id. Unlike readDataFile, it stops only at
     * end of stream or a non-Client keyword.
     */
    void addClientNames(StreamTokenizer st, int streamVersion)
        throws IOException, TimeTrackerData.InvalidDataFileException
    {
        while (st.nextToken() != StreamTokenizer.TT_EOF)
        {
            if (!st.sval.equals("Client"))
            {
                st.pushBack();
                break;
            }
            readNextToken(st); int hourlyRate = myParseInt(st.sval, st);
            readNextToken(st); int colorRGB = myParseInt(st.sval, st);
            Color clientColor = new Color(colorRGB);
            readNextToken(st);
            String clientName = Utils.decodeFromFile(st.sval);
            ClientInfo clntInfo = getClientByName(clientName, true);
            if (clntInfo == null)
                addDeskClient(clientName, hourlyRate, clientColor);

            if ((st.nextToken() != StreamTokenizer.TT_EOL) &&
                (st.nextToken() != StreamTokenizer.TT_EOF))
                throw new TimeTrackerData.InvalidDataFileException("Data stream line (" +
                    st.lineno() + ") is too long.");
        }
    }

    /**
     * The argument is passed to every client's resetSyncFlags before the array is sorted; loading
     * and local edits pass null, while merges pass the sync type.
     */
    private void makeClientList(SyncType whatToReset)
    {
        clientList = new ClientInfo[clients.size()];
        int idx = 0;
        for (Enumeration e = clients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo)e.nextElement();
            clientInfo.resetSyncFlags(whatToReset);
            clientList[idx] = clientInfo;
            idx++;
        }
        // With no clients this is quickSort(0, -1), which does nothing.
        quickSort(0, clientList.length - 1);
    }

    boolean hasAnythingChangedSinceSave()
    {
        if (isChangedSinceSave)
            return true;

        for (Enumeration e = clients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo) e.nextElement();
            if (clientInfo.hasChangedSinceSave())
                return true;
        }

        return false;
    }

    /**
     * The "-none-" entry sits at index 0, so entry i+1 here matches getClientAt(i).
     */
    String[] getClientNameListWithNone()
    {
        String[] names = new String[clientList.length + 1];
        names[0] = NO_CLIENT_NAME;
        for (int idx = 0; idx < clientList.length; idx++)
            names[idx + 1] = clientList[idx].getClientName();
        return names;
    }

    String[] getClientNameList()
    {
        String[] names = new String[clientList.length];
        for (int idx = 0; idx < clientList.length; idx++)
            names[idx] = clientList[idx].getClientName();
        return names;
    }

    ClientInfo[] getClientList()
    {
        // Returns the field itself; a later rebuild assigns a new array, so an array obtained
        // earlier keeps its old contents.
        return clientList;
    }

    ClientInfo[] getClientListWithNone()
    {
        ClientInfo[] returnArray = new ClientInfo[clientList.length + 1];
        returnArray[0] = noClient;
        for (int idx = 0; idx < clientList.length; idx++)
            returnArray[idx + 1] = clientList[idx];
        return returnArray;
    }

    int getNumClients()
    {
        return clientList.length;
    }

    /**
     * Out-of-range indexes give -1 instead of throwing.
     */
    int getClientIdAt(int idx)
    {
        if ((idx < 0) || (idx >= clientList.length))
            return NO_CLIENT_ID;

        return clientList[idx].getClientId();
    }

    ClientInfo getClientAt(int idx)
    {
        if ((idx < 0) || (idx >= clientList.length))
            return noClient;

        return clientList[idx];
    }

    ClientInfo getClientByName(String name)
    {
        return getClientByName(name, false);
    }

    /**
     * Linear scan ignoring case; if two names differ only by case, whichever the Hashtable
     * enumerates first wins.
     */
    ClientInfo getClientByName(String name, boolean returnNullIfNotFound)
    {
        for (Enumeration e = clients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo) e.nextElement();
            if (clientInfo.getClientName().equalsIgnoreCase(name))
                return clientInfo;
        }

        if (returnNullIfNotFound)
            return null;

        return noClient;
    }

    /**
     * Unknown ids give noClient, never null.
     */
    ClientInfo getClientForId(int clientId)
    {
        ClientInfo clientInfo = (ClientInfo) clients.get(new Integer(clientId));
        if (clientInfo == null)
            return noClient;

        return clientInfo;
    }

    boolean doesClientIdExist(int clientId)
    {
        // -1 counts as existing, so references to "no client" are accepted.
        return ((clientId == NO_CLIENT_ID) || (clients.get(new Integer(clientId)) != null));
    }

    ClientInfo getClientForRemoteId(String ownerName, int remoteId)
    {
        // Owner names are compared in lower case with surrounding spaces removed.
        ownerName = ownerName.toLowerCase().trim();
        for (Enumeration e = clients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo) e.nextElement();
            // -1 is "no client"; it is also what a client with no id for this owner answers.
            if (remoteId != -1 && remoteId == clientInfo.getRemoteIdForOwner(ownerName))
            {
                return clientInfo;
            }
        }
        return null;
    }

    Enumeration getDeletedClientsEnum()
    {
        return deletedClients.elements();
    }

    void clearDeletedClients()
    {
        deletedClients = new Hashtable();
    }

    /**
     * Looks in the deleted table by remote id first, then by name ignoring case. A name hit also
     * records the remote id, so the next lookup for that owner and id succeeds in the first loop.
     */
    ClientInfo getDeletedClient(String ownerName, int remoteId,
        String name)
    {
        ownerName = ownerName.toLowerCase().trim();
        for (Enumeration e = deletedClients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo) e.nextElement();
            if (remoteId == clientInfo.getRemoteIdForOwner(ownerName))
            {
                return clientInfo;
            }
        }
        for (Enumeration e = deletedClients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo) e.nextElement();
            if (clientInfo.getClientName().equalsIgnoreCase(name))
            {
                clientInfo.addRemoteId(ownerName, remoteId);
                return clientInfo;
            }
        }

        return null;
    }

    /**
     * Moves the client from the live table to the deleted table with its deleted mark set, then
     * rebuilds the sorted list.
     */
    void deleteClientForId(int clientId)
    {
        Integer clientIdInt = new Integer(clientId);
        ClientInfo clientInfo = (ClientInfo)clients.get(clientIdInt);
        clients.remove(clientIdInt);
        clientInfo.setIsDeleted();
        deletedClients.put(clientIdInt, clientInfo);
        isChangedSinceSave = true;
        makeClientList(null);
    }

    /**
     * Drops the client without keeping a deleted record, so nothing about it is written later.
     */
    void permDeleteClientForId(int clientId)
    {
        Integer clientIdInt = new Integer(clientId);
        clients.remove(clientIdInt);
        isChangedSinceSave = true;
        makeClientList(null);
    }

    /**
     * No rebuild is needed, as clientList holds only live clients.
     */
    void deleteDeletedClientForId(int clientId)
    {
        Integer clientIdInt = new Integer(clientId);
        deletedClients.remove(clientIdInt);
    }

    private synchronized int getNextDeskId()
    {
        curMaxDeskId++;
        return curMaxDeskId;
    }

    private synchronized void maybeUpdateMaxDeskID(int newId)
    {
        if (newId > curMaxDeskId)
            curMaxDeskId = newId;
    }

    /**
     * Stores the client under its own id, replacing any entry with that id; the list is rebuilt
     * only when the new object does not equal the stored one.
     */
    void addClientInfo(ClientInfo newClientInfo)
    {
        ClientInfo existingClientInfo = (ClientInfo)clients.get(newClientInfo.getClientIdInteger());
        if (!newClientInfo.equals(existingClientInfo))
        {
            clients.put(newClientInfo.getClientIdInteger(), newClientInfo);
            makeClientList(null);
        }
    }

    void addDeskClient(String clientName, int hourlyRate)
    {
        addDeskClient(clientName, hourlyRate, null);
    }

    /**
     * New clients start with zero projects; the color may be null.
     */
    void addDeskClient(String clientName, int hourlyRate, Color clientColor)
    {
        int clientId = getNextDeskId();
        clients.put(new Integer(clientId), new ClientInfo(clientId,
            hourlyRate, 0, clientColor, clientName, ttProps));
        makeClientList(null);
    }

    /**
     * Adds a client under a new desk id and records the phone-side id as its remote id under
     * iphoneRemoteName.
     */
    ClientInfo addClientFromIphoneSync(String clientName, int hourlyRate, String iphoneRemoteName,
            int iClientId)
    {
        int clientId = getNextDeskId();
        ClientInfo clientInfo = new ClientInfo(clientId, hourlyRate, clientName, ttProps);
        clientInfo.addRemoteId(iphoneRemoteName, iClientId);
        clients.put(new Integer(clientId), clientInfo);
        makeClientList(null);
        return clientInfo;
    }

    /**
     * True when entry one sorts before entry two by name, ignoring case.
     */
    private boolean comparesLess(int one, int two)
    {
        return clientList[one].getClientName().compareToIgnoreCase(
                clientList[two].getClientName()) < 0;
    }


    private void quickSortSwap(int idx, int odx)
    {
        ClientInfo temp = clientList[idx];
        clientList[idx] = clientList[odx];
        clientList[odx] = temp;
    }

    // Sorts clientList by client name, ignoring case.
    private void quickSort(int lower, int upper)
    {
        int i, m;
        if (lower < upper)
        {
            quickSortSwap(lower, (upper + lower) / 2);
            m = lower;
            for (i = lower + 1; i <= upper; i++)
                if (comparesLess(i, lower))
                {
                    m++;
                    quickSortSwap(m, i);
                }
            quickSortSwap(lower, m);
            quickSort(lower, m - 1);
            quickSort(m + 1, upper);
        }
    }

    /**
     * Writes all live clients without clearing any change flags.
     */
    void writeToArchiveFile(PrintWriter writer)
    {
        writeToDataStream(writer, false, false);
    }

    /**
     * Writes each live client's name list in Hashtable order, not sorted order.
     */
    void writeNameList(PrintWriter writer)
    {
        for (Enumeration e = clients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo) e.nextElement();
            clientInfo.writeNameList(writer);
        }
    }

    /**
     * Live clients are written with the given resets. Deleted clients are written only while
     * TimeTrackerData records a last iPhone sync remote name, and always without resets; the save
     * flag is cleared only when resetChangedSinceSave is true.
     */
    void writeToDataStream(PrintWriter writer, boolean resetChangedSinceSave, boolean resetChangedSinceSync)
    {
        for (Enumeration e = clients.elements(); e.hasMoreElements(); )
        {
            ClientInfo clientInfo = (ClientInfo) e.nextElement();
            clientInfo.writeToDataStream(writer, resetChangedSinceSave, resetChangedSinceSync);
        }
        if (TimeTrackerData.getInstance().iPhoneLastSyncRemoteName != null)
        {
            for (Enumeration e = deletedClients.elements(); e.hasMoreElements(); )
            {
                ClientInfo clientInfo = (ClientInfo) e.nextElement();
                clientInfo.writeToDataStream(writer, false, false);
            }
        }
        if (resetChangedSinceSave)
            isChangedSinceSave = false;
    }
}
