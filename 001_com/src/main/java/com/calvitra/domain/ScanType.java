/*
 * Maps each scan kind to a fixed integer id and back.
 */
package com.calvitra.domain;

public enum  ScanType {
    URL (1), DOC (2), TEXT (3), EMAIL (4), EDITOR(5);

    private int id;

    ScanType(int id){
        this.id = id;
    }

    /**
     * Null gives null, and an unmatched id such as 6 throws; getType(2) walks values() and returns
     * DOC.
     */
    public static ScanType getType(Integer id) {
        if(id == null) {
            return null;
        }
        for(ScanType e: values()) {
            if(id.equals(e.getId())) return e;
        }
        throw new IllegalArgumentException("No matching type for id " + id);
    }

    public int getId(){
        return this.id;
    }
}
