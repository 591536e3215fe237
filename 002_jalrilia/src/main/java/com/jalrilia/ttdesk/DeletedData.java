/*
 * Groups three private, field-only nested classes for clients, projects and time instances, each
 * holding an integer id and names (instances also a start time) plus a Hashtable of remote ids.
 */
package com.jalrilia.ttdesk;

import java.util.Date;
import java.util.Hashtable;

public class DeletedData {

  private static class DeletedClient {
    int clientId;
    String clientName;
    Hashtable remoteIds;
  }
  
  private static class DeletedProject {
    int projectId;
    String projectName;
    String clientName;
    Hashtable remoteIds;
  }
  
  private static class DeletedInstance {
    int projectId;
    String projectName;
    Date startTime;
    Hashtable remoteIds;
  }
  
}
