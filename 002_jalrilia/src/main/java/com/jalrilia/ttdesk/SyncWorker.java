/*
 * Reconciles the desktop client and project data with an iPhone during sync. The read methods take
 * line streams from the phone (deleted clients, deleted projects, clients, and projects with
 * nested instance and expense blocks). Each record is matched to local data by iPhone id, then by
 * name, then among local deletions. Each field is settled through SyncChangeResolver or a user
 * prompt. Local changes are applied at once, while values bound for the phone are held in updater
 * objects and sent through MobileCommThread only after the whole stream is read. The send methods
 * push local items and deletions according to the on-iPhone marks that the reads reset and set.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * An instance keeps conflict-prompt state (the apply-to-all choice), so every prompt made through
 * one instance shares that choice.
 */
public class SyncWorker {
  private TimeTrackerData ttData = null;
  /**
   * Static, so it is shared by every instance and by the static showProjAndClientNames helpers. It
   * is assigned only in the constructor, so those helpers need a SyncWorker to have been built
   * first.
   */
  private static TimeTrackerProperties ttProps = null;
  private ClientData clntData;
  private ProjectData projData;  
  /**
   * Set once the user ticks apply-to-all in a SyncAlert. From then on, every resolveFromUser call
   * on this instance returns buttonToApplyToAll without a dialog, and nothing in this class clears
   * it again.
   */
  private boolean userSaidApplyToAll = false;
  private int buttonToApplyToAll;
  /**
   * Protocol level of the phone. At 2 or higher each project record carries an end-date line. At 3
   * or higher each project carries an expense block, and new expenses are sent.
   */
  private int iPhoneCommVersion;
  
  /**
   * A changed-since-sync value equal to this marks an instance or expense the phone has deleted.
   * It is tested before any bit test, because -1 has every bit set and would otherwise look like
   * every field changed.
   */
  private static final int IPHONE_DELETED_OBJECT = -1;
  
  /**
   * Caches both data stores from aTtData and overwrites the shared static ttProps with its
   * properties, which also affects the static helpers.
   */
  SyncWorker(TimeTrackerData aTtData, int aIPhoneCommVersion) {
    ttData = aTtData;
    ttProps = ttData.getProperties();
    clntData = ttData.clntData;
    projData = ttData.projData;
    this.iPhoneCommVersion = aIPhoneCommVersion;
  }

  /**
   * Holds what will be sent back for one phone client. It starts with the phone's own name and
   * rate. A field is overwritten with the local value wherever the local side wins, and isChanged
   * decides whether the object is queued at all.
   */
  private static class IphoneClientInfoUpdater {
    String clientName;
    int hourlyRate;
    boolean isChanged = false;
    
    IphoneClientInfoUpdater(String aClientName, int aHourlyRate) {
      clientName = aClientName;
      hourlyRate = aHourlyRate;
    }    
  }

  /**
   * Same scheme for a project. iClientId starts as the phone's client id and is replaced by the
   * remote id of the project's local client when the local client assignment wins.
   */
  private static class IphoneProjectInfoUpdater {
    String projectName;
    Date endDate;
    int hourlyRate;
    int iClientId;
    boolean isChanged = false;
    
    IphoneProjectInfoUpdater(String aProjectName, Date aEndDate, int aHourlyRate, int aIClientId) {
      projectName = aProjectName;
      endDate = aEndDate;
      hourlyRate = aHourlyRate;
      iClientId = aIClientId;
    }    
  }

  /**
   * Queued instance update. iInstStartTime keeps the phone's raw start-time string, so the update
   * names the instance exactly as the phone sent it.
   */
  private static class IphoneInstanceUpdater {
    int iProjectId;
    String iInstStartTime;
    int duration;
    boolean isBilled;
    boolean isBillable;
    String noteText;
    boolean isChanged = false;
    
    IphoneInstanceUpdater(int aiProjectId, String aiInstStartTime, int aDuration,
                            boolean aIsBilled, boolean aIsBillable, String aNoteText) {
      iProjectId = aiProjectId;
      iInstStartTime = aiInstStartTime;
      duration = aDuration;
      isBilled = aIsBilled;
      isBillable = aIsBillable;
      noteText = aNoteText;
    }    
  }

  /**
   * Queued expense update. iExpenseDate is turned back into the phone's date string only when the
   * queue is flushed in readIphoneProjectStream.
   */
  private static class IphoneExpenseUpdater {
    int iProjectId;
    int iExpenseId;
    Date iExpenseDate;
    String iExpenseName;
    int iAmount;
    boolean isBilled;
    boolean isBillable;
    String noteText;
    boolean isChanged = false;
    
    IphoneExpenseUpdater(int aiProjectId, int aiExpenseId, Date aiExpenseDate, String aiExpenseName,
                            int aiAmount, boolean aIsBilled, boolean aIsBillable, String aNoteText) {
      iProjectId = aiProjectId;
      iExpenseId = aiExpenseId;
      iExpenseDate = aiExpenseDate;
      iExpenseName = aiExpenseName;
      iAmount = aiAmount;
      isBilled = aIsBilled;
      isBillable = aIsBillable;
      noteText = aNoteText;
    }    
  }

  /**
   * Lookup keyed by both the remote name and the id the phone assigned, rather than by a local
   * client id.
   */
  private ClientInfo findIphoneClientById(String iphoneRemoteName, int iClientId) {
    return clntData.getClientForRemoteId(iphoneRemoteName,iClientId);
  }

  /**
   * Fallback match by name. A hit is linked to the phone's id with addRemoteId, using the same
   * remote-name/id pair that findIphoneClientById queries.
   */
  private ClientInfo findIphoneClientByName(String iphoneRemoteName, int iClientId, String iClientName) {
    ClientInfo clntInfo = clntData.getClientByName(iClientName,true);
    if (clntInfo != null) {
      clntInfo.addRemoteId(iphoneRemoteName,iClientId);
    }
    return clntInfo;
  }

  /**
   * Searches the local deleted clients, passing the remote name, the phone id and the name to
   * getDeletedClient.
   */
  private ClientInfo findDeletedClient(String iphoneRemoteName, int iClientId, String iClientName) {
    return clntData.getDeletedClient(iphoneRemoteName,iClientId,iClientName);
  }
    
  /**
   * Calls clearDeletedClients first, then resets the iPhone sync flags on every client in the
   * current list.
   */
  void resetClientSyncFlagsForiPhone() {
    clntData.clearDeletedClients();
    ClientInfo clntInfo;
    ClientInfo[] clientList = clntData.getClientList();
    for (int idx=0;idx<clientList.length;idx++) {
      clntInfo = clientList[idx];
      clntInfo.resetSyncFlags(SyncChangeFlags.IPHONE_TYPE);
    }
  }
  
  private ProjectInfo findIphoneProjectById(String iphoneRemoteName, int iProjectId) {
    return projData.getProjectForRemoteId(iphoneRemoteName,iProjectId);
  }

  /**
   * Maps the phone's client id to a local client id first, using -1 when the phone client is not
   * linked to any local one. It then matches the project by name under that client, and records
   * the phone's project id on a hit.
   */
  private ProjectInfo findIphoneProjectByNameAndClient(String iphoneRemoteName, int iProjectId, String iProjectName, int iClientId) {
    int localClientId = -1;
    ClientInfo clntInfo = findIphoneClientById(iphoneRemoteName,iClientId);
    if (clntInfo != null) {
      localClientId = clntInfo.getClientId();
    }
    
    ProjectInfo projInfo = projData.getProjectByNameAndClient(iProjectName, localClientId);
    if (projInfo != null) {
      projInfo.addRemoteId(iphoneRemoteName,iProjectId);
    }

    return projInfo;
  }

  private ProjectInfo findDeletedProject(String iphoneRemoteName, int iProjectId, String iProjectName, int iClientId) {
    return projData.getDeletedProject(iphoneRemoteName,iProjectId,iProjectName,iClientId);
  }
      
  /**
   * Returns null when the phone's project id maps to no local project. Otherwise it asks that
   * project for a deleted instance with the given start date.
   */
  private InstElement findDeletedInstance(String iphoneRemoteName, int iProjectId, Date iStartDate) {
    ProjectInfo projInfo = projData.getProjectForRemoteId(iphoneRemoteName, iProjectId);
    if (projInfo == null) {
      return null;
    }
    return projInfo.getDeletedInstance(iStartDate);
  }

  /**
   * Resolves the project by phone id the same way, then searches its deleted expenses by the
   * phone's expense id.
   */
  private ExpenseItem findDeletedExpenseItem(String iphoneRemoteName, int iProjectId, int iExpenseId) {
    ProjectInfo projInfo = projData.getProjectForRemoteId(iphoneRemoteName, iProjectId);
    if (projInfo == null) {
      return null;
    }
    return projInfo.getDeletedExpenseItem(iExpenseId);
  }
    
