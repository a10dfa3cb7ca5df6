/*
 * Holds one backup name as a mutable string, read and replaced through getNomeBackup and
 * setNomeBackup.
 */
package com.quatenex.easyprint;

public class DomBackupItem {

    private String item;

    public DomBackupItem(String item) {
        this.item = item;
    }

    public String getNomeBackup() {
        return item;
    }

    public void setNomeBackup(String item) {
        this.item = item;
    }

}
