/*
 * Holds one owner's projects in memory, plus a separate list of deleted ones, and fills them from
 * a record-based database file or from a line-oriented text stream. Projects stay in `projects` in
 * the order they were loaded or appended. `sortOrder` is a permutation of indexes into that
 * vector, and every position-based accessor such as getProject reads through it. For that reason,
 * each add or remove must be followed by resort(), which sets the permutation back to the right
 * length and then sorts it. New projects get ids from a counter that starts at 32768. While a text
 * stream is read, that counter is raised to the largest id seen.
 */
package com.jalrilia.ttdesk;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Container for loaded projects.
 */
final class ProjectList extends PicoTrakDatabase implements Cloneable {

  /**
   * Marks "no id" in the header entry from getNameEntries and "no owner" in clearProjectsOfOwner.
   */
  static final int NO_VALUE = -1;

  static final String NONE_LABEL = "-none-";
  /**
   * A placeholder name for the header slot; getNameEntries renames that slot to NONE_LABEL before
   * returning.
   */
  static final String SORT_HEADER_LABEL = "~~~~--";

  private static final int DEFAULT_LEVEL = 4;

  private ClientRegistry projectSet;
  private Vector projects;
  private Vector deletedProjects;
  private int maxId;
  private int idCounter;
  /**
   * Maps a sort position to an index in `projects`. For example, {2, 0, 1} means the third stored
   * project is shown first.
   */
  private int[] sortOrder;
  /**
   * The comparison mode used by isOrderedBefore, from 0 to 8. It starts at 1.
   */
  private int sortMode;
  private boolean sortAscending;
  private boolean modified;

  private final TimeTrackerProperties settings;

  /**
   * Carries the live and deleted timer instances that readInstances parsed for one project.
   */
  private static class ParseResult {

    Vector projects;
    Vector deletedProjects;
  }

  static class ProjectFormatException extends Exception {

    ProjectFormatException(String message) {
      super(message);
    }
  }

  static class IdName {

    int id;
    String name;

    IdName(int id, String name) {
      this.id = id;
      this.name = name;
    }
  }

  /**
   * Primary strength makes the collator ignore case and accent differences, so names are sorted
   * alphabetically and "apple" and "Apple" compare equal.
   */
  private static Collator collator = Collator.getInstance();

  static {
    collator.setStrength(Collator.PRIMARY);
  }

  /**
   * Leaves projectSet null. The public constructors set it; filterByOwner and clone do not, so
   * getOwnerSet returns null on their results.
   */
  private ProjectList() {
    projectSet = null;
    projects = new Vector();
    deletedProjects = new Vector();
    maxId = 0;
    // The id counter starts at 32768, so nextId hands out 32769 first unless updateMaxId has
    // raised the counter before that.
    idCounter = 32768;
    sortOrder = new int[0];
    sortMode = 1;
    sortAscending = true;
    modified = false;

    settings = ProjectCollection.getInstance().getProperties();
  }

  ProjectList(ClientRegistry projectSet) {
    this();

    this.projectSet = projectSet;
  }

  ProjectList(ClientRegistry projectSet, ArrayList projects) {
    this(projectSet);

    for (int i = 0; i < projects.size(); i++) {
      Project p = (Project) projects.get(i);
      this.projects.addElement(p);
    }
  }

  ProjectList(File file, ClientRegistry projectSet, IndexFile index, String ownerName)
          throws IOException, ProjectFormatException, AppException {
    this(projectSet);

    // The base class load fills numRecords, dbVersion and the record ranges that are read below.
    super.load(file, DEFAULT_LEVEL);

    if (numRecords == 0) {
      throw new ProjectFormatException("The selected PicoTrak database is empty\n" +
              "(there are no projects defined).");
    }

    // offset of the name within a record depends on the database version
    int tpos = 16;
    // Version 0 gives offset 16, version 2 gives 20, and every other version, 1 included, gives
    // 24.
    if (dbVersion == 0) {
      tpos = 16;
    } else if (dbVersion == 2) {
      tpos = 20;
    } else {
      tpos = 24;
    }

    Enumeration e = records();
    while (e.hasMoreElements()) {
      Range r = (Range) e.nextElement();
      // A null range ends the scan early, and the records before it are kept.
      if (r == null) {
        break;
      }

      int p = r.start;
      int id = readUnsigned(p, 2);
      // Only maxId is tracked here, not idCounter, so ids created later still start from the
      // counter's own value.
      if (id > maxId) {
        maxId = id;
      }
      int typeId = readUnsigned(p + 2, 2);
      long start = readLong(p + 4);
      long end = readLong(p + 8);
      // The values at offsets 12 and, from version 2, 16 are read but not stored.
      readUnsigned(p + 12, 4);
      if (dbVersion >= 2) {
        readUnsigned(p + 16, 4);
      }
      int key = 0;
      if (dbVersion >= 3) {
        key = readUnsigned(p + 20, 4);
      }
      String name = readString(p + tpos);
      if (name.length() == 0) {
        name = "-no name-";
      }

      this.projects.addElement(new Project(id, typeId,
              start, end,
              key, name,
              index.getEntries(id), ownerName, this));
    }
    // The order is rebuilt as the identity permutation and is not sorted.
    rebuildOrder();
  }