  /**
   * Clears the deleted project list, then resets the iPhone sync flags on each project by index.
   */
  void resetProjectSyncFlagsForiPhone() {
    projData.clearDeletedProjects();
    ProjectInfo projInfo;
    for (int idx=0;idx<projData.getNumProjects();idx++) {
      projInfo = projData.getProjectAt(idx);
      projInfo.resetSyncFlags(SyncChangeFlags.IPHONE_TYPE);
    }
  }
  
  /**
   * Parses a numeric field from the stream. Malformed text and null both raise
   * NumberFormatException in Integer.parseInt and become 0. For example, "12a" gives 0, so a bad
   * id, rate or flag mask is read as 0 instead of stopping the sync.
   */
  private int stringToInt(String strVal) {
    try {
      return Integer.parseInt(strVal);
    } catch (NumberFormatException nexp) {
      return 0;
    }
  }
  
  /**
   * Three-way prompt for a duration clash, showing local, phone and summed values. Unlike
   * resolveFromUser, it neither checks nor sets the apply-to-all state. Its caller reads -1, 1 and
   * 2 as the three choices and anything else as abort.
   */
  private int resolveDurationFromUser(String fieldName, String itemName, String localValue, String remoteValue, String combinedValue) {
    SyncAlertThree syncAlert =
        new SyncAlertThree(ttProps,MainFrame.getFrame(),"Sync conflict",fieldName,itemName, localValue, remoteValue, combinedValue);
    return syncAlert.showMe();    
  }
    
  /**
   * Returns the stored choice without a dialog once apply-to-all is set. Otherwise it shows a
   * SyncAlert with both values as text and, if apply-to-all is ticked, stores the pressed button
   * for later conflicts. Callers treat -1 as keep local, 1 as take the phone's value, and anything
   * else as abort.
   */
  private int resolveFromUser(String fieldName, String itemName, int localValue, int remoteValue) {
    if (userSaidApplyToAll) return buttonToApplyToAll;
    
    SyncAlert syncAlert =
      new SyncAlert(ttProps,MainFrame.getFrame(),"Sync conflict",fieldName,itemName,
                    String.valueOf(localValue),String.valueOf(remoteValue));
    int buttonPressed = syncAlert.showMe();
    if (syncAlert.isApplyToAll()) {
      userSaidApplyToAll = true;
      buttonToApplyToAll = buttonPressed;
    }
    return buttonPressed;
  }
  
  /**
   * String form of the same prompt. It shares the same apply-to-all state, so a choice made on a
   * rate conflict also settles later name, note or billed conflicts.
   */
  private int resolveFromUser(String fieldName, String itemName, String localValue, String remoteValue) {
    if (userSaidApplyToAll) return buttonToApplyToAll;

    SyncAlert syncAlert =
      new SyncAlert(ttProps,MainFrame.getFrame(),"Sync conflict",fieldName,itemName,
                    localValue,remoteValue);
    int buttonPressed = syncAlert.showMe();
    if (syncAlert.isApplyToAll()) {
      userSaidApplyToAll = true;
      buttonToApplyToAll = buttonPressed;
    }
    return buttonPressed;
  }
  
  /**
   * Builds a label from the given project name but the client of projInfo, for messages where the
   * phone's name differs from the local one.
   */
  static String showProjAndClientNames(String iProjectName, ProjectInfo projInfo) {
    return ttProps.projMoniker + " \"" + iProjectName + "\" ("+ttProps.clntMoniker+" \""+projInfo.getClientName()+"\")";
  }

  static String showProjAndClientNames(ProjectInfo projInfo) {
    return ttProps.projMoniker + " \"" + projInfo.getProjectName() + "\" ("+ttProps.clntMoniker+" \""+projInfo.getClientName()+"\")";
  }

  /**
   * The isIphone flag picks the direction. True reports the phone being given the local name;
   * false reports the local client being renamed to iClientName.
   */
  private void showUpdateNameMsg(MobileCommThread mct, String iClientName, ClientInfo clntInfo, boolean isIphone) {
    if (isIphone) {
      mct.showCommStatusMsg("Updating iPhone "+ttProps.clntMoniker+" \""+iClientName+"\", setting name to "+clntInfo.getClientName());
    } else {
      mct.showCommStatusMsg("Updating local "+ttProps.clntMoniker+" \"" +clntInfo.getClientName()+"\", setting name to "+iClientName);
    }
  }

  /**
   * Project form of the same message. The phone-side text labels the project with the phone's
   * name, since that is what the phone currently shows.
   */
  private void showUpdateNameMsg(MobileCommThread mct, String iProjectName, ProjectInfo projInfo, boolean isIphone) {
    if (isIphone) {
      mct.showCommStatusMsg("Updating iPhone "+showProjAndClientNames(iProjectName,projInfo)+", setting name to "+projInfo.getProjectName());
    } else {
      mct.showCommStatusMsg("Updating local "+showProjAndClientNames(projInfo)+", setting name to "+iProjectName);
    }
  }
  
  /**
   * The status helpers from here on only build text for mct.showCommStatusMsg. The Iphone variants
   * show the local value being sent, and the Local variants show the phone's value being applied.
   */
  private void showUpdateIphoneRateMsg(MobileCommThread mct, ClientInfo clntInfo) {
    mct.showCommStatusMsg("Updating iPhone "+ttProps.clntMoniker+" \""+clntInfo.getClientName()+
                          "\", setting hourly rate to "+TimeMgmt.moneyNumToStr(clntInfo.getHourlyRate()));    
  }
  
  private void showUpdateLocalRateMsg(MobileCommThread mct, ClientInfo clntInfo, int iHourlyRate) {
    mct.showCommStatusMsg("Updating local "+ttProps.clntMoniker+" \"" +
        clntInfo.getClientName()+"\", setting hourly rate to "+TimeMgmt.moneyNumToStr(iHourlyRate));
  }
  
  private void showUpdateIphoneRateMsg(MobileCommThread mct, ProjectInfo projInfo) {
    mct.showCommStatusMsg("Updating iPhone "+showProjAndClientNames(projInfo)+
           ", setting hourly rate to "+TimeMgmt.moneyNumToStr(projInfo.getHourlyRate()));    
  }
  
  private void showUpdateLocalRateMsg(MobileCommThread mct, ProjectInfo projInfo, int iHourlyRate) {
    mct.showCommStatusMsg("Updating local "+showProjAndClientNames(projInfo) +
        ", setting hourly rate to "+TimeMgmt.moneyNumToStr(iHourlyRate));
  }
  
  private void showUpdateIphoneEndDateMsg(MobileCommThread mct, ProjectInfo projInfo) {
    mct.showCommStatusMsg("Updating iPhone "+showProjAndClientNames(projInfo)+
           ", setting end date to "+TimeMgmt.dateToDayDateString(projInfo.getEndDate()));    
  }
  
  private void showUpdateLocalEndDateMsg(MobileCommThread mct, ProjectInfo projInfo, Date iEndDate) {
    mct.showCommStatusMsg("Updating local "+showProjAndClientNames(projInfo) +
        ", setting end date to "+TimeMgmt.dateToDayDateString(iEndDate));
  }
  
  private void showUpdateIphoneClientMsg(MobileCommThread mct, ProjectInfo projInfo) {
    mct.showCommStatusMsg("Updating iPhone "+ttProps.projMoniker+" \""+projInfo.getProjectName()+"\", setting client to "+projInfo.getClientName());    
  }
  
  private void showUpdateLocalClientMsg(MobileCommThread mct, ProjectInfo projInfo, String iClientName) {
    mct.showCommStatusMsg("Updating local "+ttProps.projMoniker+" \"" +
        projInfo.getProjectName()+"\", setting client to "+iClientName);
  }
  
  /**
   * Formats seconds with TimeMgmt.secondsToTimeStr. It is used for phone-side and summed
   * durations, while local instances format their own with getDurString.
   */
  private String getDurString(int duration) {
    return TimeMgmt.secondsToTimeStr(duration,true,false,true);
  }
  
  private void showUpdateIphoneDurationMsg(MobileCommThread mct, ProjectInfo projInfo, InstElement instance) {
    mct.showCommStatusMsg("Updating iPhone date "+instance.getStartDateMedium()+
                          " for "+showProjAndClientNames(projInfo)+", setting time to "+
                          instance.getDurString());    
  }
  
  private void showUpdateLocalDurationMsg(MobileCommThread mct, ProjectInfo projInfo, InstElement instance,
                                          int iDuration) {
    mct.showCommStatusMsg("Updating local date "+instance.getStartDateMedium()+
        " for "+showProjAndClientNames(projInfo) +
        ", setting time to "+getDurString(iDuration));
  }
  
  private void showUpdateIphoneBilledMsg(MobileCommThread mct, ProjectInfo projInfo, InstElement instance) {
    mct.showCommStatusMsg("Updating iPhone date "+instance.getStartDateMedium()+
                          " for "+showProjAndClientNames(projInfo)+", setting billed to "+
                          ttProps.getYesNo(instance.isBilled()));    
  }

  private void showUpdateIphoneBilledMsg(MobileCommThread mct, ProjectInfo projInfo, ExpenseItem item) {
    mct.showCommStatusMsg("Updating iPhone expense \"" + item.getExpenseName() + "\" for "
                          + showProjAndClientNames(projInfo) + ", setting billed to "
                          + ttProps.getYesNo(item.isBilled()));    
  }

