/*
 * Mutable holder for an id, a list of entries and string extras. The getters return the live list
 * and map, so changes made through them show in this object.
 */
package com.evdedex.infra.message;

import java.util.HashMap;
import java.util.List;

public class Payload {

    private String id;
    private List<String> entries;
    private HashMap<String, String> extras = new HashMap<>();

    public Payload(String id, int numOfEntries, List<String> entries) {
        this.id = id;
        this.entries = entries;
    }

    public void putExtra(String key, String value){
        // A repeated key replaces the earlier value.
        extras.put(key, value);
    }

    public List<String> getEntries() {
        return entries;
    }


    public HashMap<String, String> getExtras() {
        return extras;
    }

    public String getId() {
        return id;
    }
}