  ProjectList(StreamTokenizer tok, ClientRegistry projectSet,
          OwnerColors ownerColors, int version, String ownerName)
          throws IOException, ProjectCollection.DataFormatException {
    this(projectSet);

    loadProjects(tok, ownerColors, version, ownerName);
  }

  /**
   * Clears the suspended flag on every live project, walking in sort order, and on every deleted
   * project.
   */
  void resetProjects() {
    for (int i = 0; i < projects.size(); ++i) {
      Project r = getProject(i);
      r.setSuspended(false);
    }
    if (deletedProjects != null) {
      Project r;
      for (int i = 0; i < deletedProjects.size(); ++i) {
        r = (Project) deletedProjects.elementAt(i);
        r.setSuspended(false);
      }
    }
  }

  /**
   * Reads one record per line: a Project or ProjectDel keyword, then id, type id, start, end and
   * project type. Version 5 and later add five recurrence fields. The owner, the change flags and
   * the notes follow. Lines of instances come after that, then a time entry list for version 7 and
   * later. The loop stops at end of stream or at the first keyword it does not know, and that
   * keyword is pushed back for the caller.
   */
  void loadProjects(StreamTokenizer tok, OwnerColors ownerColors, int version, String ownerName)
          throws IOException, ProjectCollection.DataFormatException {
    int id, typeId, projType;
    Date start, end;
    Project currentProject = null;
    Project.Recurrence recur = null;
    String p_desc;
    boolean isDeleted;

    while (tok.nextToken() != StreamTokenizer.TT_EOF) {
      // An IdMapProject line adds name-to-id mappings to the project read just before it.
      // readIdMap leaves the stream on the next keyword, which is then checked below.
      if (tok.sval.equals("IdMapProject")) {
        readIdMap(tok, currentProject);
      }
      if (tok.ttype == StreamTokenizer.TT_EOF) {
        break;
      }

      if (tok.sval.equals("Project")) {
        isDeleted = false;
      } else if (tok.sval.equals("ProjectDel")) {
        isDeleted = true;
      } else {
        tok.pushBack();
        break;
      }

      readToken(tok);
      id = parseInt(tok.sval, tok);
      // Raises the id counter to the largest stored id. For example, after loading ids 5 and
      // 40000, nextId returns 40001.
      updateMaxId(id);

      readToken(tok);
      typeId = parseInt(tok.sval, tok);
      readToken(tok);
      start = DateTimeUtil.parseIsoDate(tok.sval);
      readToken(tok);
      end = DateTimeUtil.parseIsoDate(tok.sval);
      readToken(tok);
      projType = parseInt(tok.sval, tok);

      recur = new Project.Recurrence();
      if (version >= 5) {
        readToken(tok);
        // Each field is read as a Boolean object, where only a case-insensitive "true" gives true.
        recur.flatRate = new Boolean(tok.sval);
        readToken(tok);
        recur.completed = new Boolean(tok.sval);
        readToken(tok);
        recur.repeating = new Boolean(tok.sval);
        readToken(tok);
        recur.period = parseInt(tok.sval, tok);
        readToken(tok);
        recur.dueDate = DateTimeUtil.parseIsoDate(tok.sval);
      }

      // ownerName
      readToken(tok);
      p_desc = AppUtils.encodeFormValue(tok.sval).trim();

      ChangeFlags cf = new ChangeFlags(0);
      boolean f1, f2;

      // Version 3 and earlier store two booleans here that are read to keep the stream in step but
      // are not kept. Later versions store integer flags: two of them, or three from version 5.
      if (version <= 3) {
        // old 'sticky client/project' version
        readToken(tok);
        f1 = new Boolean(tok.sval).booleanValue();
        readToken(tok);
        f2 = new Boolean(tok.sval).booleanValue();
      } else {
        readToken(tok);
        int k312 = parseInt(tok.sval, tok);
        cf.setFlag(ChangeFlags.FLAG_ONE, k312);
        readToken(tok);
        k312 = parseInt(tok.sval, tok);
        cf.setFlag(ChangeFlags.FLAG_TWO, k312);

        if (version >= 5) {
          readToken(tok);
          k312 = parseInt(tok.sval, tok);
          cf.setFlag(ChangeFlags.FLAG_THREE, k312);
        }
      }

      // project notes
      readToken(tok);
      String notes = AppUtils.encodeFormValue(tok.sval);

      // After the notes field the line must end. Any extra token is treated as a format error that
      // reports the line number.
      if ((tok.nextToken() != StreamTokenizer.TT_EOL) &&
              (tok.ttype != StreamTokenizer.TT_EOF)) {
        throw new ProjectCollection.DataFormatException("Data file line (" + tok.lineno() +
                ") is too long.");
      }

      // Every owner name seen is registered for colouring, including owners of deleted projects.
      ownerColors.addOwner(p_desc);

      // When a record belongs to a different owner, that owner's name is recorded on the current
      // owner's client entry for the same type. This happens only if a mapping does not exist yet.
      if (!ownerName.equalsIgnoreCase(p_desc)) {
        // It's a different owner

        ClientRecord cr = projectSet.findClientByKey(ownerName, typeId);
        if (cr != null) {
          int oid = cr.getMappedId(p_desc);
          if (oid < 0) {
            cr.mapName(p_desc, typeId);
          }
        }
      }

      StringBuffer tempNotes = new StringBuffer();

      // sub-details
      ParseResult result = readInstances(tok, version, tempNotes);

      EntryList workItems = null;
      if (version >= 7) {
        workItems = new EntryList(settings, tok, version);
      } else {
        workItems = new EntryList(settings);
      }

      currentProject = new Project(id, typeId, start, end, projType,
              recur, notes,
              result.projects, result.deletedProjects,
              workItems, p_desc, this, cf);
      if (tempNotes.length() > 0) {
        currentProject.setNoteRaw(tempNotes.toString());
      }

      if (isDeleted) {
        currentProject.markDeleted();
        deletedProjects.addElement(currentProject);
      } else {
        projects.addElement(currentProject);
      }
    }

    // The order is left unsorted, as in the database constructor.
    rebuildOrder();
  }