  private void showUpdateLocalBilledMsg(MobileCommThread mct, ProjectInfo projInfo, InstElement instance,
                                        boolean iIsBilled) {
    mct.showCommStatusMsg("Updating local date "+instance.getStartDateMedium()+
        " for "+showProjAndClientNames(projInfo) +
        ", setting billed to "+ttProps.getYesNo(iIsBilled));
  }

  private void showUpdateLocalBilledMsg(MobileCommThread mct, ProjectInfo projInfo, ExpenseItem item,
                                        boolean iIsBilled) {
    mct.showCommStatusMsg("Updating local expense \"" + item.getExpenseName() + "\" for "
                          + showProjAndClientNames(projInfo) + ", setting billed to "
                          + ttProps.getYesNo(iIsBilled));
  }
  
  private void showUpdateIphoneNoteMsg(MobileCommThread mct, ProjectInfo projInfo, InstElement instance) {
    mct.showCommStatusMsg("Updating iPhone date "+instance.getStartDateMedium()+
                          " for "+showProjAndClientNames(projInfo)+", setting note to \""+
                          instance.getNoteText(true)+"\"");    
  }

  private void showUpdateIphoneNoteMsg(MobileCommThread mct, ProjectInfo projInfo, ExpenseItem item) {
    mct.showCommStatusMsg("Updating iPhone expense \"" + item.getExpenseName() + "\" for "
                          + showProjAndClientNames(projInfo) + ", setting note to \"" + item.getNoteText(true)
                          + "\"");
  }

  private void showUpdateLocalNoteMsg(MobileCommThread mct, ProjectInfo projInfo, InstElement instance,
                                      String iNoteText) {
    mct.showCommStatusMsg("Updating local date "+instance.getStartDateMedium()+
        " for "+showProjAndClientNames(projInfo) +
        ", setting note to \""+iNoteText+"\"");
  }

  private void showUpdateLocalNoteMsg(MobileCommThread mct, ProjectInfo projInfo, ExpenseItem item,
                                      String iNoteText) {
    mct.showCommStatusMsg("Updating local expense \"" + item.getExpenseName() + "\" for "
                          + showProjAndClientNames(projInfo) + ", setting note to \"" + iNoteText
                          + "\"");
  }

  private void showUpdateIphoneExpenseNameMsg(MobileCommThread mct, ProjectInfo projInfo, String iExpenseName,
                                              ExpenseItem item) {
    mct.showCommStatusMsg("Updating iPhone expense \"" + iExpenseName + "\" for "
                          + showProjAndClientNames(projInfo) + ", changing name to \""
                          + item.getExpenseName() + "\"");
  }

  private void showUpdateLocalExpenseNameMsg(MobileCommThread mct, ProjectInfo projInfo,
                                             ExpenseItem item, String iExpenseName) {
    mct.showCommStatusMsg("Updating local expense \"" + item.getExpenseName() + "\" for "
                          + showProjAndClientNames(projInfo) + ", changing name to \"" + iExpenseName
                          + "\"");
  }

  private void showUpdateIphoneExpenseAmountMsg(MobileCommThread mct, ProjectInfo projInfo, ExpenseItem item) {
    mct.showCommStatusMsg("Updating iPhone expense \"" + item.getExpenseName() + "\" for "
                          + showProjAndClientNames(projInfo) + ", changing amount to \""
                          + item.getMoneyString(true) + "\"");    
  }

  private void showUpdateLocalExpenseAmountMsg(MobileCommThread mct, ProjectInfo projInfo,
                                               ExpenseItem item, int iAmount) {
    mct.showCommStatusMsg("Updating local expense \"" + item.getExpenseName() + "\" for "
                          + showProjAndClientNames(projInfo) + ", changing amount to \""
                          + TimeMgmt.moneyNumToStr(iAmount, true) + "\"");
  }
  
  /**
   * Reads id/name pairs until the iterator runs out, so the stream must hold whole pairs. A client
   * matched by phone id or by name is deleted permanently; one found only among local deletions is
   * removed from that list. In each of those cases the phone is told to delete the id. An
   * unmatched record sends nothing.
   */
  void readIphoneDeletedClientStream(MobileCommThread mct, Iterator lines, String iphoneRemoteName) {
    String iClientIdStr, iClientName;
    while (lines.hasNext()) {
      iClientIdStr = (String) lines.next();
      iClientName = (String) lines.next();
      mct.showCommDebugMsg("iPhone deleted Client="+iClientIdStr+","+iClientName);
      
      int iClientId = stringToInt(iClientIdStr);
      ClientInfo clntInfo = findIphoneClientById(iphoneRemoteName, iClientId);
      if (clntInfo != null) {
        mct.showCommStatusMsg("Deleting local "+ttProps.clntMoniker+" \""+clntInfo.getClientName()+"\"");
        clntData.permDeleteClientForId(clntInfo.getClientId());
        mct.sendDeleteClient(iClientId);    
      } else {
        // Reached only when the id is not linked locally. A name match links the id through
        // addRemoteId before the client is deleted.
        clntInfo = findIphoneClientByName(iphoneRemoteName, iClientId, iClientName);
        if (clntInfo != null) {
          mct.showCommStatusMsg("Deleting local "+ttProps.clntMoniker+" \""+clntInfo.getClientName()+"\"");        
          clntData.permDeleteClientForId(clntInfo.getClientId());
          mct.sendDeleteClient(iClientId);    
        } else {
          clntInfo = findDeletedClient(iphoneRemoteName, iClientId, iClientName);
          if (clntInfo != null) {
            clntData.deleteDeletedClientForId(clntInfo.getClientId());
            mct.sendDeleteClient(iClientId);    
          }
        }
      }
    }
  }
      
  /**
   * Reads triples of project id, client id and name. Matching tries the phone id first, then name
   * under the mapped client, then the local deleted list.
   */
  void readIphoneDeletedProjectStream(MobileCommThread mct, Iterator lines, String iphoneRemoteName) {
    String iProjectIdStr, iProjectName, iClientIdStr;
    while (lines.hasNext()) {
      iProjectIdStr = (String) lines.next();
      iClientIdStr = (String) lines.next();
      iProjectName = (String) lines.next();
      
      int iProjectId = stringToInt(iProjectIdStr);
      int iClientId = stringToInt(iClientIdStr);
      mct.showCommDebugMsg("iPhone deleted Project="+iProjectId+","+iProjectName);
      ProjectInfo projInfo = this.findIphoneProjectById(iphoneRemoteName, iProjectId);
      if (projInfo == null) {
        projInfo = this.findIphoneProjectByNameAndClient(iphoneRemoteName, iProjectId, iProjectName, iClientId);
      }
      if (projInfo != null) {
        // A completed project is kept locally while archive-completed is on. For example, isDone
        // true with iphoneArchiveDones true skips the delete; either being false deletes.
        if (!projInfo.isDone() || !ttProps.iphoneArchiveDones) {
          mct.showCommStatusMsg("Deleting local "+showProjAndClientNames(projInfo));
          projData.permDeleteProjectForId(projInfo.getProjectId());
        } else {
          mct.showCommWarningMsg("Skipping delete of local "+showProjAndClientNames(projInfo)+
                                 " because it is marked as \"Completed\" and \"Archive Completed Projects\" is set");          
        }
      } else {
        projInfo = findDeletedProject(iphoneRemoteName, iProjectId, iProjectName, iClientId);
        if (projInfo != null) {
          projData.deleteDeletedProjectForId(projInfo.getProjectId());
        }
      }
      // Called for every record, including unmatched ones and completed projects kept locally, so
      // the phone drops its copy in all cases.
      mct.sendDeleteProject(iProjectId);
    }
  }

