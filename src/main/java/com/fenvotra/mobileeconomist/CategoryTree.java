package com.fenvotra.mobileeconomist;

import java.util.ArrayList;

public class CategoryTree {
    public int accountId;
    public String title;
    public String currency;
    public String note;
    public int stopFlag = 0;
    public int order;
    public int type;
    public ArrayList children = new ArrayList();

    /**
     * Counts children before the first with stopFlag 1; that child and later ones are excluded.
     */
    public int countVisible() {
        int count = 0;
        while ((count < children.size()) && (((CategoryTree)children.get(count)).stopFlag != 1)) {
            count++;
        }
        return count;
    }

    /**
     * Like countVisible, but the stopFlag child itself can still match. Returns -1 when absent.
     */
    public int indexOfId(int id) {
    	for (int i=0; i<children.size(); i++) {
    		if (((CategoryTree)children.get(i)).accountId == id) {
    			return i;
    		}
    		if (((CategoryTree)children.get(i)).stopFlag == 1) {
    			break;
    		}
    	}
    	return -1;
    }
	
}
