/*
 * Holds a list of metadata items plus a major revision number, with getters, setters, two
 * constructors and a text form; the default constructor starts at revision -1 with an empty list.
 */
package io.agora.rtm;

import java.util.ArrayList;
import java.util.Arrays;

public class Metadata {
    private ArrayList<MetadataItem> items;
    private long majorRevision;

    /**
     * Copies the list into a new array on each call; returns null only when the list was set to
     * null through setItems.
     */
    public MetadataItem[] getItemArray() {
        if (items == null)
            return null;
        return items.toArray(new MetadataItem[items.size()]);
    }

    public ArrayList<MetadataItem> getItems() {
        return items;
    }

    public long getMajorRevision() {
        return majorRevision;
    }

    public void setItems(ArrayList<MetadataItem> items) {
        this.items = items;
    }

    public void setMajorRevision(long majorRevision) {
        this.majorRevision = majorRevision;
    }

    public Metadata() {
        majorRevision = -1L;
        items = new ArrayList<>();
    }

    public Metadata(long majorRevision, MetadataItem[] items) {
        this.majorRevision = majorRevision;
        this.items = new ArrayList<>(Arrays.asList(items));
    }

    @Override
    public String toString() {
        return "Metadata {" +
                "majorRevision: " + majorRevision +
                ", items: " + items +
                '}';
    }
}