  /**
   * Each client takes four lines: id, name, hourly rate, and a changed-since-sync bit mask where
   * bit 1 marks the name and bit 0x10 the rate. Returns false if the user cancels a conflict.
   * Local edits already made stay in place, and nothing queued for the phone is sent.
   */
  boolean readIphoneClientStream(MobileCommThread mct, Iterator lines, String iphoneRemoteName) {
    String iClientIdStr, iClientName, iHourlyRateStr, iChangedSinceSyncStr;
    // need to hold off on updating the iPhone with client changes until all of the iPhone client changes are read in, but
    // all other changes can go through ok
    Hashtable iphoneClientUpdates = new Hashtable();
    int whoWins;
    
    // Clears every on-iPhone mark first. Each client read below is marked again, so afterwards
    // only the local clients the phone did not list stay unmarked for sendNewClientsToIphone.
    clntData.resetIsOnIphone();
    while (lines.hasNext()) {
      iClientIdStr = (String) lines.next();
      iClientName = (String) lines.next();
      iHourlyRateStr = (String) lines.next();
      iChangedSinceSyncStr = (String) lines.next();
      mct.showCommDebugMsg("iPhone client="+iClientIdStr+","+iClientName);
      
      int iClientId = stringToInt(iClientIdStr);
      int iHourlyRate = stringToInt(iHourlyRateStr);
      int iChangedSinceSync = stringToInt(iChangedSinceSyncStr);
      IphoneClientInfoUpdater updater = new IphoneClientInfoUpdater(iClientName,iHourlyRate);
      
      // Name conflicts are settled only for a client matched by phone id. A client found by name,
      // from the deleted list, or newly created gets no name check.
      ClientInfo clntInfo = findIphoneClientById(iphoneRemoteName,iClientId);
      if (clntInfo != null) {
        // A result of -1 keeps the local name and queues it for the phone. A result of 1 renames
        // the local client, and 2 means both sides changed, so the user decides. Any other result
        // leaves both as they are. For example, a mask of 0x11 sets bit 1, so the phone's name
        // counts as changed.
        whoWins = SyncChangeResolver.resolveSimpleChanges(clntInfo.getClientName(), iClientName,
                                            clntInfo.hasChangedSinceSync(1, SyncType.IPHONE_TYPE),
                                            (iChangedSinceSync & 1) != 0);
        if (whoWins == -1) {
          showUpdateNameMsg(mct,iClientName,clntInfo,true);
          updater.clientName = clntInfo.getClientName();
          updater.isChanged = true;
        } else if (whoWins == 1) {
          showUpdateNameMsg(mct,iClientName,clntInfo,false);
          clntInfo.setClientName(iClientName);
        } else if (whoWins == 2) {
          int result = resolveFromUser("Name",ttProps.clntMoniker+" \""+clntInfo.getClientName()+"\"",clntInfo.getClientName(),iClientName);
          if (result == -1) {
            showUpdateNameMsg(mct,iClientName,clntInfo,true);
            updater.clientName = clntInfo.getClientName();
            updater.isChanged = true;
          } else if (result == 1) {
            showUpdateNameMsg(mct,iClientName,clntInfo,false);
            clntInfo.setClientName(iClientName);
          } else {
            return false;
          }
        }
      }      
      
      // Fallback chain: name match, then the local deleted list. Only if all of these miss is a
      // new local client created with the phone's name, rate and id.
      if (clntInfo == null) {
        clntInfo = findIphoneClientByName(iphoneRemoteName,iClientId,iClientName);
      }
      if (clntInfo == null) {
        // A client found among local deletions is neither recreated nor rate-checked, yet it is
        // still marked as on the phone below.
        clntInfo = findDeletedClient(iphoneRemoteName,iClientId,iClientName);
        if (clntInfo == null) {
          mct.showCommStatusMsg("Creating new local "+ttProps.clntMoniker+" \"" + iClientName + "\"");
          clntInfo = clntData.addClientFromIphoneSync(iClientName, iHourlyRate, iphoneRemoteName, iClientId);
        }
      } else {
        // found the client either by id or name
        whoWins = SyncChangeResolver.resolveSimpleChanges(new Integer(clntInfo.getHourlyRate()), new Integer(iHourlyRate),
            clntInfo.hasChangedSinceSync(16, SyncType.IPHONE_TYPE),
            (iChangedSinceSync & 0x10) != 0);
        // Rate comparison uses bit 0x10, with both rates boxed as Integer. -1 queues the local
        // rate, 1 stores the phone's rate through setClientRate, and 2 prompts with both numbers.
        if (whoWins == -1) {
          showUpdateIphoneRateMsg(mct,clntInfo);
          updater.hourlyRate = clntInfo.getHourlyRate();
          updater.isChanged = true;
        } else if (whoWins == 1) {
          showUpdateLocalRateMsg(mct,clntInfo,iHourlyRate);
          clntInfo.setClientRate(iHourlyRate);
        } else if (whoWins == 2) {
          int result = resolveFromUser("Hourly Rate",ttProps.clntMoniker+" \""+clntInfo.getClientName()+"\"",clntInfo.getHourlyRate(),iHourlyRate);
          if (result == -1) {
            showUpdateIphoneRateMsg(mct,clntInfo);
            updater.hourlyRate = clntInfo.getHourlyRate();
            updater.isChanged = true;
          } else if (result == 1) {
            showUpdateLocalRateMsg(mct,clntInfo,iHourlyRate);
            clntInfo.setClientRate(iHourlyRate);
          } else {
            return false;
          }
        }
        
      }

      // Marking here is what keeps this client out of sendNewClientsToIphone.
      clntInfo.setOnIphone(true);
      if (updater.isChanged) {
        // Keyed by the phone's client id, so a second record with the same id replaces the first
        // queued update.
        iphoneClientUpdates.put(new Integer(iClientId), updater);
      }
    }

    // now at this point let's go through and tell the iPhone to update all of its clients that
    // it needed updated
    Enumeration keys = iphoneClientUpdates.keys();
    Integer iClientIdInt;
    IphoneClientInfoUpdater updater;
    // Hashtable enumeration order is unspecified, so updates reach the phone in no set order. Each
    // update sends both name and rate, including any value the local side did not win, which is
    // then the phone's own value.
    while (keys.hasMoreElements()) {
      iClientIdInt = (Integer) keys.nextElement();
      updater = (IphoneClientInfoUpdater) iphoneClientUpdates.get(iClientIdInt);
      mct.updateClientInfo(iClientIdInt,updater.clientName,updater.hourlyRate);
    }
    
    return true;
  }

  /**
   * Sends each client not marked as on the phone and records the id the phone returns. It returns
   * quietly when the connection is closing. It throws MissingReturnValueException when no id comes
   * back, and clients already sent keep their new links.
   */
  void sendNewClientsToIphone(MobileCommThread mct, String iphoneRemoteName) throws IOException, MobileCommThread.MissingReturnValueException {
    ClientInfo clntInfo;
    String iClientIdStr;
    int iClientId;

    ClientInfo[] clientList = clntData.getClientList();
    for (int idx=0;idx<clientList.length;idx++) {
      if (mct.isDisconnecting()) return;
      clntInfo = clientList[idx];
      if (!clntInfo.isOnIphone()) {
        iClientIdStr = mct.sendNewClient(clntInfo);
        if (iClientIdStr == null) {
          throw new MobileCommThread.MissingReturnValueException();
        }
        mct.showCommDebugMsg("Got back iClientId:"+iClientIdStr);
        // A non-numeric reply becomes id 0 through stringToInt and is still recorded.
        iClientId = stringToInt(iClientIdStr);
        clntInfo.addRemoteId(iphoneRemoteName,iClientId);
      }
    }
  }
  
  /**
   * Walks projects by index and sends each one not on the phone, unless it is flat rate or
   * completed while archive-completed is on. A skipped project also skips its instances and
   * expenses. For every other project it sends the instances, and at version 3 or higher the
   * expenses, not yet on the phone. It checks for disconnect before each send.
   */
  void sendNewProjectsToIphone(MobileCommThread mct, String iphoneRemoteName) throws MobileCommThread.MissingReturnValueException {
    ProjectInfo projInfo;
    InstElement instance;
    String iProjId;
    String iProjectIdStr;

    // first projects and their instances
    for (int projIdx=0;projIdx<projData.getNumProjects();projIdx++) {
      if (mct.isDisconnecting()) return;      
      projInfo = projData.getProjectAt(projIdx);
      mct.showCommDebugMsg("sNPTI: project:"+projInfo.getProjectName());
      if (!projInfo.isOnIphone()) {
        mct.showCommDebugMsg("sNPTI: not on iPhone");
        if (projInfo.isFlatRate()) {
          mct.showCommWarningMsg("Skipping local "+showProjAndClientNames(projInfo)+" because it is flat rate, not supported on iPhone");          
          continue;
        }
        // Same rule as the delete stream: a completed project stays off the phone only while
        // archiving completed projects is on.
        if (projInfo.isDone() && ttProps.iphoneArchiveDones) {
          mct.showCommWarningMsg("Skipping local "+showProjAndClientNames(projInfo)+" because it is marked as \"Completed\" and \"Archive Completed Projects\" is set");
          continue;
        }
        iProjectIdStr = mct.sendNewProject(projInfo);
        if (iProjectIdStr == null) {
          throw new MobileCommThread.MissingReturnValueException();
        }
        mct.showCommDebugMsg("sNPTI: Got back iProjectId:"+iProjectIdStr);
        int iProjIdNum = stringToInt(iProjectIdStr);
        projInfo.addRemoteId(iphoneRemoteName,iProjIdNum);
      }
      // Read after any new id is recorded, so a project created in this pass hands its fresh phone
      // id to its children.
      iProjId = String.valueOf(projInfo.getRemoteIdForOwner(iphoneRemoteName));
      Enumeration instances = projInfo.getInstances();
      while (instances.hasMoreElements()) {
        if (mct.isDisconnecting()) return;
        instance = (InstElement) instances.nextElement();
        if (!instance.isOnIphone()) {
          mct.sendNewInstance(instance,iProjId,projInfo);
        }
      }

      // now expenses

      if (iPhoneCommVersion >= 3) {
        ExpenseItem curItem;
        // Expenses are indexed per project, and each one is checked again for disconnect before it
        // is sent.
        for (int idx=0;idx<projInfo.getNumExpenseItems();idx++) {
          if (mct.isDisconnecting()) return;
          curItem = projInfo.getExpenseItem(idx);
          if (!curItem.isOnIphone()) {
            mct.sendNewExpenseItem(curItem,iProjId,projInfo);
          }
        }
      }
    }
  }
  
