/*
 * Keeps a colour for each owner, keyed by the lowercase, trimmed name, and reads and writes them
 * as "Owner,name,rgb" lines. load reads such lines until another kind of line appears, and save
 * writes one line per owner in Hashtable enumeration order, which is not sorted. getNames is the
 * sorted view. Lookups go through the same normalisation, and getColor falls back to black.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.text.Collator;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

/*
Each owner is saved as one line in the following format:

  Owner,name,rgb-integer-value

*/
final class OwnerColors {

    private TimeTrackerProperties properties;
    private Hashtable owners = new Hashtable();

    private static class OwnerColor {

        String ownerName;
        Color color;

        OwnerColor(String name, Color color) {
            this.ownerName = name;
            this.color = color;
        }

        void write(PrintWriter out) {
            int rgbValue = (color == null) ? -1 : color.getRGB();
            out.println("Owner,"
                    + AppUtils.encodeUrl(ownerName)
                    + "," + rgbValue);
        }
    }
    /**
     * PRIMARY strength makes getNames ignore case and accent differences when ordering.
     */
    private static Collator collator = Collator.getInstance();

    static {
        collator.setStrength(Collator.PRIMARY);
    }

    OwnerColors(TimeTrackerProperties props) {
        this.properties = props;
        //add default
        addOwner(this.properties.ownerName);
    }

    OwnerColors(StreamTokenizer in, TimeTrackerProperties props, int saveDataVersion)
            throws IOException, ProjectTableModel.DataFormatException {
        this.properties = props;
        load(in, saveDataVersion);
    }

    /**
     * At the first token other than "Owner", that token is pushed back and the loop stops, leaving
     * the stream for the next reader. Each line must end right after the RGB field, or a
     * DataFormatException reports the line number.
     */
    void load(StreamTokenizer in, int saveDataVersion)
            throws IOException, ProjectTableModel.DataFormatException {
        while (in.nextToken() != StreamTokenizer.TT_EOF) {
            if (!in.sval.equals("Owner")) {
                in.pushBack();
                break;
            }
            TokenParser.skipSeparator(in);
            String key = AppUtils.decodeUrl(in.sval);
            TokenParser.skipSeparator(in);
            int rgb = TokenParser.parseRgb(in.sval, in);
            Color color = new Color(rgb);
            putOwner(key, color);
            if (in.nextToken() != StreamTokenizer.TT_EOL) {
                throw new ProjectTableModel.DataFormatException(
                        "Data file line ("
                        + in.lineno() + ") is too long.");
            }
        }
    }

    /**
     * Names already present keep their colour, because putOwner never overwrites. Colours come
     * through oc.getColor, so they arrive as black when oc's properties have colouring off.
     */
    void copyFrom(OwnerColors oc) {
        String[] names = oc.getNames();
        for (int i = 0; i < names.length; i++) {
            putOwner(names[i], oc.getColor(names[i]));
        }
    }

    void addOwner(String name) {
        putOwner(name, Color.black);
    }

    /**
     * Null or empty names are skipped. " Sales Team " is stored as "sales team", and a later
     * duplicate leaves the first colour in place.
     */
    void putOwner(String name, Color color) {
        if ((name == null) || (name.length() == 0)) {
            return;
        }
        name = name.toLowerCase().trim();
        if (!owners.containsKey(name)) {
            owners.put(name, new OwnerColor(name, color));
        }
    }

    /**
     * Matching is exact, so oldName must be in the stored lowercase, trimmed form. The owner is
     * stored again under the normalised new name, keeping its colour.
     */
    void renameOwner(String oldName, String newName) {
        OwnerColor oc = (OwnerColor) owners.remove(oldName);
        if (oc != null) {
            oc.ownerName = newName.toLowerCase().trim();
            owners.put(oc.ownerName, oc);
        }
    }

    /**
     * Black is returned when colouring is off, when the name is null, or when the owner is
     * unknown.
     */
    Color getColor(String name) {
        if (!properties.useColor || (name == null)) {
            return Color.black;
        }
        name = name.toLowerCase().trim();
        OwnerColor rec = (OwnerColor) owners.get(name);
        if (rec == null) {
            return Color.black;
        }
        return rec.color;
    }

    /**
     * Unknown names are ignored, so this only recolours owners that are already stored.
     */
    void setColor(String name, Color color) {
        if (name == null) {
            return;
        }
        name = name.toLowerCase().trim();
        OwnerColor rec = (OwnerColor) owners.get(name);
        if (rec != null) {
            rec.color = color;
        }
    }

    /**
     * Returns the stored, normalised names sorted with the collator.
     */
    String[] getNames() {
        String[] names = new String[owners.size()];
        int index = 0;
        Enumeration en = owners.elements();
        while (en.hasMoreElements()) {
            OwnerColor oc = (OwnerColor) en.nextElement();
            names[index] = oc.ownerName;
            index++;
        }
        Arrays.sort(names, collator);
        return names;
    }

    /**
     * A null colour is written as -1 by OwnerColor.write.
     */
    void save(PrintWriter out) {
        Enumeration en = owners.elements();
        while (en.hasMoreElements()) {
            OwnerColor oc = (OwnerColor) en.nextElement();
            oc.write(out);
        }
    }
}