  /**
   * Makes a copy with a fresh id of each repeating project whose due date has passed. It returns
   * true if at least one copy was added.
   */
  boolean activateDueProjects() {
    boolean found = false;
    Date compDate = new Date();

    // Copies are collected first and appended after the scan, so the scan only covers projects
    // that existed when it started.
    Vector activePrjs = new Vector();
    Project p = null;
    for (int i = 0; i < this.size(); ++i) {
      p = getProject(i);
      if (p.isRepeating() && compDate.after(p.getDueDate())) {
        p = p.copy(nextId());
        activePrjs.addElement(p);
      }
    }

    if (activePrjs.size() > 0) {
      Enumeration e = activePrjs.elements();
      while (e.hasMoreElements()) {
        projects.addElement(e.nextElement());
      }

      resort();
      found = true;
    }
    return found;
  }

  /**
   * Reads label and id pairs until the end of the line. After that it moves one token further, so
   * the main loop sees the next record's keyword.
   */
  private void readIdMap(StreamTokenizer tok, Project currentProject)
          throws IOException, ProjectCollection.DataFormatException {
    int clientId;
    String label;

    while (tok.nextToken() != StreamTokenizer.TT_EOL) {
      label = AppUtils.encodeFormValue(tok.sval);
      readToken(tok);
      clientId = parseInt(tok.sval, tok);
      currentProject.registerId(label, clientId);
    }

    readToken(tok); // position for main read loop
  }