  /**
   * Sends a delete for each locally deleted client still marked as on the phone. Deleted items
   * never synced to the phone are passed over.
   */
  void sendDeletedClientsToIphone(MobileCommThread mct) throws IOException {
    Enumeration elements = clntData.getDeletedClientsEnum();
    ClientInfo clntInfo;
    while (elements.hasMoreElements()) {
      clntInfo = (ClientInfo) elements.nextElement();
      if (clntInfo.isOnIphone()) {
        mct.sendDeleteClient(clntInfo);
      }
    }
  }
    
  /**
   * Same rule for deleted projects: only those marked as on the phone are sent.
   */
  void sendDeletedProjectsToIphone(MobileCommThread mct) throws IOException {
    Enumeration elements = projData.getDeletedProjectsEnum();
    ProjectInfo projInfo;
    while (elements.hasMoreElements()) {
      projInfo = (ProjectInfo) elements.nextElement();
      if (projInfo.isOnIphone()) {
        mct.sendDeleteProject(projInfo);
      }
    }
  }

  /**
   * For each live project, sends deletes for its deleted instances that were on the phone. Each is
   * addressed by the project's phone id from getRemoteIdForOwner.
   */
  void sendDeletedInstancesToIphone(MobileCommThread mct, String iphoneRemoteName) throws IOException {
    for (int idx=0;idx<projData.getNumProjects();idx++) {
      ProjectInfo projInfo = projData.getProjectAt(idx);
      InstElement instance;
      Enumeration instances = projInfo.getDeletedInstances();
      while (instances.hasMoreElements()) {
        instance = (InstElement) instances.nextElement();
        if (instance.isOnIphone()) {
          int iProjId = projInfo.getRemoteIdForOwner(iphoneRemoteName);
          mct.showCommDebugMsg("Deleting iPhone instance:"+instance+" for "+projInfo);
          mct.sendDeleteInstance(instance,iProjId,projInfo);
        }
      }
    }
  }
  
  // go through all of the expenses for each project and if there are deleted ones
  // which have been synced to the iPhone then send the delete.
  void sendDeletedExpensesToIphone(MobileCommThread mct, String iphoneRemoteName) throws IOException {
    for (int projIdx=0;projIdx<projData.getNumProjects();projIdx++) {
      ProjectInfo projInfo = projData.getProjectAt(projIdx);
      ExpenseItem curItem;
      Iterator expenses = projInfo.getDeletedExpenses();
      while (expenses.hasNext()) {
        curItem = (ExpenseItem) expenses.next();
        if (curItem.isOnIphone()) {
          // The project's phone id is looked up per item, just as for instances.
          int iProjId = projInfo.getRemoteIdForOwner(iphoneRemoteName);
          mct.showCommDebugMsg("Deleting iPhone expense:"+curItem+" for "+projInfo);
          mct.sendDeleteExpenseItem(curItem,iProjId,projInfo);
        }
      }
    }
  }
  
