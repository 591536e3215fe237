package com.jalrilia.ttdesk;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

final class ProjectData extends PdbData implements Cloneable
{
   final static int NO_PROJECT_ID = -1;
   final static String NO_PROJECT_NAME = "-none-";
   /**
    * Placeholder name used only while sorting in getProjectNameListForClient. Whatever entry lands
    * at index 0 after the sort is renamed to NO_PROJECT_NAME, so this value must sort ahead of
    * every real project name under caseInsensitiveCollator.
    */
   final static String NO_PROJECT_NAME_FOR_COMPARE = "~~~~--";

   private final static int CURRENT_PALM_DB_VERSION = 4;

   private ClientData clientData = null;
   private Vector projects = new Vector ();
   private Vector deletedProjects = new Vector ();

   /**
    * Highest project id seen while reading a PDB file.
    */
   private int curMaxPdbID = 0;
   /**
    * New ids come from getNextDeskId, which pre-increments, so the first id handed out is 32769.
    * maybeUpdateMaxDeskID raises this while a data file is read, so new ids never repeat one
    * already in the file.
    */
   private int curMaxDeskId = 32768; // if not in this data file, will be
                                     // proper value, otherwise set via update

   private int[] sortIndexes = new int[0];
   private int sortColumn = 1;
   private boolean sortAscending = true;

   /**
    * Covers structural changes to the lists, such as adds, deletes and merges. Changes inside a
    * single project are reported by ProjectInfo.hasChangedSinceSave.
    */
   private boolean isChangedSinceSave = false;

   private final TimeTrackerProperties ttProps;

   /**
    * PRIMARY strength compares base letters only, so case and accent differences do not affect the
    * order of names in the lists built here.
    */
   private static Collator caseInsensitiveCollator = Collator.getInstance ();
   static
   {
      caseInsensitiveCollator.setStrength (Collator.PRIMARY);
   }



   /**
    * Lets readInstances return live and deleted instances together.
    */
   private static class InstanceListSet
   {
      Vector instances;
      Vector deletedInstances;
   }


   static class DBEmptyException extends Exception
   {
      DBEmptyException (String msg)
      {
         super (msg);
      }
   }


   static class NameIdPair
   {
      int id;
      String name;

      NameIdPair (int aId, String aName)
      {
         id = aId;
         name = aName;
      }
   }


   private ProjectData ()
   {
      ttProps = TimeTrackerData.getInstance ().getProperties ();
   }



   /**
    * Constructor for creating an empty ProjectData for the given clients.
    */
   ProjectData (ClientData clntData)
   {
      clientData = clntData;
      ttProps = TimeTrackerData.getInstance ().getProperties ();
   }


   /**
    * Constructor for making a ProjectData with a list of new projects.
    */
   ProjectData (ClientData clntData, ArrayList newProjects)
   {
      clientData = clntData;
      ttProps = TimeTrackerData.getInstance ().getProperties ();
      for (int idx = 0 ; idx < newProjects.size () ; idx++)
      {
         ProjectInfo projInfo = (ProjectInfo) newProjects.get  (idx);
         projects.addElement (projInfo);
      }
   }


   /**
    * Constructor for creating a ProjectData from a PDB file.  instData
    * should already be filled in, so that lookup of instances can be
    * done to fill in the project data.
    */
   ProjectData (File file, ClientData clntData, InstanceData instData,
         String ownerName) throws IOException, DBEmptyException,
         DbVersionTooHighException
   {
      clientData = clntData;
      ttProps = TimeTrackerData.getInstance ().getProperties ();
      int localNameOffset;
      int localClientOff;
      // Fills numRecords, dbVersion and the record offsets used below.
      super.readPdbFile (file, CURRENT_PALM_DB_VERSION);
      // An empty database is rejected before any layout decision is made.
      if (numRecords == 0)
         throw new DBEmptyException ("The selected PicoTrak database is empty" +
               "\n(there are no projects defined).");
      // Record layout by version: id (2 bytes) at 0, client id (2) at 2, begin date at 4, end date
      // at 8, an ignored 4-byte field at 12, unbilled time at 16 from version 2, and hourly rate
      // at 20 from version 3. The name follows the last numeric field, so its offset is 16, 20 or
      // 24.
      if (dbVersion == 0)
      {
         localNameOffset = 16;
         localClientOff = -1;
      }
      else if (dbVersion == 2)
      {
         localNameOffset = 20;
         localClientOff = -1;
      }
      else  // dbVersion == CURRENT
      {
         localNameOffset = 24;
         localClientOff = 20;
      }
      for (Enumeration e = getRecordOffsets () ; e.hasMoreElements () ; )
      {
         RecordStartEnd rse = (RecordStartEnd) e.nextElement ();
         // A null entry ends the record list early.
         if (rse == null)
            break;
         int recOff = rse.recStart;
         int projID = getIntegerAt (recOff, 2);
         if (projID > curMaxPdbID)
            curMaxPdbID = projID;
         int clientID = getIntegerAt (recOff+2, 2);
         long beginDate = getLongIntAt (recOff+4);
         long endDate = getLongIntAt (recOff+8);
         getIntegerAt (recOff+12, 4);  // unused field
         int unbilledTime = 0;
         if (dbVersion >= 2)
            unbilledTime = getIntegerAt (recOff+16, 4);
         int hourlyRate = 0;
         if (dbVersion >= 3)
            hourlyRate = getIntegerAt (recOff+localClientOff, 4);
         String projectName = getStringAt (recOff+localNameOffset);
         // An empty name is replaced so every project has a name to show and sort on.
         if (projectName.length () == 0)
            // PalmOS is fine with no name, have to assign one here
            projectName = "-no name-";
         projects.addElement (new ProjectInfo (projID, clientID,
               beginDate, endDate, hourlyRate, projectName,
               instData.getInstanceForID (projID), ownerName, this));
      }
      // Leaves the projects in file order; getProjectAt needs sortIndexes sized to the projects
      // list.
      resetSortIndexes ();
   }