  /**
   * Reads Instance, InstanceDel and ProjectNote lines until a blank line, the end of the stream or
   * an unknown keyword. An unknown keyword is pushed back. ProjectNote texts are joined into
   * itemNote with no separator.
   */
  private ParseResult readInstances(StreamTokenizer tok, int version, StringBuffer itemNote)
          throws IOException, ProjectCollection.DataFormatException {
    Vector projects = new Vector();
    Vector deleteds = new Vector();
    String p_desc;
    String d_desc;
    Date start;
    int hours;
    boolean billable, invoiced;
    TimerInstance r;

    while (tok.nextToken() != StreamTokenizer.TT_EOF) {
      if (tok.ttype == StreamTokenizer.TT_EOL) {
        break;
      } else if (tok.sval.equals("ProjectNote")) {
        readToken(tok);
        p_desc = tok.sval;
        if (p_desc != null) {
          p_desc = AppUtils.encodeFormValue(p_desc);
          itemNote.append(p_desc);
        }
        if (((tok.nextToken() != StreamTokenizer.TT_EOL) &&
                (tok.ttype != StreamTokenizer.TT_EOF))) {
          throw new ProjectCollection.DataFormatException("Data file line (" + tok.lineno() +
                  ") is too long.");
        }
      } else {
        boolean isDeleted;
        if (tok.sval.equals("Instance")) {
          isDeleted = false;
        } else if (tok.sval.equals("InstanceDel")) {
          isDeleted = true;
        } else {
          tok.pushBack();
          break;
        }
        readToken(tok);
        start = DateTimeUtil.parseIsoDate(tok.sval);
        readToken(tok);
        hours = parseInt(tok.sval, tok);
        readToken(tok);
        // This integer field is parsed to move past it, and its value is discarded.
        parseInt(tok.sval, tok);

        // Streams older than version 2 have no invoiced field, so instances from them count as
        // invoiced.
        invoiced = true;
        if (version >= 2) {
          readToken(tok);
          invoiced = new Boolean(tok.sval).booleanValue();
        }
        readToken(tok);
        billable = new Boolean(tok.sval).booleanValue();

        // Handle new ChangeFlags
        ChangeFlags cf = new ChangeFlags(0);
        boolean f1, f2;

        if (version <= 3) {
          // old 'sticky client/project' version
          readToken(tok);
          f1 = new Boolean(tok.sval).booleanValue();
          readToken(tok);
          f2 = new Boolean(tok.sval).booleanValue();
        } else {
          readToken(tok);
          int k312 = parseInt(tok.sval, tok);
          cf.setFlag(ChangeFlags.FLAG_ONE, k312);
          readToken(tok);
          k312 = parseInt(tok.sval, tok);
          cf.setFlag(ChangeFlags.FLAG_TWO, k312);

          if (version >= 5) {
            readToken(tok);
            k312 = parseInt(tok.sval, tok);
            cf.setFlag(ChangeFlags.FLAG_THREE, k312);
          }
        }

        d_desc = null;
        // The description is optional. If the line ends right after the flags, the instance has a
        // null description.
        if (tok.nextToken() != StreamTokenizer.TT_EOL) {
          if (version <= 3) {
            // old format: skip the obsolete fields
            parseInt(tok.sval, tok);
            readToken(tok);
            f1 = new Boolean(tok.sval).booleanValue();
            readToken(tok);
            f2 = new Boolean(tok.sval).booleanValue();
            readToken(tok);
          }

          d_desc = tok.sval;
          if (d_desc != null) {
            d_desc = AppUtils.encodeFormValue(d_desc);
          }

          if ((tok.nextToken() != StreamTokenizer.TT_EOL) &&
                  (tok.ttype != StreamTokenizer.TT_EOF)) {
            throw new ProjectCollection.DataFormatException("Data file line (" + tok.lineno() +
                    ") is too long.");
          }
        }

        r = new TimerInstance(start, hours, invoiced, billable, d_desc, cf);
        if (isDeleted) {
          r.markDeleted();
          deleteds.addElement(r);
        } else {
          projects.addElement(r);
        }
      }
    }

    ParseResult result = new ParseResult();
    result.projects = projects;
    result.deletedProjects = deleteds;

    return result;
  }

  /**
   * Looks up each imported project through the name-to-id mappings. A match is merged into the
   * existing project; a project with no match is added with a new id. The owner name comes from
   * ownerName, or, when that is null, from each imported project's description.
   */
  void mergeFrom(ClientRegistry projectSet, ProjectList importedProjects, String ownerName,
          MergeComparator mc) {
    // Import its components
    String pName;
    ClientRecord cr;

    for (int i = 0; i < importedProjects.size(); ++i) {
      Project importedProject = importedProjects.getProject(i);
      pName = ownerName != null ? ownerName : importedProject.getDescription();
      cr = projectSet.findClientByKey(pName, importedProject.getTypeId());
      if (cr == null) {
        // An owner with no matching client entry is filed under the registry's none client instead
        // of being dropped.
        cr = ClientRegistry.NONE_CLIENT;
      }

      Project p = findByNameKey(pName, importedProject.getProjectId());
      if (p != null) {
        p.mergeFrom(importedProject, pName, cr, mc);
      } else {
        addMergedProject(importedProject, pName, cr);
      }
    }

    // With a comparator, every project in the list is marked dirty in its mode, including ones the
    // import did not touch.
    if (mc != null) {
      for (int i = 0; i < size(); ++i) {
        getProject(i).markDirty(mc.mode);
      }
    }

    modified = true;
    resort();
  }

  /**
   * Matches the project name and the client name, both case-insensitively. A null client is looked
   * for as the none client.
   */
  private Project findMatchingProject(String projectName, ClientRecord matchClient) {
    if (matchClient == null) {
      matchClient = ClientRegistry.NONE_CLIENT;
    }
    String cidString = matchClient.getName();

    for (int i = 0; i < size(); ++i) {
      Project item = getProject(i);

      if (projectName.equalsIgnoreCase(item.getName())) {
        // name matches

        if (cidString.equalsIgnoreCase(item.getTypeLabel())) {
          return item;
        }
      }
    }

    return null;
  }