  /**
   * Each project record holds project id, client id, name, begin date, an end date at version 2 or
   * higher, rate and a changed mask. That is seven lines at version 2 and six below. An instance
   * block follows, and at version 3 or higher an expense block. Returns false as soon as any
   * prompt is cancelled, and nothing queued is then sent.
   */
  boolean readIphoneProjectStream(MobileCommThread mct, Iterator lines, String iphoneRemoteName) {
    int iProjectId, iClientId, iHourlyRate, iChangedSinceSync;
    int whoWins;
    String iProjectIdStr, iClientIdStr, iProjectName, iHourlyRateStr, iBeginDateStr, iEndDateStr, iChangedSinceSyncStr;
    Date iBeginDate, iEndDate;
    ProjectInfo projInfo;
    
    // need to hold off on updating the iPhone with project changes until all of the iPhone project changes are read in, but
    // local changes can go through ok
    Hashtable iphoneProjectUpdates = new Hashtable();
    // iphone instances and expenses will always go into the database, but the queries must be stored up and executed
    // later
    ArrayList iphoneInstanceUpdates = new ArrayList(), iphoneExpensesUpdates = new ArrayList();

    // Resets project on-phone marks. Records read below are marked again, so
    // sendNewProjectsToIphone sees only projects the phone did not list.
    projData.resetIsOnIphone();
    while (lines.hasNext()) {
      iProjectIdStr = (String) lines.next();
      iClientIdStr = (String) lines.next();
      iProjectName = (String) lines.next();
      iBeginDateStr = (String) lines.next();
      // Reset on each record, so a stream below version 2 never reuses an earlier record's
      // end-date string.
      iEndDateStr = null;
      if (iPhoneCommVersion >= 2) {
        iEndDateStr = (String) lines.next();
      }
      iHourlyRateStr = (String) lines.next();
      iChangedSinceSyncStr = (String) lines.next();
      
      mct.showCommDebugMsg("iPhone project:"+iProjectIdStr+","+iProjectName);
      mct.showCommDebugMsg("iClientId ="+iClientIdStr);

      iProjectId = stringToInt(iProjectIdStr);
      iClientId = stringToInt(iClientIdStr);
      iHourlyRate = stringToInt(iHourlyRateStr);
      iBeginDate = TimeMgmt.iphoneSqlDateStringToDate(iBeginDateStr);
      iEndDate = TimeMgmt.iphoneSqlDateStringToDate(iEndDateStr);
      // Normalized with dateToMidnight before it is compared with the local end date or stored in
      // the updater.
      iEndDate = TimeMgmt.dateToMidnight(iEndDate);
      iChangedSinceSync = (stringToInt(iChangedSinceSyncStr));
      boolean isDeletedProj = false;
      
      IphoneProjectInfoUpdater updater = new IphoneProjectInfoUpdater(iProjectName,iEndDate,iHourlyRate,iClientId);

      // A phone client id not linked locally falls back to ClientData.noClient, so
      // clientIdFromIClientId always has a value for creating or reassigning a project.
      ClientInfo iClntInfo = clntData.getClientForRemoteId(iphoneRemoteName,iClientId);
      if (iClntInfo == null) {
        iClntInfo = ClientData.noClient;
      }
      int clientIdFromIClientId = iClntInfo.getClientId();

      // As with clients, the name is reconciled only for an id match. Failing that, the project is
      // matched by name under the mapped client, which links the phone id on a hit.
      projInfo = findIphoneProjectById(iphoneRemoteName, iProjectId);
      if (projInfo != null) {
        whoWins = SyncChangeResolver.resolveSimpleChanges(projInfo.getProjectName(), iProjectName,
                                            projInfo.hasChangedSinceSync(1, SyncType.IPHONE_TYPE),
                                            (iChangedSinceSync & 1) != 0);
        // -1 queues the local name for the phone, 1 renames the local project, and 2 prompts with
        // the project and client label.
        if (whoWins == -1) {
          showUpdateNameMsg(mct,iProjectName,projInfo,true);
          updater.projectName = projInfo.getProjectName();
          updater.isChanged = true;
        } else if (whoWins == 1) {
          showUpdateNameMsg(mct,iProjectName,projInfo,false);          
          projInfo.setProjectName(iProjectName);
        } else if (whoWins == 2) {
          int result = resolveFromUser("Name",showProjAndClientNames(projInfo),projInfo.getProjectName(),iProjectName);
          if (result == -1) {
            showUpdateNameMsg(mct,iProjectName,projInfo,true);            
            updater.projectName = projInfo.getProjectName();
            updater.isChanged = true;
          } else if (result == 1) {
            showUpdateNameMsg(mct,iProjectName,projInfo,false);            
            projInfo.setProjectName(iProjectName);
          } else {
            return false;
          }
        }
      } else {
        projInfo = findIphoneProjectByNameAndClient(iphoneRemoteName, iProjectId, iProjectName, iClientId);
      }

      // No live match. A project in the local deleted list sets isDeletedProj, so its instance and
      // expense blocks are read but ignored. Otherwise a new local project is created under the
      // mapped client with the phone's name, rate, begin date and id.
      if (projInfo == null) {    
        projInfo = this.findDeletedProject(iphoneRemoteName, iProjectId, iProjectName, iClientId);
        if (projInfo != null) {
          isDeletedProj = true;
        } else {
          projInfo = projData.addProjectFromIphoneSync(iProjectName, clientIdFromIClientId, iHourlyRate,
                                                       iBeginDate, iphoneRemoteName, iProjectId);
          mct.showCommStatusMsg("Creating new local "+showProjAndClientNames(iProjectName,projInfo));          
        }
      } else {
        whoWins = SyncChangeResolver.resolveSimpleChanges(new Integer(projInfo.getClientId()), new Integer(clientIdFromIClientId),
                                            projInfo.hasChangedSinceSync(2, SyncType.IPHONE_TYPE),
                                            (iChangedSinceSync & 2) != 0);
        // Client assignment uses bit 2 and compares local client ids. When the local side wins,
        // the phone is sent the remote id of the project's current local client, not the id it
        // sent.
        if (whoWins == -1) {
          showUpdateIphoneClientMsg(mct,projInfo);
          int iClntId = projInfo.getClientInfo().getRemoteIdForOwner(iphoneRemoteName);
          updater.iClientId = iClntId;
          updater.isChanged = true;          
        } else if (whoWins == 1) {
          showUpdateLocalClientMsg(mct,projInfo,iClntInfo.getClientName());          
          // The phone's client wins here, so the project moves to the mapped local client, which
          // may be noClient when the phone's client is not linked.
          projInfo.setClientId(iClntInfo.getClientId(),false);
        } else if (whoWins == 2) {
          int result = resolveFromUser("Client",ttProps.projMoniker+" \""+projInfo.getProjectName()+"\"",
                                       projInfo.getClientName(),iClntInfo.getClientName());
          if (result == -1) {
            showUpdateIphoneClientMsg(mct,projInfo);
            int iClntId = projInfo.getClientInfo().getRemoteIdForOwner(iphoneRemoteName);
            updater.iClientId = iClntId;
            updater.isChanged = true;
          } else if (result == 1) {
            showUpdateLocalClientMsg(mct,projInfo,iClntInfo.getClientName());                    
            projInfo.setClientId(iClntInfo.getClientId(),false);
          } else {
            return false;
          }
        }

        whoWins = SyncChangeResolver.resolveSimpleChanges(new Integer(projInfo.getHourlyRate()), new Integer(iHourlyRate),
                                              projInfo.hasChangedSinceSync(16, SyncType.IPHONE_TYPE),
                                              (iChangedSinceSync & 0x10) != 0);
        // Rate uses bit 0x10. -1 queues the local rate, 1 applies the phone's through
        // setHourlyRate, and 2 prompts with both numbers.
        if (whoWins == -1) {
          showUpdateIphoneRateMsg(mct,projInfo);          
          updater.hourlyRate = projInfo.getHourlyRate();
          updater.isChanged = true;
        } else if (whoWins == 1) {
          showUpdateLocalRateMsg(mct,projInfo,iHourlyRate);          
          projInfo.setHourlyRate(iHourlyRate);
        } else if (whoWins == 2) {
          int result = resolveFromUser("Hourly Rate",showProjAndClientNames(projInfo),projInfo.getHourlyRate(),iHourlyRate);
          if (result == -1) {
            showUpdateIphoneRateMsg(mct,projInfo);            
            updater.hourlyRate = projInfo.getHourlyRate();
            updater.isChanged = true;
          } else if (result == 1) {
            showUpdateLocalRateMsg(mct,projInfo,iHourlyRate);                    
            projInfo.setHourlyRate(iHourlyRate);
          } else {
            return false;
          }
        }

        // Reconciled only when an end date was produced; bit 8 marks it. Taking the phone's date
        // calls setDone(true, iEndDate), so the local project is also marked completed.
        if (iEndDate != null) {
          whoWins = SyncChangeResolver.resolveSimpleChanges(projInfo.getEndDate(), iEndDate,
                                               projInfo.hasChangedSinceSync(8, SyncType.IPHONE_TYPE),
                                               (iChangedSinceSync & 8) != 0);
          if (whoWins == -1) {
            showUpdateIphoneEndDateMsg(mct,projInfo);            
            updater.endDate = projInfo.getEndDate();
            updater.isChanged = true;
          } else if (whoWins == 1) {
            showUpdateLocalEndDateMsg(mct,projInfo,iEndDate);                    
            projInfo.setDone(true,iEndDate);
          } else if (whoWins == 2) {
            int result = resolveFromUser("Project End Date",showProjAndClientNames(projInfo),TimeMgmt.dateToDayDateString(projInfo.getEndDate()),TimeMgmt.dateToDayDateString(iEndDate));
            if (result == -1) {
              showUpdateIphoneEndDateMsg(mct,projInfo);                            
              updater.endDate = projInfo.getEndDate();
              updater.isChanged = true;
            } else if (result == 1) {
              showUpdateLocalEndDateMsg(mct,projInfo,iEndDate);                    
              projInfo.setDone(true,iEndDate);
            } else {
              return false;
            }
          }
        }
      }
      
      // Marked before its children are read. A project taken from the deleted list is marked as
      // well.
      projInfo.setOnIphone(true);
      if (updater.isChanged) {
        iphoneProjectUpdates.put(new Integer(iProjectId), updater);
      }
      // Both child readers run for every project, deleted or not, because their blocks sit in the
      // same stream right after the project record. Skipping one would misalign every later read.
      if (!readIphoneInstanceStream(mct, projInfo, iProjectId, lines, iphoneRemoteName, iphoneInstanceUpdates, isDeletedProj)) {
        return false;
      }
      if (this.iPhoneCommVersion >= 3) {
        if (!readIphoneExpensesStream(mct, projInfo, iProjectId, lines, iphoneRemoteName, iphoneExpensesUpdates, isDeletedProj)) {
          return false;
        }
      }
    }

    // now at this point let's go through and tell the iPhone to update all of its projects that
    // it needed updated
    Enumeration keys = iphoneProjectUpdates.keys();
    // Sent only once every project and its children are read. Each update carries name, client id,
    // end date and rate, with the end date converted back through dateToIphoneSqlDateString.
    while (keys.hasMoreElements()) {
      Integer iProjectIdInt = (Integer) keys.nextElement();
      IphoneProjectInfoUpdater updater = (IphoneProjectInfoUpdater) iphoneProjectUpdates.get(iProjectIdInt);
      mct.updateProjectInfo(iProjectIdInt,updater.projectName,updater.iClientId,
                            TimeMgmt.dateToIphoneSqlDateString(updater.endDate),updater.hourlyRate);
    }

    // and now execute the updates for those instances that needed updating
    for (int idx = 0;idx<iphoneInstanceUpdates.size();idx++) {
      // Instance updates go out in the order the instances were read, after all project updates.
      IphoneInstanceUpdater updater = (IphoneInstanceUpdater) iphoneInstanceUpdates.get(idx);
      mct.updateInstance(updater.iProjectId, updater.iInstStartTime, updater.duration,
                         updater.isBilled, updater.isBillable, updater.noteText);
    }

    // and now for those expenses
    for (int idx = 0;idx<iphoneExpensesUpdates.size();idx++) {
      // Expense updates are flushed last, each with its date turned back into the phone's string
      // form.
      IphoneExpenseUpdater updater = (IphoneExpenseUpdater) iphoneExpensesUpdates.get(idx);
      mct.updateExpenseItem(updater.iProjectId,updater.iExpenseId,
                            TimeMgmt.dateToIphoneSqlDateString(updater.iExpenseDate),
                            updater.iExpenseName,updater.iAmount,
                            updater.isBilled, updater.isBillable, updater.noteText);
    }

    return true;
  }

