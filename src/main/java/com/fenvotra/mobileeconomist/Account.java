package com.fenvotra.mobileeconomist;

import java.util.ArrayList;

public class Account {
    public int oldId;
    public String currency;
    public String name;
    public String uniqueId;
    public int deleted = 0;
    public int accountId;
    public double balance = 0;
    public ArrayList children = new ArrayList();

    /**
     * Counts children before the first with deleted 1; that child and later ones are excluded.
     */
    public int countVisible() {
        int count = 0;
        while ((count < children.size()) && (((Account)children.get(count)).deleted != 1)) {
            count++;
        }
        return count;
    }
    
    /**
     * Like countVisible, but the deleted child itself can still match. Returns -1 when absent.
     */
    public int indexOfId(int id) {
    	for (int i=0; i<children.size(); i++) {
    		if (((Account)children.get(i)).accountId == id) {
    			return i;
    		}
    		if (((Account)children.get(i)).deleted == 1) {
    			break;
    		}
    	}
    	return -1;
    }
}