  private void addMergedProject(Project importedProject, String ownerName, ClientRecord cr) {
    importedProject.registerName(ownerName);

    // The imported project gets an id from this list's counter, so it cannot clash with ids
    // already here.
    importedProject.setProjectId(nextId());
    importedProject.setTypes(this);
    if (cr != null) {
      importedProject.setTypeIndex(cr.getId(), false);
    }

    importedProject.touch();
    appendProject(importedProject);
  }

  /**
   * Each line holds a Project keyword, a client name, an integer and a project name. When no
   * project with that name and client exists, one is created under the configured owner. The
   * integer is then stored as its progress.
   */
  void readProjectRefs(StreamTokenizer tok, int version,
          ClientRegistry projectSet)
          throws IOException, ProjectCollection.DataFormatException {
    int id;
    ClientRecord cr;
    String pName;
    Project pr;
    String cidString;

    while (tok.nextToken() != StreamTokenizer.TT_EOF) {
      if (!tok.sval.equals("Project")) {
        tok.pushBack();
        break;
      }

      readToken(tok);
      cidString = AppUtils.encodeFormValue(tok.sval);
      cr = projectSet.findClient(cidString);
      if (cr == null) {
        cr = ClientRegistry.NONE_CLIENT;
      }
      readToken(tok);
      id = parseInt(tok.sval, tok);
      readToken(tok);
      pName = AppUtils.encodeFormValue(tok.sval);

      pr = findMatchingProject(pName, cr);

      if (pr == null) // project not found
      {
        pr = createProject(pName, settings.ownerName, false);
        pr.setTypeIndex(cr.getId(), false);
        pr.setProgress(id);
      }

      if (((tok.nextToken() != StreamTokenizer.TT_EOL) &&
              (tok.ttype != StreamTokenizer.TT_EOF))) {
        throw new ProjectCollection.DataFormatException("Data stream line (" + tok.lineno() +
                ") is too long.");
      }
    }

    return;
  }

  /**
   * True if the list itself changed, or if any live project reports unsaved changes.
   */
  boolean isModified() {
    if (modified) {
      return true;
    }

    for (int i = 0; i < size(); ++i) {
      if (getProject(i).needsSaving()) {
        return true;
      }
    }

    return false;
  }

