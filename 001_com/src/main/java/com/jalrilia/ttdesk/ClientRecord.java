/*
 * Holds one client's id, type, group, display color and name, plus change flags that record which
 * of those fields were edited, and writes the record out as comma-separated lines. The name, color
 * and type setters mark the record dirty and set one flag bit in the ChangeFlags. writeDetails
 * prints those flags and can afterwards clear the dirty state and pass ChangeFlags.PENDING to the
 * flags' merge. A per-record table maps normalized names to ids and is written as an extra
 * IdMapClient line. applyRemoteName lets a MergeComparator decide whether another record's name
 * replaces this one.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

final class ClientRecord implements Cloneable {
   /**
    * Bit masks passed to addChange and checkAttribute; each setter records exactly one of them.
    */
   static final int FLAG_NAME = 0x1;
   static final int FLAG_COLOR = 0x2;
   static final int FLAG_TYPE = 0x10;
   /**
    * Size handed to ChangeFlags by the two convenience constructors that create fresh flags.
    */
   static final int DEFAULT_BUFFER_SIZE = 65536;

   private int id;
   private Integer boxedId;
   /**
    * Keys are names lower-cased and trimmed by mapName; values are boxed ids.
    */
   private Hashtable idMap;
   private int type;
   private int group;
   private ChangeFlags attributes;
   private int colorIndex;
   private Color color = null;
   private String name;
   private boolean flagged;
   private boolean deleted = false;
   private boolean dirty = false;

   private TimeTrackerProperties properties;

   // palette looked up by colorIndex
   private static final int[] colorPalette = {0,0,0xFF99FF,0xFF66FF,0xFF33FF,0xFF00FF,
           0xFFFFCC,0xFFCCCC,0xFF99CC,0xFF66CC,0xFF33CC,0xFF00CC,
           0xFFFF99,0xFFCC99,0xFF9999,0xFF6699,0xFF3399,0xFF0099,
           0xCCFFFF,0xCCCCFF,0xCC99FF,0xCC66FF,0xCC33FF,0xCC00FF,
           0xCCFFCC,0xCCCCCC,0xCC99CC,0xCC66CC,0xCC33CC,0xCC00CC,
           0xCCFF99,0xCCCC99,0xCC9999,0xCC6699,0xCC3399,0xCC0099,
           0x99FFFF,0x99CCFF,0x9999FF,0x9966FF,0x9933FF,0x9900FF,
           0x99FFCC,0x99CCCC,0x9999CC,0x9966CC,0x9933CC,0x9900CC,
           0x99FF99,0x99CC99,0x999999,0x996699,0x993399,0x990099,
           0x66FFFF,0x66CCFF,0x6699FF,0x6666FF,0x6633FF,0x6600FF,
           0x66FFCC,0x66CCCC,0x6699CC,0x6666CC,0x6633CC,0x6600CC,
           0x66FF99,0x66CC99,0x669999,0x666699,0x663399,0x660099,
           0x33FFFF,0x33CCFF,0x3399FF,0x3366FF,0x3333FF,0x3300FF,
           0x33FFCC,0x33CCCC,0x3399CC,0x3366CC,0x3333CC,0x3300CC,
           0x33FF99,0x33CC99,0x339999,0x336699,0x333399,0x330099,
           0x00FFFF,0x00CCFF,0x0099FF,0x0066FF,0x0033FF,0x0000FF,
           0x00FFCC,0x00CCCC,0x0099CC,0x0066CC,0x0033CC,0x0000CC,
           0x00FF99,0x00CC99,0x009999,0x006699,0x003399,0x000099,
           0xFFFF66,0xFFCC66,0xFF9966,0xFF6666,0xFF3366,0xFF0066,
           0xFFFF33,0xFFCC33,0xFF9933,0xFF6633,0xFF3333,0xFF0033,
           0xFFFF00,0xFFCC00,0xFF9900,0xFF6600,0xFF3300,0xFF0000,
           0xCCFF66,0xCCCC66,0xCC9966,0xCC6666,0xCC3366,0xCC0066,
           0xCCFF33,0xCCCC33,0xCC9933,0xCC6633,0xCC3333,0xCC0033,
           0xCCFF00,0xCCCC00,0xCC9900,0xCC6600,0xCC3300,0xCC0000,
           0x99FF66,0x99CC66,0x999966,0x996666,0x993366,0x990066,
           0x99FF33,0x99CC33,0x999933,0x996633,0x993333,0x990033,
           0x99FF00,0x99CC00,0x999900,0x996600,0x993300,0x990000,
           0x66FF66,0x66CC66,0x669966,0x666666,0x663366,0x660066,
           0x66FF33,0x66CC33,0x669933,0x666633,0x663333,0x660033,
           0x66FF00,0x66CC00,0x669900,0x666600,0x663300,0x660000,
           0x33FF66,0x33CC66,0x339966,0x336666,0x333366,0x330066,
           0x33FF33,0x33CC33,0x339933,0x336633,0x333333,0x330033,
           0x33FF00,0x33CC00,0x339900,0x336600,0x333300,0x330000,
           0x00FF66,0x00CC66,0x009966,0x006666,0x003366,0x000066,
           0x00FF33,0x00CC33,0x009933,0x006633,0x003333,0x000033,
           0x00FF00,0x00CC00,0x009900,0x006600,0x003300,

           0x111111,0x222222,0x444444,0x555555,0x777777,0x888888,
           0xAAAAAA,0xBBBBBB,0xDDDDDD,0xEEEEEE,0xC0C0C0,
           0x800000,0x800080,0x008000,0x008080
   };

   /**
    * Constructor taking a color index rather than an actual color.
    */
   ClientRecord(int id, int type, int group, int colorIndex, String name, TimeTrackerProperties properties) {
      // This constructor starts with ChangeFlags(0) and, unlike the convenience constructors,
      // leaves the record not dirty.
      this.attributes = new ChangeFlags(0);
      this.id = id;
      this.boxedId = new Integer(this.id);
      this.type = type;
      this.group = group;
      this.colorIndex = colorIndex;
      // Index 0, negative indices and indices at or past the palette length all fall back to
      // black; e.g. colorIndex 5 takes palette entry 5 through Color's RGB constructor.
      if (this.colorIndex > 0 && this.colorIndex < this.colorPalette.length) {
         this.color = new Color(this.colorPalette[this.colorIndex]);
      } else {
         this.color = Color.black;
      }
      this.name = name;
      this.properties = properties;
      this.idMap = new Hashtable();
   }

   /**
    * Constructor taking an actual color and existing change flags.
    */
   ClientRecord(int id, int type, int group, Color color, String name, TimeTrackerProperties properties,
                ChangeFlags attributes) {
      // The given ChangeFlags object is stored as is, so the caller and this record share it.
      this.attributes = attributes;
      this.id = id;
      this.boxedId = new Integer(this.id);
      this.type = type;
      this.group = group;
      this.color = color;
      // A null color becomes black, so getColor and the writers see a real color rather than null.
      if (this.color == null) {
         this.color = Color.black;
      }
      // -1 means the color was given directly, not picked from the palette.
      this.colorIndex = -1;
      this.name = name;
      this.properties = properties;
      this.idMap = new Hashtable();
   }

   /**
    * Constructor with fresh change flags; the record starts dirty.
    */
   ClientRecord(int id, int type, int group, Color color, String name, TimeTrackerProperties properties) {
      // markDirty runs after delegation, so the record is dirty even though no field change flag
      // is set.
      this(id, type, group, color, name, properties, new ChangeFlags(DEFAULT_BUFFER_SIZE));
      this.markDirty();
   }

   /**
    * Constructor without group or color; the record starts dirty.
    */
   ClientRecord(int id, int type, String name, TimeTrackerProperties properties) {
      // Group 0 and black are the defaults here.
      this(id, type, 0, Color.black, name, properties, new ChangeFlags(DEFAULT_BUFFER_SIZE));
      this.markDirty();
   }


   boolean isFlagged() {
      return this.flagged;
   }

   void setFlagged(boolean flagged) {
      this.flagged = flagged;
   }

   void mapCurrentId(String name) {
      mapName(name, this.id);
   }

   /**
    * Keys are normalized so that lookups ignore case and surrounding spaces; e.g. mapName(" North
    * Office ", 7) followed by getMappedId("NORTH OFFICE") returns 7. Mapping the same name again
    * overwrites the earlier id.
    */
   void mapName(String name, int id) {
      name = name.toLowerCase().trim();
      idMap.put(name, new Integer(id));
   }

   /**
    * Returns -1 when the normalized name has no entry.
    */
   int getMappedId(String name) {
      name = name.toLowerCase().trim();
      Integer i = (Integer) idMap.get(name);
      if (i == null) {
         return -1;
      }
      return i.intValue();
   }

   // takes over the remote name when the comparator decides so
   void applyRemoteName(ClientRecord remote, String person, MergeComparator cmp) {
      // The comparator receives both names, the field kind and each side's FLAG_NAME change state
      // under cmp.mode. Only a result of exactly 1 adopts the remote name. It does so through
      // setName, so this record then becomes dirty and has FLAG_NAME set.
      if (cmp.compareField(this.getName(), remote.getName(), MergeComparator.CLIENT_FIELD,
                        this.checkAttribute(FLAG_NAME, cmp.mode), remote.checkAttribute(FLAG_NAME, cmp.mode))
       == 1) {
         this.setName(remote.getName());
      }
   }

   void markDirty() {
      dirty = true;
   }

   void markDeleted() {
      deleted = true;
   }

   /**
    * Shared by every setter: the record becomes dirty and the given mask is set in attributes.
    */
   private void addChange(int changeMask) {
      dirty = true;
      attributes.setChanged(changeMask);
   }

   /**
    * A null argument leaves the flags untouched.
    */
   void mergeAttributes(ViewOption changes) {
      if (changes == null) return;
      attributes.merge(changes);
   }

   boolean checkAttribute(int attrFlag, ViewOption changes) {
      return attributes.isChanged(changes, attrFlag);
   }

   boolean isDirty() {
      return this.dirty;
   }

   void setId(int id) {
      this.id = id;
      this.boxedId = new Integer(this.id);
   }

   int getId() {
      return this.id;
   }

   Integer getBoxedId() {
      return this.boxedId;
   }

   void setType(int type) {
      this.type = type;
      addChange(FLAG_TYPE);
   }

   int getType() {
      return this.type;
   }

   void setColor(Color color) {
      this.color = color;
      addChange(FLAG_COLOR);
   }

   Color getColor() {
      // When properties.useColor is off or no color is stored, callers get black; the stored color
      // itself is kept.
      if (this.properties.useColor && this.color != null) {
         return this.color;
      }
      return Color.black;
   }

   void setName(String name) {
      this.name = name;
      addChange(FLAG_NAME);
   }

   String getName() {
      return this.name;
   }

   String getDisplayName() {
      // A record with id -1 shows a fixed placeholder instead of its name.
      if (this.id == -1) {
         return "~~~~";
      }
      return this.name;
   }

   /**
    * Equality uses only id, type and name; group, color, flags and the id map are ignored.
    */
   public boolean equals(Object o) {
      if (o == null || !(o instanceof ClientRecord)) {
         return false;
      }
      ClientRecord other = (ClientRecord) o;
      return (this.id == other.id && this.type == other.type && this.name.equals(other.name));
   }

   public int hashCode() {
      // Combines the same three fields as equals, so equal records hash alike; e.g. id 2, type 1
      // and a null name give (2*31+1)*31 = 1953.
      return (this.id * 31 + this.type) * 31 + (this.name == null ? 0 : this.name.hashCode());
   }

   /**
    * super.clone is shallow: the copy shares attributes, idMap, properties and color with this
    * record. If cloning fails, the error is reported and null is returned.
    */
   public Object clone() {
      try {
         return super.clone();
      } catch (CloneNotSupportedException cns) {
         InerTrak.reportErrorWithState(cns, "CI.c", this);
         return null;
      }
   }

   void writeClient(PrintWriter out) {
      // A null color is written as -1; otherwise the packed ARGB int from getRGB is written.
      int color = (this.color == null) ? -1 : this.color.getRGB();
      // Short form: type, color and URL-encoded name only, with no id, group or flags.
      out.println("Client," + this.type + "," + color + "," + AppUtils.encodeUrl(this.name));
   }

   void writeDetails(PrintWriter out, boolean clearDirty, boolean clearChanges) {
      int color = (this.color == null) ? -1 : this.color.getRGB();
      // Deleted records use the ClientDel tag with the same field layout.
      String cmd = deleted ? "ClientDel" : "Client";
      // Field order is tag, id, type, group, color, local flags, pending flags, remote flags,
      // encoded name.
      out.println(cmd + "," + this.id + "," + this.type + "," + this.group + "," + color + ","
                           + this.attributes.getFlags(ChangeFlags.LOCAL) + ","
                           + this.attributes.getFlags(ChangeFlags.PENDING) + ","
                           + this.attributes.getFlags(ChangeFlags.REMOTE) + ","
                           + AppUtils.encodeUrl(this.name));
      // Mappings follow on a single IdMapClient line as encoded name and id pairs, e.g.
      // ",north,3,south,5", in the Hashtable's enumeration order. Deleted records skip this line.
      if (!deleted && idMap.size() > 0) {
         String idMapCmd = "";
         Enumeration keys = idMap.keys();
         while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Integer value = (Integer) idMap.get(key);
            idMapCmd += ("," + AppUtils.encodeUrl(key) + "," + value.intValue());
         }
         out.println("IdMapClient" + idMapCmd);
      }
      // Both clearing steps run only after the lines are printed, so the output still carries the
      // pre-clear dirty state and flags.
      if (clearDirty) {
         this.dirty = false;
      }
      if (clearChanges) {
         this.attributes.merge(ChangeFlags.PENDING);
      }
   }

   public String toString() {
      return "Client[" + this.name + ", " + this.id + "]";
   }

}