  /**
   * Reads six-line instance records (start time, duration, billed, billable, changed mask, note)
   * until an END_OF_INSTANCES line. Records of a deleted project are read and dropped. Instances
   * are matched by start date; bit 2 marks duration, 8 billed and 0x20 the note. A cancelled
   * prompt returns false, which also ends the whole project read.
   */
  boolean readIphoneInstanceStream(MobileCommThread mct, ProjectInfo projInfo, int iProjectId,
                                         Iterator lines, String iphoneRemoteName, ArrayList iphoneInstanceUpdates,
                                         boolean projectIsDeleted) {
    String iInstStartTime, iDurationStr, iIsBilledStr, iIsBillableStr, iChangedSinceSyncStr, iNoteText;
    boolean iIsBilled, iIsBillable;
    Date iStartDate;
    InstElement instance;
    
    // There is no hasNext check here, so the block has to end with the marker or lines.next()
    // throws NoSuchElementException.
    while (true) {
      iInstStartTime = (String) lines.next();
      if ("END_OF_INSTANCES".equals(iInstStartTime)) {
        mct.showCommDebugMsg("end of instances: "+iInstStartTime);
        return true;
      }
      iDurationStr = (String) lines.next();
      iIsBilledStr = (String) lines.next();
      iIsBillableStr = (String) lines.next();
      iChangedSinceSyncStr = (String) lines.next();
      iNoteText = (String) lines.next();

      // All six lines are consumed before skipping, which keeps the stream aligned for the next
      // record.
      if (projectIsDeleted) continue;
      
      iStartDate = TimeMgmt.iphoneSqlDateStringToDate(iInstStartTime);
      int iDuration = stringToInt(iDurationStr);
      // Only the exact string "1" counts as true; "0", "true" or an empty line all give false.
      iIsBilled = (iIsBilledStr.equals("1") ? true : false);
      iIsBillable = (iIsBillableStr.equals("1") ? true : false);
      int iChangedSinceSync = stringToInt(iChangedSinceSyncStr);
      int whoWins;

      mct.showCommDebugMsg("---iP instance:"+TimeMgmt.iphoneSqlDateStringToDate(iInstStartTime)+", "+iDuration+", "+iChangedSinceSyncStr);
      // Deleted on the phone. With date limiting on, a local instance starting before the sync
      // limit date is kept, but the phone is still told to delete its copy.
      if (iChangedSinceSync == IPHONE_DELETED_OBJECT) {
        if (ttProps.limitIphoneDates) {
          InstElement instToDel = projInfo.findInstanceWithThisDate(iStartDate);
          if (instToDel != null) {
            if (instToDel.getStartTime().before(mct.getSyncLimitDate())) {
              mct.showCommWarningMsg("Skipping local delete of date "+TimeMgmt.dateToDayDateString(instToDel.getStartTime())+
                                     " for "+showProjAndClientNames(projInfo)+" because it is before the minimum");
              mct.sendDeleteInstance(iInstStartTime,iProjectId);
              continue;
            }
          }
        }
        // A false result from permDeleteInstance is reported as the instance being timed. The
        // phone then keeps its copy, because no delete is sent.
        if (projInfo.permDeleteInstance(iStartDate)) {
          mct.showCommStatusMsg("Deleting local date "+TimeMgmt.dateToDayDateString(iStartDate)+
                                " for "+showProjAndClientNames(projInfo));
          mct.sendDeleteInstance(iInstStartTime,iProjectId);
        } else {
          mct.showCommStatusMsg("Cannot delete local date "+TimeMgmt.dateToDayDateString(iStartDate)+
                                " for "+showProjAndClientNames(projInfo)+", it is currently being timed.");          
        }
      } else {
        IphoneInstanceUpdater updater = new IphoneInstanceUpdater(iProjectId, iInstStartTime, iDuration,
                                                                  iIsBilled, iIsBillable, iNoteText);
        // Matching is by exact start date. An unmatched instance is looked up among the project's
        // deleted instances. If it is found there, it is neither recreated nor compared, only
        // marked as on the phone.
        instance = projInfo.findInstanceWithThisDate(iStartDate);
        if (instance == null) {
          instance = findDeletedInstance(iphoneRemoteName, iProjectId, iStartDate);
          if (instance == null) {
            mct.showCommStatusMsg("Creating new local date "+
                                  TimeMgmt.dateToDayDateString(iStartDate)+" for "+showProjAndClientNames(projInfo));
            // A new local instance takes every value the phone sent. Note the constructor's
            // billable-before-billed argument order.
            instance = new InstElement(projInfo,iStartDate,iDuration,
                                       iIsBillable,iIsBilled, iNoteText);
            projInfo.addInstance(instance);
          }
        } else {
          mct.showCommDebugMsg("local instance:"+instance.getStartDateDebugIphone()+", "+instance.getDuration()+", "+instance.syncChangeFlags.getValue(SyncType.IPHONE_TYPE));
          // Duration uses bit 2. Unlike the other comparisons, this call also passes mct to the
          // resolver.
          whoWins = SyncChangeResolver.resolveSimpleChanges(new Integer(instance.getDuration()), new Integer(iDuration),
                                              instance.hasChangedSinceSync(2, SyncType.IPHONE_TYPE),
                                              (iChangedSinceSync & 2) != 0, mct);
          if (whoWins == -1) {
            showUpdateIphoneDurationMsg(mct,projInfo,instance);            
            updater.duration = instance.getDuration();
            updater.isChanged = true;
          } else if (whoWins == 1) {
            showUpdateLocalDurationMsg(mct,projInfo,instance,iDuration);                    
            instance.setDurationFromIphone(iDuration);
          } else if (whoWins == 2) {
            // Choice 2 sums both sides. For example, local 3600 s and phone 1800 s give 5400 s,
            // which is stored locally and also queued for the phone, so both end at 5400.
            int combinedDuration = instance.getDuration()+iDuration;
            int result = resolveDurationFromUser("Time","Date "+instance.getStartDateMedium()+" for "+showProjAndClientNames(projInfo),instance.getDurString(),getDurString(iDuration),getDurString(combinedDuration));
            if (result == -1) {
              showUpdateIphoneDurationMsg(mct,projInfo,instance);                            
              updater.duration = instance.getDuration();
              updater.isChanged = true;
            } else if (result == 1) {
              showUpdateLocalDurationMsg(mct,projInfo,instance,iDuration);                    
              instance.setDurationFromIphone(iDuration);
            } else if (result == 2) {
              showUpdateLocalDurationMsg(mct,projInfo,instance,combinedDuration);                    
              instance.setDurationFromIphone(combinedDuration);
              mct.showCommStatusMsg("Updating iPhone date "+instance.getStartDateMedium()+
                                    " for "+showProjAndClientNames(projInfo)+", setting time to "+getDurString(combinedDuration));    
              updater.duration = combinedDuration;
              updater.isChanged = true;
            } else {
              return false;
            }
          }

          // Billed uses bit 8 and compares boxed Booleans. -1 queues the local flag, 1 applies the
          // phone's through setBilled, and 2 prompts with yes/no text.
          whoWins = SyncChangeResolver.resolveSimpleChanges(new Boolean(instance.isBilled()),
                                                     new Boolean(iIsBilled),
                                                     instance.hasChangedSinceSync(8, SyncType.IPHONE_TYPE),
                                                     (iChangedSinceSync & 8) != 0);
          if (whoWins == -1) {
            showUpdateIphoneBilledMsg(mct,projInfo,instance);            
            updater.isBilled = instance.isBilled();
            updater.isChanged = true;
          } else if (whoWins == 1) {
            showUpdateLocalBilledMsg(mct,projInfo,instance,iIsBilled);                    
            instance.setBilled(iIsBilled);
          } else if (whoWins == 2) {
            int result = resolveFromUser("Billed","Date "+instance.getStartDateMedium()+" for "+showProjAndClientNames(projInfo),ttProps.getYesNo(instance.isBilled()),ttProps.getYesNo(iIsBilled));
            if (result == -1) {
              showUpdateIphoneBilledMsg(mct,projInfo,instance);                            
              updater.isBilled = instance.isBilled();
              updater.isChanged = true;
            } else if (result == 1) {
              showUpdateLocalBilledMsg(mct,projInfo,instance,iIsBilled);                    
              instance.setBilled(iIsBilled);
            } else {
              return false;
            }
          }
          
          // The same note text is used for the comparison and for the queued value when the local
          // side wins.
          String localNote = instance.getNoteText(true);
          whoWins = SyncChangeResolver.resolveSimpleChanges(localNote, iNoteText, instance.hasChangedSinceSync(32, SyncType.IPHONE_TYPE),
                                              (iChangedSinceSync & 0x20) != 0);
          if (whoWins == -1) {
            showUpdateIphoneNoteMsg(mct,projInfo,instance);            
            updater.noteText = localNote;
            updater.isChanged = true;
          } else if (whoWins == 1) {
            showUpdateLocalNoteMsg(mct,projInfo,instance,iNoteText);          
            instance.setNoteText(iNoteText);
          } else if (whoWins == 2) {
            int result = resolveFromUser("Note",
                                         "Date "+instance.getStartDateMedium()+" for "+showProjAndClientNames(projInfo),
                                         localNote,iNoteText);
            if (result == -1) {
              showUpdateIphoneNoteMsg(mct,projInfo,instance);                            
              updater.noteText = localNote;
              updater.isChanged = true;
            } else if (result == 1) {
              showUpdateLocalNoteMsg(mct, projInfo, instance, iNoteText);
              instance.setNoteText(iNoteText);
            } else {
              return false;
            }
          }
        }

        // Set for matched, new and deleted-list instances alike. Only instances where the local
        // side won something are queued.
        instance.setOnIphone(true);
        if (updater.isChanged) {
          iphoneInstanceUpdates.add(updater);
        }
      }
    }
  }