  /**
   * Compares with isSameProject and returns a sort position, not a storage index.
   */
  int indexOfProject(Project project) {
    if (project == null) {
      return -1;
    }
    for (int i = 0; i < size(); ++i) {
      if (project.isSameProject(getProject(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The index is a sort position. Out-of-range positions give null, and any throwable is reported
   * before null is returned.
   */
  Project getProject(int index) {
    try {
      return index < 0 || index >= sortOrder.length
              ? null
              : (Project) projects.elementAt(sortOrder[index]);
    } catch (Throwable t) {
      InerTrak.reportErrorWithState(t, "PD.gPA", this);
    }

    return null;
  }

  /**
   * Searches in storage order. The parameter name aside, it matches on project id.
   */
  Project findById(int clientId) {
    Project item;

    for (int i = 0; i < projects.size(); ++i) {
      item = (Project) projects.elementAt(i);
      if (clientId == item.getProjectId()) {
        return item;
      }
    }
    return null;
  }

  Project findByName(String projectName, int accountId) {
    for (Enumeration e = projects.elements(); e.hasMoreElements();) {
      Project r = (Project) e.nextElement();
      if ((accountId < 0 || accountId == r.getTypeId()) &&
              r.getName().equalsIgnoreCase(projectName)) {
        return r;
      }
    }

    return null;
  }

  /**
   * Matches projects whose mapping for the lower-cased, trimmed name equals clientId. For example,
   * "  Acme " is looked up as "acme".
   */
  Project findByNameKey(String projectName, int clientId) {
    String key = projectName.toLowerCase().trim();

    Project item;
    for (int i = 0; i < projects.size(); ++i) {
      item = getProject(i);
      if (clientId == item.lookupId(key)) {
        return item;
      }
    }
    return null;
  }

  /**
   * First looks for a deleted project that already maps the key to clientId. If none does, it
   * takes the first one matching the name and type (a negative type matches any type). It records
   * the mapping there, so the next lookup succeeds in the first pass.
   */
  Project findDeletedProject(String projectName, int clientId, String matchName,
          int matchTypeId) {
    String key = projectName.toLowerCase().trim();

    Project p;
    for (int i = 0; i < deletedProjects.size(); ++i) {
      p = (Project) deletedProjects.elementAt(i);
      if (clientId == p.lookupId(key)) {
        return p;
      }
    }
    for (int i = 0; i < deletedProjects.size(); ++i) {
      p = (Project) deletedProjects.elementAt(i);
      if ((matchTypeId < 0 || matchTypeId == p.getTypeId()) &&
              p.getName().equalsIgnoreCase(matchName)) {
        p.registerId(key, clientId);
        return p;
      }
    }

    return null;
  }

  Enumeration getDeletedProjects() {
    return deletedProjects.elements();
  }

  /**
   * Forgets all deleted projects and resets the deleted state and entries of the live ones.
   */
  void refreshDeleted() {
    deletedProjects = new Vector();
    Project p;
    for (int i = 0; i < projects.size(); ++i) {
      p = (Project) projects.elementAt(i);
      p.clearDeleted();
      p.resetEntries();
    }
  }

  private boolean containsId(int clientId) {
    Project item;
    for (int i = 0; i < projects.size(); ++i) {
      item = (Project) projects.elementAt(i);
      if (clientId == item.getProjectId()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Duplicates are removed by exact string equality before sorting. Names that differ only in case
   * therefore both stay, and the collator places them next to each other.
   */
  String[] getProjectNames() {
    Vector names = new Vector(projects.size());
    String n;
    for (int i = 0; i < projects.size(); ++i) {
      n = getProject(i).getName();
      if (!names.contains(n)) {
        names.add(n);
      }
    }
    String[] array = new String[names.size()];
    for (int i = 0; i < names.size(); ++i) {
      array[i] = (String) names.elementAt(i);
    }

    Arrays.sort(array, collator);

    return array;
  }

  /**
   * Returns the projects of one type, or all projects when accountId is negative, sorted by name.
   * Slot 0 is a header that the sort leaves in place. For example, B and a give [-none-, a, B].
   */
  IdName[] getNameEntries(int accountId) {
    Vector entries = new Vector(projects.size());
    Project p;
    int pId;
    String pName;

    for (int i = 0; i < projects.size(); ++i) {
      p = getProject(i);
      if (accountId < 0 || accountId == p.getTypeId()) {
        pId = p.getProjectId();
        pName = p.getName();

        entries.add(new IdName(pId, pName));
      }
    }

    // The first entry is reserved for a sort header
    IdName[] list = new IdName[entries.size() + 1];

    list[0] = new IdName(NO_VALUE, SORT_HEADER_LABEL);
    for (int i = 0; i < entries.size(); ++i) {
      list[i + 1] = (IdName) entries.elementAt(i);
    }

    // Sorting begins at index 1, so the header stays first whatever its name.
    Arrays.sort(list, 1, list.length, new Comparator() {
      public int compare(Object a, Object b) {
        return collator.compare(((IdName) a).name, ((IdName) b).name);
      }
    });
    list[0].name = NONE_LABEL;

    return list;
  }

  void setOwnerName(String name) {
    for (int i = 0; i < projects.size(); ++i) {
      getProject(i).setDescription(name);
    }
  }

  /**
   * Builds a view that shares this list's Project objects, keeps only those of the given type, and
   * sorts it by mode 1 ascending.
   */
  ProjectList filterByOwner(int ownerId) {
    ProjectList view = new ProjectList();
    view.projects = new Vector();
    Project current;
    for (int i = 0; i < projects.size(); ++i) {
      current = getProject(i);
      if (current.getTypeId() == ownerId) {
        view.projects.add(current);
      }
    }

    view.rebuildOrder();
    view.sortBy(1, true);

    return view;
  }

  TreeMap groupByName() {
    return groupByNameFiltered(-1, true);
  }

  TreeMap groupByNameFiltered(int ownerId, boolean allProjects) {
    TreeMap projectsByName = new TreeMap();
    Project current;
    String projectName;
    TaskList nProjects;

    for (int i = 0; i < projects.size(); ++i) {
      current = getProject(i);
      // Skips a project only when filtering applies and its type differs. Owner -1 with
      // allProjects true keeps everything; owner -1 with allProjects false keeps only projects
      // whose type is -1.
      if ((ownerId >= 0 || !allProjects) && ownerId != current.getTypeId()) {
        continue;
      }

      projectName = current.getName();

      nProjects = (TaskList) projectsByName.get(projectName);
      if (nProjects == null) {
        nProjects = new TaskList(current);
        projectsByName.put(projectName, nProjects);
      } else {
        nProjects.add(current);
      }
    }

    return projectsByName;
  }

  private void appendProject(Project project) {
    projects.addElement(project);
    resort();
  }

  Project createProject(String name, String fallback,
          boolean ignoreAutoActivate) {
    Project project = new Project(nextId(), name, this, fallback, ignoreAutoActivate);

    projects.addElement(project);
    resort();

    return project;
  }

  Project createProjectWithDate(String name, int rate, int typeId, Date start,
          String source, int key) {
    int id = nextId();
    Project project = new Project(id, typeId, name, this, rate, start, settings.ownerName);
    project.registerId(source, key);
    projects.addElement(project);
    resort();

    return project;
  }

  /**
   * The index is a sort position, turned into a storage index through sortOrder. resort must
   * follow, because removing an element shifts the storage indexes after it.
   */
  void archiveProject(int index) {
    if (index >= 0 && index < sortOrder.length) {
      Project p = (Project) projects.remove(sortOrder[index]);
      p.markDeleted();
      deletedProjects.addElement(p);
      resort();
      modified = true;
    }
  }

  /**
   * Removes only the first project with that id, and does not add it to the deleted list.
   */
  void removeById(int id) {
    for (int i = 0; i < projects.size(); ++i) {
      if (id == ((Project) projects.elementAt(i)).getProjectId()) {
        projects.remove(i);
        resort();
        modified = true;
        return;
      }
    }
  }

  void removeDeleted(int id) {
    if (deletedProjects != null) {
      for (int i = 0; i < deletedProjects.size(); ++i) {
        if (id == ((Project) deletedProjects.elementAt(i)).getProjectId()) {
          deletedProjects.remove(i);
          return;
        }
      }
    }
  }

  /**
   * Each project is removed by equals and moved to the deleted list. Sorting happens once, after
   * the whole batch.
   */
  void deleteAll(ArrayList projsToDelete) {
    if (projsToDelete == null) {
      return;
    }

    Project p;
    for (int i = 0; i < projsToDelete.size(); ++i) {
      p = (Project) projsToDelete.get(i);
      projects.removeElement(p);
      p.markDeleted();
      deletedProjects.addElement(p);
    }

    resort();

    modified = true;
  }

  /**
   * Detaches projects of the given type by setting their type to NO_VALUE, without removing them.
   */
  void clearProjectsOfOwner(int typeId) {
    Project current;
    for (int i = 0; i < this.projects.size(); ++i) {
      current = getProject(i);
      if (current != null) {
        if (current.getTypeId() == typeId) {
          current.setTypeIndex(NO_VALUE, false);
        }
      }
    }
  }

  ClientRecord getOwnerSet(int typeId) {
    return projectSet == null ? null : projectSet.getClientById(typeId);
  }

  boolean hasOwner(int clientId) {
    return projectSet.hasClientId(clientId);
  }

  /**
   * Matches by project id and returns the sort position, or -1.
   */
  int indexInOrder(Project r) {
    if (r == null) {
      return -1;
    }
    for (int i = 0; i < sortOrder.length; ++i) {
      if (r.getProjectId() == ((Project) projects.elementAt(sortOrder[i])).getProjectId()) {
        return i;
      }
    }
    return -1;
  }

  int size() {
    return projects.size();
  }

  int getSortMode() {
    return sortMode;
  }

  boolean isSortAscending() {
    return sortAscending;
  }

  /**
   * Resets sortOrder to 0..n-1 for the current size. Without this, the permutation would be too
   * short or point past the end after an add or remove.
   */
  void rebuildOrder() {
    sortOrder = new int[projects.size()];
    for (int i = 0; i < sortOrder.length; ++i) {
      sortOrder[i] = i;
    }
  }

  void resort() {
    MainFrame.beginBusy();
    try {
      rebuildOrder();
      sortBy(sortMode, sortAscending);
    } finally {
      MainFrame.endBusy();
    }
  }

  /**
   * Refreshes each project's caches first, so the comparisons use current values. On an empty list
   * it returns before storing the mode and direction.
   */
  void sortBy(int mode, boolean ascending) {
    if (projects == null || projects.size() < 1) {
      return;
    }

    MainFrame.beginBusy();
    try {
      sortMode = mode;
      sortAscending = ascending;
      Project p;
      for (int i = 0; i < projects.size(); ++i) {
        p = (Project) projects.elementAt(i);
        p.refreshCaches();
      }
      quickSort(0, projects.size() - 1);
    } finally {
      MainFrame.endBusy();
    }
  }

  /**
   * Copies the project vector, which shares the Project objects, and the sort settings. The copy
   * starts with an empty deleted list and no client registry.
   */
  protected Object clone() {
    ProjectList newlist = new ProjectList();
    newlist.projects = (Vector) projects.clone();
    newlist.sortMode = sortMode;
    newlist.sortAscending = sortAscending;
    newlist.sortOrder = new int[sortOrder.length];
    for (int i = 0; i < sortOrder.length; ++i) {
      newlist.sortOrder[i] = sortOrder[i];
    }
    return newlist;
  }

  private synchronized int nextId() {
    ++idCounter;
    return idCounter;
  }

  private synchronized void updateMaxId(int newId) {
    if (newId > idCounter) {
      idCounter = newId;
    }
  }

  /**
   * Takes two storage indexes. When done projects are set to go last, an unfinished project sorts
   * before a finished one in every mode except 0, whatever the direction. A mode outside 0 to 8
   * returns false, so the sort leaves elements in the order partitioning gives them.
   */
  private boolean isOrderedBefore(int pos1, int pos2) {
    boolean flag = false;
    int i = 0;
    Project r1 = (Project) projects.elementAt(pos1);
    Project r2 = (Project) projects.elementAt(pos2);

    if (settings.sortDoneProjectsToEnd && sortMode != 0) {
      if (r1.isEnded() != r2.isEnded()) {
        return r1.isEnded() ? false : true;
      }
    }

    switch (sortMode) {
      case 0:
        return AppUtils.isBefore(r1, r2, sortAscending);

      case 1:
        return AppUtils.compareTasks(r1, r2, sortAscending) < 0;

      case 2:
        return AppUtils.compareByKindAndName(r1, r2, sortAscending) < 0;

      case 3:
        if (r1.getProgress() == r2.getProgress()) {
          return AppUtils.compareTasks(r1, r2, sortAscending) < 0;
        } else if (sortAscending) {
          return r1.getProgress() < r2.getProgress();
        } else {
          return r1.getProgress() > r2.getProgress();
        }

      // Finished projects are ordered by date and unfinished ones by elapsed time. In a mixed
      // pair, ascending puts the unfinished one first.
      case 4:
        if (r1.isEnded() && r2.isEnded()) {
          return AppUtils.isBefore(r1, r2, sortAscending);
        } else if (!r1.isEnded() && !r2.isEnded()) {
          if (r1.getElapsed() == r2.getElapsed()) {
            return AppUtils.compareTasks(r1, r2, sortAscending) < 0;
          } else if (sortAscending) {
            return r1.getElapsed() < r2.getElapsed();
          } else {
            return r1.getElapsed() > r2.getElapsed();
          }
        } else if (r1.isEnded() && !r2.isEnded()) {
          return !sortAscending;
        } else if (!r1.isEnded() && r2.isEnded()) {
          return sortAscending;
        }
        break;

      case 5:
        if (sortAscending) {
          return r1.computeTotalTime(false) < r2.computeTotalTime(false);
        } else {
          return r1.computeTotalTime(false) > r2.computeTotalTime(false);
        }

      case 6:
        if (sortAscending) {
          return r1.computeOpenTime(false) < r2.computeOpenTime(false);
        } else {
          return r1.computeOpenTime(false) > r2.computeOpenTime(false);
        }

      case 7:
        if (sortAscending) {
          return r1.computeEntryCount(false) < r2.computeEntryCount(false);
        } else {
          return r1.computeEntryCount(false) > r2.computeEntryCount(false);
        }

      case 8:

        i = AppUtils.compareStrings(r1.getDescription(),
                r2.getDescription(),
                sortAscending);
        if (i == 0) {
          i = AppUtils.compareTasks(r1, r2, sortAscending);
        }
        return i < 0;
    }

    return flag;
  }

  private void swap(int i, int j) {
    int tmp = sortOrder[i];
    sortOrder[i] = sortOrder[j];
    sortOrder[j] = tmp;
  }

  /**
   * Sorts sortOrder in place by partitioning around the middle element, which is first swapped to
   * the left end. Elements ordered before the pivot are gathered just after it, and the pivot is
   * then swapped into its final slot.
   */
  private void quickSort(int left, int right) {
    if (left < right) {
      swap(left, (right + left) / 2);
      int last = left;
      int pivot = sortOrder[left];

      for (int i = left + 1; i <= right; i++) {
        if (isOrderedBefore(sortOrder[i], pivot)) {
          swap(++last, i);
        }
      }
      swap(left, last);

      quickSort(left, last - 1);
      quickSort(last + 1, right);
    }
  }

  /**
   * Writes the summaries of live projects only, in storage order rather than sort order.
   */
  void save(PrintWriter out) {
    for (int i = 0; i < projects.size(); ++i) {
      ((Project) projects.elementAt(i)).writeSummary(out);
    }
  }

  void saveAll(PrintWriter out, boolean ignoreSuspensedTime, boolean extended) {
    for (int i = 0; i < this.projects.size(); ++i) {
      ((Project) this.projects.elementAt(i)).writeAll(out, ignoreSuspensedTime, extended);
    }

    // Only write deleteds if lastModified is not null
    if (ProjectCollection.getInstance().lastModifiedText != null) {
      // Deleted projects are written without extended data and with the suspended-time flag false.
      for (int i = 0; i < deletedProjects.size(); ++i) {
        Project p = (Project) deletedProjects.elementAt(i);
        p.writeAll(out, false, false);
      }
    }

    // The modified flag is cleared only on a save that ignores suspended time.
    if (ignoreSuspensedTime) {
      modified = false;
    }
  }
}
