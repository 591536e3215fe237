/*
 * Keeps, per owner name, a list of local and remote id pairs. Duplicates are appended, not
 * replaced, and lookup returns the local id of the earliest pair with the given remote id, or -1
 * when the owner or id is unknown.
 */
package com.jalrilia.ttdesk;

import java.util.ArrayList;
import java.util.Hashtable;

final class RemoteIdMapSet
{
	// Simple data store class
	private class IdPair
	{
		int localId;
		int remoteId;
		
		IdPair(int localId, int remoteId)
		{
			this.localId = localId;
			this.remoteId = remoteId;
		}
	}
	
	private Hashtable theList = new Hashtable();
	
	RemoteIdMapSet()
	{}
	
	void add(String ownerName, int localId, int remoteId)
	{
		ArrayList idPairs = (ArrayList)theList.get(ownerName);
		if (idPairs == null)
		{
			idPairs = new ArrayList();
			theList.put(ownerName, idPairs);
		}
		idPairs.add(new IdPair(localId, remoteId));
	}
	
	/**
	 * The Hashtable rejects a null owner name with a NullPointerException, both here and in add.
	 */
	int getLocalIdFromRemote(String ownerName, int remoteId)
	{
		ArrayList idPairs = (ArrayList)theList.get(ownerName);
		if (idPairs == null)
			return -1;
		
		for (int idx = 0; idx < idPairs.size(); idx++)
		{
			IdPair idPair = (IdPair)idPairs.get(idx);
			if (idPair.remoteId == remoteId)
				return idPair.localId;
		}
		
		return -1;
	}
}