  /**
   * Expense records take eight lines (id, date, name, amount, billed, billable, changed mask,
   * note) up to END_OF_EXPENSES. They are matched by the phone's expense id, not by date. Bits: 1
   * name, 2 amount, 8 billed, 0x20 note. Returns false on a cancelled prompt, like the instance
   * reader.
   */
  boolean readIphoneExpensesStream(MobileCommThread mct, ProjectInfo projInfo, int iProjectId,
                                   Iterator lines, String iphoneRemoteName, ArrayList iphoneExpensesUpdates,
                                   boolean projectIsDeleted) {
    String iExpenseIdStr, iExpenseDateStr, iExpenseNameStr, iAmountStr, iIsBilledStr,
           iIsBillableStr, iChangedSinceSyncStr, iNoteText;
    boolean iIsBilled, iIsBillable;
    Date iExpenseDate;
    ExpenseItem item;

    while (true) {
      iExpenseIdStr = (String) lines.next();
      if ("END_OF_EXPENSES".equals(iExpenseIdStr)) {
        mct.showCommDebugMsg("end of expenses: "+iExpenseIdStr);
        return true;
      }

      iExpenseDateStr = (String) lines.next();
      iExpenseNameStr = (String) lines.next();
      iAmountStr = (String) lines.next();
      iIsBilledStr = (String) lines.next();
      iIsBillableStr = (String) lines.next();
      iChangedSinceSyncStr = (String) lines.next();
      iNoteText = (String) lines.next();
      
      // All eight lines are read before skipping, so the stream stays aligned.
      if (projectIsDeleted) continue;
      
      int iExpenseId = stringToInt(iExpenseIdStr);
      iExpenseDate = TimeMgmt.iphoneSqlDateStringToDate(iExpenseDateStr);
      int iAmount = stringToInt(iAmountStr);
      iIsBilled = (iIsBilledStr.equals("1") ? true : false);
      iIsBillable = (iIsBillableStr.equals("1") ? true : false);
      int iChangedSinceSync = stringToInt(iChangedSinceSyncStr);
      int whoWins;

      mct.showCommDebugMsg("iPhone expense:"+iExpenseNameStr+"["+iExpenseIdStr+"] on "+TimeMgmt.iphoneSqlDateStringToDate(iExpenseDateStr));
      // Same date-limit rule as instances. An expense dated before the sync limit date is kept
      // locally while the phone is told to delete it.
      if (iChangedSinceSync == IPHONE_DELETED_OBJECT) {
        if (ttProps.limitIphoneDates) {
          ExpenseItem expenseToDel = projInfo.getExpenseData().findExpenseItemForiPhoneId(iExpenseId);
          if (expenseToDel != null) {
            if (expenseToDel.getDate().before(mct.getSyncLimitDate())) {
              mct.showCommWarningMsg("Skipping local delete of expense \""+iExpenseNameStr+
                                     "\" for "+showProjAndClientNames(projInfo)+" because it is before the minimum");
              mct.sendDeleteExpenseItem(iExpenseId,iProjectId);
              continue;
            }
          }
        }

        // If the local delete fails, the phone is not told to delete, so it keeps the expense.
        if (projInfo.permDeleteExpenseItem(iExpenseId)) {
          mct.showCommStatusMsg("Deleting local expense \"" + iExpenseNameStr + "\" for "
                                + showProjAndClientNames(projInfo));
          mct.sendDeleteExpenseItem(iExpenseId,iProjectId);
        } else {
          mct.showCommStatusMsg("Cannot delete local expense \"" + iExpenseNameStr + "\" for "
                                + showProjAndClientNames(projInfo));
        }
      } else {
        IphoneExpenseUpdater updater = new IphoneExpenseUpdater(iProjectId, iExpenseId,
                                                                iExpenseDate, iExpenseNameStr,
                                                                iAmount, iIsBilled, iIsBillable,
                                                                iNoteText);

        item = projInfo.getExpenseData().findExpenseItemForiPhoneId(iExpenseId);

        if (item == null) {
          // An expense found among local deletions is not recreated or compared, only marked as on
          // the phone below.
          item = findDeletedExpenseItem(iphoneRemoteName, iProjectId, iExpenseId);
          if (item == null) {
            mct.showCommStatusMsg("Creating new local expense \"" + iExpenseNameStr + "\" for "
                                  + showProjAndClientNames(projInfo));
            // A new expense keeps the phone's id and starts its sync flags from the phone's
            // changed mask rather than from zero.
            item = new ExpenseItem(projInfo,iExpenseId,
                                   iExpenseDate, iExpenseNameStr, iAmount,
                                   iIsBillable, iIsBilled, iNoteText,
                                   new SyncChangeFlags(iChangedSinceSync));
            projInfo.addExpenseItem(item);
          }
        } else {
          // Name uses bit 1. -1 queues the local description, 1 renames locally, and 2 prompts.
          whoWins = SyncChangeResolver.resolveSimpleChanges(item.getExpenseName(),
                                                            iExpenseNameStr,
                                                            item.hasChangedSinceSync(1, SyncType.IPHONE_TYPE),
                                                            (iChangedSinceSync & 1) != 0);
          if (whoWins == -1) {
            showUpdateIphoneExpenseNameMsg(mct, projInfo, iExpenseNameStr, item);
            updater.iExpenseName = item.getExpenseName();
            updater.isChanged = true;
          } else if (whoWins == 1) {
            showUpdateLocalExpenseNameMsg(mct, projInfo, item, iExpenseNameStr);
            item.setExpenseName(iExpenseNameStr);
          } else if (whoWins == 2) {
            int result = resolveFromUser("Expense Description",
                                         "Date " + item.getDate() + " for "
                                         + showProjAndClientNames(projInfo),
                                         item.getExpenseName(), iExpenseNameStr);
            if (result == -1) {
              showUpdateIphoneExpenseNameMsg(mct, projInfo, iExpenseNameStr, item);
              updater.iExpenseName = item.getExpenseName();
              updater.isChanged = true;
            } else if (result == 1) {
              showUpdateLocalExpenseNameMsg(mct, projInfo, item, iExpenseNameStr);
              item.setExpenseName(iExpenseNameStr);
            } else {
              return false;
            }
          }

          // Amount uses bit 2 and compares whole money numbers as Integer. The prompt shows both
          // amounts formatted through getMoneyString and moneyNumToStr.
          whoWins = SyncChangeResolver.resolveSimpleChanges(new Integer(item.getMoney()),
                                                            new Integer(iAmount),
                                                            item.hasChangedSinceSync(2, SyncType.IPHONE_TYPE),
                                                            (iChangedSinceSync & 2) != 0);
          if (whoWins == -1) {
            showUpdateIphoneExpenseAmountMsg(mct, projInfo, item);
            updater.iAmount = item.getMoney();
            updater.isChanged = true;
          } else if (whoWins == 1) {
            showUpdateLocalExpenseAmountMsg(mct,projInfo,item, iAmount);
            item.setExpenseAmount(iAmount);
          } else if (whoWins == 2) {
            int result = resolveFromUser("Expense Amount",
                                         "Date " + item.getDate() + " for "
                                         + showProjAndClientNames(projInfo),
                                         item.getMoneyString(true), TimeMgmt.moneyNumToStr(iAmount, true));
            if (result == -1) {
              showUpdateIphoneExpenseAmountMsg(mct, projInfo, item);
              updater.iAmount = item.getMoney();
              updater.isChanged = true;
            } else if (result == 1) {
              showUpdateLocalExpenseAmountMsg(mct, projInfo, item, iAmount);
              item.setExpenseAmount(iAmount);
            } else {
              return false;
            }
          }

          // Billed uses bit 8, with the same three outcomes as for instances.
          whoWins = SyncChangeResolver.resolveSimpleChanges(new Boolean(item.isBilled()),
                                                            new Boolean(iIsBilled),
                                                            item.hasChangedSinceSync(8, SyncType.IPHONE_TYPE),
                                                            (iChangedSinceSync & 8) != 0);
          if (whoWins == -1) {
            showUpdateIphoneBilledMsg(mct, projInfo, item);
            updater.isBilled = item.isBilled();
            updater.isChanged = true;
          } else if (whoWins == 1) {
            showUpdateLocalBilledMsg(mct, projInfo, item,iIsBilled);
            item.setBilled(iIsBilled);
          } else if (whoWins == 2) {
            int result = resolveFromUser("Billed",
                                         "Date " + item.getDate() + " for " + showProjAndClientNames(projInfo),
                                         ttProps.getYesNo(item.isBilled()), ttProps.getYesNo(iIsBilled));
            if (result == -1) {
              showUpdateIphoneBilledMsg(mct, projInfo, item);
              updater.isBilled = item.isBilled();
              updater.isChanged = true;
            } else if (result == 1) {
              showUpdateLocalBilledMsg(mct, projInfo, item, iIsBilled);
              item.setBilled(iIsBilled);
            } else {
              return false;
            }
          }

          // As with instances, one local note string serves for both the comparison and the queued
          // value.
          String localNote = item.getNoteText(true);
          whoWins = SyncChangeResolver.resolveSimpleChanges(localNote, iNoteText,
                                                            item.hasChangedSinceSync(32, SyncType.IPHONE_TYPE),
                                                            (iChangedSinceSync & 0x20) != 0);
          if (whoWins == -1) {
            showUpdateIphoneNoteMsg(mct, projInfo, item);
            updater.noteText = localNote;
            updater.isChanged = true;
          } else if (whoWins == 1) {
            showUpdateLocalNoteMsg(mct, projInfo, item, iNoteText);
            item.setNoteText(iNoteText);
          } else if (whoWins == 2) {
            int result = resolveFromUser("Note", "Date " + item.getDate() + " for " + showProjAndClientNames(projInfo),
                                         localNote, iNoteText);
            if (result == -1) {
              showUpdateIphoneNoteMsg(mct, projInfo, item);
              updater.noteText = localNote;
              updater.isChanged = true;
            } else if (result == 1) {
              showUpdateLocalNoteMsg(mct, projInfo, item, iNoteText);
              item.setNoteText(iNoteText);
            } else {
              return false;
            }
          }


        }
        // Marking covers matched, new and deleted-list expenses. Only those with a local win go
        // into iphoneExpensesUpdates.
        item.setOnIphone(true);
        if (updater.isChanged) {
          iphoneExpensesUpdates.add(updater);
        }
      }
    }
  }
  
}