   /**
    * Constructor for creating a ProjectData from a data file input line.
    */
   ProjectData (StreamTokenizer st, ClientData clntData, OwnerData ownerData,
                int fileVersion, String fileOwnerName)
         throws IOException, TimeTrackerData.InvalidDataFileException
   {
      clientData = clntData;
      ttProps = TimeTrackerData.getInstance ().getProperties ();
      readDataFile (st, ownerData, fileVersion, fileOwnerName);
   }


   /**
    * Clears the flag on deleted projects too, since they can also be written out after an iPhone
    * sync.
    */
   void resetIsOnIphone ()
   {
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         projInfo.setOnIphone (false);
      }
      if (deletedProjects != null)
      {
         for (int idx = 0 ; idx < deletedProjects.size () ; idx++)
         {
            ProjectInfo projInfo = (ProjectInfo) deletedProjects.elementAt (idx);
            projInfo.setOnIphone (false);
         }
      }
   }


   /**
    * Creates the data for this object by reading it from the data file.
    */
   void readDataFile (StreamTokenizer st, OwnerData ownerData, int fileVersion,
                      String fileOwnerName)
         throws IOException, TimeTrackerData.InvalidDataFileException
   {
      // Holds the project read last. An IdMapProject line applies to the Project line just before
      // it.
      ProjectInfo projectInfo = null;
      while (st.nextToken () != st.TT_EOF)
      {
         if (st.sval.equals ("IdMapProject"))
         {
            // readProjectIdMap consumes the end of line and reads the first token of the next
            // line, which may be EOF, hence the check below.
            readProjectIdMap (st, projectInfo);
         }
         if (st.ttype == st.TT_EOF)
            break;
         boolean isDeleted;
         if (st.sval.equals ("Project"))
            isDeleted = false;
         else if (st.sval.equals ("ProjectDel"))
            isDeleted = true;
         else
         {
            // A keyword that is not a project ends the project section. It is pushed back so the
            // caller's reader sees it.
            st.pushBack ();
            break;
         }
         readNextToken (st);
         int projID = myParseInt (st.sval, st);
         // Keeps later getNextDeskId results above every id in the file.
         maybeUpdateMaxDeskID (projID);
         readNextToken (st);
         int clientID = myParseInt (st.sval, st);
         readNextToken (st);
         Date beginDate = TimeMgmt.ymdStringToDate (st.sval);
         readNextToken (st);
         Date endDate = TimeMgmt.ymdStringToDate (st.sval);
         readNextToken (st);
         int hourlyRate = myParseInt (st.sval, st);
         ProjectInfo.FlatRateInfo flatRateInfo = new ProjectInfo.FlatRateInfo ();
         // Version 5 added five flat-rate fields after the hourly rate.
         if (fileVersion >= 5)
         {
            readNextToken (st);
            flatRateInfo.isFlatRate = new Boolean (st.sval);
            readNextToken (st);
            flatRateInfo.isFlatRateBilled = new Boolean (st.sval);
            readNextToken (st);
            flatRateInfo.isRecurring = new Boolean (st.sval);
            readNextToken (st);
            flatRateInfo.recurInterval = myParseInt (st.sval, st);
            readNextToken (st);
            flatRateInfo.nextRecurDate = TimeMgmt.ymdStringToDate (st.sval);
         }
         readNextToken (st);
         String ownerName = Utils.decodeFromFile (st.sval).trim ();
         SyncChangeFlags syncChangeFlags = new SyncChangeFlags (0);
         // Versions 3 and older hold two obsolete boolean flags here. They are read and discarded
         // only to keep later fields in position. Version 4 holds the PDB and upload flags, and
         // version 5 adds the iPhone flag.
         if (fileVersion <= 3)
         {
            // old change flags, no longer used
            readNextToken (st);
            new Boolean (st.sval).booleanValue ();
            readNextToken (st);
            new Boolean (st.sval).booleanValue ();
         }
         else
         {
            readNextToken (st);
            int changedSincePdbSync = myParseInt (st.sval, st);
            syncChangeFlags.setValueFor (SyncChangeFlags.PDB_TYPE,
                  changedSincePdbSync);
            readNextToken (st);
            int changedSinceUpload = myParseInt (st.sval, st);
            syncChangeFlags.setValueFor (SyncChangeFlags.UPLOAD_TYPE,
                  changedSinceUpload);
            if (fileVersion >= 5)
            {
               readNextToken (st);
               int changedSinceIphoneSync = myParseInt (st.sval, st);
               syncChangeFlags.setValueFor (SyncChangeFlags.IPHONE_TYPE,
                     changedSinceIphoneSync);
            }
         }
         readNextToken (st);
         String projectName = Utils.decodeFromFile (st.sval);
         // The project name must be the last token on the line.
         if (st.nextToken () != st.TT_EOL && st.ttype != st.TT_EOF)
            throw new TimeTrackerData.InvalidDataFileException
                  ("Data file line (" + st.lineno () + ") is too long.");

         ownerData.add (ownerName);

         // For project id maps.
         if (!fileOwnerName.equalsIgnoreCase (ownerName))
         {
            ClientInfo clientInfo = clientData.getClientForRemoteId (fileOwnerName, clientID);
            if (clientInfo != null && clientInfo.getRemoteIdForOwner (ownerName) < 0)
               clientInfo.addRemoteId (ownerName, clientID);
         }

         StringBuffer projectNoteText = new StringBuffer ();
         // The project's instance and note lines follow on the next lines.
         InstanceListSet instanceListSet = readInstances (st, fileVersion, projectNoteText);
         ExpenseData expenseData = null;
         // Version 7 added expense data after the instance lines. Older files get an empty
         // ExpenseData.
         if (fileVersion >= 7)
            expenseData = new ExpenseData (ttProps, st, fileVersion);
         else
            expenseData = new ExpenseData (ttProps);

         projectInfo = new ProjectInfo (projID,
               clientID, beginDate, endDate, hourlyRate, flatRateInfo,
               projectName, instanceListSet.instances, instanceListSet.deletedInstances,
               expenseData, ownerName, this, syncChangeFlags);
         if (projectNoteText.length () > 0)
            projectInfo.setNoteTextInternal (projectNoteText.toString ());
         // Deleted projects are kept apart so they never show in the sorted view, yet can still be
         // found by getDeletedProject.
         if (isDeleted)
         {
            projectInfo.setIsDeleted ();
            deletedProjects.addElement (projectInfo);
         }
         else
            projects.addElement (projectInfo);
      }
      // Identity order only; callers sort later if they need to.
      resetSortIndexes ();
   }


   /**
    * Adds a new flat rate project for each recurring flat rate project whose
    * next recurrence date has passed.  Returns true if any were added.
    */
   boolean checkForRecurringFlatRates ()
   {
      Date now = new Date ();
      Vector newOnes = new Vector ();
      // New projects are collected first and appended after the loop. Appending inside the loop
      // would change the count while sortIndexes still held the old size.
      for (int idx = 0 ; idx < getNumProjects () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         // A recurring charge whose next date is not yet picked is not due.
         if (projInfo.isRecurring () && projInfo.getNextRecurDate () != null
               && now.after (projInfo.getNextRecurDate ()))
         {
            // Each new project gets a fresh local id.
            ProjectInfo newProjInfo = projInfo.cloneForNewFlatRate (getNextDeskId ());
            newOnes.addElement (newProjInfo);
         }
      }
      if (newOnes.size () > 0)
      {
         for (Enumeration e = newOnes.elements () ; e.hasMoreElements () ; )
            projects.addElement (e.nextElement ());
         sortByCurrent ();
         return true;
      }
      return false;
   }


   /**
    * Reads the owner name / remote id pairs of a project id map line and
    * adds them to the given project.
    */
   private void readProjectIdMap (StreamTokenizer st, ProjectInfo projectInfo)
         throws IOException, TimeTrackerData.InvalidDataFileException
   {
      // Reads owner name and remote id pairs until the end of the line. A line with an odd token
      // count makes the last name read the next line's first token as its id.
      while (st.nextToken () != st.TT_EOL)
      {
         String ownerName = Utils.decodeFromFile (st.sval);
         readNextToken (st);
         int projId = myParseInt (st.sval, st);
         projectInfo.addRemoteId (ownerName, projId);
      }
      // Leaves the first token of the next line current for readDataFile.
      readNextToken (st);
   }


   /**
    * Reads through the instances in the data file and returns a vector
    * containing the resulting Instance objects.  Also, if there is a
    * note for the project, appends its text to projectNoteText.
    */
   private InstanceListSet readInstances (StreamTokenizer st, int fileVersion,
         StringBuffer projectNoteText)
            throws IOException, TimeTrackerData.InvalidDataFileException
   {
      Vector instances = new Vector ();
      Vector deletedInstances = new Vector ();
      // An empty line or EOF ends this project's instance list.
      while (st.nextToken () != st.TT_EOF && st.ttype != st.TT_EOL)
      {
         if (st.sval.equals ("ProjectNote"))
         {
            String projNoteText;
            readNextToken (st);
            projNoteText = st.sval;
            if (projNoteText != null)
            {
               projNoteText = Utils.decodeFromFile (projNoteText);
               projectNoteText.append (projNoteText);
            }
            // A note line holds the keyword and one encoded text token.
            if (st.nextToken () != st.TT_EOL &&
                  st.nextToken () != st.TT_EOF)
               throw new TimeTrackerData.InvalidDataFileException
                     ("Data file line (" + st.lineno () + ") is too long.");
         }
         else
         {
            boolean isDeleted;
            if (st.sval.equals ("Instance"))
               isDeleted = false;
            else if (st.sval.equals ("InstanceDel"))
               isDeleted = true;
            else
            {
               // Pushed back so readDataFile sees the next project keyword.
               st.pushBack ();
               break;
            }
            readNextToken (st);
            Date startTime = TimeMgmt.ymdStringToDate (st.sval);
            readNextToken (st);
            int duration = myParseInt (st.sval, st);
            readNextToken (st);
            // Read and discarded to keep the following fields in position.
            myParseInt (st.sval, st);  // unused field
            boolean isBillable = true;
            // Files before version 2 have no billable field. Their instances default to billable.
            if (fileVersion >= 2)
            {
               readNextToken (st);
               isBillable = new Boolean (st.sval).booleanValue ();
            }
            readNextToken (st);
            boolean isBilled = new Boolean (st.sval).booleanValue ();
            SyncChangeFlags syncChangeFlags = new SyncChangeFlags (0);
            if (fileVersion <= 3)
            {
               // old change flags, no longer used
               readNextToken (st);
               new Boolean (st.sval).booleanValue ();
               readNextToken (st);
               new Boolean (st.sval).booleanValue ();
            }
            else
            {
               readNextToken (st);
               int changedSincePdbSync = myParseInt (st.sval, st);
               syncChangeFlags.setValueFor (syncChangeFlags.PDB_TYPE,
                     changedSincePdbSync);
               readNextToken (st);
               int changedSinceUpload = myParseInt (st.sval, st);
               syncChangeFlags.setValueFor (syncChangeFlags.UPLOAD_TYPE,
                     changedSinceUpload);
               if (fileVersion >= 5)
               {
                  readNextToken (st);
                  int changedSinceIphoneSync = myParseInt (st.sval, st);
                  syncChangeFlags.setValueFor (syncChangeFlags.IPHONE_TYPE,
                        changedSinceIphoneSync);
               }
            }
            String noteText = null;
            // An optional note ends the line. In versions 3 and older it is preceded by three
            // obsolete fields (an int and two booleans), which are skipped.
            if (st.nextToken () != st.TT_EOL)
            {
               if (fileVersion <= 3)
               {
                  myParseInt (st.sval, st);
                  readNextToken (st);
                  new Boolean (st.sval).booleanValue ();
                  readNextToken (st);
                  new Boolean (st.sval).booleanValue ();
                  readNextToken (st);
               }
               noteText = st.sval;
               if (noteText != null)
                  noteText = Utils.decodeFromFile (noteText);
               if (st.nextToken () != st.TT_EOL &&
                     st.ttype != st.TT_EOF)
                  throw new TimeTrackerData.InvalidDataFileException
                        ("Data file line (" + st.lineno () + ") is too long.");
            }

            InstElement instance = new InstElement (startTime, duration, isBillable, isBilled,
                                                    noteText, syncChangeFlags);
            if (isDeleted)
            {
               instance.setIsDeleted ();
               deletedInstances.addElement (instance);
            }
            else
               instances.addElement (instance);
         }
      }
      InstanceListSet instanceSet = new InstanceListSet ();
      instanceSet.instances = instances;
      instanceSet.deletedInstances = deletedInstances;
      return instanceSet;
   }


   /**
    * Merges the project and instance data from incomingProjData into this
    * ProjectData object.
    *
    * @param syncResolver If non-null, we are to also set the appropriate
    * SyncChangeFlags of the resulting projects, that would be correctly
    * synched to the iPhone.
    */
   void mergeMoreProjectData (ClientData clntData,
         ProjectData incomingProjData,
         String forcedOwnerName,
         SyncChangeResolver syncResolver)
   {
      // forcedOwnerName, when given, replaces each incoming project's own owner name in all remote
      // id lookups.
      for (int idx = 0 ; idx < incomingProjData.getNumProjects () ; idx++)
      {
         ProjectInfo incomingProjInfo = incomingProjData.getProjectAt (idx);
         String remoteOwnerName;
         if (forcedOwnerName != null)
            remoteOwnerName = forcedOwnerName;
         else
            remoteOwnerName = incomingProjInfo.getOwnerName ();
         ClientInfo clientForIncomingProj = clntData.getClientForRemoteId
               (remoteOwnerName, incomingProjInfo.getClientId ());
         // Projects whose client cannot be mapped for this owner are merged under the no-client
         // entry.
         if (clientForIncomingProj == null)
            clientForIncomingProj = ClientData.noClient;
         // Matching is by remote id for this owner; in single-user mode a project that no id
         // matches is combined with the local one of the same name and client.
         ProjectInfo existingProjInfo = getProjectForRemoteId (remoteOwnerName,
               incomingProjInfo.getProjectId ());
         if (existingProjInfo == null && ttProps.matchProjectsByNameAndClient)
            existingProjInfo = findMatchByNameAndClient (incomingProjInfo.getProjectName (),
                  clientForIncomingProj);
         if (existingProjInfo != null)
            existingProjInfo.mergeProject (incomingProjInfo,
                  remoteOwnerName, clientForIncomingProj, syncResolver);
         else
            addMergedProject (incomingProjInfo, remoteOwnerName,
                              clientForIncomingProj);
      }
      // Runs after all merges so every project, including ones just added, gets flags for this
      // sync type.
      if (syncResolver != null)
      {
         for (int idx = 0 ; idx < getNumProjects () ; idx++)
         {
            ProjectInfo projInfo = getProjectAt (idx);
            projInfo.resetSyncFlags (syncResolver.syncType);
         }
      }
      // Set even when nothing was merged.
      isChangedSinceSave = true;
      sortByCurrent ();
   }


   /**
    * Looks through this ProjectData object's project list for one with
    * the given name and client name (ignoring case; a null client means
    * no client), and returns it if found, else null.
    */
   private ProjectInfo findMatchByNameAndClient (String testProjName, ClientInfo testProjClientInfo)
   {
      // A null client is treated as "no client", so it matches projects whose client name is the
      // no-client name.
      if (testProjClientInfo == null)
         testProjClientInfo = ClientData.noClient;
      String testProjClientName = testProjClientInfo.getClientName ();
      for (int idx = 0 ; idx < getNumProjects () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         if (testProjName.equalsIgnoreCase (projInfo.getProjectName ()) &&
             testProjClientName.equalsIgnoreCase (projInfo.getClientName ()))
         {
            return projInfo;
         }
      }
      return null;
   }


   /**
    * Adds the new ProjectInfo which came by merging a record.  The new
    * ProjectInfo object and the associated ClientInfo (for the given
    * remoteOwner) are given.
    */
   private void addMergedProject (ProjectInfo newProjInfo,
                  String remoteOwnerName, ClientInfo clientInfo)
   {
      // Must run before setProjectId. It records the incoming id as the remote id for
      // remoteOwnerName, and the next line replaces that id with a new local one.
      newProjInfo.addRemoteIdFromCurrentId (remoteOwnerName);
      newProjInfo.setProjectId (getNextDeskId ());
      newProjInfo.setProjectData (this);
      if (clientInfo != null)
         newProjInfo.setClientId (clientInfo.getClientId (), false);
      newProjInfo.setIsNew ();
      addNewProjectInfo (newProjInfo);
   }


   /**
    * Reads in a list of project names, a line per project name, from the
    * input stream.  For names that don't already exist, creates a new project.
    */
   void addProjectNames (StreamTokenizer st, int streamVersion,
                         ClientData clntData)
         throws IOException, TimeTrackerData.InvalidDataFileException
   {
      // Each line is "Project", client name, hourly rate, project name. The first other keyword is
      // pushed back and ends the list.
      while (st.nextToken () != st.TT_EOF)
      {
         if (!st.sval.equals ("Project"))
         {
            st.pushBack ();
            break;
         }
         readNextToken (st);
         String clientName = Utils.decodeFromFile (st.sval);
         ClientInfo clntInfo = clntData.getClientByName (clientName);
         // An unknown client name falls back to no client rather than creating a client.
         if (clntInfo == null)
            clntInfo = ClientData.noClient;
         readNextToken (st);
         int hourlyRate = myParseInt (st.sval, st);
         readNextToken (st);
         String projectName = Utils.decodeFromFile (st.sval);
         // An existing match is left unchanged, including its hourly rate. Only missing projects
         // are created, owned by the local owner name.
         ProjectInfo projInfo = findMatchByNameAndClient (projectName, clntInfo);
         if (projInfo == null)
         {
            projInfo = addNewProject (projectName, ttProps.ownerName, false);
            projInfo.setClientId (clntInfo.getClientId (), false);
            projInfo.setHourlyRate (hourlyRate);
         }
         if (st.nextToken () != st.TT_EOL && st.ttype != st.TT_EOF)
            throw new TimeTrackerData.InvalidDataFileException
                  ("Data stream line (" + st.lineno () + ") is too long.");
      }
   }


   /**
    * Returns true if this object's projects or any of their instances have
    * changed since the data was given to this project data object or since
    * it was saved to the data file.
    */
   boolean hasAnythingChangedSinceSave ()
   {
      if (isChangedSinceSave)
         return true;
      for (int idx = 0 ; idx < getNumProjects () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         if (projInfo.hasChangedSinceSave ())
            return true;
      }
      return false;
   }


   // Note: Not thread-safe--just because it searches to find the index!
   int findIndexForProject (ProjectInfo projInfo)
   {
      // Matching uses equals. The returned index is a row in the sorted view.
      if (projInfo == null)
         return -1;
      for (int idx = 0 ; idx < getNumProjects () ; idx++)
         if (projInfo.equals (getProjectAt (idx)))
            return idx;
      return -1;
   }


   /**
    * Returns the project at the given row of the sorted view, or null if
    * the row is out of range.
    */
   ProjectInfo getProjectAt (int idx)
   {
      try
      {
         if (idx < 0 || idx >= sortIndexes.length)
            return null;
         return (ProjectInfo) projects.elementAt (sortIndexes[idx]);
      }
      catch (Throwable th)
      {
         InerTrak.logMajorError (th, "PD.gPA", this);
         return null;
      }
   }


   /**
    * Returns the project whose id is specified.
    */
   ProjectInfo getProjectForId (int projectId)
   {
      // Searches in storage order, not the sorted view. Deleted projects are not searched.
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = (ProjectInfo) projects.elementAt (idx);
         if (projectId == projInfo.getProjectId ())
            return projInfo;
      }
      return null;
   }


   /**
    * Returns the project whose name and client id are specified.  Returns
    * null if no such project exists.  If given clientId is < 0, matches
    * only on the project's name.
    */
   ProjectInfo getProjectByNameAndClient (String name, int clientId)
   {
      for (Enumeration e = projects.elements () ; e.hasMoreElements () ; )
      {
         ProjectInfo projInfo = (ProjectInfo) e.nextElement ();
         if ((clientId < 0 || clientId == projInfo.getClientId ()) &&
             projInfo.getProjectName ().equalsIgnoreCase (name))
         {
            return projInfo;
         }
      }
      return null;
   }


   /**
    * Finds and returns the ProjectInfo associated with the given
    * owner name and remote id, or null if not found.
    */
   ProjectInfo getProjectForRemoteId (String ownerName, int remoteId)
   {
      // The owner name is lower-cased and trimmed before lookup. Projects are scanned in
      // sorted-view order, and the first match wins.
      ownerName = ownerName.toLowerCase ().trim ();
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         if (remoteId == projInfo.getRemoteIdForOwner (ownerName))
            return projInfo;
      }
      return null;
   }


   /**
    * Searches among the deleted projects for a project info object
    * referring to the given remote id for the given owner, or
    * if not found, a project whose name and client id are specified.  Returns
    * null if no such project exists.  If given clientId is < 0,
    * tries matching on the remote id and, if that fails, then
    * matches only on the project's name.
    */
   ProjectInfo getDeletedProject (String ownerName, int remoteId,
                                  String name, int clientId)
   {
      // Remote id matches are tried across all deleted projects before any name match.
      ownerName = ownerName.toLowerCase ().trim ();
      for (int idx = 0 ; idx < deletedProjects.size () ; idx++)
      {
         ProjectInfo projInfo = (ProjectInfo) deletedProjects.elementAt (idx);
         if (remoteId == projInfo.getRemoteIdForOwner (ownerName))
            return projInfo;
      }
      for (int idx = 0 ; idx < deletedProjects.size () ; idx++)
      {
         ProjectInfo projInfo = (ProjectInfo) deletedProjects.elementAt (idx);
         if ((clientId < 0 || clientId == projInfo.getClientId ()) &&
             projInfo.getProjectName ().equalsIgnoreCase (name))
         {
            // A name-only match also records the remote id, so the next lookup for this owner and
            // id hits the first loop.
            projInfo.addRemoteId (ownerName, remoteId);
            return projInfo;
         }
      }
      return null;
   }


   Enumeration getDeletedProjectsEnum ()
   {
      return deletedProjects.elements ();
   }


   /**
    * Removes all deleted project records and the deleted instances and
    * expenses of the remaining projects.
    */
   void clearDeletedProjects ()
   {
      // Replaces the list instead of clearing it. Enumerations already obtained from
      // getDeletedProjectsEnum keep walking the old list.
      deletedProjects = new Vector ();
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = (ProjectInfo) projects.elementAt (idx);
         projInfo.removeDeletedInstances ();
         projInfo.removeDeletedExpenses ();
      }
   }


   /**
    * Returns true if the given project id is already in use.
    */
   private boolean projectIdIsTaken (int projectId)
   {
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         if (projectId == ((ProjectInfo) projects.elementAt (idx)).getProjectId ())
            return true;
      }
      return false;
   }


   /**
    * Returns an array of the names of the projects, without duplicates
    */
   String[] getProjectNameList ()
   {
      String projName;
      Vector nameVec = new Vector (projects.size ());
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         projName = getProjectAt (idx).getProjectName ();
         // Duplicates are dropped by exact equals, so "Alpha" and "alpha" both stay. The sort
         // below then ignores case.
         if (!nameVec.contains (projName))
            nameVec.add (projName);
      }
      String[] names = new String[nameVec.size ()];
      for (int idx = 0 ; idx < nameVec.size () ; idx++)
      {
         names[idx] = (String) nameVec.elementAt (idx);
      }
      Arrays.sort (names, caseInsensitiveCollator);
      return names;
   }


   /**
    * Returns an array of the names of the projects, sorted alphabetically,
    * for display in a pull-down menu so that the user may select the one
    * they want to add time for, as well as the ID of each project.
    * If clientId is >= 0, only gets projects for that client.
    * The array is guaranteed to be of size at least 1; its first entry
    * has the project id NO_PROJECT_ID and the name NO_PROJECT_NAME.
    */
   NameIdPair[] getProjectNameListForClient (int clientId)
   {
      Vector nameVec = new Vector (projects.size ());
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         if (clientId < 0 || clientId == projInfo.getClientId ())
         {
            int projId = projInfo.getProjectId ();
            String projName = projInfo.getProjectName ();
            nameVec.add (new NameIdPair (projId, projName));
         }
      }
      // One extra slot for the "no project" entry, so the result has at least one element even
      // with no matching projects.
      NameIdPair[] names = new NameIdPair[nameVec.size ()+1];
      names[0] = new NameIdPair (NO_PROJECT_ID, NO_PROJECT_NAME_FOR_COMPARE);
      for (int idx = 0 ; idx < nameVec.size () ; idx++)
      {
         names[idx+1] = (NameIdPair) nameVec.elementAt (idx);
      }
      Arrays.sort (names, (pairOne, pairTwo) ->
            caseInsensitiveCollator.compare (pairOne.name, pairTwo.name));
      // The placeholder name is swapped for the display name only after sorting, so the display
      // text never affects its position.
      names[0].name = NO_PROJECT_NAME;
      return names;
   }


   /**
    * Scans through the projects and changes the user name to this new name.
    */
   void changeOwnerName (String newOwnerName)
   {
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         projInfo.setOwnerName (newOwnerName);
      }
   }


   /**
    * Returns a new object containing references to only the project info
    * objects associated with this client id.
    */
   ProjectData getProjectDataCloneForClient (int clientId)
   {
      // The copy shares the ProjectInfo objects but has no clientData and no deleted projects. Its
      // id counter starts again from the default, and getClientForId on it returns null.
      ProjectData newData = new ProjectData ();
      newData.projects = new Vector ();
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         if (projInfo.getClientId () == clientId)
            newData.projects.add (projInfo);
      }
      newData.resetSortIndexes ();
      // The copy is always sorted by column 1 ascending, whatever this object's sort settings are.
      newData.sortByColumn (1, true);
      return newData;
   }


   /**
    * Returns a TreeMap of ProjectInfoSets, each of which groups together all
    * projects with the same name but with different clients.
    */
   TreeMap getUniqueProjectsList ()
   {
      return getUniqueProjectsList (-1, true);
   }


   /**
    * Same as before, except if clientId is >= 0, only get projects for that
    * client.  The makeListOfAll param will be ignored if clientId >= 0.
    * If clientId < 0 and makeListOfAll is true, adds all projects to the
    * list; if false, adds only projects whose client id equals clientId.
    */
   TreeMap getUniqueProjectsList (int clientId, boolean makeListOfAll)
   {
      TreeMap projList = new TreeMap ();
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         // With clientId below 0 and makeListOfAll false, only projects whose client id equals
         // that negative value are kept. For example, -1 selects projects whose client was cleared
         // by clientWasDeleted.
         if ((clientId < 0 && makeListOfAll) ||
             clientId == projInfo.getClientId ())
         {
            // Grouping uses the exact name as the TreeMap key, so names differing only in case
            // form separate groups, in String natural order.
            String name = projInfo.getProjectName ();
            ProjectInfoSet projectInfoSet = (ProjectInfoSet) projList.get (name);
            if (projectInfoSet == null)
               projList.put (name, new ProjectInfoSet (projInfo));
            else
               projectInfoSet.add (projInfo);
         }
      }
      return projList;
   }


   /**
    * Adds the already-created ProjectInfo and sets its row in sortIndexes
    * to the end and sorts.
    */
   private void addNewProjectInfo (ProjectInfo newProjInfo)
   {
      projects.addElement (newProjInfo);
      sortByCurrent ();
   }


   /**
    * Adds a new empty project with the given name and flat rate flag
    * and assigns an id for it.  Adds it and returns it.
    */
   ProjectInfo addNewProject (String projectName, String ownerName,
                              boolean isFlatRate)
   {
      ProjectInfo newProjInfo = new ProjectInfo (getNextDeskId (),
            projectName, this, ownerName, isFlatRate);
      projects.addElement (newProjInfo);
      // sortByCurrent rebuilds sortIndexes to include the new project before it is sorted.
      sortByCurrent ();  // fills in newProjInfo into sortIndexes
      return newProjInfo;
   }


   /**
    * Adds a new empty non-flat-rate project for the iPhone sync.
    */
   ProjectInfo addProjectFromIphoneSync (String projectName, int clientId, int hourlyRate,
                                         Date iBeginDate, String iphoneRemoteName,
                                         int iProjectId)
   {
      int projectId = getNextDeskId ();
      ProjectInfo projInfo = new ProjectInfo (projectId,
            hourlyRate, projectName, this, clientId, iBeginDate, ttProps.ownerName);
      projInfo.addRemoteId (iphoneRemoteName, iProjectId);
      projects.addElement (projInfo);
      sortByCurrent (); // fills in newProjInfo into sortIndexes
      return projInfo;
   }


   /**
    * Deletes the project specified by delIdx (row number displayed in
    * the project table).  Needs to do this by obtaining the actual
    * project record index in the project record list from the
    * sortIndexes map.
    */
   void deleteProjectAtIndex (int delIdx)
   {
      // delIdx is a displayed row, mapped to the storage index through sortIndexes. Out-of-range
      // rows are ignored.
      if (delIdx < 0 || delIdx >= sortIndexes.length)
         return;
      ProjectInfo projInfo = (ProjectInfo) projects.remove (sortIndexes[delIdx]);
      projInfo.setIsDeleted ();
      deletedProjects.addElement (projInfo);
      // The removal shifts storage indexes, so sortIndexes must be rebuilt at once.
      sortByCurrent ();
      isChangedSinceSave = true;
   }


   /**
    * Permanently (as opposed to marking deleted) removes and deletes
    * the project with the given project id, if any.
    */
   void permDeleteProjectForId (int aProjId)
   {
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = (ProjectInfo) projects.elementAt (idx);
         if (aProjId == projInfo.getProjectId ())
         {
            // Unlike the delete methods, this does not add the project to deletedProjects, so no
            // deleted record of it remains to be written out.
            projects.remove (idx);
            sortByCurrent ();
            isChangedSinceSave = true;
            break;
         }
      }
   }


   void deleteDeletedProjectForId (int aProjId)
   {
      if (deletedProjects != null)
      {
         for (int idx = 0 ; idx < deletedProjects.size () ; idx++)
         {
            ProjectInfo projInfo = (ProjectInfo) deletedProjects.elementAt (idx);
            if (aProjId == projInfo.getProjectId ())
            {
               deletedProjects.remove (idx);
               break;
            }
         }
      }
   }


   /**
    * Removes the given projects from the Projects vector and puts them
    * on the deleted projects vector.  Resets the sort indexes.
    */
   void deleteProjects (ArrayList projectsToDelete)
   {
      if (projectsToDelete == null)
         return;
      for (int idx = 0 ; idx < projectsToDelete.size () ; idx++)
      {
         ProjectInfo projInfo = (ProjectInfo) projectsToDelete.get (idx);
         // A project not in the list is still marked deleted and added to deletedProjects.
         projects.removeElement (projInfo);  // uses equals()
         projInfo.setIsDeleted ();
         deletedProjects.addElement (projInfo);
      }
      sortByCurrent ();
      isChangedSinceSave = true;
   }


   /**
    * Called when a client is deleted.  Clears the client of the projects
    * that were using that client.
    */
   void clientWasDeleted (int deletedClientId)
   {
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ProjectInfo projInfo = getProjectAt (idx);
         if (projInfo != null && projInfo.getClientId () == deletedClientId)
         {
            // -1 means no client and is not matched by any client id lookup here.
            projInfo.setClientId (-1, false);
         }
      }
   }


   /**
    * For the given client id, returns the client with that id, if any.
    */
   ClientInfo getClientForId (int clientId)
   {
      if (clientData == null)
         return null;
      return clientData.getClientForId (clientId);
   }


   /**
    * Returns true if the given client id exists for a client.
    */
   boolean doesClientIdExist (int clientId)
   {
      // Unlike getClientForId, this does not check clientData for null.
      return clientData.doesClientIdExist (clientId);
   }


   /**
    * Returns the row of the given project (needed to scroll to it, for ex.)
    */
   int getRowForInfo (ProjectInfo projInfo)
   {
      if (projInfo == null)
         return -1;
      // Matches on project id rather than equals, so a different ProjectInfo object with the same
      // id finds the row.
      for (int idx = 0 ; idx < sortIndexes.length ; idx++)
         if (projInfo.getProjectId () ==
               ((ProjectInfo) projects.elementAt
                  (sortIndexes[idx])).getProjectId ())
            return idx;
      return -1;
   }


   /**
    * Returns the number of projects.
    */
   int getNumProjects ()
   {
      return projects.size ();
   }


   /**
    * Returns the current criterion by which the data is sorted.
    */
   int getSortBy ()
   {
      return sortColumn;
   }


   /**
    * Returns whether the data is sorted ascending (by the current sort
    * criterion).
    */
   boolean isAscending ()
   {
      return sortAscending;
   }


   /**
    * Creates a new sortIndexes array which is 1-1 (i.e., idx -> idx, so
    * projects the unsorted view of the projects data).
    */
   void resetSortIndexes ()
   {
      int idx;
      sortIndexes = new int[projects.size ()];
      for (idx = 0 ; idx < sortIndexes.length ; idx++)
      {
         sortIndexes[idx] = idx;
      }
   }


   /**
    * Re-sets the data into the last sort order given (using its sort
    * column and sort direction choice).
    */
   void sortByCurrent ()
   {
      MainFrame.setWaitCursor ();
      try
      {
         // Sorting starts from identity order so that indexes from before an add or remove cannot
         // remain.
         resetSortIndexes ();
         sortByColumn (sortColumn, sortAscending);
      }
      finally
      {
         MainFrame.setDefaultCursor ();
      }
   }


   /**
    * Sorts the Project list into the (re)given order, either ascending or
    * descending (depending on given Boolean) by the indicated value
    * (as given by sortColumn's value).
    */
   void sortByColumn (int column, boolean ascending)
   {
      // With no projects the requested column and direction are not stored. A later sortByCurrent
      // uses the previous ones.
      if (projects == null || projects.size () < 1)
         return;
      MainFrame.setWaitCursor ();
      try
      {
         sortColumn = column;
         sortAscending = ascending;
         // Totals are refreshed first because columns 4 to 7 compare computed times and expenses.
         for (int idx = 0 ; idx < projects.size () ; idx++)
         {
            ((ProjectInfo) projects.elementAt (idx)).recomputeTotals ();
         }
         // Only sortIndexes is reordered. The projects list keeps its storage order.
         quickSort (0, projects.size ()-1);
      }
      finally
      {
         MainFrame.setDefaultCursor ();
      }
   }


   /**
    * Makes a copy of everything in projects, but leaving the Project
    * objects themselves the same (copies of references).  Makes new
    * sortIndexes, too, and copies the sort flags.
    */
   protected Object clone ()
   {
      ProjectData newData = new ProjectData ();
      // Shallow copy: the ProjectInfo objects are shared. clientData and deletedProjects are not
      // copied, so the clone has null and an empty list.
      newData.projects = (Vector) projects.clone ();
      newData.sortColumn = sortColumn;
      newData.sortAscending = sortAscending;
      newData.sortIndexes = new int[sortIndexes.length];
      for (int idx = 0 ; idx < sortIndexes.length ; idx++)
         newData.sortIndexes[idx] = sortIndexes[idx];  // thread shield
      return newData;
   }


   /**
    * Pre-increments, so the returned id is always above any id seen so far.
    */
   private synchronized int getNextDeskId ()
   {
      curMaxDeskId ++;
      return curMaxDeskId;
   }


   private synchronized void maybeUpdateMaxDeskID (int newId)
   {
      if (newId > curMaxDeskId)
         curMaxDeskId = newId;
   }



   /**
    * Returns true only if one's index into projects comes before two's.
    */
   private boolean comparesLess (int one, int two)
   {
      int compareVal = 0;
      ProjectInfo projOne = (ProjectInfo) projects.elementAt (one);
      ProjectInfo projTwo = (ProjectInfo) projects.elementAt (two);
      // With sortDoneProjectsToEnd set, a done project sorts after a not-done one in both
      // directions. This does not apply to column 0, which sorts on the done state itself.
      if (ttProps.sortDoneProjectsToEnd &&
      	  sortColumn != 0 &&
          projOne.isDone () != projTwo.isDone ())
      {
      	if (projOne.isDone ())
      	   return false;
      	else
      	   return true;
      }
      switch (sortColumn)
      {
         case 0 :  // done state
            return Utils.comparesLessByDone (projOne, projTwo, sortAscending);
         case 1 :  // project then client name
            return Utils.compareByProjThenClient (projOne, projTwo,
                                                  sortAscending) < 0;
         case 2 :  // client then project name
            return Utils.compareByClientThenProj (projOne, projTwo,
                                                  sortAscending) < 0;
         case 3 :  // hourly rate
            // Equal rates fall back to name order, so ties keep a stable display between sorts.
            if (projOne.getHourlyRate () ==
                  projTwo.getHourlyRate ())  // resolve ties by name order
               return Utils.compareByProjThenClient (projOne, projTwo,
                                                     sortAscending) < 0;
            if (sortAscending)
               return projOne.getHourlyRate () < projTwo.getHourlyRate ();
            else
               return projOne.getHourlyRate () > projTwo.getHourlyRate ();
         case 4 :  // today's time
            // This one demands special "fudging", since done projects
            //  are shown at the bottom
            if (projOne.isDone () && projTwo.isDone ())
               return Utils.comparesLessByDone (projOne, projTwo, sortAscending);
            if (!projOne.isDone () && !projTwo.isDone ())
            {
               if (projOne.getTodaysTime () ==
                     projTwo.getTodaysTime ())
                  // small chance, get lucky and resolve ties by name order
                  return Utils.compareByProjThenClient (projOne, projTwo,
                                                        sortAscending) < 0;
               if (sortAscending)
                  return projOne.getTodaysTime () < projTwo.getTodaysTime ();
               else
                  return projOne.getTodaysTime () > projTwo.getTodaysTime ();
            }
            else
               // all other cases above mean corner case, no time one
               //  is done and other is not, and done ones go at bottom
               if (projOne.isDone () && !projTwo.isDone ())
                  return !sortAscending;
               else
                  if (!projOne.isDone () && projTwo.isDone ())
                     return sortAscending;
            break;
         case 5 :  // total time
            // Ties in columns 5 to 7 return false, leaving equal values in whatever order the
            // partition gives.
            if (sortAscending)
               return projOne.getTotalTime (false) <
                      projTwo.getTotalTime (false);
            return projOne.getTotalTime (false) >
                   projTwo.getTotalTime (false);
         case 6 :  // unbilled time
            if (sortAscending)
               return projOne.getUnbilledTimeMaybeRecompute (false) <
                      projTwo.getUnbilledTimeMaybeRecompute (false);
            return projOne.getUnbilledTimeMaybeRecompute (false) >
                   projTwo.getUnbilledTimeMaybeRecompute (false);
         case 7 :  // expense totals
            if (sortAscending)
               return projOne.getTotalExpenses (false) <
                      projTwo.getTotalExpenses (false);
            return projOne.getTotalExpenses (false) >
                   projTwo.getTotalExpenses (false);
         case 8 :  // owner
            compareVal = Utils.stringCompare (projOne.getOwnerName (),
                                              projTwo.getOwnerName (),
                                              sortAscending);
            if (compareVal == 0)
               compareVal = Utils.compareByProjThenClient (projOne, projTwo,
                                                           sortAscending);
            return compareVal < 0;
      }
      // An unknown column never compares less, so every element stays on the pivot's right side.
      return false;
   }


   private void quickSortSwap (int idx, int odx)
   {
      int temp = sortIndexes[idx];
      sortIndexes[idx] = sortIndexes[odx];
      sortIndexes[odx] = temp;
   }


   private void quickSort (int lower, int upper)
   {
      if (lower < upper)
      {
         // The middle element is moved to the front and used as pivot. This avoids the deepest
         // recursion when the input is already sorted, as it is after resetSortIndexes.
         quickSortSwap (lower, (upper+lower)/2);
         int pivot = sortIndexes[lower];
         int m = lower;
         for (int idx = lower+1 ; idx <= upper ; idx++)
            if (comparesLess (sortIndexes[idx], pivot))
            {
               m++;
               quickSortSwap (m, idx);
            }
         // Puts the pivot between the "less" part and the rest, so m is its final position.
         quickSortSwap (lower, m);

         quickSort (lower, m-1);
         quickSort (m+1, upper);
      }
   }


   void writeNameList (PrintWriter writer)
   {
      for (int idx = 0 ; idx < projects.size () ; idx++)
         ((ProjectInfo) projects.elementAt (idx)).writeNameList (writer);
   }


   void writeToDataStream (PrintWriter writer, boolean resetChangedSinceSave,
                           boolean resetChangedSinceSync)
   {
      for (int idx = 0 ; idx < projects.size () ; idx++)
      {
         ((ProjectInfo) projects.elementAt (idx))
               .writeToDataStream (writer, resetChangedSinceSave,
                                   resetChangedSinceSync);
      }
      // After an iPhone sync, the deleted projects are written out too,
      // leaving their change flags untouched.
      if (TimeTrackerData.getInstance ().iPhoneLastSyncRemoteName != null)
      {
         for (int idx = 0 ; idx < deletedProjects.size () ; idx++)
         {
            ((ProjectInfo) deletedProjects.elementAt (idx))
                  .writeToDataStream (writer, false, false);
         }
      }
      // The save flag is cleared only when the caller asks, after all projects have been written.
      if (resetChangedSinceSave)
         isChangedSinceSave = false;
   }
}
